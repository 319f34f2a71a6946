/*
 * Robolectric tests that drive CollageActivity from tile tap to drawn photo. start runs AsyncTask
 * work inline at execute() and sizes the view to 400 px. choose taps a point, checks the photo
 * request, answers it with a file served as a content URI, and idles the main looper so the posted
 * result reaches the tile. The first test checks the EXIF turn, the separate work files, the drawn
 * pixels and the decode sizes. The second checks the error toast, that a failed move keeps its
 * source, and that a restored tile reloads keeping its turn and scale.
 */
package com.photoeditor.funny.face.photo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zentenia.views.collage.ClassicLayoutTile;
import com.zentenia.views.collage.CollageView;
import com.zentenia.views.collage.DipticPicture;
import com.zentenia.views.collage.Fixtures;
import com.zentenia.views.collage.ImageLoadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest
{
	private CollageActivity activity;
	private CollageView view;

	@Before
	public void start()
	{
		// the load runs at execute(); its result is posted to the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(CollageActivity.class).setup().get();
		// CollageActivity sets the CollageView itself as its content, so it is the content root's
		// first child.
		view = (CollageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Fixtures.layout(view, 400);
	}

	// taps at (x, y) and answers the photo request with file f served as a content URI
	private ClassicLayoutTile choose(float x, float y, File f) throws Exception
	{
		Fixtures.touch(view, MotionEvent.ACTION_DOWN, x, y);
		Fixtures.touch(view, MotionEvent.ACTION_UP, x, y);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		Uri uri = Uri.parse("content://photos/" + f.getName());
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(f));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// onBitmapReady is posted to the main looper, so without this idle the tile would still
		// have no bitmap when the test searches the tiles.
		shadowOf(Looper.getMainLooper()).idle();
		// The answer is the tile whose screen bounds hold the tap point, or null when none does.
		for (ClassicLayoutTile tile : view.getLayout().getTiles())
			if (tile.getScreenBounds().contains(x, y)) return tile;
		return null;
	}

	@Test
	public void chosenPhotosLoadIntoTheTappedTilesTurnedByExif() throws Exception
	{
		assertEquals(400, view.getWidth());
		assertEquals(400, view.getHeight());
		// Layout 0 has two tiles, so x = 100 falls in the left half and x = 300 in the right.
		assertEquals(2, view.getLayout().getTiles().size());

		File dir = activity.getCacheDir();
		File turned = Fixtures.photo(dir, "turned.jpg", 1200, 1600, ExifInterface.ORIENTATION_ROTATE_90);
		File plain = Fixtures.photo(dir, "plain.jpg", 400, 400, 0);
		ClassicLayoutTile left = choose(100, 200, turned), right = choose(300, 200, plain);
		assertNotSame(left, right);
		// A fresh photo with no restored centre gets the picture's default angle in fixateTile: 1
		// for the ROTATE_90 file, 0 for the file without a turn.
		assertEquals(1, left.getAngle());
		assertEquals(0, right.getAngle());
		String leftPath = left.getPicture().picturePath, rightPath = right.getPicture().picturePath;
		// Each load creates a new temp file in getFilesDir(), so two loads never share a path.
		assertNotEquals(leftPath, rightPath);
		assertEquals(activity.getFilesDir(), new File(leftPath).getParentFile());

		// angle 1 maps frame (u, v) to tile (W - v, u): the photo's top-left shows at the tile's top-right
		Bitmap b = Fixtures.draw(view);
		assertTrue(Fixtures.near(b.getPixel(150, 100), Fixtures.TL));
		assertTrue(Fixtures.near(b.getPixel(50, 100), Fixtures.BL));
		assertTrue(Fixtures.near(b.getPixel(150, 300), Fixtures.TR));
		assertTrue(Fixtures.near(b.getPixel(50, 300), Fixtures.BR));
		assertTrue(Fixtures.near(b.getPixel(250, 100), Fixtures.TL));
		assertTrue(Fixtures.near(b.getPixel(350, 300), Fixtures.BR));

		// DipticPicture.loadFile decodes the same files alike (1200x1600 subsampled by 4)
		File[] files = {turned, plain};
		ClassicLayoutTile[] tiles = {left, right};
		for (int i = 0; i < 2; i++)
		{
			DipticPicture p = new DipticPicture();
			p.setPictureFile(files[i].getPath());
			p.loadFile(200, 400);
			Bitmap loaded = tiles[i].getPicture().getData();
			assertEquals(loaded.getWidth(), p.getData().getWidth());
			assertEquals(loaded.getHeight(), p.getData().getHeight());
			assertEquals(tiles[i].getPicture().getDefaultAngle(), p.getDefaultAngle());
		}
		assertEquals(300, left.getPicture().getData().getWidth());
	}

	@Test
	public void badFileToastsAndRestoredTileKeepsItsTurn() throws Exception
	{
		File text = new File(activity.getCacheDir(), "note.jpg");
		FileWriter w = new FileWriter(text);
		w.write("not a photo");
		w.close();
		ClassicLayoutTile left = choose(100, 200, text);
		assertEquals("Could not load the photo", ShadowToast.getTextOfLatestToast());
		// onBitmapLoadError only shows a toast, and setPictureFile is never reached, so the tile
		// stays empty.
		assertNull(left.getPicture().picturePath);
		assertNull(left.getPicture().getData());
		// a move whose copy fails keeps its source
		try
		{
			// The directory "none" does not exist, so the copy throws before the source can be
			// removed.
			ImageLoadTask.moveFile(text.getPath(), new File(text.getParentFile(), "none/note.jpg").getPath(), true, null);
			fail();
		} catch (IOException e)
		{
			assertTrue(text.exists());
		}

		// a tile with a file but no bitmap (as after restoreFromDump) loads on the next size change
		// from a copy of its file, keeping its turn and scale
		File photo = Fixtures.photo(activity.getCacheDir(), "restored.jpg", 400, 400, 0);
		long length = photo.length();
		// Passing reset = false keeps the angle, lastZoom and lastCenter set next. The tile now
		// has a file but no bitmap, which is the state loadTilesContent looks for.
		left.setPictureFile(photo.getPath(), false);
		left.setAngle(2);
		left.setLastZoom(1);
		left.setLastCenter(200, 200);
		Fixtures.layout(view, 300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(left.getPicture().getData());
		assertNotEquals(photo.getPath(), left.getPicture().picturePath);
		// An unchanged length shows that the source was copied, not truncated, since the load
		// wrote a new temp file.
		assertEquals(length, photo.length());
		// onBitmapReady sees a restored tile and does not reset it, and fixateTile takes the
		// restored branch, where zoom = lastZoom / preZoom. So zoom·preZoom comes back as 1.
		assertEquals(2, left.getAngle());
		assertEquals(1, left.getZoom()*left.getPicture().preZoom, 1e-4);
	}
}
