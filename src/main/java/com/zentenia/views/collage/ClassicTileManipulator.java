package com.zentenia.views.collage;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.HashMap;

/**
 * Moves and zooms one tile's photo by touch and keeps it covering the tile. Works in the tile
 * frame of TILE-COORDINATES.md: offsets and zoom place the bitmap there, the tile's angle and
 * mirrors turn the frame onto the screen.
 */
public class ClassicTileManipulator implements CollageView.TouchEventHandler
{
	private static final long ANIMATION_DURATION = 200;

	private ClassicLayoutTile tile;
	private CollageView view;
	private CollageView.DipticCallbacks callbacks;
	/**
	 * Cache results are posted to the main thread, and shutdown drops any still pending.
	 */
	private Handler cacheHandler = new Handler(Looper.getMainLooper());
	private Thread animation = null;
	// the bitmap that fixateTile last placed; another one is a photo that has just arrived
	private Bitmap fixated = null;

	// last screen position of each pointer on this tile, by pointer id
	private HashMap<Integer,PointF> pointers = new HashMap<Integer,PointF>();
	private PointF down = new PointF();
	private boolean tap;
	private int touchSlop;

	public ClassicTileManipulator(ClassicLayoutTile tile, CollageView view, CollageView.DipticCallbacks callbacks)
	{
		this.tile = tile;
		this.view = view;
		this.callbacks = callbacks;
		touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
	}

	public PhotoEffectsParams getEffectsParams()
	{
		return tile.getPhotoEffects();
	}

