/*
 * Maps character codes to glyph characters, widths and metrics for a font, and keeps code ranges
 * in a list sorted by priority and then start. Codes are registered through mapCode or putGlyph
 * and read back through decode, which checks glyphMap first and then resolves through the current
 * encoding reference. Widths are stored in widthTable and read by getWidth after a translation
 * through cidToCode. Copies share glyphMap and both code tables with their source, but each gets
 * its own range list and an empty width table.
 */
package com.jallavan.pdf.cmap;

import com.jallavan.pdf.ASCIIHexInputStream;
import com.jallavan.pdf.CharMapping;
import com.jallavan.pdf.Resources;
import com.jallavan.util.IntFloatMap;
import com.jallavan.util.IntIntMap;
import com.jallavan.util.IntMap;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Comparator;

public class CMap implements CMapSource {
    
    private static final Log LOG = LoggingRegistry.getLog(CMap.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();
    
    private IntMap glyphMap;
    private IntFloatMap widthTable;
    /**
     * mapCode fills both tables: codeToCid is keyed by its second argument and cidToCode by its
     * first.
     */
    private IntIntMap codeToCid, cidToCode;
    private IntMap metrics;
    
    protected CMapRef encoding = CMapRef.IDENTITY;
    
    /**
     * Kept in ORDER, so findMappingByCode meets ranges with smaller priority values first.
     */
    private ArrayList<CMapEntry> mappings = new ArrayList<CMapEntry>(10);
    
    private String name;
    private float scale = 1, spaceThreshold = 0.88f, 
    	defaultWidth = -1;
    private boolean horizontal = true, vertical;
    
    private Resources parent;
    
    public CMap copy(){
        return new CMap(this);
    }

    public CMap() {
        this.glyphMap = new IntMap(128);
        this.widthTable = new IntFloatMap(128);
        this.codeToCid = new IntIntMap(128);
        this.cidToCode = new IntIntMap(128);
    }

    CMap(CMap proto) {
    	copyFields(proto);
    }
    
    /**
     * Only the fields listed here are assigned. A copy made through the constructor therefore has
     * null metrics, a spaceThreshold of 0.88 and a defaultWidth of -1, while copyFrom leaves this
     * map's own values of those three fields in place.
     */
    private void copyFields(CMap proto) {
        this.scale = proto.scale;
        this.horizontal = proto.horizontal;
        this.name = proto.name;
        this.encoding = proto.encoding;
        // The code tables are shared, not duplicated, so putGlyph or mapCode on a copy also
        // changes the source.
        this.glyphMap = proto.glyphMap;
        this.codeToCid = proto.codeToCid;
        this.cidToCode = proto.cidToCode;
        this.mappings = new ArrayList<CMapEntry>();
        for ( CMapEntry e : proto.mappings) {
            this.mappings.add(new CMapEntry(e));
        }
        this.vertical = proto.vertical;
        this.parent = proto.parent;
        // Every copy starts with no widths, so getWidth on a copy finds none of the source's
        // widths until setWidth is called again.
        this.widthTable = new IntFloatMap(128);
    }
    
    public boolean isHorizontal() {
        return horizontal;
    }
    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }
    
    public String getName() {
    	return name;
    }
    
    public IntMap getCodeMap() {
        return glyphMap;
    }
    
    public void copyFrom(CMap other) {
        // Goes through copy() so that the range entries are duplicated before they are taken over;
        // the code tables stay shared with other.
        copyFields(other.copy());
    }

    
    public CMapEntry addMapping(String start, String end) {
        final CMapEntry e = new CMapEntry(start, end);
        insertMapping(e);
        return e;
    }
    
    protected void insertMapping(CMapEntry e) {
        MiscUtilities.addSorted(mappings, e, ORDER);
    }
    
    /**
     * Only the first two characters of mr are decoded by ASCIIHexInputStream into the code that is
     * searched; the rest of the string is ignored.
     */
    public CMapEntry findMapping(String mr) {
        return mappings == null ? null : findMappingByCode(ASCIIHexInputStream.decode(mr.charAt(0), mr.charAt(1)));
    }
    
    public CMapEntry findMappingByCode(int mr){
        for (int j = 0, s = mappings.size(); j < s; j++) {
            final CMapEntry e = mappings.get(j);
            // Bounds are inclusive and the first hit wins, so where ranges overlap, the one with
            // the smaller priority and then the smaller start is returned.
            if(mr >= e.start && mr <= e.end){
                return e;
            }
        }
        return null;
      
    }

    
    /**
     * Codes come out in glyphMap's key iteration order, not sorted.
     */
    public int[] getCodes() {
        final int[] c = new int[glyphMap.size()];
        int i = 0;
        for (IntMap.IntMapKeyIterator it = glyphMap.keys(); it.hasNext();) {
            c[i++] = it.nextKey();
        }
        return c;
    }
    
