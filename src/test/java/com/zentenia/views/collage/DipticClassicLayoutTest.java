/*
 * Builds classic layouts from the app's assets by id, or by path from an apk made on the spot, and
 * checks the geometry of every layout file, the errors that bad files raise, that dumpLayoutState
 * and restoreFromDump carry lines, tiles and photos across, that backupState and restoreState undo
 * a reshape, and the layout icon. Layout 1, with three tiles and two lines, serves the state
 * tests; a Fixtures view of 400 px gives its tiles screen sizes.
 */
package com.zentenia.views.collage;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.smsbackupandroid.lib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode draws real pixels, which the icon test reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DipticClassicLayoutTest
{
	// tiles made by each file of layouts[], in order
	private static final String COUNTS = "2322233333334444444444443455669886555555555666669777889976679";
	private final Context context = RuntimeEnvironment.getApplication();
	private final AssetManager assets = context.getAssets();

	@Test
	public void everyLayoutTilesTheSquare() throws Exception
	{
		// One digit per file, so the counts and the file list must be the same length.
		assertEquals(COUNTS.length(), DipticClassicLayout.layouts.length);
		for (int id = 0; id < COUNTS.length(); id++)
		{
			DipticClassicLayout layout = new DipticClassicLayout(id, assets);
			ArrayList<ClassicLayoutTile> tiles = layout.getTiles();
			// The digit minus '0' is the expected tile count; the file name is the failure
			// message.
			assertEquals(DipticClassicLayout.layouts[id], COUNTS.charAt(id) - '0', tiles.size());
			float area = 0;
			for (ClassicLayoutTile a : tiles)
			{
				RectF r = a.getBounds();
				assertTrue(new RectF(0, 0, 1, 1).contains(r));
				// a line that ended inside a tile would have split it along a longer edge than its own
				assertTrue(DipticClassicLayout.layouts[id], onLine(layout, a.getTopLine(), r.left, r.top, r.right, r.top)
						&& onLine(layout, a.getBottomLine(), r.left, r.bottom, r.right, r.bottom)
						&& onLine(layout, a.getLeftLine(), r.left, r.top, r.left, r.bottom)
						&& onLine(layout, a.getRightLine(), r.right, r.top, r.right, r.bottom));
				// Areas summing to 1 with no two tiles overlapping means the tiles fill the
				// square; adjacent tiles only share an edge, which RectF.intersects does not
				// count.
				area += a.getWidth()*a.getHeight();
				for (ClassicLayoutTile b : tiles)
					assertTrue(a == b || !RectF.intersects(a.getBounds(), b.getBounds()));
			}
			assertEquals(DipticClassicLayout.layouts[id], 1, area, 1e-4);
		}
	}

	// the tile side (x1, y1)-(x2, y2) lies along the line, or on the square's edge when there is none
	private static boolean onLine(DipticClassicLayout layout, int id, float x1, float y1, float x2, float y2)
	{
		ClassicLayoutLine l = layout.findLineById(id);
		float e = DipticClassicLayout.inacc;
		// No line with that id means the side lies on the square's edge; otherwise the line must
		// start at or before the side and end at or after it, within inacc, so a top side from (0,
		// 0.5) to (0.5, 0.5) on a line from (0, 0.5) to (1, 0.5) passes.
		return l == null || l.getFirstPoint().x <= x1 + e && l.getFirstPoint().y <= y1 + e && l.getLastPoint().x >= x2 - e
				&& l.getLastPoint().y >= y2 - e;
	}

	@Test
	public void badLayoutsThrow() throws Exception
	{
		// v is a vertical line at 0.5 with a trailing comma; replacing every 'v' changes only its
		// rule, giving the horizontal h.
		String v = "{'id':0,'rule':'v','offset':0.5},", h = v.replace('v', 'h');
		// Pairs of the message fragment each error must contain and the JSON body that causes it;
		// conn 3 names no line in any body.
		String[] bad = {
			"nonexistent", v + "{'id':1,'rule':'h','conn1':3,'offset':0.5}",
			"nonexistent", h + "{'id':1,'rule':'v','conn2':3,'offset':0.5}",
			"non-orthogonal", v + "{'id':1,'rule':'v','conn1':0,'offset':0.5}",
			"non-orthogonal", h + "{'id':1,'rule':'h','conn2':0,'offset':0.5}",
			"duplicate", v + "{'id':0,'rule':'h','offset':0.5}",
			"direction", "{'id':0,'rule':'x','offset':0.5}",
			"intersection", h + "{'id':1,'rule':'v','conn2':0,'offset':0.5},{'id':2,'rule':'h','conn2':1,'offset':0.8}",
			"intersection", v + "{'id':1,'rule':'h','conn2':0,'offset':0.5},{'id':2,'rule':'v','conn2':1,'offset':0.8}"};
		// the app's AssetManager serves only the packed apk, so the bad files go into an apk of their own
		File apk = new File(context.getCacheDir(), "bad.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		// Odd indexes hold the bodies; each is stored under assets/ by its index and wrapped in
		// brackets as a JSON array.
		for (int i = 1; i < bad.length; i += 2)
		{
			zip.putNextEntry(new ZipEntry("assets/" + i));
			zip.write(("[" + bad[i] + "]").getBytes());
		}
		zip.close();
		AssetManager badAssets = new AssetManager();
		badAssets.addAssetPath(apk.getPath());
		for (int i = 1; i < bad.length; i += 2)
		{
			String path = "" + i;
			// The path constructor must fail with a JSONException naming the expected fault.
			JSONException e = assertThrows(JSONException.class, () -> new DipticClassicLayout(path, badAssets));
			assertTrue(e.getMessage(), e.getMessage().contains(bad[i - 1]));
		}
	}

	@Test
	public void dumpRestoresLinesTilesAndPhotos() throws Exception
	{
		File dir = context.getCacheDir();
		DipticClassicLayout layout = new DipticClassicLayout(1, assets);
		ClassicLayoutTile t0 = layout.getTiles().get(0), t1 = layout.getTiles().get(1);
		// the left tiles' divider dragged up to 0.4
		layout.getLines().get(1).getFirstPoint().y = layout.getLines().get(1).getLastPoint().y = 0.4f;
		t0.getBounds().bottom = layout.getTiles().get(2).getBounds().top = 0.4f;
		Fixtures.view(context, layout, null, 400);
		load(t0, Fixtures.photo(dir, "a.jpg", 400, 300, 0).getPath(), 150);
		// A max of 150 subsamples, so t1's 300 x 500 photo is decoded at preZoom 0.5.
		load(t1, Fixtures.photo(dir, "b.jpg", 300, 500, 6).getPath(), 150);
		// subsampled now, whole on reload
		assertEquals(0.5f, t1.getPicture().preZoom, 0);
		// Angle, mirrors, zoom, offsets and effects all change so the dump has to carry each.
		t0.setAngle(2);
		t0.setHMirror(true);
		t0.setZoom(t0.getZoom()*2);
		t0.setOffsets(t0.getXOffset()*2 - 5, t0.getYOffset()*2 - 5);
		t1.setVMirror(true);
		t1.getPhotoEffects().setContrast(70);
		t1.getPhotoEffects().setSaturation(20);
		t1.getPhotoEffects().setLightness(60);
		String dump = layout.dumpLayoutState();

		// A fresh layout of the same id takes the dump, and its photos are reloaded with max 1000,
		// decoded whole.
		DipticClassicLayout restored = new DipticClassicLayout(1, assets);
		restored.restoreFromDump(dump);
		Fixtures.view(context, restored, null, 400);
		for (ClassicLayoutTile t : restored.getTiles())
			if (t.getPicture().picturePath != null)
				load(t, null, 1000);
		for (int i = 0; i < 3; i++)
		{
			ClassicLayoutTile a = layout.getTiles().get(i), b = restored.getTiles().get(i);
			assertEquals(a.getPicture().picturePath, b.getPicture().picturePath);
			// state compares zoom times preZoom and the raw point under the tile centre, so the
			// two decode sizes still match.
			assertArrayEquals(state(a), state(b), 1e-3f);
		}
		for (int i = 0; i < 2; i++)
		{
			ClassicLayoutLine a = layout.getLines().get(i), b = restored.getLines().get(i);
			assertEquals(a.getFirstPoint(), b.getFirstPoint());
			assertEquals(a.getLastPoint(), b.getLastPoint());
		}

		for (String key : new String[] {"lines", "tiles"})
		{
			JSONObject o = new JSONObject(dump);
			o.getJSONArray(key).getJSONObject(0).put("id", 9);
			// A dump whose first line or tile has id 9 must be rejected.
			assertThrows(JSONException.class, () -> restored.restoreFromDump(o.toString()));
		}
	}

	// as the app places a loaded photo; a null path keeps the restored one
	private static void load(ClassicLayoutTile tile, String path, int max) throws Exception
	{
		if (path != null) tile.setPictureFile(path, true);
		tile.getPicture().loadFile(max, max);
		tile.manipulator.fixateTile();
	}

	private static float[] state(ClassicLayoutTile t)
	{
		RectF r = t.getBounds();
		PointF c = new PointF(t.getScreenWidth()/2, t.getScreenHeight()/2);
		t.getRawPictureCoordinates(c, t.getXOffset(), t.getYOffset(), t.getZoom());
		PhotoEffectsParams e = t.getPhotoEffects();
		// Zoom times preZoom is the scale against the raw photo: a photo at preZoom 0.5 and zoom 2
		// matches the whole photo at zoom 1.
		return new float[] {r.left, r.top, r.right, r.bottom, c.x, c.y, t.getZoom()*t.getPicture().preZoom, t.getAngle(),
				t.mirroredHorizontally() ? 1 : 0, t.mirroredVertically() ? 1 : 0, e.getContrast(), e.getSaturation(), e.getLightness()};
	}

	@Test
	public void restoreStateUndoesAReshape() throws Exception
	{
		DipticClassicLayout layout = new DipticClassicLayout(1, assets);
		CollageView view = Fixtures.view(context, layout, null, 400);
		ClassicLayoutLine line = layout.getLines().get(0);
		ClassicLayoutTile tile = layout.getTiles().get(1);
		// Copies, since getFirstPoint and getBounds hand out live objects that the edits below
		// change.
		PointF p1 = new PointF(line.getFirstPoint()), p2 = new PointF(line.getLastPoint());
		RectF bounds = new RectF(tile.getBounds()), screen = new RectF(tile.getScreenBounds());
		view.backupState();
		line.getFirstPoint().x = line.getLastPoint().x = 0.7f;
		tile.getBounds().left = 0.7f;
		tile.setScreenBounds(280, 0, 400, 400);
		view.restoreState();
		assertEquals(p1, line.getFirstPoint());
		assertEquals(p2, line.getLastPoint());
		assertEquals(bounds, tile.getBounds());
		assertEquals(screen, tile.getScreenBounds());
	}

	@Test
	public void iconShowsPanelFrameAndLines() throws Exception
	{
		DipticClassicLayout layout = new DipticClassicLayout(1, assets);
		// drawBitmap(80, 160) returns a 160 x 160 bitmap.
		Bitmap b = new ClassicLayoutIcon(context, layout).drawBitmap(80, 160);
		assertEquals(160, b.getWidth());
		assertEquals(160, b.getHeight());
		// the panel: 40 x 120 px from (60, 20), lines 4 px wide
		int top = b.getPixel(66, 30), bottom = b.getPixel(66, 136), frame = context.getColor(R.color.diptic_frame);
		assertTrue(Fixtures.near(top, context.getColor(R.color.layout_icon_top)));
		assertTrue(Fixtures.near(bottom, context.getColor(R.color.layout_icon_bottom)));
		assertTrue(Color.red(top) > Color.red(bottom) + 20);
		// One point on each panel side: left at x 60, right at x 100, top at y 20, bottom at y
		// 140.
		assertTrue(Fixtures.near(b.getPixel(60, 100), frame) && Fixtures.near(b.getPixel(100, 30), frame)
				&& Fixtures.near(b.getPixel(70, 20), frame) && Fixtures.near(b.getPixel(90, 140), frame));
		for (ClassicLayoutLine l : layout.getLines())
		{
			PointF p1 = l.getFirstPoint(), p2 = l.getLastPoint();
			// Samples the point a quarter of the way from first to last point, scaled into the 40
			// x 120 panel: a line from (0.5, 0) to (0.5, 1) is sampled at (80, 50).
			assertTrue(Fixtures.near(b.getPixel((int) (60 + (3*p1.x + p2.x)*10), (int) (20 + (3*p1.y + p2.y)*30)), frame));
		}
	}
}
