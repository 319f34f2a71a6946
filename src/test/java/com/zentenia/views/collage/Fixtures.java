package com.zentenia.views.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shared test material: photos whose quadrants differ in colour, a laid-out CollageView, its
 * drawn pixels and single-pointer touches.
 */
public class Fixtures
{
	// quadrant colours of a photo: top-left, top-right, bottom-left, bottom-right
	public static final int TL = Color.RED, TR = Color.GREEN, BL = Color.BLUE, BR = Color.YELLOW;

	/**
	 * A w x h JPEG in dir whose four quadrants are TL, TR, BL, BR; exifOrientation 0 writes no tag.
	 */
	public static File photo(File dir, String name, int w, int h, int exifOrientation) throws Exception
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		int[] colours = {TL, TR, BL, BR};
		for (int i = 0; i < 4; i++)
		{
			p.setColor(colours[i]);
			// Column is i % 2 and row is i / 2, so i = 1 fills x from w/2 to w and y from 0 to
			// h/2, the top-right quadrant.
			c.drawRect((i % 2) * w / 2f, (i / 2) * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, p);
		}
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// Quality 100 keeps the JPEG colour shift small enough for near() to still match.
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		// The tag is added after compress, which writes no EXIF; saveAttributes rewrites the file.
		if (exifOrientation != 0)
		{
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
			exif.saveAttributes();
		}
		return f;
	}

	/**
	 * A CollageView of size x size px with the layout, in MODE_TRANSFORM.
	 */
	public static CollageView view(Context context, DipticClassicLayout layout, CollageView.DipticCallbacks callbacks, int size)
	{
		CollageView view = new CollageView(context);
		view.setCallbacksHandler(callbacks);
		view.setCurrentMode(CollageView.MODE_TRANSFORM);
		view.setRatioIdx(3);
		view.setLayout(layout);
		layout(view, size);
		return view;
	}

	public static void layout(View view, int size)
	{
		int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		// getWidth and getHeight stay 0 until layout, and draw() needs them non-zero.
		view.layout(0, 0, size, size);
	}

	public static Bitmap draw(View view)
	{
		// createBitmap throws on a zero width or height, so the view must be laid out first.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	/**
	 * True when the pixel is within 40 of the colour in each channel (JPEG shifts colours a little).
	 */
	public static boolean near(int pixel, int colour)
	{
		// Alpha is ignored and the bound is strict, so a difference of exactly 40 fails.
		return Math.abs(Color.red(pixel) - Color.red(colour)) < 40 && Math.abs(Color.green(pixel) - Color.green(colour)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
	}

	/**
	 * Sends one single-pointer event to the view.
	 */
	public static void touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// The down time equals the event time and the meta state is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// This skips dispatchTouchEvent, so touch listeners and parent interception are not run.
		view.onTouchEvent(event);
		event.recycle();
	}
}
