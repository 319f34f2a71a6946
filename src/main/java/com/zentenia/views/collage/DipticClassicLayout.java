/*
 * Builds a collage layout from a JSON array of divider lines read from an app asset, splitting the
 * unit square into tiles as each line is placed. The constructor finds each line's endpoints from
 * the lines it connects to, or from its own offset, and then cuts every tile the line crosses into
 * two. Tiles and lines share normalized 0..1 coordinates until setSize maps tiles to screen
 * rectangles with margins. dumpLayoutState and restoreFromDump save and reload line positions and
 * per-tile picture settings by id, so a dump can only be restored into a layout rebuilt from the
 * same file. backupState and restoreState call each tile's and line's save and restore methods as
 * a pair around a drag.
 */
package com.zentenia.views.collage;

import android.content.res.AssetManager;
import android.graphics.PointF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DipticClassicLayout {
	/**
	 * Indexed by the layoutId passed to the int constructor: 26 classic and 35 jumbo entries give
	 * valid ids 0..60, and any other id throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] layouts = 
		{
			"classic01.json", "classic02.json", "classic03.json", "classic04.json", "classic05.json", 
			"classic06.json", "classic07.json", "classic08.json", "classic09.json", "classic10.json", 
			"classic11.json", "classic12.json", "classic13.json", "classic14.json", "classic15.json", 
			"classic16.json", "classic17.json", "classic18.json", "classic19.json", "classic20.json", 
			"classic21.json", "classic22.json", "classic23.json", "classic24.json", "classic25.json", 
			"classic26.json", "jumbo01.json", "jumbo02.json", "jumbo03.json", "jumbo04.json", 
			"jumbo05.json", "jumbo06.json", "jumbo07.json", "jumbo08.json", "jumbo09.json", 
			"jumbo10.json", "jumbo11.json", "jumbo12.json", "jumbo13.json", "jumbo14.json", 
			"jumbo15.json", "jumbo16.json", "jumbo17.json", "jumbo18.json", "jumbo19.json", 
			"jumbo20.json", "jumbo21.json", "jumbo22.json", "jumbo23.json", "jumbo24.json", 
			"jumbo25.json", "jumbo26.json", "jumbo27.json", "jumbo28.json", "jumbo29.json", 
			"jumbo30.json", "jumbo31.json", "jumbo32.json", "jumbo33.json", "jumbo34.json", 
			"jumbo35.json" 
		};
	
	/**
	 * Tolerance for float comparisons in normalized coordinates. For example, a line computed at y
	 * = 0.4995 still counts as lying inside a connected line whose range starts at 0.5.
	 */
	public static final float inacc = 0.001f;
	
    ArrayList<ClassicLayoutLine> layoutLines;
    ArrayList<ClassicLayoutTile> layoutTiles;
    float	hPadding;
    float	vPadding;
    /**
     * Stays 0 when the layout is built through the path constructor, since only the int
     * constructor assigns it.
     */
    int layoutId;
    
    public DipticClassicLayout(int layoutId, AssetManager assets) throws IOException, JSONException {
    	// The id can only be stored after delegating, because the this(...) call must come first;
    	// the asset is looked up under the "layouts/" folder.
    	this("layouts/" + layouts[layoutId], assets);
    	this.layoutId = layoutId;
    }
    
    public DipticClassicLayout(String filePath, AssetManager assets) throws IOException, JSONException {
 
    	JSONArray jsLines;
    	StringBuilder contents;
    	// The stream is read to the end and closed before parsing, so the whole file is held as
    	// one string.
    	InputStream jsonIs = assets.open(filePath);
    	layoutLines = new ArrayList<ClassicLayoutLine>();
    	layoutTiles = new ArrayList<ClassicLayoutTile>();
    	
        BufferedReader in = new BufferedReader(new InputStreamReader(jsonIs));
        String inputLine;
        contents = new StringBuilder();

        // readLine strips line endings, so a newline is appended back to keep the text
        // line-separated when it is parsed.
        while ((inputLine = in.readLine()) != null)
            contents.append(inputLine + "\n");

        in.close();
        
        // create a single tile covering the whole layout
        ClassicLayoutTile tile = new ClassicLayoutTile(layoutTiles.size());
        // Every layout starts from one tile covering the full unit square. Each line then splits
        // existing tiles, so n lines produce at most 2^n tiles and usually far fewer.
        tile.setBounds(0.0f, 0.0f, 1.0f, 1.0f);
        layoutTiles.add(tile);
        
        // The root must be a JSON array, and its order matters: each line can only bind to lines
        // that come before it, because findLineById searches only the lines already added in this
        // loop.
        jsLines = new JSONArray(contents.toString());
        for (int i = 0; i < jsLines.length(); ++i) {
            ClassicLayoutLine line = new ClassicLayoutLine(jsLines.getJSONObject(i));
            ClassicLayoutLine conn;
            
           // A duplicate is detected only against earlier lines, and it throws before the line is
           // bound or added.
           if (findLineById(line.getId()) != null) {
               throw new JSONException("Diptic layout error: duplicate line identifier: " + line.getId());
            }
            
           // connect the first point if necessary. If not, set the first point to the left / top
            if (line.getConn1() >= 0) {
                // A connection to a line that appears later in the array fails here, for the same
                // reason as any nonexistent id.
                conn = findLineById(line.getConn1());
                if (conn == null) throw new JSONException("Diptic layout error: line" + line.getId() + 
                        " bound to nonexistent line " + line.getConn1()); 
                // A bound line must be perpendicular to the line it connects to; two horizontal or
                // two vertical lines have no single crossing point.
                if (conn.getRule() == line.getRule())
                    throw new JSONException("Diptic layout error: non-orthogonal binding of line" + line.getId() + 
                    " to line " + line.getConn1());
                
                // bind the two lines
                conn.addBoundLine(line);

                // The start point sits on the connecting line, interpolated along it by offset.
                // Example: conn is vertical from (0.5,0) to (0.5,1) and offset is 0.25, giving
                // first point (0.5, 0.25); a vertical line interpolates x along a horizontal conn
                // instead.
                if (line.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL)
                {
                	// offset of the connected line is relative to the connecting (bound) line
                	float y = conn.getFirstPoint().y +
                			(conn.getLastPoint().y - conn.getFirstPoint().y)*line.getOffset();
                	line.setFirstPos(conn.getFirstPoint().x, y);
                } else {
                	// offset of the connected line is relative to the connecting (bound) line
                	float x = conn.getFirstPoint().x +
                			(conn.getLastPoint().x - conn.getFirstPoint().x) * line.getOffset();
                	line.setFirstPos(x, conn.getFirstPoint().y);
                }
            } else {
                // no predecessor line. Line's offset attribute is the absolute position of the line in layout coordinates
                if (line.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL) {
                	// Without a first connection, a horizontal line starts at the left edge x = 0
                	// at height offset, and a vertical line starts at the top edge at x = offset.
                	line.setFirstPos(0, line.getOffset());
                } else {
                	line.setFirstPos(line.getOffset(), 0);
                }
            }
            // The second connection fixes only the far end; the line's own coordinate was already
            // set by its first point.
            if (line.getConn2() >= 0) {
                 // connect the last point
                conn = findLineById(line.getConn2());
                if (conn == null) throw new JSONException("Diptic layout error: line" + line.getId() + 
                        " bound to nonexistent line " + line.getConn2());
                if (conn.getRule() == line.getRule())
                    throw new JSONException("Diptic layout error: non-orthogonal binding of line" + line.getId() + 
                    " to line " + line.getConn2());
                // bind the two lines
                conn.addBoundLine(line);

                // The line's y must fall within conn's y span, with inacc slack at each end. This
                // assumes conn's first point is the upper one. Example: conn spans y 0..0.5, so a
                // line at y 0.25 passes and a line at 0.7 throws.
                if (line.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL) {
                	// the line's Y coordinate must lie within conn's Y range.
                	if (line.getFirstPoint().y - conn.getFirstPoint().y < -inacc || 
                			line.getFirstPoint().y - conn.getLastPoint().y > inacc) {
                        throw new JSONException("Diptic layout error:  line" + line.getId() + 
                        " cannot be connected to line " + line.getConn2() +
                        ": no intersection point found");
                	}
                    // set connection for the last point 
                    line.setLastPos(conn.getFirstPoint().x, line.getFirstPoint().y);
                } else {
                	// the line's X coordinate must lie within conn's X range.
                	if (line.getFirstPoint().x - conn.getFirstPoint().x < -inacc || 
                			line.getFirstPoint().x - conn.getLastPoint().x > inacc) {
                        throw new JSONException("Diptic layout error:  line" + line.getId() + 
                        " cannot be connected to line " + line.getConn2() +
                        ": no intersection point found");
                	}
                    // set connection for the last point 
                    line.setLastPos(line.getFirstPoint().x, conn.getFirstPoint().y);
                }
                
            } else {
                // no second connection - set last point to the right / bottom
                if (line.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL)
                {
                	// Without a second connection the line runs to the far edge, 1.0 on the same
                	// axis.
                	line.setLastPos(1.0f, line.getFirstPoint().y);
                } else
                    line.setLastPos(line.getFirstPoint().x, 1.0f);
            }
            
            // add the created line in this layout
            layoutLines.add(line);
            // intersect all tiles with that line
            int tilesCount = layoutTiles.size();
            // The count is taken before the loop, so tiles split off by this line are not tested
            // against the same line again.
            for (int j = 0; j < tilesCount; ++j) {
            	ClassicLayoutTile tile0 = layoutTiles.get(j);
            	// A tile is skipped unless the line's span overlaps its interior by more than
            	// inacc on both axes. A line that only touches a tile's edge leaves it alone,
            	// while any real overlap splits the tile across its full width or height.
            	if ( line.getFirstPoint().x - tile0.getBounds().right >= -inacc ||
            		line.getLastPoint().x - tile0.getBounds().left <= inacc ||
            		line.getFirstPoint().y - tile0.getBounds().bottom >= -inacc ||
            		line.getLastPoint().y - tile0.getBounds().top <= inacc )
            		// this tile is not intersected by line
            	continue; 
            	// create a new tile below (right of) line
                ClassicLayoutTile newTile = new ClassicLayoutTile(layoutTiles.size());
                
                // For a horizontal cut, the new tile takes the lower part and gets the line as its
                // top border, and the original keeps the upper part. Example: a tile spanning y
                // 0..1 cut at 0.4 becomes 0..0.4, and the new tile spans 0.4..1.
                if (line.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL)
                {
                    newTile.setTopLine(line.getId());
                    newTile.setBottomLine(tile0.getBottomLine());
                	newTile.setLeftLine(tile0.getLeftLine());
                	newTile.setRightLine(tile0.getRightLine());
                	newTile.setBounds(tile0.getBounds().left, line.getFirstPoint().y, 
                			tile0.getBounds().right, tile0.getBounds().bottom);

                    // modify the original tile
                    tile0.setBottomLine(line.getId());
                	tile0.setBounds(tile0.getBounds().left, tile0.getBounds().top,
                			tile0.getBounds().right, line.getFirstPoint().y);
                }
                else {
                	// For a vertical cut, the new tile takes the right part with the line as its
                	// left border, and the original shrinks to end at the line.
                	newTile.setTopLine(tile0.getTopLine());
                    newTile.setBottomLine(tile0.getBottomLine());
                	newTile.setLeftLine(line.getId());
                	newTile.setRightLine(tile0.getRightLine());
                	newTile.setBounds(line.getFirstPoint().x, tile0.getBounds().top, 
                			tile0.getBounds().right, tile0.getBounds().bottom);

                    // modify the original tile
                    tile0.setRightLine(line.getId());
                	tile0.setBounds(tile0.getBounds().left, tile0.getBounds().top,
                			line.getFirstPoint().x, tile0.getBounds().bottom);
                }

                // New tiles get the list size as their id before being appended, so a tile's id
                // equals its index, which findTileById and the dump format rely on.
                layoutTiles.add(newTile);
            }

        } // next line	
        
    } // constructor

    public int getId() { return layoutId; }
    
    /**
     * Screen bounds are the normalized bounds scaled by the size, plus the margin. Example: width
     * 1000, hMargin 20, tile left 0.5 gives 520. The margins are kept for restoreState.
     */
    public void setSize(float hMargin, float vMargin, float width, float height) {
    	hPadding = hMargin;
    	vPadding = vMargin;
    	for (int i = 0; i < layoutTiles.size(); ++i) {
    		ClassicLayoutTile tile = layoutTiles.get(i);
    		tile.setScreenBounds(
    				tile.getBounds().left * width + hMargin,
    				tile.getBounds().top * height + vMargin,
    				tile.getBounds().right * width + hMargin,
    				tile.getBounds().bottom * height + vMargin);
    	}
    }

    /**
     * Returns the live list, so callers that change it change the layout itself.
     */
    public ArrayList<ClassicLayoutLine> getLines()
    {
    	return layoutLines;
    }
    
    public ArrayList<ClassicLayoutTile> getTiles()
    {
    	return layoutTiles;
    }
    
    /**
     * Zero until setSize has been called.
     */
    public float getHPadding() { return hPadding; }
    public float getVPadding() { return vPadding; }
    
    /**
     * Linear search by id that returns null when nothing matches; during construction it sees only
     * the lines parsed so far.
     */
    public ClassicLayoutLine findLineById(int id) {
        int count = layoutLines.size();
        for (int i = 0; i < count; ++i) {
            if (layoutLines.get(i).getId() == id)
                return layoutLines.get(i);
        }
        return null;
    }
    
    public ClassicLayoutTile findTileById(int id) 
    {
        int count = layoutTiles.size();
        for (int i = 0; i < count; ++i) {
            if (layoutTiles.get(i).getId() == id)
                return layoutTiles.get(i);
        }
        return null;
    }

    /**
     * Tiles are written in list order, each with current and saved bounds. A tile whose picture
     * has no path gets geometry only, while a tile with a path also gets its picture state and
     * photo effects. Lines are written with current and saved endpoints.
     */
    public String dumpLayoutState() throws JSONException
    {
        JSONObject obj = new JSONObject();
        JSONObject jtile, jline;
        JSONArray lines;
        JSONArray tiles;
        
        obj.put("id", layoutId);
        tiles = new JSONArray();
        for (ClassicLayoutTile tile: layoutTiles)
        {
        	jtile = new JSONObject();
            jtile.put("id", tile.getId());
            jtile.put("left", tile.getBounds().left);
            jtile.put("top", tile.getBounds().top);
            jtile.put("right", tile.getBounds().right);
            jtile.put("bottom", tile.getBounds().bottom);
            jtile.put("saveLeft", tile.getSaveBounds().left);
            jtile.put("saveTop", tile.getSaveBounds().top);
            jtile.put("saveRight", tile.getSaveBounds().right);
            jtile.put("saveBottom", tile.getSaveBounds().bottom);
            // The presence of the "file" key is what restoreFromDump uses to decide whether
            // picture settings follow.
            if (tile.getPicture().picturePath == null)
            {
            	//! tile doesn't have a picture assigned, no more parameters required.
            	tiles.put(jtile);
            	continue;
            }
            jtile.put("file", tile.getPicture().picturePath);
            // dump photo parameters
			PointF c = new PointF(tile.getScreenWidth() / 2.0f, tile.getScreenHeight() / 2.0f);
			// c starts as the tile's screen-space centre and is passed with the current offset and
			// zoom to getRawPictureCoordinates before its x and y are stored.
			tile.getRawPictureCoordinates(c, tile.getXOffset(), tile.getYOffset(), tile.getZoom());
            jtile.put("centerX", c.x);
            jtile.put("centerY", c.y);
            jtile.put("saveZoom", tile.getSaveZoom());
            // Stored zoom is the tile zoom times preZoom, the decoded-to-raw width ratio. Example:
            // zoom 2 on a bitmap decoded at quarter width stores 0.5.
            jtile.put("lastZoom", tile.getZoom() * tile.getPicture().preZoom);
            jtile.put("saveLargestSide", tile.getSaveLargestSide());
            jtile.put("mirrorH", tile.mirroredHorizontally());
            jtile.put("mirrorV", tile.mirroredVertically());
            jtile.put("angle", tile.getAngle());
            // dump image processing 
            jtile.put("contrast", tile.getPhotoEffects().getContrast());
            jtile.put("saturation", tile.getPhotoEffects().getSaturation());
            jtile.put("lightness", tile.getPhotoEffects().getLightness());
            // dump to tiles array .
            tiles.put(jtile);
        }
        // complete dumping tiles
        obj.put("tiles", tiles);
        // dump lines 
        lines = new JSONArray();
        for (ClassicLayoutLine line: layoutLines)
        {
        	jline = new JSONObject();
        	jline.put("id", line.getId());
            jline.put("p1x", line.getFirstPoint().x);
            jline.put("p1y", line.getFirstPoint().y);
            jline.put("p2x", line.getLastPoint().x);
            jline.put("p2y", line.getLastPoint().y);
            
            jline.put("savep1x", line.getFirstPointSave().x);
            jline.put("savep1y", line.getFirstPointSave().y);
            jline.put("savep2x", line.getLastPointSave().x);
            jline.put("savep2y", line.getLastPointSave().y);
            lines.put(jline);
        }
        obj.put("lines", lines);
 
        // encode object
        return obj.toString();
    }
    
    /**
     * Entries are matched by id against this layout's existing lines and tiles, so the layout must
     * come from the same layout file. An unknown id throws JSONException, and lines or tiles
     * absent from the dump keep their current state.
     */
    public void restoreFromDump(String dump) throws JSONException
    {
        JSONObject obj = new JSONObject(dump);
        ClassicLayoutTile tile;
        ClassicLayoutLine line;
        JSONObject jtile, jline;
        JSONArray lines = obj.getJSONArray("lines");
        JSONArray tiles = obj.getJSONArray("tiles");
        int id;
        
        // parse lines first
        for (int i = 0; i < lines.length(); ++i)
        {
        	jline = lines.getJSONObject(i);
        	id = jline.getInt("id");
        	line = findLineById(id);
        	if (line == null) throw new JSONException("No line found for id = " + id);
        	// Points are updated in place through the returned objects rather than replaced.
        	line.getFirstPoint().set((float)jline.getDouble("p1x"), (float)jline.getDouble("p1y"));
        	line.getLastPoint().set((float)jline.getDouble("p2x"), (float)jline.getDouble("p2y"));
        	
        	line.getFirstPointSave().set((float)jline.getDouble("savep1x"), (float)jline.getDouble("savep1y"));
        	line.getLastPointSave().set((float)jline.getDouble("savep2x"), (float)jline.getDouble("savep2y"));
        }

        // now parse tiles
        for (int i = 0; i < tiles.length(); ++i)
        {
        	jtile = tiles.getJSONObject(i);
        	id = jtile.getInt("id");
        	tile = findTileById(id);
        	if (tile == null) throw new JSONException("No tile found for id = " + id);
        	// restore geometry
        	tile.getBounds().set((float)jtile.getDouble("left"), (float)jtile.getDouble("top"), 
        			(float)jtile.getDouble("right"), (float)jtile.getDouble("bottom"));
        	tile.getSaveBounds().set(
        			(float)jtile.getDouble("saveLeft"), (float)jtile.getDouble("saveTop"), 
        			(float)jtile.getDouble("saveRight"), (float)jtile.getDouble("saveBottom"));
        	
            // Only tiles dumped with a picture carry the transformation and effect keys; missing
            // keys on such a tile make getDouble, getBoolean or getInt throw.
            if (jtile.has("file")) {
            	// has picture file assigned --> set image
            	tile.setPictureFile(jtile.getString("file"), false);
                // get the transformation parameters
            	tile.setLastCenter((float)jtile.getDouble("centerX"), (float)jtile.getDouble("centerY"));
            	tile.setSaveZoom((float)jtile.getDouble("saveZoom"));
            	tile.setLastZoom((float)jtile.getDouble("lastZoom"));
            	tile.setSaveLargestSide((float)jtile.getDouble("saveLargestSide"));
            	tile.setHMirror(jtile.getBoolean("mirrorH"));
            	tile.setVMirror(jtile.getBoolean("mirrorV"));
            	// Angle and the three effect values are read back as ints, while zoom and centre
            	// values pass through double to float.
            	tile.setAngle(jtile.getInt("angle"));
            	// image processing
            	tile.getPhotoEffects().setContrast(jtile.getInt("contrast"));
            	tile.getPhotoEffects().setSaturation(jtile.getInt("saturation"));
            	tile.getPhotoEffects().setLightness(jtile.getInt("lightness"));
            }	
        }
        
    }

    
    /**
     * backup line and tile transformations in temporary buffers to allow drag undo to work.
     */
    public void backupState()
    {
    	// backup all tiles' transformations
    	for (int i = 0; i < layoutTiles.size(); ++i) 
    		layoutTiles.get(i).saveTransformation();
    	// backup all lines
    	for (int i = 0; i < layoutLines.size(); ++i)
    		layoutLines.get(i).savePosition();
    }

    /**
     * restore line and tile transformations from temporary buffers to allow drag undo to work.
     */
    public void restoreState(float width, float height)
    {
    	// restore all tiles transformations
    	for (int i = 0; i < layoutTiles.size(); ++i)
    		layoutTiles.get(i).restoreTransformation(width, height, hPadding, vPadding);
    	// restore all lines
    	for (int i = 0; i < layoutLines.size(); ++i)
    		layoutLines.get(i).restorePosition();
    }
}
