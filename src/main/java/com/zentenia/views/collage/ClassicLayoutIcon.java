/*
 * Renders a square preview bitmap of a classic collage layout. The constructor loads a nine-patch
 * shadow and builds four gradients through initGraphics. drawBitmap then paints, in order, the
 * shadow around a centered panel, the panel background, a shadow strip under the top edge, a
 * shadow for each layout line, the lines themselves and finally the outer frame. The context is
 * kept so colors can be read from resources. The Rect fields are scratch space that every step
 * overwrites.
 */
package com.zentenia.views.collage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.NinePatchDrawable;

import com.smsbackupandroid.lib.R;

import java.util.ArrayList;

public class ClassicLayoutIcon {
	private Context context = null;
	private Paint paint = new Paint();
	private GradientDrawable backgroundGradient;
	private GradientDrawable shadowGradientH;
	private GradientDrawable shadowGradientVL;
	private GradientDrawable shadowGradientVR;
	private DipticClassicLayout dipticLayout = null;
	/**
	 * Reused for each shape drawn in drawBitmap, so each step must set all four sides before
	 * calling setBounds.
	 */
	private Rect gradientBounds = new Rect();
	private Rect npdBounds = new Rect();
	private NinePatchDrawable npd = null;
	
	public ClassicLayoutIcon(Context context, DipticClassicLayout dipticLayout) {
		this.context = context;
		this.dipticLayout = dipticLayout;
		Resources res = context.getResources();
		// The cast assumes the collage_shadow resource is a nine-patch.
		this.npd = (NinePatchDrawable) res.getDrawable(R.drawable.collage_shadow);
		initGraphics();
	}
	
	/**
	 * Returns a bitmap of side max(w, h) with a panel of about w by h, shrunk by one eighth of the
	 * side on each edge and centered. For w=200, h=100: size=200, offset=25, dx=25, dy=50+25=75,
	 * pw=150, ph=50, so the panel runs from (25,75) to (175,125).
	 */
	public Bitmap drawBitmap(int w, int h) {
		int size = Math.max(w, h);
		int offset = 0;
		float pw = 0;
		float ph = 0;
		float dx = 0;
		float dy = 0;
		// For a tall request (w=100, h=200) the roles swap: dy=25, dx=75, pw=50, ph=150. The
		// halving uses integer division, so an odd difference loses half a pixel.
		if (w < h) {
			offset = size / 8;
			dy = offset;
			dx = Math.abs((h - w) / 2) + offset;
			ph = h - dy * 2;
			pw = w - dy * 2;
		}
		else {
			offset = size / 8;
			dx = offset;
			dy = Math.abs((h - w) / 2) + offset;
			ph = h - dx * 2;
			pw = w - dx * 2;
		}
		Bitmap b = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		b.setHasAlpha(true);
		Canvas canvas = new Canvas(b);

		// size/40 is integer division before the float conversion. A size of 100 gives 2, and any
		// size below 40 gives a line width of 0.
		float defaultLineWidth = size / 40;
		
	    // The background is inset by one pixel on the left and top only.
	    this.gradientBounds.left = (int) dx+1; 
	    this.gradientBounds.top = (int) dy+1; 
	    this.gradientBounds.right = (int)(dx + pw); 
	    this.gradientBounds.bottom = (int)(dy + ph); 

	    
	    // getPadding writes the nine-patch padding into npdBounds. Growing the panel rectangle by
	    // that padding places the nine-patch content area over the panel, so its shadow falls
	    // outside it.
	    npd.getPadding(this.npdBounds);
	    this.npdBounds.left = this.gradientBounds.left - this.npdBounds.left;
	    this.npdBounds.top = this.gradientBounds.top - this.npdBounds.top;
	    this.npdBounds.right = this.gradientBounds.right + this.npdBounds.right;
	    this.npdBounds.bottom = this.gradientBounds.bottom + this.npdBounds.bottom;
	    
	    this.npd.setBounds(this.npdBounds);
	    this.npd.draw(canvas);
	    
	    backgroundGradient.setBounds(gradientBounds);
	    backgroundGradient.draw(canvas);

		// A top-edge shadow strip twice the line width high, drawn over the background.
		this.gradientBounds.left = (int) dx; 
	    this.gradientBounds.top = (int) dy; 
	    this.gradientBounds.right = (int)(dx + pw); 
	    this.gradientBounds.bottom = (int)(dy + defaultLineWidth*2);
	    shadowGradientH.setBounds(this.gradientBounds);
	    shadowGradientH.draw(canvas);

		paint.setStyle(Style.STROKE);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(defaultLineWidth);
		
		// With no layout, the icon is just background, top shadow and frame.
		if(null != dipticLayout) {
			ArrayList<ClassicLayoutLine> layoutLines = dipticLayout.getLines();
			int cnt = layoutLines.size();
			// Shadows for all lines are drawn in this first pass, so the lines in the second pass
			// paint over every shadow, including shadows of lines that cross them.
			for(int i=0;i<cnt;i++) {
				ClassicLayoutLine layoutLine = layoutLines.get(i);
				if(ClassicLayoutLine.DIRC_HORIZONTAL == layoutLine.getRule()) {
					// Line endpoints are multiplied by the panel width and height, so they are
					// read as fractions of the panel. A horizontal line gets a top-to-bottom strip
					// below it, twice the line width high.
					this.gradientBounds.left = (int) (dx + layoutLine.getFirstPoint().x * pw); 
				    this.gradientBounds.top = (int) (dy + layoutLine.getFirstPoint().y * ph); 
				    this.gradientBounds.right = (int) (dx + layoutLine.getLastPoint().x * pw); 
				    this.gradientBounds.bottom = (int) (dy + layoutLine.getLastPoint().y * ph + defaultLineWidth * 2);
				    shadowGradientH.setBounds(this.gradientBounds);
				    shadowGradientH.draw(canvas);
				}
				else {
					// A vertical line gets two strips: a right-to-left gradient reaching twice the
					// line width to the left, then a left-to-right gradient reaching twice the
					// line width to the right.
					this.gradientBounds.left = (int) (dx + layoutLine.getFirstPoint().x * pw - defaultLineWidth * 2); 
				    this.gradientBounds.top = (int) (dy + layoutLine.getFirstPoint().y * ph); 
				    this.gradientBounds.right = (int) (dx + layoutLine.getLastPoint().x * pw  + defaultLineWidth); 
				    this.gradientBounds.bottom = (int) (dy + layoutLine.getLastPoint().y * ph);
				    shadowGradientVL.setBounds(this.gradientBounds);
				    shadowGradientVL.draw(canvas);
	
					this.gradientBounds.left = (int) (dx + layoutLine.getFirstPoint().x * pw); 
				    this.gradientBounds.top = (int) (dy + layoutLine.getFirstPoint().y * ph); 
				    this.gradientBounds.right = (int) (dx + layoutLine.getLastPoint().x * pw + defaultLineWidth * 2); 
				    this.gradientBounds.bottom = (int) (dy + layoutLine.getLastPoint().y * ph);
				    shadowGradientVR.setBounds(this.gradientBounds);
				    shadowGradientVR.draw(canvas);
				}
			}
			
			for(int i=0;i<cnt;i++) {
				ClassicLayoutLine layoutLine = layoutLines.get(i);
				paint.setColor(context.getResources().getColor(R.color.diptic_frame));
				canvas.drawLine(dx + layoutLine.getFirstPoint().x * pw, dy + layoutLine.getFirstPoint().y * ph, dx + layoutLine.getLastPoint().x * pw, dy + layoutLine.getLastPoint().y * ph, paint);
			}
		}
		// The frame is stroked last with the same width and color as the lines, so it sits on top
		// of everything else.
		paint.setColor(context.getResources().getColor(R.color.diptic_frame));
		canvas.drawRect(dx, dy, dx + pw, dy + ph, paint);

		return b;
	}
	

