package com.zentenia.views.collage;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One tile of a classic layout: its bounds in layout units (0..1) and on screen, its edge lines,
 * its photo and the way the photo is placed (see TILE-COORDINATES.md: zoom is screen px per bitmap
 * px, the offsets place the bitmap in the tile frame, the angle turns and the mirrors flip it).
 */
public class ClassicLayoutTile
{
	private int id;
	private RectF bounds = new RectF();
	private RectF saveBounds = new RectF();
	private RectF screenBounds = new RectF();
	/**
	 * -1 until a line is set for that side.
	 */
	private int topLine = -1;
	private int bottomLine = -1;
	private int leftLine = -1;
	private int rightLine = -1;

	private DipticPicture picture = new DipticPicture();
	private PhotoEffectsParams photoEffects = new PhotoEffectsParams();

	private float zoom = 1.0f;
	private float xOffset;
	private float yOffset;
	private int angle;
	private boolean hMirror;
	private boolean vMirror;

	// raw point under the tile's centre and screen px per raw px, as saved by dumpLayoutState
	private float lastZoom;
	/**
	 * A null value means nothing was restored, and fixateTile then uses the photo's EXIF turn.
	 */
	private PointF lastCenter = null;

	private float saveZoom;
	private float saveXOffset;
	private float saveYOffset;
	private float saveLargestSide;

	private boolean active;
	private boolean selected;
	/**
	 * Held by setZoom and setOffsets, and by callers through lock() and unlock().
	 */
	private ReentrantLock lock = new ReentrantLock();

	public ClassicTileManipulator manipulator = null;

	public ClassicLayoutTile(int id)
	{
		this.id = id;
	}

	public int getId() { return id; }

	public void setBounds(float left, float top, float right, float bottom)
	{
		bounds.set(left, top, right, bottom);
	}
	public RectF getBounds() { return bounds; }
	public RectF getSaveBounds() { return saveBounds; }
	public float getWidth() { return bounds.width(); }
	public float getHeight() { return bounds.height(); }

	public int getTopLine() { return topLine; }
	public void setTopLine(int id) { topLine = id; }
	public int getBottomLine() { return bottomLine; }
	public void setBottomLine(int id) { bottomLine = id; }
	public int getLeftLine() { return leftLine; }
	public void setLeftLine(int id) { leftLine = id; }
	public int getRightLine() { return rightLine; }
	public void setRightLine(int id) { rightLine = id; }

	public void setScreenBounds(float left, float top, float right, float bottom)
	{
		screenBounds.set(left, top, right, bottom);
	}
	public RectF getScreenBounds() { return screenBounds; }
	public float getScreenWidth() { return screenBounds.width(); }
	public float getScreenHeight() { return screenBounds.height(); }

	public DipticPicture getPicture() { return picture; }
	public PhotoEffectsParams getPhotoEffects() { return photoEffects; }

	/**
	 * Gives the tile a photo file; the bitmap comes later. reset starts the new photo afresh,
	 * otherwise a restored transformation is kept for it.
	 */
	public void setPictureFile(String path, boolean reset)
	{
		picture.setPictureFile(path);
		// The cache was cut from the previous file's pixels.
		picture.zoomCache = null;
		if (reset) resetTransformation();
	}

	public void clear()
	{
		picture.clear();
		photoEffects.reset();
		resetTransformation();
	}

	private void resetTransformation()
	{
		setZoom(1.0f);
		setOffsets(0, 0);
		angle = 0;
		hMirror = vMirror = false;
		// With lastZoom 0 and lastCenter null, fixateTile places the next photo from its EXIF turn
		// and centres it.
		lastZoom = 0;
		lastCenter = null;
	}

	public float getZoom() { return zoom; }
	public float getXOffset() { return xOffset; }
	public float getYOffset() { return yOffset; }

	// The TileAnimator thread sets these while onDraw may be drawing the tile.
	public void setZoom(float zoom)
	{
		lock.lock();
		this.zoom = zoom;
		// The assignments cannot throw, so unlocking without try/finally cannot leave the lock
		// held.
		lock.unlock();
	}

	public void setOffsets(float xOffset, float yOffset)
	{
		lock.lock();
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		lock.unlock();
	}

	/**
	 * A reader that holds the lock gets zoom and both offsets from one update.
	 */
	public void lock() { lock.lock(); }
	public void unlock() { lock.unlock(); }

	public float getLastZoom() { return lastZoom; }
	public void setLastZoom(float lastZoom) { this.lastZoom = lastZoom; }
	public PointF getLastCenter() { return lastCenter; }
	public void setLastCenter(float x, float y) { lastCenter = new PointF(x, y); }
	public float getSaveZoom() { return saveZoom; }
	public void setSaveZoom(float saveZoom) { this.saveZoom = saveZoom; }
	public float getSaveLargestSide() { return saveLargestSide; }
	public void setSaveLargestSide(float saveLargestSide) { this.saveLargestSide = saveLargestSide; }

