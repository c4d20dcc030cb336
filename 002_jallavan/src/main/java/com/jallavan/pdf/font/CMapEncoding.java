/*
 * Maps multi-byte character codes to glyphs, CIDs and widths for a CMap-based font. mapCode
 * records code and CID in both directions and takes the glyph from the current character
 * collection. Widths are stored by CID and looked up through the code's CID. Code ranges, kept
 * sorted, tell a scanner how many bytes a code with a given first byte has. An encoding can
 * inherit a parent's ranges and fall back to its glyphs, and copy() gives a caller its own width
 * map over shared mappings.
 */
package com.jallavan.pdf.font;

import com.jallavan.pdf.EmptyGlyph;
import com.jallavan.pdf.Glyph;
import com.jallavan.pdf.HexInputStream;
import com.jallavan.util.IntFloatMap;
import com.jallavan.util.IntHashMap;
import com.jallavan.util.IntIntMap;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class CMapEncoding implements FontEncoding {
    private static final Log LOG = LoggingRegistry.getLog(CMapEncoding.class);
    private static final boolean debugEnabled = LOG.isDebugEnabled();
	
	/**
	 * The default collection returns null for every CID, so mapCode stores no glyph until
	 * setCollection supplies another collection.
	 */
	protected CharacterCollection collection = CharacterCollection.IDENTITY;
	private ArrayList codeRanges = new ArrayList(10);
	private CMapEncoding parent;
	private final String name;
	private final IntHashMap glyphs;
	private IntFloatMap cidWidths;
	private final IntIntMap codeByCid;
	private final IntIntMap cidByCode;
	private IntHashMap metrics;
	private float defaultWidth = 1;
	private boolean vertical = true;
	private float ascent = 0.88f;
	private float descent = -1f;
	
	public static class CustomCMapEncoding extends CMapEncoding {
		public CustomCMapEncoding(String name) {
			super(name);
			
			addRange(CodeRange.FULL_RANGE);
		}
		
		CustomCMapEncoding(CustomCMapEncoding source) { super(source); }
		
		/**
		 * Holds only a name and ranges; every code yields the empty glyph.
		 */
		public Glyph getGlyph(int code) {
			return EmptyGlyph.INSTANCE;
		}
		
		CMapEncoding copy() { return new CustomCMapEncoding(this); }
	}
	
	public static class IdentityCMapEncoding extends CMapEncoding {
		public IdentityCMapEncoding(boolean vertical) {
			super(vertical ? "/Identity-H" : "/Identity-V");
			
			setVertical(vertical);
			addRange(CodeRange.FULL_RANGE);
		}
		
		IdentityCMapEncoding(IdentityCMapEncoding source) { super(source); }
		
		public Glyph getGlyph(int code) {
			return collection.getGlyph(code);
		}
		
		public float getWidth(int code) {
			// The code is used as the CID directly, bypassing cidByCode.
			return getWidthByCid(code);
		}
		
		CMapEncoding copy() { return new IdentityCMapEncoding(this); }
	}
	
	CMapEncoding copy() { return new CMapEncoding(this); }
	
	public CMapEncoding(String name) {
		glyphs = new IntHashMap(128);
		cidWidths = new IntFloatMap(128);
		codeByCid = new IntIntMap(128);
		cidByCode = new IntIntMap(128);
		
		this.name = name;
	}
	
	/*
	 * Copy constructor; shares the mappings but gets its own width map.
	 */
	CMapEncoding(CMapEncoding source) {
		defaultWidth = source.defaultWidth;
		vertical = source.vertical;
		name = source.name;
		collection = source.collection;
		glyphs = source.glyphs;
		codeByCid = source.codeByCid;
		cidByCode = source.cidByCode;
		parent = source.parent;
		codeRanges = source.codeRanges;
		// Starts empty, so widths set on the source are not carried over; metrics, ascent and
		// descent keep their field initializers.
		cidWidths = new IntFloatMap(128);
	}
	
	public boolean isVertical() {
		return vertical;
	}
	
	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}
	
	public String getName() {
		return name;
	}
	
	public IntHashMap getGlyphMap() {
		return glyphs;
	}
	
	/**
	 * Ranges are copied, not shared. getGlyph() asks the parent for codes this map lacks.
	 */
	public void inheritFrom(CMapEncoding font) {
		collection = font.collection;
		
		// Appended in the parent's order without sorting, after any ranges already present.
		Iterator i = font.codeRanges.iterator();
		
		while (i.hasNext()) {
			codeRanges.add(new CodeRange((CodeRange)i.next()));
		}
		
		parent = font;
	}
	
	public CodeRange addCodeRange(String startHex, String endHex) {
		CodeRange range = new CodeRange(startHex, endHex);
		
		addRange(range);
		return range;
	}
	
	protected void addRange(CodeRange range) {
		// Ordering by RANGE_ORDER lets findRange return the shortest code length when ranges share
		// a first byte.
		MiscUtilities.addSorted(codeRanges, range, RANGE_ORDER);
	}
	
	public CodeRange findRangeForBytes(String bytes) {
		return codeRanges == null ? null : findRange(HexInputStream.decodePair(bytes.charAt(0), bytes.charAt(1)));
	}
	
	/**
	 * Scans linearly in sorted order and returns null when no range covers the byte, which
	 * MultiByteScanner treats as a one-byte code.
	 */
	public CodeRange findRange(int firstByte) {
		for (int i = 0, k = codeRanges.size(); i < k; i++) {
			CodeRange range = (CodeRange)codeRanges.get(i);
			
			if (firstByte >= range.firstByteStart && firstByte <= range.firstByteEnd) {
				return range;
			}
		}
		
		return null;
	}
	
	public int[] getCodes() {
		int[] codes = new int[glyphs.size()];
		int i = 0;
		
		for(IntHashMap.KeyView keys = glyphs.keySet(); keys.hasNext(); ++i) {
			codes[i] = keys.nextKey();
		}
		
		return codes;
	}
	
	public Glyph getGlyph(int code) {
		// This map wins; the parent is asked only when this map has no glyph.
		Glyph glyph = (Glyph)glyphs.get(code);
		if (glyph == null && parent != null) {
			glyph = parent.getGlyph(code);
		}
		
		return glyph;
	}
	
	public void setGlyph(int code, Glyph glyph) {
		glyphs.put(code, glyph);
	}
	
	/**
	 * Mapping a CID again overwrites its reverse entry, so codeByCid keeps the last code mapped to
	 * it.
	 */
	public void mapCode(int code, int cid) {
		codeByCid.put(cid, code);
		cidByCode.put(code, cid);
		setGlyph(code, collection.getGlyph(cid));
	}
    
	public void setAscentDescent(float ascent, float descent) {
	    this.ascent = ascent;
	    this.descent = descent;
    }
	
	public float getDescent() {
        return descent;
    }
    
	public void setGlyphMetrics(int cid, float width, float xOffset, float yOffset) {
		if (metrics == null) {
			metrics = new IntHashMap(128);
		}
	    
		// Metrics are keyed by code, so mapCode must run first; -1 here means no code maps to this
		// CID.
		int code = codeByCid.getInt(cid);
		
		if (code == -1) {
			if (debugEnabled) LOG.debug("No char code mapped to cid " + cid + ", cannot set character metrics.");
		} else {
			metrics.put(code, new GlyphMetrics(width, xOffset, yOffset));
		}
    }
    
	public GlyphMetrics getGlyphMetrics(int code) {
		return metrics == null ? null : (GlyphMetrics)metrics.get(code);
    }
    
	public float getDefaultWidth() {
		return defaultWidth;
	}
	
	/**
	 * Clears every width set so far, so it must come before any setWidth calls.
	 */
	public void setDefaultWidth(float width) {
		defaultWidth = width;
		
		if (cidWidths.size() > 0) {
			cidWidths.clear();
		}
	}
	
	public void setWidth(int cid, float width) {
		cidWidths.put(cid, width);
	}
	
	/**
	 * For example, code 0x8140 mapped to CID 633 returns the width of 633; an unmapped code is
	 * treated as its own CID.
	 */
	public float getWidth(int code) {
		int cid = cidByCode.getInt(code);
		return getWidthByCid(cid == -1 ? code : cid);
	}
	
	public float getWidthByCid(int cid) {
		return cidWidths.getFloat(cid);
	}
	
	public void setCollection(CharacterCollection collection) {
		if (collection != null) this.collection = collection;
	}
	
	public static class GlyphMetrics {
        public final float width;
        public final float xOffset;
        public final float yOffset;
        
        public GlyphMetrics(float width, float xOffset, float yOffset) {
            this.width = width;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
        }
    }
	/**
	 * Sorts by byte length, then by first byte in ascending order: 1-byte 00–80 precedes 2-byte
	 * 8140–9FFC, which precedes 2-byte E040–FCFC.
	 */
	private static final Comparator RANGE_ORDER = new Comparator() {
		public int compare(Object o1, Object o2) {
			CodeRange cA = (CodeRange)o1;
			CodeRange cB = (CodeRange)o2;
			
			//Shorter codes sort first
			if (cB.byteLength > cA.byteLength) {
				return -1;
			} else if (cB.byteLength < cA.byteLength) {
				return 1;
			}
			
			//If identical byte length compare initial bytes; order ascending
			if (cB.firstByteStart > cA.firstByteStart) {
				return -1;
			} else if (cB.firstByteStart < cA.firstByteStart) {
				return 1;
			}
			
			return 0;
		}
	};
}
