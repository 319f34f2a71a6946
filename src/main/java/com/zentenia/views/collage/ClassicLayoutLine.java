/*
 * Models one divider line of a classic layout, read from JSON: an id, a direction of 'h' or 'v',
 * two optional connected-line ids and an offset. Its endpoints start at (-1, -1) until setFirstPos
 * and setLastPos set them. savePosition and restorePosition copy the endpoints to and from a
 * second pair of points. Other lines can be attached through addBoundLine.
 */
package com.zentenia.views.collage;

import android.graphics.PointF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassicLayoutLine {
	public static final char DIRC_HORIZONTAL = 'h';
	public static final char DIRC_VERTICAL = 'v';

	private static final String TAG_ID = "id"; 
	private static final String TAG_RULE = "rule"; 
	private static final String TAG_CONN1 = "conn1"; 
	private static final String TAG_CONN2 = "conn2"; 
	private static final String TAG_OFFSET = "offset"; 

	private int id;
	private char rule;
	private int conn1;
	private int conn2;
	private float offset;
	private PointF p1 = new PointF(-1, -1);
	private PointF p2 = new PointF(-1, -1);
	private PointF saveP1 = new PointF(-1, -1);
	private PointF saveP2 = new PointF(-1, -1);
	private float saveOffset;
	private ArrayList<ClassicLayoutLine> boundLines = new ArrayList<ClassicLayoutLine>();
	
	public ClassicLayoutLine(JSONObject jo) throws JSONException {
		// getInt throws JSONException when the key is missing, and a negative id is rejected too.
		this.id = jo.getInt(TAG_ID);
		if(this.id < 0) {
			throw new JSONException("Diptic layout error: bad line identifier value"+this.id);
		}
			
		// Only the first character of the trimmed, lowercased text counts, so "Vertical" gives
		// 'v'. An empty string makes charAt throw StringIndexOutOfBoundsException rather than
		// JSONException.
		this.rule = jo.getString(TAG_RULE).trim().toLowerCase().charAt(0);
		if((DIRC_HORIZONTAL != this.rule) && (DIRC_VERTICAL != this.rule)) {
			throw new JSONException("Diptic layout error: bad line "+this.id+" direction");
		}

		
		// connection lines
		if(jo.has(TAG_CONN1)) {
			this.conn1 = jo.getInt(TAG_CONN1);
		}
		else {
			// -1 marks a missing connection, the same value rejected for ids above.
			this.conn1 = -1;
		}
		if(jo.has(TAG_CONN2)) {
			this.conn2 = jo.getInt(TAG_CONN2);
		}
		else {
			this.conn2 = -1;
		}
		// offset
		this.offset = (float)jo.getDouble(TAG_OFFSET);
	}
	
	public void addBoundLine(ClassicLayoutLine line) {
		boundLines.add(line);
	}
	
	public int getId() {
		return this.id;
	}
	
	public char getRule() {
		return this.rule;
	}
	
	public int getConn1() {
		return this.conn1;
	}

	public int getConn2() {
		return this.conn2;
	}
	
	public float getOffset() {
		return this.offset;
	}
	
	/**
	 * Returns the live point, not a copy, so a caller's change moves the line.
	 */
	public PointF getFirstPoint() {
		return this.p1;
	}

	public PointF getLastPoint() {
		return this.p2;
	}

	public PointF getFirstPointSave() {
		return this.saveP1;
	}

	public PointF getLastPointSave() {
		return this.saveP2;
	}
	
	/**
	 * Returns the live list, so callers can change the bound lines directly.
	 */
	public ArrayList<ClassicLayoutLine> getBoundLines() {
		return this.boundLines;
	}

	public void setFirstPos(float x, float y) {
		this.p1.x = x;
		this.p1.y = y;
	}

	public void setLastPos(float x, float y) {
		this.p2.x = x;
		this.p2.y = y;
	}
	
	public void savePosition() {
		this.saveOffset = this.offset;
		this.saveP1.set(p1);
		this.saveP2.set(p2);
	}

	public void restorePosition() {
		this.saveOffset = this.offset;
		// set copies values into the existing points, so references obtained earlier from
		// getFirstPoint and getLastPoint stay valid.
		this.p1.set(this.saveP1);
		this.p2.set(this.saveP2);
	}
}
