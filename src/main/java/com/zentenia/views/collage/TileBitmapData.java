/*
 * Captures a tile's id, screen bounds, zoom and picture path when a load starts, along with a
 * target decode size. It also carries the results that ImageLoadTask fills in: raw size, EXIF
 * rotation, pre-zoom and the decoded bitmap.
 */
package com.zentenia.views.collage;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class TileBitmapData
{
	int tileId;
	RectF origTileScreenBounds;
	float origTileZoom;
	float origLayoutLargestSide;
	
	String path;
	int normWidth;
	int normHeight;
	int rawWidth;
	int rawHeight;
	int defaultAngle;
	float preZoom;
	Bitmap mBitmap;
	
	public TileBitmapData(ClassicLayoutTile tile, float origLayoutLargestSide)
	{
		float normFactor;
	
		// Tiles wider or taller than 0.9 decode at their screen size. Smaller ones decode at 1.5
		// times, so a tile 200 px wide targets 300 px.
		if(tile.getWidth() > 0.9 || tile.getHeight() > 0.9)
			normFactor = 1;
		else
			normFactor = 1.5f;
		
		tileId = tile.getId();
		// Copied so later changes to the tile's bounds leave this snapshot alone.
		origTileScreenBounds = new RectF(tile.getScreenBounds());
		origTileZoom = tile.getLastZoom();
		this.origLayoutLargestSide = origLayoutLargestSide;
		path = tile.getPicture().picturePath;
		normWidth = (int) (tile.getScreenWidth() * normFactor);
		normHeight = (int) (tile.getScreenHeight() * normFactor);
		rawWidth = 0;
		rawHeight = 0;
		defaultAngle = 0;
		preZoom = 0;
		mBitmap = null;
	}

	public String getPath() { return path; }
}
