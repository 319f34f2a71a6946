package com.zentenia.views.collage;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;

public class ImageLoadTask extends AsyncTask<String, Void, Void>
{
	public static interface OnCompleteListener
	{
		void onBitmapReady(ClassicLayoutTile tile, TileBitmapData tbd);
		void onBitmapLoadError(String path, boolean isOOM, String errMsg);
	}
	
	private TileBitmapData tbd; 
	
	String srcPath;
	String workFilePath;
	boolean unlinkSrc;
	ContentResolver contentResolver;
	private boolean outOfMemory;
	private String errorMessage = null;
	private ClassicLayoutTile tile;
	OnCompleteListener listener = null;
	
	/**
	 * The TileBitmapData built here snapshots the tile's current geometry and computes the target
	 * decode size, so it must run before execute.
	 */
	public void setTaskData(ClassicLayoutTile tile, float origCurrentLayoutLongestSide, String srcPath, 
							String workFilePath, boolean unlinkSrc, ContentResolver contentResolver)
	{
		tbd = new TileBitmapData(tile, origCurrentLayoutLongestSide);
		this.tile = tile;
		this.srcPath = srcPath;
		this.workFilePath = workFilePath;
		this.unlinkSrc = unlinkSrc;
		this.contentResolver = contentResolver;
	}
	
	public void setOnCompleteListener(OnCompleteListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected Void doInBackground(String... params)
	{
		try
		{
			// The copy comes first because every later EXIF read and decode works on the local
			// work file, never on the source.
			moveFile(srcPath, workFilePath, unlinkSrc, contentResolver);
			tbd.path = workFilePath;

			ExifInterface exif = new ExifInterface(tbd.path);
			int rawAngle = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// defaultAngle counts clockwise quarter turns
			switch (rawAngle)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					tbd.defaultAngle = 1;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					tbd.defaultAngle = 2;
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					tbd.defaultAngle = 3;
					break;

				default:
					tbd.defaultAngle = 0;
					break;
			}

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// With bounds-only decoding, no pixels are allocated; this only fills outWidth and
			// outHeight, which a decode failure leaves at zero or below.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(tbd.path, opt);

			tbd.rawWidth = opt.outWidth;
			tbd.rawHeight = opt.outHeight;

			if (tbd.rawWidth <= 0 || tbd.rawHeight <= 0)
				throw new IOException("Could not decode image data");

			opt.inJustDecodeBounds = false;
			// Integer division of raw size by target size. For example, raw 4000x3000 against
			// target 800x900 gives 5 and 3, and the smaller one, 3, is used so that both sides
			// stay at or above the target. The decoder may round this down to a power of two.
			int widthSample = (int) ((float) tbd.rawWidth / (float) tbd.normWidth);
			// A picture smaller than its target truncates to 0, so 1 is used, which means no
			// subsampling.
			if (widthSample == 0)
			{
				widthSample = 1;
			}
			int heightSample = (int) ((float) tbd.rawHeight / (float) tbd.normHeight);
			if (heightSample == 0)
			{
				heightSample = 1;
			}

			opt.inSampleSize = heightSample < widthSample ? heightSample : widthSample;
			tbd.mBitmap = BitmapFactory.decodeFile(tbd.path, opt);
			
			if (tbd.mBitmap == null)
				throw new IOException("Could not decode image data");
			// Records how far the decode shrank the picture. For example, a raw width of 4000
			// decoded at sample 2 gives 2000, so preZoom is 0.5.
			tbd.preZoom = tbd.mBitmap.getWidth() / (float) tbd.rawWidth;
			
		} catch (IOException exc)
		{
			// Some IOExceptions have no message, so toString() keeps the error string non-null,
			// and non-null is what onPostExecute tests for.
			errorMessage = exc.getMessage() != null ? exc.getMessage() : exc.toString();
		} catch (OutOfMemoryError e)
		{
			// OOM is flagged on its own with errorMessage left null, so the listener can tell
			// memory pressure apart from bad data.
			outOfMemory = true;
		}
		
		return null;
	}
	@Override
	protected void onPostExecute(Void result)
	{
		// Runs on the UI thread after doInBackground, so listener callbacks can touch views.
		if(errorMessage != null || outOfMemory)
		{
			if(listener != null)
				listener.onBitmapLoadError(tbd.path, outOfMemory, errorMessage);
		}
		else
		{
			if(listener != null)
				listener.onBitmapReady(tile, tbd);
		}
	}
	public static void getFileFromURI(String src, String dst, ContentResolver contentResolver) throws IOException
	{
		Uri uri = Uri.parse(src);
		InputStream in = null;

		if (src.startsWith("content://"))
		{
			in = contentResolver.openInputStream(uri);
		} else
		{
			try
			{
				URL url = new URL(src);
				URLConnection con = url.openConnection();
				in = con.getInputStream();
			} catch (MalformedURLException mue)
			{
				return;
			}
		}
		String errorMsg = null;
		FileOutputStream out = null;
		try
		{
			File dstFile = new File(dst);
			byte[] buffer = new byte[4096];
			int r = -1;

			dstFile.createNewFile();
			out = new FileOutputStream(dstFile);

			// read returns -1 at end of stream. Each chunk writes only the r bytes actually read.
			while ((r = in.read(buffer)) > -1)
			{
				out.write(buffer, 0, r);
			}
		} catch (Throwable th)
		{
			errorMsg = th.getMessage() != null ? th.getMessage() : th.toString();
		} finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				} catch (Throwable th)
				{
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				} catch (Throwable th)
				{
				}
			}
		}
		
		if (errorMsg != null)
			throw new IOException(errorMsg);
	}
	public static void moveFile(String src, String dst, boolean unlinkSrc, ContentResolver contentResolver) throws IOException
	{
		try
		{
			new URL(src);
			getFileFromURI(src, dst, contentResolver);
			return;
		} catch (MalformedURLException mue)
		{
			if (src.startsWith("content://"))
			{
				getFileFromURI(src, dst, contentResolver);
				return;
			}
		}
		// Local files are copied with one channel transfer of the source's full size.
		File srcFile = new File(src);
		File dstFile = new File(dst);
		FileChannel srcChan = null;
		FileChannel dstChan = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		String errorMsg = null;

		try
		{
			dstFile.createNewFile();
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(dstFile);

			srcChan = fis.getChannel();
			dstChan = fos.getChannel();

			srcChan.transferTo(0, srcChan.size(), dstChan);
		} catch (Throwable th)
		{
			errorMsg = th.getMessage() != null ? th.getMessage() : th.toString();
		} finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				} catch (Throwable th)
				{
				}
			}

			if (fos != null)
			{
				try
				{
					fos.close();
				} catch (Throwable th)
				{
				}
			}
			// Each close has its own try, so a failure on one never keeps the others from closing.
			try
			{
				if (srcChan != null && srcChan.isOpen())
					srcChan.close();
			} catch (Throwable th)
			{
			}
			try
			{
				if (dstChan != null && dstChan.isOpen())
					dstChan.close();
			} catch (Throwable th)
			{
			}

		}

		// Source is deleted only once it was copied whole.
		if (unlinkSrc && errorMsg == null)
			srcFile.delete();

		// The error is rethrown only after all handles are released and the source has been kept.
		if (errorMsg != null)
			throw new IOException(errorMsg);
	}
}
