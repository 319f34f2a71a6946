package com.zentenia.views.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;

/**
 * Zoom cache decoded with BitmapRegionDecoder (API 10): the raw region zoomCacheBounds, subsampled
 * only as far as the asked zoom allows.
 */
public class ZoomCacheV10 extends ZoomCache
{
	public ZoomCacheV10(float preZoom, float workZoom, RectF cacheBounds)
	{
		super(preZoom, workZoom, cacheBounds);
	}

	@Override
	public void loadCache(String path)
	{
		try
		{
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
			Rect region = new Rect();
			// roundOut keeps pixels that are only partly covered, and the intersect clips the
			// region to the file's size.
			zoomCacheBounds.roundOut(region);
			if (!region.intersect(0, 0, decoder.getWidth(), decoder.getHeight()))
			{
				decoder.recycle();
				return;
			}
			// The bounds now match the decoded region exactly, which cacheZoom is measured
			// against.
			zoomCacheBounds.set(region);

			// screen px per raw px asked for; the largest power of two that keeps at least that
			float rawScale = workZoom*preZoom;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// For example, rawScale 0.3 gives inSampleSize 2, since 4 would leave 1.2 raw px per
			// screen px.
			while (options.inSampleSize*2*rawScale <= 1.0f)
				options.inSampleSize *= 2;

			Bitmap cache = decoder.decodeRegion(region, options);
			decoder.recycle();
			if (cache == null) return;
			// This is measured from the decoded width, since subsampling may round the size.
			cacheZoom = (float) cache.getWidth()/(float) region.width();
			bitmap = cache;
		} catch (IOException exc)
		{
			// A region outside the file returns above and leaves bitmap as it was.
			bitmap = null;
		}
	}
}
