package com.zentenia.views.collage;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.smsbackupandroid.lib.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassicLayoutManipulatorTest
{
	// classic02 on 400 px: line 0 at x 200 (arrow at 200,100), line 1 to it at y 200 (arrow at 100,200);
	// photos in the top-left (0) and bottom-left (2) tiles, none in the right one (1)
	@Test
	public void dragMovesLineTilesAndPhotosAndRestoreUndoesIt() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		DipticClassicLayout layout = new DipticClassicLayout(1, app.getAssets());
		CollageView view = Fixtures.view(app, layout, null, 400);
		File photo = Fixtures.photo(Files.createTempDirectory("p").toFile(), "a.jpg", 200, 200, 0);
		ClassicLayoutTile[] t = layout.getTiles().toArray(new ClassicLayoutTile[0]);
		for (int i : new int[] {0, 2})
		{
			t[i].setPictureFile(photo.getPath(), true);
			t[i].getPicture().loadFile(400, 400);
			t[i].manipulator.fixateTile();
		}
		ClassicLayoutLine v = layout.findLineById(0), h = layout.findLineById(1);
		int grey = app.getResources().getColor(R.color.diptic_background);
		// Before any drag, the empty right tile shows the background colour at (240, 50).
		assertTrue(Fixtures.near(Fixtures.draw(view).getPixel(240, 50), grey));
		view.setFraming(true);
		view.backupState();

		// the divider follows the finger; the left tiles widen, their photos zoom to cover them
		Fixtures.touch(view, ACTION_DOWN, 205, 110);
		drag(view, 280, 100);
		// A finger at x 280 in 400 px puts the divider at 280 / 400 = 0.7.
		assertEquals(0.7f, v.getFirstPoint().x, 1e-4);
		assertEquals(0.7f, v.getLastPoint().x, 1e-4);
		assertEquals(0.7f, h.getLastPoint().x, 1e-4);
		assertEquals(new RectF(280, 0, 400, 400), t[1].getScreenBounds());
		assertEquals(new RectF(0, 200, 280, 400), t[2].getScreenBounds());
		covered(t[0], t[2]);
		view.setFraming(false);
		Bitmap b = Fixtures.draw(view);
		view.setFraming(true);
		// The top-left photo now reaches into the strip from 200 to 280 that the drag added to its
		// tile.
		assertTrue(Fixtures.near(b.getPixel(240, 50), Fixtures.TR));
		assertTrue(Fixtures.near(b.getPixel(260, 250), Fixtures.TR));
		assertTrue(Fixtures.near(b.getPixel(300, 50), grey));

		// too far: the right tile keeps 0.1 of the diptic
		drag(view, 398, 100);
		Fixtures.touch(view, ACTION_UP, 398, 100);
		// 398 / 400 would be 0.995, but the line stops at 0.9, which leaves the right tile 0.1 ×
		// 400 = 40 px.
		assertEquals(0.9f, v.getFirstPoint().x, 1e-4);
		assertEquals(40, t[1].getScreenWidth(), 0.01);
		covered(t[0], t[2]);

		// a horizontal line moves along y, held the same way
		Fixtures.touch(view, ACTION_DOWN, 180, 200);
		drag(view, 180, 399);
		Fixtures.touch(view, ACTION_UP, 180, 399);
		assertEquals(0.9f, h.getFirstPoint().y, 1e-4);
		assertEquals(new RectF(0, 360, 360, 400), t[2].getScreenBounds());
		assertEquals(new RectF(0, 0, 360, 360), t[0].getScreenBounds());
		covered(t[0], t[2]);

		// a drag away from every arrow changes nothing
		Fixtures.touch(view, ACTION_DOWN, 300, 300);
		drag(view, 100, 100);
		Fixtures.touch(view, ACTION_UP, 100, 100);
		assertEquals(0.9f, v.getFirstPoint().x, 1e-4);
		assertEquals(0.9f, h.getFirstPoint().y, 1e-4);

		view.restoreState();
		// restoreState returns everything to what backupState saved before the first drag.
		assertEquals(0.5f, v.getFirstPoint().x, 0);
		assertEquals(0.5f, h.getLastPoint().x, 0);
		assertEquals(0.5f, h.getFirstPoint().y, 0);
		assertEquals(new RectF(0, 0, 200, 200), t[0].getScreenBounds());
		assertEquals(new RectF(0.5f, 0, 1, 1), t[1].getBounds());
		assertEquals(1, t[0].getZoom(), 1e-4);
		assertEquals(0, t[2].getXOffset(), 1e-4);
	}

	// a move, then time for the tiles' TileAnimator to finish
	private static void drag(CollageView view, float x, float y) throws InterruptedException
	{
		Fixtures.touch(view, ACTION_MOVE, x, y);
		// 400 ms gives the TileAnimator time to finish before the assertions read the tiles.
		Thread.sleep(400);
	}

	private static void covered(ClassicLayoutTile... tiles)
	{
		for (ClassicLayoutTile t : tiles)
		{
			Bitmap b = t.getPicture().getData();
			float w = t.getScreenWidth(), h = t.getScreenHeight(), z = t.getZoom();
			// The zoom must be at least the larger of the width and height fit ratios. Each offset
			// must lie between 0 and the tile size minus the scaled photo size, so no gap shows.
			assertTrue(z >= Math.max(w/b.getWidth(), h/b.getHeight()) - 1e-4);
			assertTrue(t.getXOffset() <= 1e-3 && t.getXOffset() >= w - b.getWidth()*z - 1e-3);
			assertTrue(t.getYOffset() <= 1e-3 && t.getYOffset() >= h - b.getHeight()*z - 1e-3);
		}
	}
}
