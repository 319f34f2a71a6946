/*
 * Keeps contrast, saturation and lightness values, where 50 means no change, and rebuilds a
 * ColorMatrixColorFilter after every change so getColorFilter always matches the current values.
 * Saturation scales the colour mix, contrast scales the RGB block about mid-grey, and lightness
 * adds a shared offset to each channel.
 */
package com.zentenia.views.collage;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class PhotoEffectsParams
{
	private int contrast = 50;
	private int saturation = 50;
	private int lightness = 50;
	private ColorFilter colorFilter = null;
	private ColorMatrix colorMatrix = new ColorMatrix();
	
	public PhotoEffectsParams()
	{
		buildColorFilter();
	}

	public int getContrast()
	{
		return contrast;
	}

	public void setContrast(int contrast)
	{
		this.contrast = contrast;
		buildColorFilter();
	}

	public int getSaturation()
	{
		return saturation;
	}

	public void setSaturation(int saturation)
	{
		this.saturation = saturation;
		buildColorFilter();
	}

	public int getLightness()
	{
		return lightness;
	}

	public void setLightness(int lightness)
	{
		this.lightness = lightness;
		buildColorFilter();
	}
	public void reset()
	{
		contrast = saturation = lightness = 50;
		buildColorFilter();
	}
	/**
	 * this() builds a filter from the defaults, and the values given here then replace it.
	 */
	public PhotoEffectsParams(int contrast, int saturation, int lightness)
	{
		this();
		this.contrast = contrast;
		this.saturation = saturation;
		this.lightness = lightness;
		buildColorFilter();
	}

	public ColorFilter getColorFilter()
	{
		return colorFilter;
	}

	@Override
	public String toString()
	{
		return "Contrast: " + contrast + ", Saturation: " + saturation + ", Lightness: " + lightness;
	}

	private void buildColorFilter()
	{
		
// setup saturation
	    colorMatrix.setSaturation(getSaturation() / 50.0f);
	    
// setup contrast & lightness
        float matrix[] = colorMatrix.getArray();
        // 50 maps to 1.0 and 100 to 2.0.
        float contrastScale = getContrast() / 50f;
        // Lightness 50 adds 0. The contrast term keeps 128 fixed while scaling. For example,
        // lightness 75 with contrast 100 gives 288-192 plus 128-256, which is -32.
        float offset = 384f * getLightness() / 100f - 192f + (128f - 128f * contrastScale);

        // Indices 4, 9 and 14 are the translation column of the R, G and B rows in the 4x5 matrix.
        matrix[4] += offset;
        matrix[9] += offset;
        matrix[14] += offset;
        
        // Only the 3x3 RGB block is scaled; alpha is left alone.
        for(int i = 0; i < 3; i++)
            for(int j = 0; j < 3; j++)
            	matrix[i * 5 + j] *= contrastScale;


        colorMatrix.set(matrix);
		colorFilter = new ColorMatrixColorFilter(colorMatrix);
	}
}
