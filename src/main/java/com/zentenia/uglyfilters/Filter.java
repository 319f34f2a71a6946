package com.zentenia.uglyfilters;

import com.zentenia.gpuimage.filters.GPUImageBulgeDistortionFilter;
import com.zentenia.gpuimage.filters.GPUImageFilter;

/**
 * A face-distortion effect: its name, the two states of its icon, and the filter group that
 * setStrength builds.
 */
public abstract class Filter {

	protected final String name;
	protected final int iconOff;
	protected final int iconOn;
	protected final boolean animated;

	public Filter(String name, int iconOff, int iconOn, boolean animated) {
		this.name = name;
		this.iconOff = iconOff;
		this.iconOn = iconOn;
		this.animated = animated;
	}

	/**
	 * Each call builds the filters for that strength and returns them.
	 */
	public abstract GPUImageFilter setStrength(int strength);

	/** Gives each bulge that setStrength has built the radius. */
	protected static void setRadius(float radius, GPUImageBulgeDistortionFilter... bulges) {
		// Null entries are skipped, so a subclass can pass bulges that a given strength did not
		// build.
		for (GPUImageBulgeDistortionFilter bulge : bulges) {
			if (bulge != null) {
				bulge.setRadius(radius);
			}
		}
	}
}