	@Override
	public void onTouchEvent(MotionEvent event, int currPointer, float hPadding, float vPadding, float dipticWidth, float dipticHeight)
	{
		int id = event.getPointerId(currPointer);
		float x = event.getX(currPointer), y = event.getY(currPointer);
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				stopAnimation();
				pointers.put(id, new PointF(x, y));
				// Only a gesture that starts with one pointer can be a tap.
				tap = pointers.size() == 1;
				down.set(x, y);
				// The touched tile becomes the only active one.
				for (ClassicLayoutTile t : view.getLayout().getTiles())
					t.setActive(t == tile);
				if (callbacks != null) callbacks.notifyTileActivity();
				break;

			case MotionEvent.ACTION_MOVE:
				PointF last = pointers.get(id);
				if (last == null) break;
				// Moving more than the touch slop from the last down cancels the tap for the rest
				// of the gesture.
				if (Math.hypot(x - down.x, y - down.y) > touchSlop) tap = false;
				if (view.getCurrentMode() == CollageView.MODE_TRANSFORM && tile.getPicture().getData() != null)
				{
					PointF other = null;
					for (Integer key : pointers.keySet())
						if (key != id) other = pointers.get(key);
					if (other == null) pan(last, x, y);
					else pinch(last, x, y, other);
				}
				// This is updated even when nothing is transformed, so the next move is measured
				// from here.
				last.set(x, y);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Acts only when the last known pointer lifts, and a lift of a pointer never seen
				// is ignored.
				if (pointers.remove(id) == null || !pointers.isEmpty()) break;
				if (tap)
				{
					if (view.getCurrentMode() == CollageView.MODE_SELECT)
						for (ClassicLayoutTile t : view.getLayout().getTiles())
							t.setSelected(t == tile);
					if (callbacks != null) callbacks.onTileTap(tile);
				}
				// Every gesture ends by bringing the photo back to cover the tile.
				fixateTile();
				view.invalidate();
				break;
		}
	}

	// screen point -> tile frame point
	private PointF toFrame(float x, float y)
	{
		PointF p = new PointF(x - tile.getScreenBounds().left, y - tile.getScreenBounds().top);
		tile.tileToFrame(p);
		return p;
	}

	private void pan(PointF last, float x, float y)
	{
		// Offsets live in the tile frame, so the drag is turned and mirrored with the photo before
		// it is added.
		PointF from = toFrame(last.x, last.y), to = toFrame(x, y);
		tile.setOffsets(tile.getXOffset() + to.x - from.x, tile.getYOffset() + to.y - from.y);
	}

	// one pointer of two moved: zoom by the change of their distance, about their midpoint
	private void pinch(PointF last, float x, float y, PointF other)
	{
		float oldDistance = (float) Math.hypot(last.x - other.x, last.y - other.y);
		// Below 1 px the ratio would blow up, or divide by zero.
		if (oldDistance < 1) return;
		float factor = (float) Math.hypot(x - other.x, y - other.y)/oldDistance;
		PointF from = toFrame((last.x + other.x)/2, (last.y + other.y)/2);
		PointF to = toFrame((x + other.x)/2, (y + other.y)/2);
		// This keeps the frame point under the old midpoint under the new one. For example, factor
		// 2, offset 0 and a midpoint at (50, 50) give offset (-50, -50).
		tile.setOffsets(to.x - (from.x - tile.getXOffset())*factor, to.y - (from.y - tile.getYOffset())*factor);
		tile.setZoom(tile.getZoom()*factor);
	}

	/**
	 * Places a photo that has just arrived (at its restored scale and centre, or else at its EXIF
	 * turn, covering the tile and centred), then brings zoom and offsets back into the range where
	 * the photo covers the tile: at once for a new photo, animated for one already on screen.
	 */
	public void fixateTile()
	{
		DipticPicture picture = tile.getPicture();
		Bitmap bitmap = picture.getData();
		float w = tile.getScreenWidth(), h = tile.getScreenHeight();
		// fixated is left unchanged here, so the photo still counts as fresh once the tile has a
		// size.
		if (bitmap == null || w <= 0 || h <= 0) return;
		// A stopped animation leaves zoom and offsets midway, and the new target is worked out
		// from there.
		stopAnimation();

		boolean fresh = bitmap != fixated;
		fixated = bitmap;
		float zoom = tile.getZoom(), x = tile.getXOffset(), y = tile.getYOffset();
		if (fresh && tile.getLastCenter() != null && tile.getLastZoom() > 0)
		{
			// lastZoom is screen px per raw px, and zoom is per bitmap px.
			zoom = tile.getLastZoom()/picture.preZoom;
			PointF center = new PointF(w/2, h/2);
			tile.tileToFrame(center);
			x = center.x - tile.getLastCenter().x*tile.getLastZoom();
			y = center.y - tile.getLastCenter().y*tile.getLastZoom();
		}
		else if (fresh)
		{
			tile.setAngle(picture.getDefaultAngle());
			// Zoom 0 forces the branch below, which centres the photo at the smallest zoom that
			// covers the tile.
			zoom = 0;
		}

		// the frame's size: the tile's, turned with the photo
		float fw = (tile.getAngle()%2 == 0) ? w : h, fh = (tile.getAngle()%2 == 0) ? h : w;
		// This is the smallest zoom that covers the frame. For example, a 400 x 200 frame and a
		// 300 x 400 bitmap give max(1.33, 0.5) = 1.33.
		float minZoom = Math.max(fw/bitmap.getWidth(), fh/bitmap.getHeight());
		if (zoom < minZoom)
		{
			// a new photo is centred; one on screen keeps the frame's centre where it is
			x = (zoom > 0) ? fw/2 - (fw/2 - x)*minZoom/zoom : (fw - bitmap.getWidth()*minZoom)/2;
			y = (zoom > 0) ? fh/2 - (fh/2 - y)*minZoom/zoom : (fh - bitmap.getHeight()*minZoom)/2;
			zoom = minZoom;
		}
		// Keeps each offset between frame size - bitmap size*zoom and 0, so no edge of the tile is
		// left bare.
		x = Math.min(0, Math.max(fw - bitmap.getWidth()*zoom, x));
		y = Math.min(0, Math.max(fh - bitmap.getHeight()*zoom, y));

		// A new photo snaps into place, and one already shown animates only if it has to move.
		if (fresh)
		{
			tile.setZoom(zoom);
			tile.setOffsets(x, y);
		}
		else if (zoom != tile.getZoom() || x != tile.getXOffset() || y != tile.getYOffset())
		{
			TileAnimator animator = new TileAnimator(tile, view);
			animator.setDuration(ANIMATION_DURATION);
			animator.setAnimation(tile.getXOffset(), x, tile.getYOffset(), y, tile.getZoom(), zoom);
			animation = new Thread(animator);
			animation.start();
		}
		// Above 1 screen px per bitmap px the bitmap is being stretched, so a sharper region is
		// asked for.
		if (zoom > 1.0f) requestCache(zoom, x, y);
	}

	// asks for a sharper bitmap of the raw region under the tile
	private void requestCache(float zoom, float x, float y)
	{
		DipticPicture picture = tile.getPicture();
		PointF p1 = new PointF(0, 0), p2 = new PointF(tile.getScreenWidth(), tile.getScreenHeight());
		tile.getRawPictureCoordinates(p1, x, y, zoom);
		tile.getRawPictureCoordinates(p2, x, y, zoom);
		RectF raw = new RectF(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.max(p1.x, p2.x), Math.max(p1.y, p2.y));
		// Clipped to the raw picture, and nothing is asked for when the tile shows none of it.
		if (raw.intersect(0, 0, picture.rawWidth, picture.rawHeight))
			picture.loadCache(cacheHandler, zoom, raw, view);
	}

	private void stopAnimation()
	{
		if (animation == null) return;
		animation.interrupt();
		try
		{
			// Waits until the animator has stopped writing zoom and offsets.
			animation.join();
		} catch (InterruptedException exc)
		{
		}
		animation = null;
	}

	public void shutdown()
	{
		stopAnimation();
		cacheHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * A w x h image drawn at zoom with its top-left at frame point (xOffset + left, yOffset + top):
	 * dst is its part inside the tile frame, src the same part in image pixels; false when nothing
	 * shows.
	 */
	public static boolean getDrawingAreas(RectF screenBounds, float xOffset, float yOffset, float left, float top, int w, int h,
										  float zoom, int angle, boolean mirrorH, boolean mirrorV, Rect src, Rect dst)
	{
		float fw = (angle%2 == 0) ? screenBounds.width() : screenBounds.height();
		float fh = (angle%2 == 0) ? screenBounds.height() : screenBounds.width();
		float x0 = xOffset + left, y0 = yOffset + top;
		// floor and ceil take in pixels that are only partly inside, and the result is clipped to
		// the image. For example, x0 = -150 at zoom 2 gives src.left = 75.
		src.set((int) Math.max(0, Math.floor(-x0/zoom)), (int) Math.max(0, Math.floor(-y0/zoom)),
				(int) Math.min(w, Math.ceil((fw - x0)/zoom)), (int) Math.min(h, Math.ceil((fh - y0)/zoom)));
		if (src.left >= src.right || src.top >= src.bottom) return false;
		dst.set(Math.round(x0 + src.left*zoom), Math.round(y0 + src.top*zoom), Math.round(x0 + src.right*zoom), Math.round(y0 + src.bottom*zoom));
		return true;
	}

	/**
	 * dst: screenBounds intersected with a w x h image drawn at zoom with its top-left at tile point
	 * (x, y); false when empty.
	 */
	public static boolean getVisibleArea(RectF screenBounds, float x, float y, int w, int h, float zoom, Rect dst)
	{
		// x and y are relative to the tile's top-left, and area is in screen px.
		RectF area = new RectF(screenBounds.left + x, screenBounds.top + y, screenBounds.left + x + w*zoom, screenBounds.top + y + h*zoom);
		if (!area.intersect(screenBounds)) return false;
		area.round(dst);
		return true;
	}
}
