/*
 * Looks up glyphs and widths for one-byte codes by indexing two arrays with the code. The glyph
 * array passed to the constructor is shared until the first setGlyph, which clones it, so later
 * changes never reach the caller's array. Codes outside an array's bounds are ignored on set and
 * return null or -1 on get, with a debug log.
 */
package com.jallavan.pdf.font;

import com.jallavan.pdf.Glyph;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.Arrays;

/**
 * Glyph encoding lookup table
 *
 */
public class SingleByteEncoding implements FontEncoding {
    private static final Log LOG = LoggingRegistry.getLog(SingleByteEncoding.class);
    private static final boolean debugEnabled = LOG.isDebugEnabled();
	
	/**
	 * Glyphs array (1 per character code entry)
	 */
	private Glyph[] glyphs;
	
	/**
	 * Character widths array
	 */
	private float[] widths;
	
	/**
	 * Default width
	 */
	private float defaultWidth = 0.55f;
	
	/**
	 * The name of the font this encoding is associated with
	 */
	private final String fontName;
	
	/**
	 * The subtype of the font this encoding is associated with
	 */
	private final String subtype;
	
	/**
	 * The name of this encoding
	 */
	private final String encodingName;
	
	/**
	 * The type of this encoding
	 */
	private final String encodingType;
	
	/**
	 * Whether or not the glyphs array has been copied; used to implement setGlyph()
	 */
	private boolean glyphsCopied = false;
	
	public SingleByteEncoding(Glyph[] glyphs, String encodingName, String encodingType, String fontName, String subtype) {
		this.fontName = fontName;
		this.subtype = subtype;
		this.encodingName = encodingName;
		this.encodingType = encodingType;
		this.glyphs = glyphs;
		// At least 256 slots so every byte code has a width, even when the glyph array is shorter.
		this.widths = new float[Math.max(256, glyphs.length)];
		
		Arrays.fill(widths, defaultWidth);
	}
	
	public String getName() {
		return encodingName;
	}
	
	public float getDefaultWidth() {
		return defaultWidth;
	}
	
	public void setDefaultWidth(float width) {
		this.defaultWidth = width;
		// Overwrites all widths, including ones set earlier, so it must be called before setWidth.
		Arrays.fill(widths, width);
	}
	
	public void setWidth(int code, float width) {
		if (code >= 0 && code < widths.length) {
			widths[code] = width;
		} else if (debugEnabled) {
			LOG.debug("Out-of-range character code " + code + " encountered while setting char width for font [" 
				+ fontName + "] (" + subtype + ')');
		}
	}
	
	public float getWidth(int code) {
		if (code >= 0 && code < widths.length) {
			return widths[code];
		} else {
			if (debugEnabled) {
				LOG.debug("Out-of-range character code " + code + " encountered while getting char width for font [" 
					+ fontName + "] (" + subtype + ')');
			}
			
			// -1 marks a code outside the width table.
			return -1f;
		}
	}
	
	/**
	 * Lists every index of the glyph array, including slots whose glyph is null.
	 */
	public int[] getCodes() {
		int[] codes = new int[glyphs.length];
		
		for (int i = 0, k = codes.length; i < k; i++) {
			codes[i] = i;
		}
		
		return codes;
	}
	
	public Glyph getGlyph(int code) {
		if (code >= 0 && code < glyphs.length) {
			return glyphs[code];
		} else {
			if (debugEnabled) {
				LOG.debug("Out-of-range character code " + code + " encountered for font [" 
					+ fontName + "] (" + subtype + ')');
			}
			
			return null;
		}
	}
	
	public void setGlyph(int code, Glyph glyph) {
		// Cloned before the write so the array passed to the constructor stays unchanged.
		ensureCopied();
		
		if (code >= 0 && code < glyphs.length) {
			glyphs[code] = glyph;
		} else {
			if (debugEnabled) {
				LOG.debug("Out-of-range character code " + code + " encountered for font [" 
					+ fontName + "] (" + subtype + ')');
			}
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder("Single byte encoding:\n");
		
		for (int i = 0, k = glyphs.length; i < k; i++) {
			sb.append(i);
			sb.append(": ");
			sb.append(glyphs[i] == null ? "null" : glyphs[i].toString());
			sb.append('\n');
		}
		
		sb.append("\n\n");
		return sb.toString();
	}
	
	public final void ensureCopied() {
		if (glyphsCopied) return;
		
		// A shallow clone: the Glyph objects themselves stay shared.
		glyphs = glyphs.clone();
		glyphsCopied = true;
	}
}
