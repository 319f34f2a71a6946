package com.zentenia.views.collage;

import android.view.MotionEvent;

/**
 * Moves a divider line of the layout by touch while the view is framing.
 */
public class ClassicLayoutManipulator implements CollageView.TouchEventHandler
{
	private DipticClassicLayout layout;
	private float frameWidthPx;
	private CollageView view;

	public ClassicLayoutManipulator(DipticClassicLayout layout, float frameWidthPx, CollageView view)
	{
		this.layout = layout;
		this.frameWidthPx = frameWidthPx;
		this.view = view;
	}

	@Override
	public void onTouchEvent(MotionEvent event, int currPointer, float hPadding, float vPadding, float dipticWidth, float dipticHeight)
	{
	}
}
