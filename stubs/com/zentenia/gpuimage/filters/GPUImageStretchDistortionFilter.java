/*
 * Stand-in for the GPU image-filter renderer (OpenGL rendering does not run here): it holds the
 * parameters that the effects set and draws nothing.
 */
package com.zentenia.gpuimage.filters;

import android.graphics.PointF;

public class GPUImageStretchDistortionFilter extends GPUImageFilter {
	private PointF center;

	public void setCenter(PointF center) {
		this.center = center;
	}

	public PointF getCenter() {
		return center;
	}
}
