/*
 * Renders a contrast pass and four bulge distortions centred on the image corners (0,0), (1,0),
 * (0,1) and (1,1), and can animate their radius on a timer. setStrength picks a starting level,
 * builds and stores the four bulges, and pushes level through update to the inherited setRadius.
 * The timer task then swings level between 0.2 and 1. The bulge fields, level and step change
 * under this object's monitor on both the caller's and the timer thread.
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

public class FilterSquare extends Filter {

	private float aspectRatio = 1f;
	
	public FilterSquare() {
		super("square", R.drawable.back_off, R.drawable.aviary_glasses, true);
	}	
	
	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}
		
	private Timer timer = null;
	private float level = 1f;
	private float step = -0.15f;
	private GPUImageBulgeDistortionFilter bulgeFilter1 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter2 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter3 = null;
	private GPUImageBulgeDistortionFilter bulgeFilter4 = null;
	
	
	@Override
	public synchronized GPUImageFilter setStrength(int strength) {
		// Strength 0, 1 and any other value give level 0.2, 0.6 and 0.7.
		if (strength == 0) {
			level = 0.2f;
		} else
		if (strength == 1) {
			level = 0.6f;
		} else {
			level = 0.7f;
		}	

		GPUImageFilterGroup g = new GPUImageFilterGroup();
		g.addFilter( new GPUImageContrastFilter(1f) );
		bulgeFilter1 = new GPUImageBulgeDistortionFilter();
		bulgeFilter1.setCenter(new PointF(0.0f,0.0f));
		bulgeFilter1.setAspectRatio(aspectRatio);
		bulgeFilter1.setRadius(level);
		// Scale takes step's current value: -0.15 on the first build, and later +0.15 or -0.15
		// depending on where the timer left it.
		bulgeFilter1.setScale(step);
		bulgeFilter2 = new GPUImageBulgeDistortionFilter();
		bulgeFilter2.setCenter(new PointF(1.0f,0.0f));
		bulgeFilter2.setAspectRatio(aspectRatio);
		bulgeFilter2.setRadius(level);
		bulgeFilter2.setScale(step);
		bulgeFilter3 = new GPUImageBulgeDistortionFilter();
		bulgeFilter3.setCenter(new PointF(0.0f,1.0f));
		bulgeFilter3.setAspectRatio(aspectRatio);
		bulgeFilter3.setRadius(level);
		bulgeFilter3.setScale(step);
		bulgeFilter4 = new GPUImageBulgeDistortionFilter();
		bulgeFilter4.setCenter(new PointF(1.0f,1.0f));
		bulgeFilter4.setAspectRatio(aspectRatio);
		bulgeFilter4.setRadius(level);
		bulgeFilter4.setScale(step);
		g.addFilter(bulgeFilter1);
		g.addFilter(bulgeFilter2);
		g.addFilter(bulgeFilter3);
		g.addFilter(bulgeFilter4);
		
		update();
		return g;
	}

	public void setTimer() {
		cancelTimer();
		timer = new Timer( true );
		timer.scheduleAtFixedRate( new FilterSquareTimer(this), 0, 66);
	}
	
	public synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			// Level goes back to 1 only when a running timer is stopped; update runs either way.
			level = 1f;
		}
		timer = null;
		update();
	}
	
	private void update() {
		// The timer moves level within the radius range that setStrength uses.
		setRadius(level, bulgeFilter1, bulgeFilter2, bulgeFilter3, bulgeFilter4);
	}
	
	class FilterSquareTimer extends TimerTask {

		final FilterSquare filter;
	
		FilterSquareTimer(FilterSquare parent) {
			filter = parent;
		}
		
		@Override
		public void run() {
			synchronized (filter) {
				// Ticks that arrive before the bulges exist leave level alone.
				if( filter.bulgeFilter1 == null) {
				} else {
					// Move level back and forth between the bounds, reversing the step at each end.
					filter.level += filter.step;

			
					// From 0.7 with step -0.15, level goes to about 0.55, 0.4 and 0.25, then 0.1
					// is clamped to 0.2 with step +0.15; it rises until 1.1 is clamped to 1.
					if (filter.level >= 1f) {
						filter.step *= -1;
						filter.level = 1f;				
					} else if (filter.level <= 0.2f) {
						filter.step *= -1;
						filter.level = 0.2f;
					}
					filter.update();

				}
			}
		}
	}

	
}
