/*
 * Renders a contrast pass and two bulge distortions at (0.25, 0.5) and (0.75, 0.5) with a fixed
 * radius of 0.34, and can animate their scale on a timer. setStrength builds the group and stores
 * both bulges. update turns level into scale = -0.24 * level. The inner timer task swings level
 * and calls update. Level, step and the bulge fields change under this object's monitor.
 */
package com.zentenia.uglyfilters;

import android.graphics.PointF;

import com.photoeditor.funny.face.photo.R;
import com.zentenia.gpuimage.filters.GPUImageBulgeDistortionFilter;
import com.zentenia.gpuimage.filters.GPUImageContrastFilter;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterGroup;

import java.util.Timer;
import java.util.TimerTask;

public class FilterNose2 extends Filter {

	private float aspectRatio = 1f;
	
	public FilterNose2() {
		super("nose", R.drawable.aviary_text, R.drawable.aviary_resetbutton, true);
	}
	
	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	private Timer timer = null;
	private float level = 1f;
	private float step = -0.1f;
	private GPUImageBulgeDistortionFilter bulgeFilter1 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter2 = null;
	
	@Override
	public synchronized GPUImageFilter setStrength(int strength) {
		// Strength 0, 1 and any other value map to level 0.6, 0.8 and 1, which update turns into
		// scale -0.144, -0.192 and -0.24.
		if (strength == 0) {
			level = 0.6f;
		} else
		if (strength == 1) {
			level = 0.8f;
		} else {
			level = 1f;
		}	

		GPUImageFilterGroup g = new GPUImageFilterGroup();
		g.addFilter( new GPUImageContrastFilter(1f) );
		bulgeFilter1 = new GPUImageBulgeDistortionFilter();
		bulgeFilter1.setCenter(new PointF(0.25f,0.5f));
		// Radius does not follow level; only the scale animates.
		float r = 0.34f;
		bulgeFilter1.setRadius(r);
		bulgeFilter1.setAspectRatio(aspectRatio);
		bulgeFilter2 = new GPUImageBulgeDistortionFilter();
		bulgeFilter2.setCenter(new PointF(0.75f,0.5f));
		bulgeFilter2.setRadius(r);
		bulgeFilter2.setAspectRatio(aspectRatio);
		g.addFilter(bulgeFilter1);
		g.addFilter(bulgeFilter2);
		
		return g;
	}

	public void setTimer() {
		cancelTimer();
		timer = new Timer( true );
		timer.scheduleAtFixedRate( new FilterNoseTimer(this), 0, 66);
	}
	
	public synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			// Stopping a running timer restores level 1 before update pushes it to the bulges.
			level = 1f;
		}
		timer = null;
		update();
	}
	
	private void update() {
		float scale = -0.24f * level;
		if (bulgeFilter1 != null) {
			bulgeFilter1.setScale(scale);
		}
		if (bulgeFilter2 != null) {
			bulgeFilter2.setScale(scale);
		}
	}
	
	class FilterNoseTimer extends TimerTask {

		final FilterNose2 filter;
	
		FilterNoseTimer(FilterNose2 parent) {
			filter = parent;
		}
		
		@Override
		public void run() {
			synchronized (filter) {
				// Move level back and forth between the bounds, reversing the step at each end.
				filter.level += filter.step;
				// Level stays within 0.6 to 1: from 1 with step -0.1 it falls to about 0.6,
				// clamps, flips to +0.1 and climbs back.
				if (filter.level >= 1f) {
					filter.step *= -1;
					filter.level = 1f;				
				} else if (filter.level <= 0.6f) {
					filter.step *= -1;
					filter.level = 0.6f;
				}
				filter.update();
			}
		}
	}

}
