/*
 * Stand-in for the GPU image-filter renderer (OpenGL rendering does not run here): it holds the
 * parameters that the effects set and draws nothing.
 */
package com.zentenia.gpuimage.filters;

import android.graphics.PointF;

public class GPUImageBulgeDistortionFilter extends GPUImageFilter {
	private PointF center;
	private float radius;
	private float scale;
	private float aspectRatio;

	public void setCenter(PointF center) {
		this.center = center;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public PointF getCenter() {
		return center;
	}

	public float getRadius() {
		return radius;
	}

	public float getScale() {
		return scale;
	}

	public float getAspectRatio() {
		return aspectRatio;
	}
}
