package com.photoeditor.funny.face.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zentenia.views.collage.ClassicLayoutTile;
import com.zentenia.views.collage.CollageView;
import com.zentenia.views.collage.DipticClassicLayout;
import com.zentenia.views.collage.ImageLoadTask;
import com.zentenia.views.collage.TileBitmapData;

import java.io.File;
import java.io.IOException;

/**
 * The launcher: a square collage of layout classic01; tapping a tile asks for a photo, which
 * ImageLoadTask copies into a work file of the app and decodes for that tile.
 */
public class CollageActivity extends Activity implements CollageView.DipticCallbacks, ImageLoadTask.OnCompleteListener
{
	private static final int REQUEST_PHOTO = 1;

	private CollageView view;
	// the tile that asked for a photo
	private ClassicLayoutTile requester = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		view = new CollageView(this);
		view.setCallbacksHandler(this);
		view.setCurrentMode(CollageView.MODE_TRANSFORM);
		view.setRatioIdx(3);
		try
		{
			view.setLayout(new DipticClassicLayout(0, getAssets()));
		} catch (Exception e)
		{
			// Without its layout the view has nothing to show, so any failure to build it ends the
			// activity.
			throw new RuntimeException(e);
		}
		setContentView(view);
	}

	// the tile that becomes active gets its frame at once, not only when the finger lifts
	@Override
	public void notifyTileActivity()
	{
		view.invalidate();
	}

	@Override
	public void onTileTap(ClassicLayoutTile tile)
	{
		// Only one tile waits at a time: a second tap before the picker answers makes that tile
		// the one that gets the photo.
		requester = tile;
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled picker, a result without a URI or no waiting tile loads nothing and shows no
		// message.
		if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null && requester != null)
			load(requester, data.getData().toString());
	}

	// tiles that have a file but no bitmap, as after restoreFromDump
	@Override
	public void loadTilesContent()
	{
		for (ClassicLayoutTile tile : view.getLayout().getTiles())
			if (tile.getPicture().picturePath != null && tile.getPicture().getData() == null)
				load(tile, tile.getPicture().picturePath);
	}

	// always into a new work file: moveFile would truncate a file copied onto itself
	private void load(ClassicLayoutTile tile, String src)
	{
		try
		{
			ImageLoadTask task = new ImageLoadTask();
			// The decode is sized by the diptic's larger side, so the bitmap can cover any tile of
			// it.
			task.setTaskData(tile, Math.max(view.getDipticWidth(), view.getDipticHeight()), src,
							 File.createTempFile("tile", ".jpg", getFilesDir()).getPath(), false, getContentResolver());
			task.setOnCompleteListener(this);
			task.execute();
		} catch (IOException e)
		{
			// A work file that cannot be created is reported like any other failed load.
			onBitmapLoadError(src, false, e.getMessage());
		}
	}

	@Override
	public void onBitmapReady(ClassicLayoutTile tile, TileBitmapData tbd)
	{
		// a tile with a file but no bitmap keeps its restored transformation
		boolean restored = tile.getPicture().picturePath != null && tile.getPicture().getData() == null;
		// This reads the tile's state before setBitmap gives it data, which would make every tile
		// look new.
		tile.setPictureFile(tbd.getPath(), !restored);
		tile.getPicture().setBitmap(tbd);
		// Runs after setBitmap, so fixateTile sees a bitmap it has not placed yet and places it at
		// once.
		tile.manipulator.fixateTile();
		view.invalidate();
	}

	@Override
	public void onBitmapLoadError(String path, boolean isOOM, String errMsg)
	{
		Toast.makeText(this, isOOM ? "Not enough memory for this photo" : "Could not load the photo", Toast.LENGTH_SHORT).show();
	}
}
