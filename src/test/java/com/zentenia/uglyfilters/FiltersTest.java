/*
 * Checks six distortion effects, picked by index k in make, through the GPUImage filter group that
 * setStrength returns: a contrast filter at 1 first, then bulges at the CENTRES positions or, for
 * Titan, one stretch filter. The tick test runs each effect's timer task on the test thread and
 * reads the same group again after every run, so it passes only if ticks change the returned
 * filters in place. shown maps a level to the filter value that carries it, so the tables hold
 * levels rather than raw values.
 */
package com.zentenia.uglyfilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.zentenia.gpuimage.filters.GPUImageBulgeDistortionFilter;
import com.zentenia.gpuimage.filters.GPUImageContrastFilter;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterGroup;
import com.zentenia.gpuimage.filters.GPUImageStretchDistortionFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

/** Effect k: 0 Nose, 1 Nose2, 2 Spheare, 3 Square, 4 Square2, 5 Titan. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

	/**
	 * E is the tolerance for derived values; AR is set on effects 0 to 4 and expected back on
	 * their bulges; UNSET marks a BUILT entry that is not checked.
	 */
	private static final float E = 1e-4f, AR = 1.5f, UNSET = Float.NaN;
	// bulge centres as x, y pairs
	private static final float[][] CENTRES = {
		{ .25f, .5f, .75f, .5f }, { .25f, .5f, .75f, .5f },
		{ .125f, .125f, .125f, .375f, .875f, .125f, .875f, .375f },
		{ 0, 0, 1, 0, 0, 1, 1, 1 }, { 0, 0, 1, 0, 0, 1, 1, 1 } };
	// radius (Titan: centre) at strength 0, 1, 2; bulge scale
	private static final float[][] BUILT = {
		{ .8f, .8f, .8f, UNSET }, { .34f, .34f, .34f, UNSET }, { .7f, .7f, .7f, .25f },
		{ .2f, .6f, .7f, -.15f }, { .2f, .6f, .7f, -.15f }, { .52f, .51f, .5f } };
	// a strength, then the level after each timer tick
	private static final float[][] TICKS = {
		{ 2, .7f, .6f, .7f, .8f, .9f, 1, .9f },
		{ 0, .6f, .7f, .8f, .9f, 1, .9f },
		{ 1, .95f, 1, .75f, .6f, .85f },
		{ 0, .2f, .35f, .5f, .65f, .8f, .95f, 1, .85f },
		{ 1, .45f, .3f, .2f, .35f, .5f, .65f, .8f, .95f, 1, .85f },
		{ 0, 1.2f, 1.15f, 1.1f, 1.05f, 1, 1, 1.05f } };

	@Test
	public void strengthBuildsContrastThenBulgesOrStretch() {
		for (int k = 0; k < 6; k++) {
			for (int s = 0; s <= 2; s++) {
				String at = k + "/" + s;
				List<GPUImageFilter> fs = ((GPUImageFilterGroup) make(k).setStrength(s)).getFilters();
				assertEquals(at, 1f, ((GPUImageContrastFilter) fs.get(0)).getContrast(), 0f);
				float want = BUILT[k][s];
				// Titan: only a stretch filter follows the contrast, with both centre coordinates
				// equal to BUILT[5][s], so strength 2 gives (0.5, 0.5).
				if (k == 5) {
					assertEquals(at, 2, fs.size());
					PointF p = ((GPUImageStretchDistortionFilter) fs.get(1)).getCenter();
					assertEquals(at, want, p.x, E);
					assertEquals(at, want, p.y, E);
					continue;
				}
				float[] c = CENTRES[k];
				// One contrast plus a bulge per x, y pair: Spheare's eight floats give four bulges
				// and five filters.
				assertEquals(at, 1 + c.length / 2, fs.size());
				for (int i = 1; i < fs.size(); i++) {
					GPUImageBulgeDistortionFilter b = (GPUImageBulgeDistortionFilter) fs.get(i);
					// Filter i reads pair i - 1, so i = 3 takes c[4] and c[5].
					assertEquals(at, c[2 * i - 2], b.getCenter().x, 0f);
					assertEquals(at, c[2 * i - 1], b.getCenter().y, 0f);
					assertEquals(at, want, b.getRadius(), E);
					// The Nose effects get no scale check here because their scale is the value
					// shown animates.
					if (!Float.isNaN(BUILT[k][3])) {
						assertEquals(at, BUILT[k][3], b.getScale(), E);
					}
					// Spheare sets the aspect ratio on its right-hand bulges only
					if (k != 2 || i > 2) {
						assertEquals(at, AR, b.getAspectRatio(), 0f);
					}
				}
			}
		}
	}

	@Test
	public void timerTickStepsLevelTurningAtEachBound() {
		for (int k = 0; k < 6; k++) {
			Filter f = make(k);
			// TICKS[k][0] is the strength; g is fetched once and read after every tick.
			GPUImageFilter g = f.setStrength((int) TICKS[k][0]);
			for (int t = 1; t < TICKS[k].length; t++) {
				tick(f);
				// Both sides go through shown, so Nose's first level 0.7 is compared as scale
				// -0.168.
				assertEquals(k + "@" + t, shown(k, TICKS[k][t]), shown(k, g), E);
			}
		}
	}

	@Test
	public void cancelledTimerStopsAndLeavesLevelOne() throws Exception {
		for (int k = 0; k < 6; k++) {
			Filter f = make(k);
			GPUImageFilter g = f.setStrength(0);
			// a second start must stop the first timer
			Thread[] timers = { startTimer(f), startTimer(f) };
			f.getClass().getMethod("cancelTimer").invoke(f);
			for (Thread t : timers) {
				// Both threads must end within 2 s: the first because the second start stopped it,
				// the second through cancelTimer.
				t.join(2000);
				assertFalse(k + " still ticking", t.isAlive());
			}
			assertEquals(k + "", shown(k, 1f), shown(k, g), E);
		}
	}

	private static Filter make(int k) {
		switch (k) {
		case 0: { var f = new FilterNose(); f.setAspectRatio(AR); return f; }
		case 1: { var f = new FilterNose2(); f.setAspectRatio(AR); return f; }
		case 2: { var f = new FilterSpheare(); f.setAspectRatio(AR); return f; }
		case 3: { var f = new FilterSquare(); f.setAspectRatio(AR); return f; }
		case 4: { var f = new FilterSquare2(); f.setAspectRatio(AR); return f; }
		default: return new FilterTitan();
		}
	}

	/** One run of the effect's timer task, here. */
	private static void tick(Filter f) {
		// Builds the matching inner timer class on x and runs it once, synchronously; both Nose
		// effects have a FilterNoseTimer and both Square effects a FilterSquareTimer.
		if (f instanceof FilterNose x) x.new FilterNoseTimer(x).run();
		else if (f instanceof FilterNose2 x) x.new FilterNoseTimer(x).run();
		else if (f instanceof FilterSpheare x) x.new FilterAlienTimer(x).run();
		else if (f instanceof FilterSquare x) x.new FilterSquareTimer(x).run();
		else if (f instanceof FilterSquare2 x) x.new FilterSquareTimer(x).run();
		else if (f instanceof FilterTitan x) x.new FilterTitanTimer(x).run();
	}

	/** What a level shows as: Nose scale, Spheare / Square radius, Titan centre. */
	private static float shown(int k, float level) {
		// For example level 1 shows as scale -0.24 for Nose, centre 0.5 for Titan and radius 1
		// otherwise.
		return k < 2 ? -0.24f * level : k == 5 ? 0.4f + 0.1f * level : level;
	}

	/** The group's animated value, shared by all bulges. */
	private static float shown(int k, GPUImageFilter g) {
		List<GPUImageFilter> fs = ((GPUImageFilterGroup) g).getFilters();
		if (k == 5) {
			PointF p = ((GPUImageStretchDistortionFilter) fs.get(1)).getCenter();
			assertEquals(p.x, p.y, 0f);
			return p.x;
		}
		float v = UNSET;
		for (int i = 1; i < fs.size(); i++) {
			GPUImageBulgeDistortionFilter b = (GPUImageBulgeDistortionFilter) fs.get(i);
			float w = k < 2 ? b.getScale() : b.getRadius();
			// Every bulge must carry the same value; the first sets v, and a group without bulges
			// would return NaN.
			assertTrue(i == 1 || v == w);
			v = w;
		}
		return v;
	}

	/** setTimer (not on Filter); returns the timer thread once it has ticked and waits 66 ms. */
	private static Thread startTimer(Filter f) throws Exception {
		// Snapshot of live threads, so the timer is found as a new thread with java.util.Timer's
		// default "Timer-" name.
		Set<Thread> old = Thread.getAllStackTraces().keySet();
		f.getClass().getMethod("setTimer").invoke(f);
		Thread t = Thread.getAllStackTraces().keySet().stream()
				.filter(x -> !old.contains(x) && x.getName().startsWith("Timer-")).findFirst().get();
		// Polls each millisecond until the thread sleeps between ticks, failing after 2000 polls.
		for (int i = 0; t.getState() != Thread.State.TIMED_WAITING; i++) {
			assertTrue("no first tick", i < 2000);
			Thread.sleep(1);
		}
		return t;
	}
}
