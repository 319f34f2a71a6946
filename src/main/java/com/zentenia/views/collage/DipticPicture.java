package com.zentenia.views.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.view.View;

import java.io.IOException;

/**
 * Holds one tile's photo: its path, a possibly subsampled bitmap, EXIF rotation and an optional
 * zoomed cache.
 */
public class DipticPicture {
	
	public String 	picturePath;
	Bitmap 		picture;
	int			defaultAngle 	= 0;
	int			rawWidth, rawHeight;
	public float preZoom		= 1.0f;
	ZoomCache 	zoomCache  		= null;
	
	public DipticPicture() {
		this.picture = null;
	}
	
	public void setPictureFile(String path) {
		picturePath = path;
	}

	/**
	 * Synchronized so recycling does not interleave with other synchronized access; recycled
	 * bitmaps are cleared so they are not drawn again.
	 */
	public synchronized void clear() {
		if (picture != null) {
			picture.recycle();
			picture = null;
		}
		if (zoomCache != null) {
			if (zoomCache.bitmap != null) {
				zoomCache.bitmap.recycle();
				zoomCache.bitmap = null;
			}
			zoomCache=null;
		}
		picturePath = null;
	}

	public void loadFile(int maxWidth, int maxHeight) throws IOException {
		//! called to load photo from stored path
		//! maxWidth, maxHeight - max dimensions for the decoded image
		//! if the photo is larger than that given, it will be subsampled. 
		if (picturePath == null) throw new IOException("No picture file assigned to tile");
	    // EXIF orientation maps to quarter turns: 90 to 1, 180 to 2, 270 to 3, anything else to 0.
	    ExifInterface ei = new ExifInterface(picturePath);
	    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	    switch (orientation) {
	        case ExifInterface.ORIENTATION_ROTATE_90:
	        	defaultAngle = 1;
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_180:
	        	defaultAngle = 2;
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_270:
	        	defaultAngle = 3;
	            break;
	        default: 
	        	defaultAngle = 0;
	            break;
	    }
	    
		// Decode image size, at first
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// The first decode reads only dimensions and allocates no pixels.
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(picturePath, options);

    	// and fetch the properties
    	rawWidth = options.outWidth;
    	rawHeight = options.outHeight;

    	if ((rawWidth <= 0) ||
    			(rawHeight <= 0)) 
    		throw new IOException("Could not decode image data");
    	// Determine how much to scale down the image
    	options.inJustDecodeBounds = false;
    	// Uses the smaller of the two ratios so both sides stay near their maximum. Example:
    	// 4000x3000 with max 1000x1000 gives a sample of 3.
    	int widthSample = (int)((float)(rawWidth) / (float)maxWidth);
    	if (widthSample == 0) widthSample = 1;
    	int heightSample = (int)((float)(rawHeight) / (float)maxHeight);
    	if (heightSample == 0) heightSample = 1;
    	// A non-positive maxWidth or maxHeight produces a meaningless ratio.
    	options.inSampleSize = heightSample < widthSample ? heightSample :widthSample;
    	// do load raw bitmap
    	picture = BitmapFactory.decodeFile(picturePath, options);     	
    	if (picture == null) 
    		throw new IOException("Could not decode image data");
    	// ratio of the decoded bitmap width to the raw image width
    	preZoom = (float)picture.getWidth()/(float)rawWidth;
	}
	
	public void setBitmap(TileBitmapData bitmapData)
	{
		// The old bitmap is recycled unless it is the same object being installed.
		if (picture != null && picture != bitmapData.mBitmap)
		{
			picture.recycle();
		}
		picture = bitmapData.mBitmap;
		defaultAngle = bitmapData.defaultAngle;
		rawWidth = bitmapData.rawWidth;
		rawHeight = bitmapData.rawHeight;
		preZoom = bitmapData.preZoom;
	}
	
	private class CacheLoader implements Runnable 
	{
		ZoomCache 	zoomCache;
		View 		view;
		
		public CacheLoader(float preZoom, float zoom, RectF position, View view)
		{
			zoomCache = ZoomCacheFactory.getZoomCacheInstance(preZoom, zoom, position);
			this.view = view;
		}

		@Override
		public void run() {
			// Runs on the handler's thread but moves the slow cache decode to a new thread.
			new Thread(new CacheLoaderWorker(zoomCache, view)).start();
		}
	}
	
	private class CacheLoaderWorker implements Runnable
	{
		private ZoomCache 	zoomCache;
		View 				view;
		
		public CacheLoaderWorker(ZoomCache zoomCache, View view) 
		{
			this.zoomCache = zoomCache;
			this.view = view;
		}
		
		@Override
		public void run() 
		{
			String path = picturePath;
			if (path != null) zoomCache.loadCache(path);

			// The cache is published only if a bitmap was actually produced for the picture still
			// held, and the view is redrawn either way. A cache that came after clear() or a new
			// file is recycled here; one that is replaced is recycled on the UI thread, which draws it.
			synchronized (DipticPicture.this) {
				if (zoomCache.bitmap != null && path.equals(picturePath)) {
					final ZoomCache replaced = DipticPicture.this.zoomCache;
					DipticPicture.this.zoomCache = zoomCache;
					if (replaced != null && replaced.bitmap != null) {
						view.post(new Runnable() {
							public void run() { replaced.bitmap.recycle(); }
						});
					}
				} else if (zoomCache.bitmap != null) {
					zoomCache.bitmap.recycle();
				}
			}

			view.postInvalidate();
		}
	}

	public void loadCache(Handler handler, float zoom, RectF position, View view)
	{
		// Each call cancels all pending work on the handler, so only the latest request made
		// within 750 ms is loaded.
		handler.removeCallbacksAndMessages(null);
		// load cache bitmap
		handler.postDelayed(new CacheLoader(preZoom, zoom, position, view), ZoomCache.ZOOM_LOAD_DELAY);
	}

	
	public int getDefaultAngle() { return defaultAngle; }
	
	// --------------------------------------------------
    // Access to lower-level data
    // --------------------------------------------------
	
    /**
     * return the bitmap data held by the picture.
     */
	public Bitmap getData()
	{
		return picture;
	}
	
	public ZoomCache getZoomCache()
	{
		return zoomCache;
	}
}
