/*
 * Renders a contrast pass and four bulge distortions, two at x = 0.125 and two at x = 0.875, each
 * pair at y = 0.125 and 0.375, and can animate their radius on a timer. setStrength builds the
 * group, fixes every bulge's scale at 0.25 and stores the four bulges. update hands level and
 * those bulges to the inherited setRadius. The timer task steps level between 0.6 and 1. State
 * shared with the timer thread changes under this object's monitor.
 */
package com.zentenia.uglyfilters;

import android.graphics.PointF;

import com.smsbackupandroid.lib.R;
import com.zentenia.gpuimage.filters.GPUImageBulgeDistortionFilter;
import com.zentenia.gpuimage.filters.GPUImageContrastFilter;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterGroup;

import java.util.Timer;
import java.util.TimerTask;

public class FilterSpheare extends Filter {

	private float aspectRatio = 1f;
	
	public FilterSpheare() {
		super("alien", R.drawable.abc_textfield_activated_mtrl_alpha, R.drawable.aviary_beard, true);
	}
	
	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	private Timer timer = null;
	private float level = 1f;
	private float step = -0.25f;
	private GPUImageBulgeDistortionFilter bulgeFilter1 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter2 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter3 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter4 = null;
	
	@Override
	public synchronized GPUImageFilter setStrength(int strength) {
		if (strength == 0) {
			level = 0.6f;
		} else
		if (strength == 1) {
			level = 0.8f;
		} else {
			level = 1f;
		}	
		
		// Whatever strength was passed, the bulges start at level 0.7 and step resets to +0.25, so
		// each build animates the same way.
		level = 0.7f;
		step = 0.25f;

		GPUImageFilterGroup g = new GPUImageFilterGroup();
		g.addFilter( new GPUImageContrastFilter(1f) );
		bulgeFilter1 = new GPUImageBulgeDistortionFilter();
		bulgeFilter1.setCenter(new PointF(0.125f,0.125f));
		bulgeFilter1.setRadius(level);
		bulgeFilter1.setScale(step);
		bulgeFilter2 = new GPUImageBulgeDistortionFilter();
		bulgeFilter2.setCenter(new PointF(0.125f,0.375f));
		bulgeFilter2.setRadius(level);
		bulgeFilter2.setScale(step);
		bulgeFilter3 = new GPUImageBulgeDistortionFilter();
		bulgeFilter3.setCenter(new PointF(0.875f,0.125f));
		// Only the two bulges at x = 0.875 receive the aspect ratio.
		bulgeFilter3.setAspectRatio(aspectRatio);
		bulgeFilter3.setRadius(level);
		bulgeFilter3.setScale(step);
		bulgeFilter4 = new GPUImageBulgeDistortionFilter();
		bulgeFilter4.setCenter(new PointF(0.875f,0.375f));
		bulgeFilter4.setAspectRatio(aspectRatio);
		bulgeFilter4.setRadius(level);
		bulgeFilter4.setScale(step);
		g.addFilter(bulgeFilter1);
		g.addFilter(bulgeFilter2);
		g.addFilter(bulgeFilter3);
		g.addFilter(bulgeFilter4);
		// Pushes the starting level to the new bulges before the group is returned.
		update();
		return g;
	}

	public void setTimer() {
		cancelTimer();
		timer = new Timer( true );
		timer.scheduleAtFixedRate( new FilterAlienTimer(this), 0, 66);
	}
	
	public synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			level = 1f;
		}
		timer = null;
		update();
	}
	
	private void update() {
		// The timer moves level within the radius range that setStrength uses.
		setRadius(level, bulgeFilter1, bulgeFilter2, bulgeFilter3, bulgeFilter4);
	}
	
	class FilterAlienTimer extends TimerTask {

		final FilterSpheare filter;
	
		FilterAlienTimer(FilterSpheare parent) {
			filter = parent;
		}
		
		@Override
		public void run() {
			synchronized (filter) {
				// Ticks that come before setStrength has built the bulges do nothing.
				if( filter.bulgeFilter1 == null) {
				} else {
					// Move level back and forth between the bounds, reversing the step at each end.
					filter.level += filter.step;

			
					// From 0.7 with step 0.25, level goes to 0.95, then 1.2 is clamped to 1 and
					// step becomes -0.25; next come 0.75, then 0.5 clamped to 0.6 and step +0.25,
					// and so on.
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

	
}