	/**
	 * Builds the panel gradient and three shadow gradients. The shadow gradients share one color
	 * pair and differ only in orientation, which sets the side each shadow fades toward.
	 */
	private void initGraphics() {
		
		int[] colors = new int[2];
		colors[0] = context.getResources().getColor(R.color.layout_icon_top);
		colors[1] = context.getResources().getColor(R.color.layout_icon_bottom);

		this.backgroundGradient = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
		this.backgroundGradient.setShape(GradientDrawable.RECTANGLE);
		
		
		int[] shadowColors = new int[2];
		shadowColors[0] = context.getResources().getColor(R.color.layout_icon_gs);
		shadowColors[1] = context.getResources().getColor(R.color.layout_icon_ge);
		
		this.shadowGradientH = new GradientDrawable(Orientation.TOP_BOTTOM, shadowColors);
		this.shadowGradientH.setShape(GradientDrawable.RECTANGLE);

		int[] shadowColorsVR = new int[2];
		shadowColorsVR[0] = context.getResources().getColor(R.color.layout_icon_gs);
		shadowColorsVR[1] = context.getResources().getColor(R.color.layout_icon_ge);
		
		this.shadowGradientVR = new GradientDrawable(Orientation.LEFT_RIGHT, shadowColorsVR);
		this.shadowGradientVR.setShape(GradientDrawable.RECTANGLE);

		int[] shadowColorsVL = new int[2];
		shadowColorsVL[0] = context.getResources().getColor(R.color.layout_icon_gs);
		shadowColorsVL[1] = context.getResources().getColor(R.color.layout_icon_ge);
		
		this.shadowGradientVL= new GradientDrawable(Orientation.RIGHT_LEFT, shadowColorsVL);
		this.shadowGradientVL.setShape(GradientDrawable.RECTANGLE);
	}
}
