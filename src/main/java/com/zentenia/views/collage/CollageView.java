/*
 * Renders a collage of picture tiles inside a centred frame and routes touches either to a
 * manipulator for one tile or to one for the whole layout. A layout object given to setLayout
 * holds tiles whose bounds are fractions of the frame. sizeChanged turns hRatio and vRatio into
 * pixel padding and a pixel frame size and hands them to the layout. It then either asks the
 * callback handler to load missing pictures, or rescales the zoom and offsets of pictures already
 * loaded. onDraw clips to border paths built by makeClipping, paints each tile's bitmap with its
 * rotation, mirroring, color filter and optional zoom cache, then draws the selection, active-tile
 * and framing overlays on top. A pointer is bound to a handler when it goes down, stored by
 * pointer id, and that handler gets every later move and the release; setCallbacksHandler must
 * come before setLayout, and setLayout before any touch.
 */
package com.zentenia.views.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.smsbackupandroid.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CollageView extends ImageView 
{
	/**
	 * Edit modes held in mode; onDraw tells only MODE_EFFECTS apart, and it uses a different
	 * background color for tiles that have a bitmap.
	 */
	public static final int MODE_UNDEFINED	= -1;
	public static final int MODE_SELECT 	= 0;
	public static final int MODE_TRANSFORM 	= 1;
	public static final int MODE_EFFECTS 	= 2;
	
	/**
	 * Paired presets for setRatioIdx: index i gives the share of view width (hRatios) and of view
	 * height (vRatios) that the frame takes, so both arrays must keep the same length; index 0 is
	 * full width at half height, index 6 is half width at full height.
	 */
	public static final float[] hRatios = {1.0f, 1.0f,    1.0f, 1.0f,  0.75f,   0.5625f, 0.5f};
	public static final float[] vRatios = {0.5f, 0.5625f, 0.75f, 1.0f,  1.0f,    1.0f,    1.0f};
	
	private Context context;
	/**
	 * Stays undefined until setCurrentMode is called; onDraw reads it to pick tile background
	 * colors.
	 */
	private int mode = MODE_UNDEFINED;
	/**
	 * While true, touches go to the layout manipulator, the red active-tile frame is suppressed,
	 * and the frame is dimmed with divider arrows drawn over it.
	 */
	private boolean framing = false;

	// callback interface for the diptic tiles
	private DipticCallbacks cbHandler = null;
	
	// aspect ratios of the diptic
	private float hRatio;
	/**
	 * Fractions of the view width and height that the frame uses; after setRatio or setRatioIdx at
	 * least one of them is 1, and before either runs both are 0, which gives a frame of zero size.
	 */
	private float vRatio;
	
	// data structures and objects
	private DipticClassicLayout layoutData = null;
	/**
	 * One paint serves backgrounds, borders, tile bitmaps and arrows, so each drawing step sets
	 * the color, style and filter it needs instead of relying on earlier state; paintActive is
	 * kept apart for the red active frame.
	 */
	private Paint paint = new Paint(); 
	private Paint paintActive = new Paint();
	/**
	 * Scratch rectangles and points reused by every onDraw pass; getDrawingAreas and
	 * getVisibleArea write their results into src and dst.
	 */
	private Rect src = new Rect();
	private Rect dst = new Rect();
	private PointF p1 = new PointF();
	private PointF p2 = new PointF();
	/**
	 * Scratch oval and clip paths rebuilt by makeClipping on each draw: outer for the rounded
	 * outer edge of the frame, inner for the area inside the border, tile for the tile being
	 * drawn.
	 */
	RectF oval = new RectF();
	Path outerClipping = new Path();
	Path innerClipping = new Path();
	Path tileClipping = new Path();
	
	/**
	 * Packed RGB values derived from borderEffects through hsl2rgb in the constructors.
	 */
	int borderColor;
	int backgroundColor;
	
	// calculated dimensions of various diptic elements (in pixels)
	private float hPadding;
	/**
	 * Pixel offsets that centre the frame in the view, and the frame's size in pixels; sizeChanged
	 * sets all four, and they are passed to every touch handler.
	 */
	private float vPadding;
	private float dipticWidth;
	private float dipticHeight;
	/**
	 * Seven density-independent pixels converted to pixels by initDimensions; it is the layout
	 * manipulator's frame width and the stroke width used around the arrows.
	 */
	private float frameWidthPx;
	/**
	 * Loaded once by initDimensions; hArrow marks vertical divider lines, vArrow every other line,
	 * and addPhoto sits in the corner of the active tile.
	 */
	private Drawable hArrow;
	private Drawable vArrow;
	private Drawable addPhoto;
	
	// touch handlers by pointer id
	HashMap<Integer,TouchEventHandler> manipulators = new HashMap<Integer,CollageView.TouchEventHandler>();
	
	// touch handler for the layout
	private ClassicLayoutManipulator layoutManipulator = null;
	
	// border effects
	private BorderEffectsParams borderEffects = null;
	
	/**
	 * Sets up default border effects and their RGB colors, then loads the dimensions and
	 * drawables; the layout stays null until setLayout.
	 */
	public CollageView(Context context) 
	{
		super(context);
		this.context = context;
		borderEffects = new BorderEffectsParams(2, new HSL(0, 50, 100), false, false, 50, new HSL(0,0,0));
		borderColor = hsl2rgb(borderEffects.getBorderColor());
		backgroundColor = hsl2rgb(borderEffects.getBackgroundColor());
		initDimensions();
	}

	/**
	 * Constructor used for inflation; it performs the same setup as the single-argument one.
	 */
	public CollageView(Context context, AttributeSet attr) 
	{
		super(context, attr);
		this.context = context;
		borderEffects = new BorderEffectsParams(2, new HSL(0, 50, 100), false, false, 50, new HSL(0,0,0));
		borderColor = hsl2rgb(borderEffects.getBorderColor());
		backgroundColor = hsl2rgb(borderEffects.getBackgroundColor());
		initDimensions();
	}
	
	/**
	 * Must run before setLayout, because setLayout hands the handler to each tile manipulator as
	 * it creates it; a later call only reaches the loading request in sizeChanged.
	 */
	public void setCallbacksHandler(DipticCallbacks callbacksHandler)
	{
		cbHandler = callbacksHandler;
	}
	
	/**
	 * Replaces the layout, gives every tile a new manipulator bound to this view, and creates one
	 * layout manipulator for framing mode; it does not call setSize, so the new tiles get pixel
	 * bounds at the next sizeChanged.
	 */
	public void setLayout(DipticClassicLayout newLayout)
	{
		layoutData = newLayout;
		for (int i=0; i<layoutData.getTiles().size(); i++)
		{
			ClassicLayoutTile tile = layoutData.getTiles().get(i);
			tile.manipulator = new ClassicTileManipulator(tile, this, cbHandler);
		}
		// Uses frameWidthPx, which the constructor has already set through initDimensions.
		layoutManipulator = new ClassicLayoutManipulator(layoutData, frameWidthPx, this);
	}
	
	/**
	 * Shuts down and drops each tile's manipulator; touch handling, fixateTiles and the drawing of
	 * tiles that have a bitmap all read tile.manipulator, so setLayout must run again before any
	 * of them.
	 */
	public void detachManipulators()
	{
		for (int i=0; i<layoutData.getTiles().size(); i++)
		{
			ClassicLayoutTile tile = layoutData.getTiles().get(i);
			tile.manipulator.shutdown();
			tile.manipulator = null;
		}
	}
	
	/**
	 * Clears the content of every tile and schedules a redraw; a layout must already be set.
	 */
	public void clear()
	{
		for (ClassicLayoutTile tile : layoutData.getTiles())
			tile.clear();
		invalidate();
	}
	
	public BorderEffectsParams getBorderEffects() { return borderEffects; }
	public DipticClassicLayout getLayout() { return layoutData; }
	public float getDipticWidth() { return dipticWidth; }
	public float getDipticHeight() { return dipticHeight; }
	
	/**
	 * Invalidates only when the mode really changes, since the mode decides tile background colors
	 * in onDraw.
	 */
	public void setCurrentMode(int mode)  
	{ 
		if (this.mode != mode) invalidate();
		this.mode = mode; 
	}
	/**
	 * Does not invalidate; the caller must request a redraw for the dimming and arrows to appear
	 * or vanish.
	 */
	public void setFraming(boolean framing)  { this.framing = framing; }
	/**
	 * Keeps the larger side full: a ratio below 1 keeps full width and scales the height,
	 * otherwise the height stays full and the width becomes 1/ratio. For ratio 0.75 the frame is 1
	 * by 0.75, and for ratio 2 it is 0.5 by 1. The change takes effect at the next sizeChanged.
	 */
	public void setRatio(float ratio) 
	{
		if (ratio < 1.0f)
		{
			this.hRatio = 1.0f;
			this.vRatio = ratio;
		}
		else
		{
			this.hRatio = 1.0f/ratio;
			this.vRatio = 1.0f;
		}
	}
	
	/**
	 * Picks one preset pair from hRatios and vRatios; idx must lie in 0 to 6, or the array access
	 * throws.
	 */
	public void setRatioIdx(int idx)
	{
		hRatio = hRatios[idx];
		vRatio = vRatios[idx];
	}
	
	public int getCurrentMode() {return mode; }
	public boolean isFraming() { return framing; }
	public float getHRatio() { return hRatio; }
	public float getVRatio() { return vRatio; }
	
	/**
	 * Passes the width spec for both dimensions, so the height is measured under the width's
	 * constraint and not under its own.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
	
	/**
	 * Recomputes the centred frame from the current view size and ratios, then updates the tiles
	 * in one of two ways. If any tile names a picture path whose data is not loaded yet, it only
	 * sizes the layout and asks the callback handler to load content. Otherwise it rescales zoom
	 * and offsets before the layout is resized, then sizes the layout and fixes each loaded tile.
	 */
	public void sizeChanged()
	{
		// Example: an 800 by 800 view with hRatio 0.75 and vRatio 1 gives a 600 by 800 frame,
		// hPadding 100 and vPadding 0.
		dipticWidth = getWidth()*hRatio;
		dipticHeight = getHeight()*vRatio;
		hPadding = (getWidth()-dipticWidth)/2.0f;
		vPadding = (getHeight()-dipticHeight)/2.0f;
		
		// The frame sizes are kept even without a layout, so onDraw can still paint the empty
		// border.
		if (layoutData == null) return;
		
		// Stops at the first tile that has a path but no data; one such tile is enough to hand the
		// whole update to the loader.
		int size = layoutData.getTiles().size(); boolean loadingRequired = false;
		for (int i=0; i<size; i++)
		{
			ClassicLayoutTile tile = layoutData.getTiles().get(i);
			if (tile.getPicture().picturePath != null && tile.getPicture().getData() == null) 
			{
				loadingRequired = true;
				break;
			}
		}
			
		// Without a callback handler the load request is dropped, and the tiles keep the zoom they
		// had.
		if (loadingRequired)
		{
			layoutData.setSize(hPadding, vPadding, dipticWidth, dipticHeight);
			if (cbHandler != null) cbHandler.loadTilesContent();
		}
		else
		{
			// Runs before setSize because it compares each tile's current screen width with the
			// width its fractional bounds take in the new frame.
			updateTilesContent();
			layoutData.setSize(hPadding, vPadding, dipticWidth, dipticHeight);
			fixateTiles();
		}
	}

	/**
	 * Called by the framework on each change of the view's size; recomputes the frame and tile
	 * geometry.
	 */
	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) 
	{
		super.onSizeChanged(w, h, ow, oh);
		sizeChanged();
	}

	/**
	 * Fixes only tiles whose picture has both a path and loaded data; the others are left
	 * untouched.
	 */
	public void fixateTiles()
	{
		int size = layoutData.getTiles().size(); 
		for (int i=0; i<size; i++)
		{
			ClassicLayoutTile tile = layoutData.getTiles().get(i);
			if (tile.getPicture().picturePath != null && tile.getPicture().getData() != null)
				tile.manipulator.fixateTile();
		}
	}
	
	// Update offset and zoom parameters for the tiles
	private void updateTilesContent()
	{
		int size = layoutData.getTiles().size(); 
		for (int i=0; i<size; i++)
		{
			ClassicLayoutTile tile = layoutData.getTiles().get(i);
			if (tile.getPicture().getData() != null)
			{
				// fitRatio and newFitRatio share a denominator, so zoomRatio comes down to the new
				// tile width in pixels over the old screen width. Example: a bounds width of 0.5,
				// dipticWidth 800 and screen width 300 give 400/300, so a zoom of 2 becomes about
				// 2.67 and the offsets grow by the same factor.
				float fitRatio = tile.getScreenWidth()/(tile.getWorkPictureWidth()*tile.getZoom());
				float newFitRatio = ((tile.getBounds().right-tile.getBounds().left)*dipticWidth)/(tile.getWorkPictureWidth()*tile.getZoom());
				float zoomRatio = newFitRatio/fitRatio;
				tile.setZoom(tile.getZoom()*zoomRatio);
				tile.setOffsets(tile.getXOffset()*zoomRatio, tile.getYOffset()*zoomRatio); 
			}
		}
	}
	
	/**
	 * Paints in layers: background and border first, then each tile clipped to its rounded or
	 * square cell, then the selection, active and framing overlays. Each tile resets the clip to
	 * the inner path before intersecting its own, so one tile's clip never narrows the next.
	 */
	@Override
    protected synchronized void onDraw(Canvas canvas) 
	{
       super.onDraw(canvas);
       // The border width scales with the larger view side against a base of 800 pixels; a width
       // setting of 2 on a 1200-pixel view gives 3 pixels.
       float bWidth = borderEffects.getBorderWidth()*Math.max(getWidth(), getHeight())/800;
       // Clears any clip left by an earlier pass before the frame is painted.
       canvas.clipRect(0, 0, getWidth(), getHeight(), Op.REPLACE);
       
       // draw the outer border
       if (borderEffects.isRoundedOutside())
       {
    	   // With a rounded outer edge, the whole frame rectangle is first filled with the
    	   // background color and the clip is then narrowed to the rounded outline, so the border
    	   // fill that follows leaves those corners in background color.
    	   paint.setColor(backgroundColor);
    	   paint.setStyle(Style.FILL);
    	   canvas.drawRect(hPadding, vPadding, hPadding+dipticWidth, vPadding+dipticHeight, paint);
    	   
           // make outer diptic clipping
           makeClipping(hPadding, vPadding, dipticWidth, dipticHeight, borderEffects.getRoundingDegree(), outerClipping);
           canvas.clipPath(outerClipping, Op.REPLACE);
           
           // The inner path is inset by bWidth on every side and bounds the area the tiles can
           // paint into.
           makeClipping(hPadding + bWidth, vPadding + bWidth, dipticWidth - bWidth*2, dipticHeight - bWidth*2, borderEffects.getRoundingDegree(), innerClipping);
       } 
       else
    	   makeClipping(hPadding + bWidth, vPadding + bWidth, dipticWidth - bWidth*2, dipticHeight - bWidth*2, 0, innerClipping);
       
       // Fills the frame with the border color; whatever the tiles do not cover later shows as
       // border.
       paint.setColor(borderColor);
       paint.setStyle(Style.FILL);
       canvas.drawRect(hPadding, vPadding, hPadding+dipticWidth, vPadding+dipticHeight, paint);
       
       // make inner diptic clipping
       canvas.clipPath(innerClipping, Op.REPLACE);
       
       // The filter in place before any tile sets its own; it is restored at the start of each
       // tile and after the loop.
       ColorFilter oldFilter = paint.getColorFilter();
       
       if (layoutData != null)
       {
           // loop over layout tiles
           for (int i=0; i<layoutData.getTiles().size(); i++)
           {
        	   ClassicLayoutTile tile = layoutData.getTiles().get(i);
        	   // Locked for the whole tile pass, overlays included, and unlocked at the end of the
        	   // iteration.
        	   tile.lock();
        	   
               // make tile clipping
               canvas.clipPath(innerClipping, Op.REPLACE);
               
               // Bounds are fractions of the frame. An edge at exactly 0 or 1 lies on the outside
               // of the frame and is inset by the full border width, while an inner edge is inset
               // by half, so two neighbouring tiles leave one full bWidth gap between them.
               float lBoundPadding = ((0 == tile.getBounds().left) ? bWidth : bWidth/2);
               float tBoundPadding = ((0 == tile.getBounds().top) ? bWidth : bWidth/2);
               float rBoundPadding = ((1 == tile.getBounds().right) ? bWidth : bWidth/2);
               float bBoundPadding = ((1 == tile.getBounds().bottom) ? bWidth : bWidth/2);
               
               // Width and height are right minus left after the insets; the tile's corners are
               // rounded only when isRoundedInside is set.
               makeClipping(tile.getScreenBounds().left  + lBoundPadding, tile.getScreenBounds().top  + tBoundPadding, 
            		        tile.getScreenBounds().right - rBoundPadding - (tile.getScreenBounds().left + lBoundPadding), 
       		        		tile.getScreenBounds().bottom - bBoundPadding - (tile.getScreenBounds().top + tBoundPadding), 
       		        		borderEffects.isRoundedInside() ? borderEffects.getRoundingDegree() : 0, tileClipping);
               // Intersects with the inner clip set just above, so a tile cannot paint over the
               // outer border.
               canvas.clipPath(tileClipping);
               
               // retrieve the picture
               Bitmap bitmap = null;
               DipticPicture pic = tile.getPicture(); 
               if (pic != null)
                     bitmap = pic.getData();
               
      	       // Clears the filter that the previous tile's bitmap left on the shared paint before
      	       // this tile's plain background is painted.
      	       paint.setColorFilter(oldFilter);
      	       
               // paint tile background
      	       if (bitmap == null || mode != MODE_EFFECTS) paint.setColor(getContext().getResources().getColor(R.color.diptic_background));
      	       else paint.setColor(getContext().getResources().getColor(R.color.diptic_effects_background));
               // A tile without a bitmap, or any tile outside effects mode, gets the regular
               // background; only a loaded tile in effects mode gets the effects background.
               paint.setStyle(Style.FILL);
   	           canvas.drawRect(tile.getScreenBounds(), paint);
   	           
   	           // draw the tile
   	           if (bitmap != null)
   	           {
   	        	   // Everything up to the canvas.restore below changes the matrix only for this
   	        	   // tile's bitmap; the tile clip was set before the save, so it survives the
   	        	   // restore and still bounds the overlays.
   	        	   ZoomCache zoomCache = tile.getPicture().getZoomCache();
               
   	        	   // translate to the tile's top left corner
   	        	   float leftOffset = tile.getScreenBounds().left;
   	        	   float topOffset = tile.getScreenBounds().top;
   	        	   // Mirroring is a scale of -1 on the mirrored axis; the offsets below move the
   	        	   // picture back into place after the flip.
   	        	   float hFlipRatio = (tile.mirroredHorizontally() ? -1 : 1);
   	        	   float vFlipRatio = (tile.mirroredVertically() ? -1 : 1); 
   	        	   canvas.save();
   	        	   // Angle counts quarter turns clockwise about the origin: 1 is 90 degrees, 2 is
   	        	   // 180 and 3 is 270. Each case rotates first and then translates in the rotated
   	        	   // frame toward the tile's top left corner; any other value leaves the matrix
   	        	   // unchanged.
   	        	   switch (tile.getAngle())
   	        	   {
   	        	   		// After a 90 degree turn the canvas x axis points down the screen, so the
   	        	   		// translate takes the top offset first and the left offset second, and the
   	        	   		// left offset is negated and extended by the picture's screen width.
   	        	   		case 1:
   	        	   				topOffset = tile.getScreenBounds().top;
   	        	   				leftOffset = -tile.getWorkPictureScreenWidth() - tile.getScreenBounds().left;
   	        	   				if (tile.mirroredHorizontally()) leftOffset = tile.getScreenBounds().left;
   	        	   				if (tile.mirroredVertically()) topOffset = -tile.getWorkPictureScreenHeight() - tile.getScreenBounds().top;
   	        	   				
   	            	   		    canvas.rotate(90, 0, 0); 
   	            	   		    if (tile.mirroredHorizontally() || tile.mirroredVertically())
   	            	   		       canvas.scale(vFlipRatio, hFlipRatio);
   	            	   		    canvas.translate(topOffset, leftOffset);
   	        	   				break;
   	        	   		// At 270 degrees the canvas x axis points up the screen, so the top offset
   	        	   		// is negated and extended by the picture's height, and the left offset is
   	        	   		// used as it is.
   	        	   		case 3:
   	        	   				topOffset = -tile.getWorkPictureScreenHeight() - tile.getScreenBounds().top;
   	        	   				leftOffset = tile.getScreenBounds().left;
   	        	   				if (tile.mirroredHorizontally()) leftOffset = -tile.getWorkPictureScreenWidth() - tile.getScreenBounds().left;
   	        	   				if (tile.mirroredVertically()) topOffset = tile.getScreenBounds().top;
   	        	   				
   	        	   		    canvas.rotate(270, 0, 0);
   	        	   		    if (tile.mirroredHorizontally() || tile.mirroredVertically())
   	        	   		       canvas.scale(vFlipRatio, hFlipRatio);
   	        	   		    canvas.translate(topOffset, leftOffset);
   	        	   				break;
        	   			// A half turn reverses both axes, so both offsets are negated and extended
        	   			// by the picture's screen size; mirroring on an axis undoes that reversal
        	   			// and restores the plain offset.
        	   			case 2:
    	   						leftOffset = -tile.getWorkPictureScreenWidth() - tile.getScreenBounds().left;
    	   		        	    topOffset = -tile.getWorkPictureScreenHeight() - tile.getScreenBounds().top;
    	   		        	    if (tile.mirroredHorizontally()) leftOffset = tile.getScreenBounds().left;
    	   		        	    if (tile.mirroredVertically()) topOffset = tile.getScreenBounds().top;
    	   		        	   
    	   		        	    canvas.rotate(180, 0, 0);
    	   		        	    if (tile.mirroredHorizontally() || tile.mirroredVertically())
    	   		        	       canvas.scale(hFlipRatio, vFlipRatio);
    	   		        	    canvas.translate(leftOffset, topOffset);
    	   		        	    	break;
        	   			// With no turn the offsets are the tile's corner, negated and extended by
        	   			// the picture size only on a mirrored axis.
        	   			case 0:
        	   					if (tile.mirroredHorizontally() || tile.mirroredVertically())
        	   					{
        	   						if (tile.mirroredHorizontally()) leftOffset = -tile.getScreenBounds().left - tile.getWorkPictureScreenWidth();
        	   						if (tile.mirroredVertically()) topOffset = -tile.getScreenBounds().top - tile.getWorkPictureScreenHeight(); 
        	        	   		    
        	   		        	    // The scale argument order is swapped relative to the 90/270
        	   		        	    // cases, whose turn crosses the axes.
        	   		        	    canvas.scale(hFlipRatio, vFlipRatio);
        	   					}
        	   					
        	   				    canvas.translate(leftOffset, topOffset);
        	   				    break;
   	        	   	}
   	      
   	        	   // The zoom cache holds a separate bitmap for part of the picture at zoom above
   	        	   // 1; if its mapped rectangle covers the whole tile, the pass that draws the
   	        	   // full bitmap is skipped.
   	        	   boolean coveredByZoomCache = false;
   	        	   if (tile.getZoom() > 1.0f && zoomCache != null)
   	        	   {
   	        	        p1.set(zoomCache.zoomCacheBounds.left, zoomCache.zoomCacheBounds.top);
   	                 	p2.set(zoomCache.zoomCacheBounds.right, zoomCache.zoomCacheBounds.bottom);
   	        	        
   	        	        // Each corner of the cache bounds is mapped to screen coordinates; taking
   	        	        // the minimum of the two corners gives the top left whichever way rotation
   	        	        // or mirroring swapped them.
   	        	        tile.getScreenCoordinates(p1, tile.getXOffset(), tile.getYOffset(), tile.getZoom());        	        
   	         	        tile.getScreenCoordinates(p2, tile.getXOffset(), tile.getYOffset(), tile.getZoom());
   	         	      
   	            	   	// The cache bitmap's scale on screen is zoom times preZoom divided by the
   	            	   	// zoom the cache was made at; dst must reach every tile edge, compared
   	            	   	// after the tile bounds are truncated to whole pixels.
   	            	   	coveredByZoomCache = ClassicTileManipulator.getVisibleArea(tile.getScreenBounds(), 
   	            	   																Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
   	            	   																tile.getZoomCacheWidth(), tile.getZoomCacheHeight(), 
   	            	   																tile.getZoom()*tile.getPicture().preZoom/zoomCache.cacheZoom, dst) && 
   	            	   					  dst.left <= (int) tile.getScreenBounds().left && dst.top <= (int) tile.getScreenBounds().top && 
   	            	   					  dst.right >= (int) tile.getScreenBounds().right && dst.bottom >= (int) tile.getScreenBounds().bottom;
   	        	   }
   	           
   	        	   // Applies the tile's effects filter to both the full bitmap and the cache
   	        	   // bitmap drawn below.
   	        	   paint.setColorFilter(tile.manipulator.getEffectsParams().getColorFilter());
   	   

   	        	   // getDrawingAreas fills src and dst with the source part of the bitmap and its
   	        	   // screen target; when it returns false, neither bitmap is drawn.
   	        	   if (ClassicTileManipulator.getDrawingAreas(tile.getScreenBounds(), tile.getXOffset(), tile.getYOffset(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), 
   	        			   									  tile.getZoom(), tile.getAngle(), tile.mirroredHorizontally(), tile.mirroredVertically(), src, dst))
   	        	   {
   	        	   		// Draw raw data if not covered in full by zoom cache bitmap
   	        	   		if (!coveredByZoomCache) canvas.drawBitmap(bitmap, src, dst, paint);
   	        		
   	        	   		// Draw zoom cache bitmap
   	        	   		if (tile.getZoom() > 1.0f && zoomCache != null)  
   	        	   		{
   	        	   			// Drawn over the full bitmap: the cache origin is scaled into zoomed
   	        	   			// picture space, and the cache bitmap is drawn at zoom times preZoom
   	        	   			// over cacheZoom, reusing src and dst.
   	        	   			if (ClassicTileManipulator.getDrawingAreas(tile.getScreenBounds(), tile.getXOffset(), tile.getYOffset(), 
   	        	   														zoomCache.zoomCacheBounds.left*(tile.getZoom()*tile.getPicture().preZoom), 
   	        	   														zoomCache.zoomCacheBounds.top*(tile.getZoom()*tile.getPicture().preZoom), 
   	        	   														zoomCache.bitmap.getWidth(), zoomCache.bitmap.getHeight(), 
   	        	   														tile.getZoom()*tile.getPicture().preZoom/zoomCache.cacheZoom, 
   	        	   														tile.getAngle(), tile.mirroredHorizontally(), tile.mirroredVertically(), src, dst))
   	        	   			{
   	        	   				canvas.drawBitmap(zoomCache.bitmap, src, dst, paint);
   	        	   			}
   	        	   		}
   	        	   }
   	        	   // Drops the rotation, flip and translation while keeping the tile clip.
   	        	   canvas.restore();
   	           }

   	           // draw tile dim if selected
   	           if (tile.isSelected())
   	           {
   	        	   // A selected tile gets a fill in the dim color over its cell, still clipped to
   	        	   // the tile path.
   	        	   paint.setColor(getContext().getResources().getColor(R.color.diptic_tile_dim));
   	        	   paint.setStyle(Style.FILL);
   	        	   canvas.drawRect(tile.getScreenBounds(), paint);
   	        	   paint.setColor(getContext().getResources().getColor(R.color.diptic_frame));
   	        	   paint.setStyle(Style.STROKE);
   	           }
   	          
   	        // draw tile frame
   	           if (tile.isActive() && !framing)
   	        	{
   	        		// The active frame, drawn only outside framing mode, is a red stroke 8 pixels
   	        		// wide, inset like the tile clip: the full border width on an edge that
   	        		// touches a side of the frame, half of it on an inner edge.
   	        		paintActive.setColor(Color.RED);
   	        		paintActive.setStyle(Style.STROKE);
   	        		paintActive.setStrokeWidth(8.0f);
   	        		
   	        		RectF drawRect = new RectF();
   	        		RectF currentRect = tile.getScreenBounds();
   	        		RectF dipticRect = new RectF(hPadding, vPadding, hPadding+dipticWidth, vPadding+dipticHeight);
   	        		
   	        		// An edge counts as outer only when its coordinate equals the frame's exactly;
   	        		// any difference, however small, gives the half inset.
   	        		if (Math.abs(dipticRect.left - currentRect.left) > 0) drawRect.left = currentRect.left + bWidth/2; 
   	        		else drawRect.left = currentRect.left + bWidth;
   	        		
   	        		if (Math.abs(dipticRect.right - currentRect.right) > 0) drawRect.right = currentRect.right - bWidth/2;
   	        		else drawRect.right = currentRect.right - bWidth;
   	        		
   	        		if (Math.abs(dipticRect.top - currentRect.top) > 0) drawRect.top = currentRect.top + bWidth/2;
   	        		else drawRect.top = currentRect.top + bWidth;
   	        		
   	        		if (Math.abs(dipticRect.bottom - currentRect.bottom) > 0) drawRect.bottom = currentRect.bottom - bWidth/2;
   	        		else drawRect.bottom = currentRect.bottom - bWidth;
	        		
	        		// The add-photo icon keeps its intrinsic size and sits in the tile's top right
	        		// corner, 8 pixels inside the border.
	        		addPhoto.setBounds((int) (currentRect.right - addPhoto.getIntrinsicWidth() - bWidth - 8), 
	        						   (int) (currentRect.top + bWidth + 8),
	        						   (int) (currentRect.right - bWidth - 8), 
	        						   (int) (currentRect.top + addPhoto.getIntrinsicHeight() + bWidth + 8));
	        		
	        		addPhoto.draw(canvas);

   	        		canvas.drawRect(drawRect, paintActive);
   	        	}
   	           // Releases the lock taken at the top of this iteration.
   	           tile.unlock();
           }
       }
       
       // Resets the clip so the framing overlay covers the whole frame, and restores the filter
       // left by the last tile.
       canvas.clipRect(0, 0, getWidth(), getHeight(), Op.REPLACE);
       paint.setColorFilter(oldFilter);
       
       // dim the diptic while framing
       if (framing)
       {
    	    // Dims the whole frame, border included, before the arrows are drawn on top.
    	    paint.setColor(getContext().getResources().getColor(R.color.diptic_tile_dim));
    	    paint.setStyle(Style.FILL);
    	    canvas.drawRect(hPadding, vPadding, hPadding + dipticWidth, vPadding + dipticHeight, paint);
       }
       
       // draw the arrows 
       if (framing)
       {
    	   if (layoutData != null)
    	   {
    	    	// One arrow per layout line, centred on the line's shortened span.
    	    	final ArrayList<ClassicLayoutLine> lines = layoutData.getLines();
    	    	final int size = lines.size();
    	    	for (int i=0; i<size; i++) 
    	    		drawLineArrows(lines.get(i), canvas, paint); 
    	   }
       }
	}
	 
	/**
	 * Builds a closed outline clockwise from the top edge. roundingDegree is a percentage: each
	 * corner is a quarter ellipse whose width and height are that percentage of w and h, and
	 * straight edges join the corners. At 0 it is a plain rectangle, and at 100 the straight edges
	 * are skipped so the four arcs form a full ellipse. Example: w 200, h 100 and degree 20 give
	 * 40 by 20 corner ovals, so the top edge runs from x+20 to x+180.
	 */
	private void makeClipping(float x, float y, float w, float h, float roundingDegree, Path path)
	{
        // The path is reused, so it is cleared first.
        path.reset();
        path.moveTo(x + (w*roundingDegree)/200, y);
        if (roundingDegree < 100) path.lineTo(x + w - (w*roundingDegree)/200, y);
        if (roundingDegree > 0) {oval.set(x + w - (w*roundingDegree)/100, y, x + w, y + (h*roundingDegree)/100);path.arcTo(oval, 270, 90);}
        if (roundingDegree < 100) path.lineTo(x + w, y + h -(h*roundingDegree)/200);
        // Reuses the left edge of the previous oval, which is x + w minus the oval width.
        if (roundingDegree > 0) {oval.set(oval.left, y + h -(h*roundingDegree)/100, x+w, y+h);path.arcTo(oval, 0, 90);}
        if (roundingDegree < 100) path.lineTo(x + (w*roundingDegree)/200, y+h);
        if (roundingDegree > 0) {oval.set(x, y + h - (h*roundingDegree)/100, x+(w*roundingDegree)/100, y+h); path.arcTo(oval, 90, 90);}
        if (roundingDegree < 100) path.lineTo(x, y + (h*roundingDegree)/200); 
        if (roundingDegree > 0) {oval.set(x, y, x+(w*roundingDegree)/100, y+(h*roundingDegree)/100); path.arcTo(oval, 180, 90);}
        path.close();
	}
	
	/**
	 * Places a drag handle for a divider line and draws the matching arrow there. The end point p2
	 * is pulled back to the nearest connecting end among the bound lines, with the sum of the x
	 * and y differences from p1 as the distance. The arrow goes at the midpoint of p1 and p2,
	 * converted from fractions of the frame to pixels.
	 */
	private void drawLineArrows(ClassicLayoutLine line, Canvas canvas, Paint paint) 
	{
		final PointF p1 = line.getFirstPoint();
		PointF p2 = line.getLastPoint();
	
		// shorten the line to the nearest end of a bound line
		for (ClassicLayoutLine l : line.getBoundLines())
		{
			// A bound line whose first connection is this line touches it with its first point;
			// otherwise its last point is taken.
			if (l.getConn1() == line.getId())
			{
				if (l.getFirstPoint().x - p1.x + (l.getFirstPoint().y - p1.y) < 
					p2.x - p1.x + (p2.y - p1.y))
				{
					// Only the local reference moves; the line's own points are not changed.
					p2 = l.getFirstPoint();
				}
			}
			else
			{
				if (l.getLastPoint().x - p1.x + (l.getLastPoint().y - p1.y) < 
					p2.x - p1.x + (p2.y - p1.y))
				{
					p2 = l.getLastPoint();
				}
			}
		}
		
		// Example: p1 at (0.5, 0) and p2 at (0.5, 0.6) in an 800 by 800 frame with no padding give
		// the point (400, 240).
		float xPos = hPadding + (p1.x + p2.x)*dipticWidth/2;
		float yPos = vPadding + (p1.y + p2.y)*dipticHeight/2;
		// The drawables get bounds centred on the origin, so the canvas is moved to the midpoint
		// here and moved back at the end.
		canvas.translate(xPos, yPos);
		
		paint.setColor(getContext().getResources().getColor(R.color.arrow_fill));
		paint.setStyle(Style.FILL);
		
		// Vertical lines get the horizontal arrow and all other lines the vertical one; the same
		// drawable is drawn twice with the same bounds, once after the paint is set to fill and
		// once after it is set to stroke.
		if (ClassicLayoutLine.DIRC_VERTICAL == line.getRule())
		{
			int intWidth = hArrow.getIntrinsicWidth(), intHeight = hArrow.getIntrinsicHeight();
			hArrow.setBounds(-intWidth/2, -intHeight/2, intWidth/2, intHeight/2);
			hArrow.draw(canvas);
		}
		else
		{
			int intWidth = vArrow.getIntrinsicWidth(), intHeight = vArrow.getIntrinsicHeight();
			vArrow.setBounds(-intWidth/2, -intHeight/2, intWidth/2, intHeight/2);
			vArrow.draw(canvas);
		}
		
		paint.setStyle(Style.STROKE);
		paint.setColor(getContext().getResources().getColor(R.color.arrow_stroke));
		paint.setStrokeWidth(frameWidthPx/3);
		
		if (ClassicLayoutLine.DIRC_VERTICAL == line.getRule())
		{
			int intWidth = hArrow.getIntrinsicWidth(), intHeight = hArrow.getIntrinsicHeight();
			hArrow.setBounds(-intWidth/2, -intHeight/2, intWidth/2, intHeight/2);
			hArrow.draw(canvas);
		}
		else
		{
			int intWidth = vArrow.getIntrinsicWidth(), intHeight = vArrow.getIntrinsicHeight();
			vArrow.setBounds(-intWidth/2, -intHeight/2, intWidth/2, intHeight/2);
			vArrow.draw(canvas);
		}
		
		// Leaves the shared paint in frame color with a frameWidthPx stroke once the arrows are
		// done.
		paint.setColor(getContext().getResources().getColor(R.color.diptic_frame));
		paint.setStrokeWidth(frameWidthPx);
		
		// Undoes the translation so later drawing in onDraw uses view coordinates again.
		canvas.translate(-xPos, -yPos);
	}
	
	// Initialize display dimensions and arrow/add-photo drawables
	private void initDimensions()
	{
		// Example: at a display density of 2, 7 dp become 14 pixels.
		frameWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getContext().getResources().getDisplayMetrics());
		
		hArrow = getResources().getDrawable(R.drawable.collage_view_arrow_horizontal);
		vArrow = getResources().getDrawable(R.drawable.collage_view_arrow);
		addPhoto = getResources().getDrawable(R.drawable.collage_view_add_photo);
	}
	
	/**
	 * Each pointer is routed to one handler chosen when it goes down. Outside framing that is the
	 * first tile, in list order, whose screen bounds contain the point, edges included; in framing
	 * it is the layout manipulator. The handler stays bound by pointer id until release, so a
	 * finger that leaves its tile keeps driving it. Always returns true, so the view keeps
	 * receiving the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch (event.getActionMasked())
		{	
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
					// The action index is the pointer that just went down; other pointers keep
					// their earlier handlers.
					int currPointer = event.getActionIndex(); 
					int currPointerId = event.getPointerId(currPointer); 
					ClassicLayoutTile tile = null;
				
					if (!framing)
					{
						for (int i=0; i<layoutData.getTiles().size(); i++)
						{
							ClassicLayoutTile candidate = layoutData.getTiles().get(i);
							if (event.getX(currPointer) < candidate.getScreenBounds().left ||
								event.getX(currPointer) > candidate.getScreenBounds().right ||
								event.getY(currPointer) < candidate.getScreenBounds().top ||
								event.getY(currPointer) > candidate.getScreenBounds().bottom) continue;
							tile = candidate;
							break;
						}
					
						// A press on the border or padding binds no handler, and that pointer's
						// moves are ignored.
						if (tile != null) 
						{
							manipulators.put(currPointerId, tile.manipulator);
							tile.manipulator.onTouchEvent(event, currPointer, hPadding, vPadding, dipticWidth, dipticHeight);
						} 
					}
					else 
					{
						// Needs setLayout to have run, since layoutManipulator is null before it.
						manipulators.put(currPointerId, layoutManipulator);
						layoutManipulator.onTouchEvent(event, currPointer, hPadding, vPadding, dipticWidth, dipticHeight);
					}
				} 
				break;
			
			case MotionEvent.ACTION_MOVE:
				// Pointer indices can shift between events, so each index is mapped back to its id
				// for the handler lookup, and each handler gets the index that is valid for this
				// event.
				int pointers = event.getPointerCount();
				for (int i=0; i<pointers; i++)
				{
					int pointerId = event.getPointerId(i);
					TouchEventHandler handler = manipulators.get(pointerId);
					if (handler != null) 
						handler.onTouchEvent(event, i, hPadding, vPadding, dipticWidth, dipticHeight);
				}
				// Redraws after each batch of moves, whatever the handlers changed.
				invalidate();
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				int currPointer = event.getActionIndex(); 
				int currPointerId = event.getPointerId(currPointer); 
			
				// The handler sees the release before its mapping is removed, so it can finish its
				// gesture.
				TouchEventHandler handler = manipulators.get(currPointerId);
				if (handler != null) 
				{
					handler.onTouchEvent(event, currPointer, hPadding, vPadding, dipticWidth, dipticHeight); 
					manipulators.remove(currPointerId);
				}
				break;
		}
		return true;
	}
	
	public int getBackgroundColor() { return backgroundColor; }
	public int getBorderColor() {return borderColor; }
	
	// Backup layout state
	public void backupState()
	{
		// Delegates to the layout, which holds the saved state for restoreState.
		layoutData.backupState();
	}
	
	// Restore layout state from a backup
	public void restoreState()
	{
		// Passes the current frame size so the layout restores against it, then redraws.
		layoutData.restoreState(getDipticWidth(), getDipticHeight());
		invalidate();
	}
	
	// convert HSL color to RGB color
	private int hsl2rgb(HSL hsl)
	{
		// HSL to RGB conversion that reads all three inputs as percentages. For example, a
		// luminosity of 100 makes q and p both 1 and gives white for any hue and saturation, while
		// 0 makes both 0 and gives black.
		float q, p, r, g, b, rTmp, gTmp, bTmp;
		
		// Hue is divided by 100, so it is a share of the full color circle, not degrees.
		float H = hsl.getHue()/100.0f;
		float L = hsl.getLuminosity()/100.0f;
		float S = hsl.getSaturation()/100.0f;
	    // q is the upper channel value and p the lower; every channel ends up between them.
	    if(L < 0.5) q = L * (1 + S);
	    else q = (L + S) - (L * S);
	    p = 2 * L - q;
	    // The three channels sample the hue a third of the circle apart, and each is wrapped back
	    // into 0 to 1.
	    rTmp = H + 1.0f/3.0f;
	    gTmp = H;
	    bTmp = H - 1.0f/3.0f;
	    if (rTmp < 0) rTmp += 1.0f;
	    if (gTmp < 0) gTmp += 1.0f;
	    if (bTmp < 0) bTmp += 1.0f;
	    if (rTmp > 1) rTmp -= 1.0f;
	    if (gTmp > 1) gTmp -= 1.0f;
	    if (bTmp > 1) bTmp -= 1.0f;
	    // Piecewise ramp: it rises from p to q over the first sixth, stays at q up to one half,
	    // falls back to p by two thirds, and stays at p for the rest.
	    if(rTmp < 1.0f/6.0f) r = p + ((q - p) * 6.0f * rTmp);
	    else if(rTmp < 1.0f/2) r = q;
	    else if(rTmp < 2.0f/3.0f) r = p + ((q - p) * (2.0f/3.0f - rTmp) * 6.0f);
	    else r = p;
	    if(gTmp < 1.0f/6.0f) g = p + ((q - p) * 6.0f * gTmp);
	    else if(gTmp < 1.0f/2) g = q;
	    else if(gTmp < 2.0f/3.0f) g = p + ((q - p) * (2.0f/3.0f - gTmp) * 6.0f);
	    else g = p;
	    if(bTmp < 1.0f/6.0f) b = p + ((q - p) * 6.0f * bTmp);
	    else if(bTmp < 1.0f/2) b = q;
	    else if(bTmp < 2.0f/3.0f) b = p + ((q - p) * (2.0f/3.0f - bTmp) * 6.0f);
	    else b = p;
	    // Scales the channels from 0 to 1 into 0 to 255, with rounding.
	    return Color.rgb(Math.round(r*255), Math.round(g*255), Math.round(b*255));
	}
	
	/* callback interface for tile events */
	public interface DipticCallbacks 
	{
		/**
		 * notifyTileActivity and onTileTap reach the tile manipulators through setLayout; this
		 * view calls only loadTilesContent directly.
		 */
		public void notifyTileActivity();
		public void onTileTap(ClassicLayoutTile tile);
		/**
		 * Requested by sizeChanged when a tile has a picture path but no loaded data.
		 */
		public void loadTilesContent();
	}

	/* callback interface for motion events */
	public interface TouchEventHandler
	{
		/**
		 * Implemented by both kinds of manipulator stored in the manipulators map; it receives the
		 * event, the index of the pointer concerned, and the frame's pixel padding and size.
		 */
		public void onTouchEvent(MotionEvent event, int currPointer, float hPadding, float vPadding, float dipticWidth, float dipticHeight);
	}
}
