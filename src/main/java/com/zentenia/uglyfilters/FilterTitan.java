/*
 * Renders a contrast pass and a stretch distortion whose centre moves along the diagonal as level
 * changes, optionally animated by a timer. setStrength builds the group, stores the stretch filter
 * and calls update, which sets the centre to 0.4 + 0.1 * level on both axes. The timer task moves
 * level between 1 and 1.2. Level, step and the filter field change under this object's monitor.
 */
package com.zentenia.uglyfilters;

import android.graphics.PointF;

import com.photoeditor.funny.face.photo.R;
import com.zentenia.gpuimage.filters.GPUImageContrastFilter;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterGroup;
import com.zentenia.gpuimage.filters.GPUImageStretchDistortionFilter;

import java.util.Timer;
import java.util.TimerTask;

public class FilterTitan extends Filter {

	private float aspectRatio = 1f;
	
	public FilterTitan() {
		super("titan", R.drawable.beards_off, R.drawable.aviary_moustache, true);
	}
	
	
	private Timer timer = null;
	private float level = 1f;
	private float step = 0.05f;
	/**
	 * One PointF is reused and handed to setCenter on every update.
	 */
	private PointF point = new PointF();
	private GPUImageStretchDistortionFilter distortionFilter = null;
	
	@Override
	public synchronized GPUImageFilter setStrength(int strength) {
		// Strength 0, 1 and any other value give level 1.2, 1.1 and 1, so centres of 0.52, 0.51
		// and 0.5.
		if (strength == 0) {
			level = 1.2f;
		} else
		if (strength == 1) {
			level = 1.1f;
		} else {
			level = 1f;
		}	

		GPUImageFilterGroup g = new GPUImageFilterGroup();
		g.addFilter( new GPUImageContrastFilter(1f) );
		distortionFilter = new GPUImageStretchDistortionFilter();
		g.addFilter(distortionFilter);
		
		update();
		return g;
	}

	public void setTimer() {
		cancelTimer();
		timer = new Timer( true );
		timer.scheduleAtFixedRate( new FilterTitanTimer(this), 0, 66);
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
		float center = 0.4f + level * 0.1f;		
		point.set(center, center);
		if (distortionFilter != null) {
			distortionFilter.setCenter(point);
		}		
	}
	
	class FilterTitanTimer extends TimerTask {

		final FilterTitan filter;
	
		FilterTitanTimer(FilterTitan parent) {
			filter = parent;
		}
		
		@Override
		public void run() {
			synchronized (filter) {
				// Move level back and forth between the bounds, reversing the step at each end.
				filter.level += filter.step;
				// From 1 with step +0.05, level climbs to about 1.2, clamps and flips to -0.05,
				// then falls back to 1 and flips again.
				if (filter.level <= 1f) {
					filter.step *= -1;
					filter.level = 1f;
				} else if (filter.level >= 1.2f) {
					filter.step *= -1;				
					filter.level = 1.2f;
				}
				filter.update();
			}
		}
	}

}
