/*
 * setUp builds a fresh layout 0 and view for every test, keeps its two tiles as left and right,
 * and counts taps through the callbacks. Tests load a generated photo into a tile, feed touches
 * through Fixtures or onTouchEvent, then read tile state or a rendered bitmap; assertCovers is the
 * shared check that zoom and offsets leave no part of the tile's frame bare, and pixel turns tile
 * coordinates into view pixels. Zoom cache checks advance the main looper to fire the delayed
 * load, then wait for the decode thread.
 */
package com.zentenia.views.collage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

/**
 * Drawing the collage, moving and zooming photos by touch, the zoom cache, aspect ratio and effects,
 * on layout 0 (two tiles side by side) in a 400 px view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageViewTest
{
	private Application app;
	private DipticClassicLayout layout;
	private CollageView view;
	private ClassicLayoutTile left, right;
	/**
	 * Counts onTileTap calls; JUnit makes a new instance for each test, so it starts at zero every
	 * time.
	 */
	private int taps;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		layout = new DipticClassicLayout(0, app.getAssets());
		view = Fixtures.view(app, layout, new CollageView.DipticCallbacks()
		{
			public void notifyTileActivity() {}
			public void onTileTap(ClassicLayoutTile tile) { taps++; }
			public void loadTilesContent() {}
		}, 400);
		left = layout.getTiles().get(0);
		right = layout.getTiles().get(1);
	}

	// an 800 x 400 photo, decoded subsampled to 200 x 100, fixated as a photo that has just arrived
	private void load(ClassicLayoutTile tile) throws Exception
	{
		// The file name carries the tile id, so two loaded tiles get separate files.
		File f = Fixtures.photo(app.getFilesDir(), "p" + tile.getId() + ".jpg", 800, 400, 0);
		tile.setPictureFile(f.getPath(), false);
		tile.getPicture().loadFile(100, 100);
		tile.manipulator.fixateTile();
	}

	private static void settle() throws InterruptedException
	{
		// A real-time wait, not looper time, taken after a release or resize before the tiles are
		// read.
		Thread.sleep(400);
	}

	private static void assertCovers(ClassicLayoutTile tile)
	{
		Bitmap b = tile.getPicture().getData();
		// A tile turned an odd number of quarter turns shows the photo on its side, so frame width
		// and height swap: a 200 x 400 tile at angle 1 is checked as 400 x 200.
		float fw = tile.getAngle() % 2 == 0 ? tile.getScreenWidth() : tile.getScreenHeight();
		float fh = tile.getAngle() % 2 == 0 ? tile.getScreenHeight() : tile.getScreenWidth();
		float e = 0.01f;
		// Zoom must reach the larger ratio so neither side falls short, e.g. a 200 x 100 bitmap in
		// a 200 x 400 frame needs max(1, 4) = 4.
		assertTrue(tile.getZoom() >= Math.max(fw / b.getWidth(), fh / b.getHeight()) - e);
		// Offsets lie between the frame size minus the scaled photo size and 0, so the photo's
		// edges stay outside the frame on both sides.
		assertTrue(tile.getXOffset() <= e && tile.getXOffset() >= fw - b.getWidth() * tile.getZoom() - e);
		assertTrue(tile.getYOffset() <= e && tile.getYOffset() >= fh - b.getHeight() * tile.getZoom() - e);
	}

	// the colour drawn at tile point (x, y)
	private static int pixel(Bitmap drawn, ClassicLayoutTile tile, float x, float y)
	{
		return drawn.getPixel((int) (tile.getScreenBounds().left + x), (int) (tile.getScreenBounds().top + y));
	}

	@Test
	public void drawsEachAngleAndMirrorTurnedAndCoveringTheTile() throws Exception
	{
		// photo corners clockwise from top-left; tile sample points in the same order
		int[] corners = {Fixtures.TL, Fixtures.TR, Fixtures.BR, Fixtures.BL};
		float[][] at = {{0.25f, 0.25f}, {0.75f, 0.25f}, {0.75f, 0.75f}, {0.25f, 0.75f}};
		for (int angle = 0; angle < 4; angle++)
			for (int mirror = 0; mirror < 4; mirror++)
			{
				// Clearing the picture first makes each of the sixteen combinations load afresh.
				left.setPictureFile(null, true);
				left.setAngle(angle);
				left.setHMirror((mirror & 1) != 0);
				left.setVMirror((mirror & 2) != 0);
				left.setLastCenter(400, 200);
				// The tiny stored zoom has to be raised by the load, which assertCovers then
				// checks.
				left.setLastZoom(0.01f);
				load(left);
				assertCovers(left);
				Bitmap drawn = Fixtures.draw(view);
				for (int p = 0; p < 4; p++)
				{
					// undo the mirrors, then a clockwise quarter turn moves each corner one place on
					int q = p;
					if (left.mirroredHorizontally()) q ^= 1;
					if (left.mirroredVertically()) q = 3 - q;
					int colour = pixel(drawn, left, at[p][0] * left.getScreenWidth(), at[p][1] * left.getScreenHeight());
					// Example: angle 1 without mirrors samples the top-right (p = 1) and expects
					// corners[0], TL, since a quarter turn brings the top-left corner there.
					assertTrue("angle " + angle + " mirror " + mirror + " corner " + p, Fixtures.near(colour, corners[(q - angle + 4) % 4]));
				}
				// the border stays: the diptic's outer edge is not painted by the photo
				assertEquals(Color.WHITE, drawn.getPixel(0, 200));
			}
	}

	@Test
	public void dragMovesThePhotoAndReleaseBringsItBackToCover() throws Exception
	{
		// A quarter turn plus a mirror makes the test show that finger motion maps straight to
		// screen motion through both.
		left.setAngle(1);
		left.setHMirror(true);
		left.setLastCenter(400, 200);
		left.setLastZoom(1);
		load(left);
		PointF before = new PointF(400, 200);
		// getScreenCoordinates overwrites the point with where raw photo point (400, 200) lies on
		// screen.
		left.getScreenCoordinates(before, left.getXOffset(), left.getYOffset(), left.getZoom());

		Fixtures.touch(view, MotionEvent.ACTION_DOWN, 100, 200);
		Fixtures.touch(view, MotionEvent.ACTION_MOVE, 130, 150);
		PointF after = new PointF(400, 200);
		left.getScreenCoordinates(after, left.getXOffset(), left.getYOffset(), left.getZoom());
		// The photo point moves exactly as the finger did, 30 right and 50 up.
		assertEquals(30, after.x - before.x, 0.01f);
		assertEquals(-50, after.y - before.y, 0.01f);

		// past the edge: back to covering after the release
		Fixtures.touch(view, MotionEvent.ACTION_MOVE, 130, 2000);
		Fixtures.touch(view, MotionEvent.ACTION_UP, 130, 2000);
		settle();
		assertCovers(left);
		// A drag is not a tap, and touching makes left the active tile.
		assertEquals(0, taps);
		assertTrue(left.isActive() && !right.isActive());
	}

	@Test
	public void tapCallsOnTileTapOnceAndSelectsInSelectMode() throws Exception
	{
		view.setCurrentMode(CollageView.MODE_SELECT);
		Fixtures.touch(view, MotionEvent.ACTION_DOWN, 300, 200);
		// A 1 px slip between down and up still counts as a tap.
		Fixtures.touch(view, MotionEvent.ACTION_UP, 301, 201);
		assertEquals(1, taps);
		assertTrue(right.isSelected() && !left.isSelected());
		// dimmed, with the active frame and the add-photo icon
		Bitmap drawn = Fixtures.draw(view);
		// A red channel below the background's shows the dimming; (396, 200) lies on the active
		// frame and (370, 30) on the add-photo icon.
		int dimmed = Color.red(drawn.getPixel(300, 200));
		assertTrue(dimmed < Color.red(app.getResources().getColor(com.smsbackupandroid.lib.R.color.diptic_background)));
		assertEquals(Color.RED, drawn.getPixel(396, 200));
		assertTrue(Fixtures.near(drawn.getPixel(370, 30), Color.rgb(0x2E, 0x7D, 0x32)));
	}

	private static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1)
	{
		// Two pointers, ids 0 and 1, with down and event time both now; the later obtain arguments
		// are metaState, buttonState, x and y precision, deviceId, edgeFlags, source and flags.
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		props[0].id = 0;
		props[1].id = 1;
		coords[0].x = x0; coords[0].y = y0;
		coords[1].x = x1; coords[1].y = y1;
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsAboutTheMidpointAndLoadsASharperCache() throws Exception
	{
		load(left);
		float zoom = left.getZoom();
		PointF mid = new PointF(100, 200);
		// Converts the screen midpoint between the fingers into raw picture coordinates in place.
		left.getRawPictureCoordinates(mid, left.getXOffset(), left.getYOffset(), zoom);

		Fixtures.touch(view, MotionEvent.ACTION_DOWN, 80, 200);
		// Pointer index 1 goes into the action's index bits for the second finger's down.
		view.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 200, 120, 200));
		// The fingers go from 40 to 80 px apart about the same midpoint, so the zoom should
		// double.
		view.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 60, 200, 140, 200));
		assertEquals(zoom * 2, left.getZoom(), 0.01f);
		PointF p = new PointF(mid.x, mid.y);
		// Mapping the same raw point back gives the midpoint again, which shows the zoom was about
		// it.
		left.getScreenCoordinates(p, left.getXOffset(), left.getYOffset(), left.getZoom());
		assertEquals(100, p.x, 0.01f);
		assertEquals(200, p.y, 0.01f);
		view.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 140, 200));
		Fixtures.touch(view, MotionEvent.ACTION_UP, 60, 200);
		assertEquals(0, taps);

		// after the cache delay a region decoded at the asked zoom is drawn over the photo
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ZoomCache.ZOOM_LOAD_DELAY));
		for (int i = 0; i < 50 && left.getPicture().getZoomCache() == null; i++) Thread.sleep(20);
		ZoomCache cache = left.getPicture().getZoomCache();
		assertNotNull(cache);
		assertEquals(1, cache.cacheZoom, 0.01f);
		RectF raw = new RectF(0, 0, 800, 400);
		assertTrue(raw.contains(cache.zoomCacheBounds));
		// a black bitmap of the same size in place of the photo: the tile still shows the photo
		TileBitmapData black = new TileBitmapData(left, 400);
		black.mBitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		black.mBitmap.eraseColor(Color.BLACK);
		// Keeping preZoom keeps the geometry, so only the pixel source changes; seeing the photo's
		// corners through the black bitmap shows the cache is drawn.
		black.preZoom = left.getPicture().preZoom;
		left.getPicture().setBitmap(black);
		Bitmap drawn = Fixtures.draw(view);
		assertTrue(Fixtures.near(pixel(drawn, left, 50, 100), Fixtures.TL));
		assertTrue(Fixtures.near(pixel(drawn, left, 150, 300), Fixtures.BR));

		// a picture cleared while its cache decodes keeps no cache: the decode reads a pipe whose
		// writer opens only once the decode has opened it
		File pipe = new File(app.getFilesDir(), "pipe.jpg");
		// Opening a FileOutputStream on a FIFO blocks until a reader opens it, so the clear below
		// happens while the decode is waiting on the pipe; the host needs mkfifo.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		DipticPicture cleared = new DipticPicture();
		cleared.setPictureFile(pipe.getPath());
		cleared.loadCache(new Handler(Looper.getMainLooper()), 4, raw, view);
		// Snapshot taken before the delay fires, so the decode thread is found as a new "Thread-"
		// thread.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ZoomCache.ZOOM_LOAD_DELAY));
		FileOutputStream out = new FileOutputStream(pipe);
		cleared.clear();
		out.write(Files.readAllBytes(new File(left.getPicture().picturePath).toPath()));
		out.close();
		// Waits up to 5 s for each new default-named thread, so the decode is done before the
		// cache is checked.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
		assertNull(cleared.getZoomCache());
	}

	@Test
	public void aspectRatioKeepsPhotosCovering() throws Exception
	{
		view.setRatioIdx(0);
		view.sizeChanged();
		// Ratio index 0 gives a 200 px tall diptic here.
		assertEquals(200, view.getDipticHeight(), 0.01f);
		load(left);
		load(right);
		// Index 3 makes the tiles 400 px tall; covering is checked once the resize has settled.
		view.setRatioIdx(3);
		view.sizeChanged();
		settle();
		assertEquals(400, left.getScreenHeight(), 0.01f);
		assertCovers(left);
		assertCovers(right);
		view.setRatio(2);
		view.sizeChanged();
		assertEquals(200, view.getDipticWidth(), 0.01f);
		// A second resize with nothing changed must leave the zoom as it is.
		float zoom = left.getZoom();
		view.sizeChanged();
		assertEquals(zoom, left.getZoom(), 0.001f);
	}

	@Test
	public void effectsChangeOnlyTheirTile() throws Exception
	{
		load(left);
		load(right);
		Bitmap before = Fixtures.draw(view);
		// Each row is contrast, saturation and lightness, with one of the three moved away from
		// 50.
		int[][] changes = {{25, 50, 50}, {50, 0, 50}, {50, 50, 90}};
		for (int[] c : changes)
		{
			left.getPhotoEffects().setContrast(c[0]);
			left.getPhotoEffects().setSaturation(c[1]);
			left.getPhotoEffects().setLightness(c[2]);
			Bitmap after = Fixtures.draw(view);
			assertNotEquals(before.getPixel(50, 100), after.getPixel(50, 100));
			// (50, 100) lies in the left tile and (300, 100) in the right; the reset keeps each
			// row's change on its own.
			assertEquals(before.getPixel(300, 100), after.getPixel(300, 100));
			left.getPhotoEffects().reset();
		}
	}

	@Test
	public void roundedBordersAndFramingShow() throws Exception
	{
		int background = app.getResources().getColor(com.smsbackupandroid.lib.R.color.diptic_background);
		// (4, 4) is the outer corner and (196, 4) lies by the divider; each changes colour only
		// once its rounding is on.
		assertEquals(background, Fixtures.draw(view).getPixel(4, 4));
		view.getBorderEffects().setRoundedOutside(true);
		assertEquals(Color.BLACK, Fixtures.draw(view).getPixel(4, 4));
		assertEquals(background, Fixtures.draw(view).getPixel(196, 4));
		view.getBorderEffects().setRoundedInside(true);
		assertEquals(Color.WHITE, Fixtures.draw(view).getPixel(196, 4));

		view.setFraming(true);
		Bitmap drawn = Fixtures.draw(view);
		assertTrue(Color.red(drawn.getPixel(100, 100)) < Color.red(background));
		// (200, 200) lies on the divider, drawn in this colour while framing is on.
		assertEquals(0xFFFFB300, drawn.getPixel(200, 200));
	}

	@Test
	public void zoomCacheSubsamplesByThePowerOfTwoTheZoomAllows() throws Exception
	{
		String path = Fixtures.photo(app.getFilesDir(), "big.jpg", 800, 400, 0).getPath();
		// screen px per raw px asked: 1 -> full size, 0.5 and 0.3 -> half, 0.2 -> quarter
		float[][] cases = {{1, 1}, {0.5f, 0.5f}, {0.3f, 0.5f}, {0.2f, 0.25f}};
		for (float[] c : cases)
		{
			// For example the 0.3 case expects cacheZoom 0.5 and so a 200 px wide bitmap from the
			// 400 px wide region.
			ZoomCache cache = ZoomCacheFactory.getZoomCacheInstance(0.25f, c[0] * 4, new RectF(100, 50, 500, 250));
			cache.loadCache(path);
			assertEquals(c[1], cache.cacheZoom, 0.01f);
			assertEquals((int) (400 * c[1]), cache.bitmap.getWidth());
		}
		// A missing file leaves the bitmap null instead of throwing.
		ZoomCache bad = ZoomCacheFactory.getZoomCacheInstance(0.25f, 4, new RectF(0, 0, 10, 10));
		bad.loadCache(new File(app.getFilesDir(), "missing.jpg").getPath());
		assertNull(bad.bitmap);
	}
}
