/*
 * Creates zoom caches, always returning a ZoomCacheV10 built from the given arguments.
 */
package com.zentenia.views.collage;

import android.graphics.RectF;

public class ZoomCacheFactory
{
	public static ZoomCache getZoomCacheInstance(float preZoom, float workZoom, RectF cacheBounds)
	{
		return new ZoomCacheV10(preZoom, workZoom, cacheBounds);
	}
}
