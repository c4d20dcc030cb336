/*
 * Maps each single-byte character code, used as an array index, to a CharacterSeq and a glyph
 * width for one font. The width table has at least 256 slots and starts with every slot at the
 * default width. The glyph array passed in is used as given until the first setCharsForCode, which
 * copies it once through cloneEncoding. setEncoding instead adopts the caller's array, so later
 * edits write into that array. Codes outside the arrays are logged at debug level and then
 * ignored, or answered with null or -1.
 */
package com.jallavan.pdf.fonts;

import com.jallavan.pdf.CharacterSeq;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.Arrays;
import java.util.Iterator;

public class SingleByteEncoding implements Encoding {


	private static final Log log = LoggingRegistry.getLog(SingleByteEncoding.class);
	/**
	 * Read once when the class loads, so changing the log level later does not turn these debug
	 * messages on or off.
	 */
	private static final boolean debugEnabled = log.isDebugEnabled();
	
	/**
	 * Indexed by character code; entries may be null for unmapped codes. Until cloneEncoding runs,
	 * this can be the caller's own array.
	 */
	private CharacterSeq[] glyphs;
	private float[] charWidths;
	private float defaultCharWidth = (float) 0.55;
	private final String baseFont;
	private final String fontType;
	private final String name, localName;
	/**
	 * True once writes may go straight into glyphs without another copy, set by cloneEncoding or
	 * setEncoding.
	 */
	private boolean cloned = false;
	
	public SingleByteEncoding(final CharacterSeq[] glyphs, String name, String localName, String baseFont, String fontType) {
		this.baseFont = baseFont;
		this.fontType = fontType;
		this.name = name;
		this.localName = localName;
		this.glyphs = glyphs;
		// Sized to at least 256 so every byte code has a width even when glyphs is shorter; 100
		// glyphs still gives 256 widths. glyphs must not be null.
		this.charWidths = new float[Math.max(256, glyphs.length)];
		Arrays.fill(charWidths, defaultCharWidth);
	}
	
	public boolean isHorizontal() {
		return true;
	}
	
	public String getName() {
		return name;
	}
	
	public String getLocalName() {
		return localName;
	}

	public float getDefaultCharWidth() {
		return defaultCharWidth;
	}
	
	public void setDefaultCharWidth(float charWidth) {
		defaultCharWidth = charWidth;
		// Overwrites every width, including ones set through setCharWidth, so call this before
		// setting individual widths.
		Arrays.fill(charWidths, defaultCharWidth);
	}
	
	public void setCharWidth(int charCode, float charWidth) {
		if (charCode >= 0 && charCode < charWidths.length) {
			charWidths[charCode] = charWidth;
		} else if (debugEnabled) {
			log.debug("Out-of-range character code "+charCode+" encountered while setting char width for font ["+baseFont+"] ("+fontType+')');
		}
	}
	
	public float getCharWidth(int charCode) {
		if (charCode >= 0 && charCode < charWidths.length) {
			return charWidths[charCode];
		} else if (debugEnabled) {
			log.debug("Out-of-range character code "+charCode+" encountered while getting char width for font ["+baseFont+"] ("+fontType+')');
		}
		// -1 is returned for every out-of-range code, whether or not debug logging is on.
		return -1f; // hopefully nobody gets this
	}
	
	/**
	 * Skips null glyph slots: hasNext advances index to the next non-null entry and holds it, and
	 * next hands it over and clears it. Calling next without hasNext returns null. getChars is
	 * read on every step, so a setEncoding during iteration switches arrays mid-way.
	 */
	public Iterator iterator() {
		return new Iterator() {
			private int index = 0;
			private CharacterSeq current = null;
			public boolean hasNext() {
				while (current == null && index < getChars().length) {
					current = getChars()[index++];
				}
				return current != null;
			}
			public Object next() {
				CharacterSeq c = current;
				current = null;
				return c;
			}
			public void remove() {
				throw new UnsupportedOperationException("Cannot remove items from a SingleByteEncoding.");
			}
		};
	}
	
	/**
	 * Fills null slots of newEnc from the current glyphs at the same index, which changes the
	 * caller's array. Codes at or past newEnc.length are dropped. For example, if the old array
	 * has 256 entries and the new one 128, a null at 65 takes glyphs[65], and codes 128–255 stop
	 * resolving. The width table keeps its size.
	 */
	public void setEncoding(final CharacterSeq[] newEnc) {
		final int myLen = glyphs.length;
		final int newLen = newEnc.length;
		for (int i = 0; i < myLen; i++) {
			if (i < newLen && newEnc[i] == null) {
				newEnc[i] = glyphs[i];
			}
		}
		glyphs = newEnc;
		cloned = true;
	}
	
	/**
	 * Returns every index below glyphs.length, including slots whose glyph is null.
	 */
	public int[] getValidCharCodes() {
		final int[] codes = new int[glyphs.length];
		for (int i = 0, c = codes.length; i < c; i++) {
			codes[i] = i;
		}
		return codes;
	}
	
	/**
	 * Null means either an out-of-range code or an in-range code with no glyph.
	 */
	public CharacterSeq getCharsForCode(final int charCode) {
		if (charCode >= 0 && charCode < glyphs.length) {
			return getChars()[charCode];
		} else {
			if (debugEnabled) {
				log.debug("Out-of-range character code "+charCode+" encountered for font ["+baseFont+"] ("+fontType+')');
			}
			return null;
		}
	}
	
	public void setCharsForCode(final int charCode, CharacterSeq newChars) {
		// The copy happens before the bounds check, so the first call clones even when the code is
		// rejected.
		cloneEncoding();
		if (charCode >= 0 && charCode < glyphs.length) {
			getChars()[charCode] = newChars;
		} else if (debugEnabled) {
			log.debug("Out-of-range character code "+charCode+" encountered for font ["+baseFont+"] ("+fontType+')');
		}
	}
	
	public String toString() {
		final StringBuffer buff = new StringBuffer("Single byte encoding:\n");
		for (int i = 0, c = glyphs.length; i < c; i++) {
			buff.append(i).append(": ").append(glyphs[i] == null ? "null" : glyphs[i].toString()).append('\n');
		}
		buff.append("\n\n");
		return buff.toString();
	}
	
    private CharacterSeq[] getChars() {
        return glyphs;
    }
	
	/**
	 * Copies the glyph array the first time only; after that, writes go straight into the copy.
	 */
	public final void cloneEncoding() {
		if (!cloned) {
			glyphs = glyphs.clone();
			cloned = true;
		}
	}
}
