/*
 * Renders a contrast pass followed by two bulge distortions centred at (0.25, 0.5) and (0.75,
 * 0.5), and can animate their scale. setStrength builds the group and keeps both bulges in fields.
 * update sets each bulge's scale to -0.24 * level. A timer task steps level and calls update.
 * setStrength, cancelTimer and the timer task change level, step and those fields under this
 * object's monitor.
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

public class FilterNose extends Filter {

	private float aspectRatio = 1f;
	
	public FilterNose() {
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
		if (strength == 0) {
			level = 0.6f;
		} else
		if (strength == 1) {
			level = 0.8f;
		} else {
			level = 1f;
		}	
		
		level = 0.8f;

		GPUImageFilterGroup g = new GPUImageFilterGroup();
		g.addFilter( new GPUImageContrastFilter(1f) );
		bulgeFilter1 = new GPUImageBulgeDistortionFilter();
		bulgeFilter1.setCenter(new PointF(0.25f,0.5f));
		// Level was forced to 0.8 just above, so both radii are 0.8 for any strength.
		bulgeFilter1.setRadius(level);
		bulgeFilter1.setAspectRatio(aspectRatio);
		bulgeFilter2 = new GPUImageBulgeDistortionFilter();
		bulgeFilter2.setCenter(new PointF(0.75f,0.5f));
		bulgeFilter2.setRadius(level);
		bulgeFilter2.setAspectRatio(aspectRatio);
		g.addFilter(bulgeFilter1);
		g.addFilter(bulgeFilter2);
		
		// No scale is set here; it comes from update once cancelTimer or a tick runs.
		return g;
	}

	public void setTimer() {
		cancelTimer();
		timer = new Timer( true );
		// The first tick runs at once, then every 66 ms on a daemon thread.
		timer.scheduleAtFixedRate( new FilterNoseTimer(this), 0, 66);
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
		// Level 1 gives -0.24 and level 0.6 gives -0.144; the null checks cover calls made before
		// setStrength.
		float scale = -0.24f * level;
		if (bulgeFilter1 != null) {
			bulgeFilter1.setScale(scale);
		}
		if (bulgeFilter2 != null) {
			bulgeFilter2.setScale(scale);
		}
	}
	
	class FilterNoseTimer extends TimerTask {

		final FilterNose filter;
	
		FilterNoseTimer(FilterNose parent) {
			filter = parent;
		}
		
		@Override
		public void run() {
			synchronized (filter) {
				// Move level back and forth between the bounds, reversing the step at each end.
				filter.level += filter.step;
				// From 0.8 with step -0.1, level goes to 0.7, then to about 0.6, where it is
				// clamped and step flips to +0.1; it then climbs to 1 and flips back.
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
