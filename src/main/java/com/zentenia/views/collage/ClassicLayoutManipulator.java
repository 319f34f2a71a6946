package com.zentenia.views.collage;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.HashMap;

/**
 * Moves a divider line of the layout by touch while the view is framing.
 */
public class ClassicLayoutManipulator implements CollageView.TouchEventHandler
{
	// Every tile beside a moving line keeps at least this share of the diptic across the line, or
	// its present size if the layout made it smaller.
	private static final float MIN_SIZE = 0.1f;

	private DipticClassicLayout layout;
	private float frameWidthPx;
	private CollageView view;

	// the line each pointer holds, by pointer id
	private HashMap<Integer,ClassicLayoutLine> held = new HashMap<Integer,ClassicLayoutLine>();

	public ClassicLayoutManipulator(DipticClassicLayout layout, float frameWidthPx, CollageView view)
	{
		this.layout = layout;
		this.frameWidthPx = frameWidthPx;
		this.view = view;
	}

	@Override
	public void onTouchEvent(MotionEvent event, int currPointer, float hPadding, float vPadding, float dipticWidth, float dipticHeight)
	{
		int id = event.getPointerId(currPointer);
		// the finger in layout units
		float x = (event.getX(currPointer) - hPadding)/dipticWidth, y = (event.getY(currPointer) - vPadding)/dipticHeight;
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// the line whose arrow is nearest, if it is within three frame widths
				ClassicLayoutLine nearest = null;
				// reach shrinks to each closer arrow found, so the nearest arrow in range wins.
				float reach = 3*frameWidthPx;
				for (ClassicLayoutLine line : layout.getLines())
				{
					PointF arrow = arrowPoint(line);
					// The distance is taken in px, so the three-frame-width reach is the same
					// along both axes of a diptic that is not square.
					float distance = (float) Math.hypot((arrow.x - x)*dipticWidth, (arrow.y - y)*dipticHeight);
					if (distance < reach)
					{
						reach = distance;
						nearest = line;
					}
				}
				// A pointer that goes down away from every arrow holds no line, and its moves are
				// ignored.
				if (nearest != null) held.put(id, nearest);
				break;

			case MotionEvent.ACTION_MOVE:
				ClassicLayoutLine moving = held.get(id);
				if (moving != null)
				{
					boolean vertical = moving.getRule() == ClassicLayoutLine.DIRC_VERTICAL;
					moveLine(moving, vertical, vertical ? x : y);
					// Screen bounds are rebuilt from the moved layout bounds before fixateTiles
					// reads the tiles' screen sizes.
					layout.setSize(hPadding, vPadding, dipticWidth, dipticHeight);
					fixateTiles(moving.getId());
					view.invalidate();
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				held.remove(id);
				break;
		}
	}

	// where CollageView.drawLineArrows draws the line's arrow: the middle of the part from the
	// first point to the nearest end of a bound line
	private static PointF arrowPoint(ClassicLayoutLine line)
	{
		PointF p1 = line.getFirstPoint(), p2 = line.getLastPoint();
		for (ClassicLayoutLine l : line.getBoundLines())
		{
			PointF end = (l.getConn1() == line.getId()) ? l.getFirstPoint() : l.getLastPoint();
			// On a vertical or horizontal line one of the two terms is always 0, so this compares
			// the distances along the line.
			if (end.x - p1.x + (end.y - p1.y) < p2.x - p1.x + (p2.y - p1.y)) p2 = end;
		}
		return new PointF((p1.x + p2.x)/2, (p1.y + p2.y)/2);
	}

	// puts the line at pos along its axis, held by MIN_SIZE, with its bound line ends and tile edges
	private void moveLine(ClassicLayoutLine line, boolean vertical, float pos)
	{
		int id = line.getId();
		for (ClassicLayoutTile tile : layout.getTiles())
		{
			RectF b = tile.getBounds();
			float start = vertical ? b.left : b.top, end = vertical ? b.right : b.bottom;
			// A tile already narrower than MIN_SIZE, such as 0.05, keeps 0.05, so it cannot shrink
			// further and is not forced to grow.
			float min = Math.min(MIN_SIZE, end - start);
			// For example, a tile from 0.0 to 0.5 whose right edge is this line stops the line at
			// 0.1 when MIN_SIZE is 0.1.
			if (id == (vertical ? tile.getRightLine() : tile.getBottomLine())) pos = Math.max(pos, start + min);
			if (id == (vertical ? tile.getLeftLine() : tile.getTopLine())) pos = Math.min(pos, end - min);
		}
		place(line.getFirstPoint(), vertical, pos);
		place(line.getLastPoint(), vertical, pos);
		for (ClassicLayoutLine bound : line.getBoundLines())
		{
			// Lines that end on this one move that end with it, so the layout stays joined.
			if (bound.getConn1() == id) place(bound.getFirstPoint(), vertical, pos);
			if (bound.getConn2() == id) place(bound.getLastPoint(), vertical, pos);
		}
		for (ClassicLayoutTile tile : layout.getTiles())
		{
			RectF b = tile.getBounds();
			if (vertical && tile.getLeftLine() == id) b.left = pos;
			if (vertical && tile.getRightLine() == id) b.right = pos;
			if (!vertical && tile.getTopLine() == id) b.top = pos;
			if (!vertical && tile.getBottomLine() == id) b.bottom = pos;
		}
	}

	private static void place(PointF p, boolean vertical, float pos)
	{
		if (vertical) p.x = pos;
		else p.y = pos;
	}

	// brings the photos of the tiles beside the line back to cover them
	private void fixateTiles(int id)
	{
		for (ClassicLayoutTile tile : layout.getTiles())
		{
			if (tile.manipulator != null && (tile.getLeftLine() == id || tile.getRightLine() == id
					|| tile.getTopLine() == id || tile.getBottomLine() == id))
				tile.manipulator.fixateTile();
		}
	}
}
