/*
 * Builds a contrast pass followed by bulge distortions at each of the four image corners and
 * animates their shared radius from a background timer. setStrength sets a starting level, creates
 * the four bulges, keeps them in fields and applies level through update, which passes it to the
 * inherited setRadius. The inner timer task bounces level between 0.2 and 1 every 66 ms and calls
 * update. Level, step and the bulge fields are changed under this object's monitor from both
 * threads.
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

public class FilterSquare2 extends Filter {

	private float aspectRatio = 1f;
	
	public FilterSquare2() {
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
		// Strength picks the starting radius: 0 gives 0.2, 1 gives 0.6 and any other value gives
		// 0.7.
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
		// Scale comes from step at build time: -0.15 before any timer run, otherwise whichever
		// sign the timer left.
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
		// cancelTimer above stops any earlier timer first; the new one ticks at once and then
		// every 66 ms on a daemon thread.
		timer.scheduleAtFixedRate( new FilterSquareTimer(this), 0, 66);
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
	
	class FilterSquareTimer extends TimerTask {

		final FilterSquare2 filter;
	
		FilterSquareTimer(FilterSquare2 parent) {
			filter = parent;
		}
		
		@Override
		public void run() {
			synchronized (filter) {
				// Skips ticks while setStrength has not yet built the bulges.
				if( filter.bulgeFilter1 == null) {
				} else {
					// Move level back and forth between the bounds, reversing the step at each end.
					filter.level += filter.step;

			
					// From level 0.2 with step +0.15, level goes to about 0.35, 0.5, 0.65, 0.8 and
					// 0.95, then 1.1 is clamped to 1 and step becomes -0.15.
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
