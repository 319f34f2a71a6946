/*
 * Moves a tile's offsets and zoom linearly from start to target values on a worker thread, taking
 * a step about every 33 ms and asking the view to redraw after each step. setDuration and
 * setAnimation must be called before run. active is volatile so other threads can poll it.
 */
package com.zentenia.views.collage;

import android.view.View;

public class TileAnimator implements Runnable
{
	private volatile boolean active;
	private float fromX;
	private float fromY;
	private float toX;
	private float toY;
	private float fromZoom;
	private float toZoom;
	long startTime;
	long endTime;
	long duration;
	ClassicLayoutTile tile;
	View layoutView;
	
	public TileAnimator(ClassicLayoutTile tile, View layoutView)
	{
		this.tile = tile;
		this.layoutView = layoutView;
	}
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	public void setAnimation(float fromX, float toX, float fromY, float toY, float fromZoom, float toZoom)
	{
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
		this.fromZoom = fromZoom;
		this.toZoom = toZoom;
	}
	public boolean isActive()
	{
		return active;
	}
	@Override
	public void run()
	{
		active = true;
		
		startTime = System.currentTimeMillis();
		endTime = startTime + duration;
		
		long curTime = startTime;
		
		try
		{
			while(curTime < endTime)
			{
				// The sleep comes before the first step, so the earliest frame lands about 33 ms
				// in.
				Thread.sleep(33);
				curTime = System.currentTimeMillis();
				applyTransformation(curTime);
			}
			active = false;
		}
		catch(InterruptedException exc)
		{
		}
	}
	protected void applyTransformation(long milliSecond)
	{
		if(milliSecond < endTime)
		{
			// Fraction of the duration elapsed. For example, 150 ms into 300 ms gives 0.5, which
			// puts the tile halfway.
			float factor = (float) (milliSecond - startTime)/duration;
			tile.setOffsets(fromX + (toX - fromX) * factor, fromY + (toY - fromY) * factor);
			tile.setZoom(fromZoom + (toZoom - fromZoom) * factor);
		}
		else
		{
			// The last step snaps to the exact targets, because sleep timing can overshoot
			// endTime.
			tile.setOffsets(toX, toY);
			tile.setZoom(toZoom);
		}
		// postInvalidate is used because this runs off the UI thread.
		layoutView.postInvalidate();
	}
}
