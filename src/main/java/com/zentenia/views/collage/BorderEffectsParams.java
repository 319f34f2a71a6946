/*
 * Holds the border and background settings for a collage: the border width, the border and
 * background colors as HSL values, two rounding flags and a rounding degree. The no-argument
 * constructor fills in defaults. The full constructor runs it first and then overwrites all six
 * fields. toString reports every field in one line.
 */
package com.zentenia.views.collage;

public class BorderEffectsParams {
	private int width;
	private HSL borderColor;
	
	private HSL backgroundColor;
	
	private boolean roundedInside;
	private boolean roundedOutside;
	private int roundingDegree;

	
	/**
	 * Defaults are a width of 15, a rounding degree of 5 and HSL(0, 0, 0) for both colors. Both
	 * rounding flags stay false, the Java default.
	 */
	public BorderEffectsParams() {
		width = 15;
		roundingDegree = 5;
		borderColor = new HSL(0, 0, 0);
		backgroundColor = new HSL(0, 0, 0);
	}

	public int getBorderWidth() {
		return width;
	}

	public void setBorderWidth(int width) {
		this.width = width;
	}

	public HSL getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(HSL borderColor) {
		this.borderColor = borderColor;
	}

	public boolean isRoundedInside() {
		return roundedInside;
	}

	public void setRoundedInside(boolean roundedInside) {
		this.roundedInside = roundedInside;
	}

	public boolean isRoundedOutside() {
		return roundedOutside;
	}

	public void setRoundedOutside(boolean roundedOutside) {
		this.roundedOutside = roundedOutside;
	}

	public int getRoundingDegree() {
		return roundingDegree;
	}

	public void setRoundingDegree(int roundingDegree) {
		this.roundingDegree = roundingDegree;
	}
	
	public HSL getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(HSL backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	/**
	 * this() runs first, but every field is then reassigned from the arguments, so no default
	 * survives. A null color argument is stored as null.
	 */
	public BorderEffectsParams(int width, HSL borderColor, boolean roundedInside, boolean roundedOutside, int roundingDegree, HSL backgroundColor) {
		this();
		this.width = width;
		this.borderColor = borderColor;
		this.roundedInside = roundedInside;
		this.roundedOutside = roundedOutside;
		this.roundingDegree = roundingDegree;
		this.backgroundColor = backgroundColor;
	}
	
	@Override
	public String toString() {
		return "width: "+this.width +
				", borderColor: "+this.borderColor +
				", roundedInside: "+this.roundedInside +
				", roundedOutside: "+this.roundedOutside +
				", roundingDegree: "+this.roundingDegree +
				", backgroundColor: "+this.backgroundColor;
	}
	
}