	public int getAngle() { return angle; }
	public void setAngle(int angle) { this.angle = angle; }
	public boolean mirroredHorizontally() { return hMirror; }
	public boolean mirroredVertically() { return vMirror; }
	public void setHMirror(boolean mirror) { hMirror = mirror; }
	public void setVMirror(boolean mirror) { vMirror = mirror; }

	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }

	/**
	 * Keeps bounds, zoom and offsets for restoreTransformation.
	 */
	public void saveTransformation()
	{
		saveBounds.set(bounds);
		saveZoom = zoom;
		saveXOffset = xOffset;
		saveYOffset = yOffset;
		// This is in screen px, and it is 0 when the screen bounds were never set, so restoring
		// then keeps scale 1.
		saveLargestSide = Math.max(getScreenWidth(), getScreenHeight());
	}

	/**
	 * Puts the saved bounds back on a diptic of width x height px; zoom and offsets scale with the
	 * tile's largest side, in case the view was resized since.
	 */
	public void restoreTransformation(float width, float height, float hPadding, float vPadding)
	{
		bounds.set(saveBounds);
		setScreenBounds(bounds.left*width + hPadding, bounds.top*height + vPadding, bounds.right*width + hPadding, bounds.bottom*height + vPadding);
		// For example, a largest side saved at 400 px and now 300 px gives scale 0.75, so zoom 2
		// becomes 1.5 and the offsets shrink to match.
		float scale = (saveLargestSide > 0) ? Math.max(getScreenWidth(), getScreenHeight())/saveLargestSide : 1.0f;
		setZoom(saveZoom*scale);
		setOffsets(saveXOffset*scale, saveYOffset*scale);
	}

	// --------------------------------------------------
	// Picture coordinates
	// --------------------------------------------------

	/**
	 * W: the tile frame's width before the turn, which is the tile's screen width.
	 */
	public float getWorkPictureScreenWidth() { return getScreenWidth(); }
	public float getWorkPictureScreenHeight() { return getScreenHeight(); }

	/**
	 * W in bitmap px.
	 */
	public float getWorkPictureWidth() { return getWorkPictureScreenWidth()/zoom; }

	public int getZoomCacheWidth()
	{
		ZoomCache cache = picture.getZoomCache();
		if (cache == null || cache.bitmap == null) return 0;
		// On an odd angle the bitmap lies a quarter turn round in the tile, so its sides swap.
		return (angle % 2 == 0) ? cache.bitmap.getWidth() : cache.bitmap.getHeight();
	}

	public int getZoomCacheHeight()
	{
		ZoomCache cache = picture.getZoomCache();
		if (cache == null || cache.bitmap == null) return 0;
		return (angle % 2 == 0) ? cache.bitmap.getHeight() : cache.bitmap.getWidth();
	}

	/**
	 * Frame point -> tile point, in place: the quarter turns, then the mirrors.
	 */
	void frameToTile(PointF p)
	{
		float w = getWorkPictureScreenWidth(), h = getWorkPictureScreenHeight();
		float u = p.x, v = p.y;
		// angle counts quarter turns from 0 to 3, and any other value maps points unchanged.
		switch (angle)
		{
			// For example, with w = 200, frame point (0, 0) becomes tile point (200, 0): the
			// photo's top-left shows at the tile's top-right.
			case 1: p.set(w - v, u); break;
			case 2: p.set(w - u, h - v); break;
			case 3: p.set(v, h - u); break;
			default: p.set(u, v); break;
		}
		// The mirrors act on tile axes, after the turn.
		if (hMirror) p.x = w - p.x;
		if (vMirror) p.y = h - p.y;
	}

	/**
	 * Tile point -> frame point, in place; the inverse of frameToTile.
	 */
	void tileToFrame(PointF p)
	{
		float w = getWorkPictureScreenWidth(), h = getWorkPictureScreenHeight();
		// This undoes frameToTile in reverse order: mirrors first, then the turn. For example,
		// tile point (200, 0) at angle 1 with w = 200 gives frame point (0, 0).
		float x = hMirror ? w - p.x : p.x;
		float y = vMirror ? h - p.y : p.y;
		switch (angle)
		{
			case 1: p.set(y, w - x); break;
			case 2: p.set(w - x, h - y); break;
			case 3: p.set(h - y, x); break;
			default: p.set(x, y); break;
		}
	}

	/**
	 * Raw picture point -> tile point (px from the tile's top-left), in place.
	 */
	public void getScreenCoordinates(PointF p, float xOffset, float yOffset, float zoom)
	{
		// scale is screen px per raw px. For example, a raw side of 1200 px decoded at 300
		// (preZoom 0.25) and shown at zoom 2 gives 0.5.
		float scale = zoom*picture.preZoom;
		p.set(xOffset + p.x*scale, yOffset + p.y*scale);
		frameToTile(p);
	}

	/**
	 * Tile point -> raw picture point, in place; the inverse of getScreenCoordinates.
	 */
	public void getRawPictureCoordinates(PointF p, float xOffset, float yOffset, float zoom)
	{
		float scale = zoom*picture.preZoom;
		tileToFrame(p);
		// zoom*preZoom must be non-zero.
		p.set((p.x - xOffset)/scale, (p.y - yOffset)/scale);
	}
}
