package com.zentenia.views.collage;

/**
 * A colour as hue, saturation and luminosity, each on a 0..100 scale.
 */
public class HSL {
	private int hue;
	private int saturation;
	private int luminosity;

	/**
	 * The values are stored as given, with no clamping to the scale.
	 */
	public HSL(int hue, int saturation, int luminosity) {
		this.hue = hue;
		this.saturation = saturation;
		this.luminosity = luminosity;
	}

	public int getHue() {
		return hue;
	}

	public int getSaturation() {
		return saturation;
	}

	public int getLuminosity() {
		return luminosity;
	}

	@Override
	public String toString() {
		return "HSL(" + hue + ", " + saturation + ", " + luminosity + ")";
	}
}
