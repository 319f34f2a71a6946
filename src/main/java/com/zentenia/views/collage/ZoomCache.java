/*
 * Holds a zoom cache's two zoom factors and a private copy of its bounds. The bitmap starts null
 * and cacheZoom starts at 1.
 */
package com.zentenia.views.collage;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class ZoomCache
{
	public static final long ZOOM_LOAD_DELAY = 750;
	Bitmap bitmap = null;
	RectF zoomCacheBounds = null;
	float cacheZoom = 1.0f;
	float preZoom;
	float workZoom;
	
	public ZoomCache(float preZoom, float workZoom, RectF cacheBounds)
	{
		this.zoomCacheBounds = new RectF(cacheBounds);
		this.preZoom = preZoom;
		this.workZoom = workZoom;
	}
	public void loadCache(String path)
	{
	}
}