    public CharMapping decode(int code) {
        CharMapping glyph = (CharMapping) glyphMap.get(code);
        if(encoding != null) {
            if (glyph != null) {
                // A one-character glyph is treated as an intermediate code and resolved again. For
                // example, if code 5 maps to a glyph holding only 'A', the result is
                // encoding.charFor(65), or that 'A' glyph when the encoding has nothing for 65.
                if (glyph.length() == 1) {
                    code = glyph.charAt(0);
                } else {
                    return glyph;
                }
            } 
            // A glyph of several characters was already returned as is; a code with no glyph is
            // looked up in the encoding directly, and null comes back if that also fails.
            CharMapping encMapping = encoding.charFor(code);
            return encMapping == null  ? glyph : encMapping;
        } else {
            return glyph;
        }
    }
    
    public void putGlyph(int code, CharMapping glyph) {
        glyphMap.put(code, glyph);
    }
    
    /**
     * Records the pair both ways and stores the encoding's character for cmapCode as the glyph of
     * code, so later decode calls on code go through that glyph.
     */
    public void mapCode(int code, int cmapCode) {
        codeToCid.put(cmapCode, code);
        cidToCode.put(code, cmapCode);
        putGlyph(code, encoding.charFor(cmapCode));
    }
    
    public void setSpaceThreshold(float spaceThreshold, float defaultWidth) {
        this.spaceThreshold = spaceThreshold;
        this.defaultWidth = defaultWidth;
    }
    
    public float getDefaultWidth() {
    	return defaultWidth;
    }
    
    /**
     * The code argument is looked up as a key of codeToCid, that is, as the second argument of an
     * earlier mapCode call, and the metrics are stored under the matching first argument. When
     * there is no such mapping (-1), nothing is stored.
     */
    public void setMetrics(int code, float advance, float vX, float vY) {
        if (metrics == null)
            metrics = new IntMap(128);
        int ccd = codeToCid.getInt(code);
        if (ccd == -1) {
            if (DEBUG) LOG.debug("No char code mapped to cid " + code + ", cannot set character metrics.");
            return;
        }
        metrics.put(ccd, new CharMetrics(advance, vX, vY));
    }
    
    public CharMetrics getMetrics(int cid) {
        return metrics == null ? null : (CharMetrics) metrics.get(cid);
    }

    public float getScale() {
        return scale;
    }
    
    /**
     * Changing the scale discards every width set so far, so setWidth calls belong after setScale.
     */
    public void setScale(float scale) {
    	this.scale = scale;
    	if (widthTable.size() > 0)
    		widthTable.clear();
    }
    
    public void setWidth(int cid, float width) {
        widthTable.put(cid, width);
    }
    
    public float getWidth(int key) {
        // key is translated through cidToCode when it has an entry and used unchanged otherwise,
        // while setWidth stores under its argument with no translation.
        int ccd = cidToCode.getInt(key);
        if (ccd == -1) ccd = key;
        return widthOf(ccd);
        
    }
    
    public float widthOf(int code) {
    	return widthTable.getFloat(code);
    }

    /**
     * A null argument keeps the current encoding; this same instance is returned, not a copy.
     */
    public CMap withEncoding(CMapRef encoding) {
        if (encoding != null) {
            this.encoding = encoding;
        }
        return this;
    }
    
    public void setParent(Resources parent) {
        this.parent = parent;
    }
    
    public Resources getParent() {
        return parent;
    }
    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
    
    public boolean isVertical() {
        return vertical;
    }

    public static class CharMetrics {
    	public final float width, vx, vy;
    	public CharMetrics(float width, float vx, float vy){
    		this.width = width;
    		this.vx = vx;
    		this.vy = vy;
    	}
    }
    
    /**
     * Sorts ascending by priority and then by start; entries equal in both compare as 0.
     */
    private static final Comparator ORDER = new Comparator() {
        public int compare(Object lhs, Object rhs) {
            CMapEntry e1 = (CMapEntry) lhs;
            CMapEntry e2 = (CMapEntry) rhs;

            if (e2.priority > e1.priority)
                return -1;
            if (e2.priority < e1.priority)
                return 1;
            if (e2.start > e1.start)
                return -1;
            if (e2.start < e1.start)
                return 1;
            return 0;
        }
    };
    
}
