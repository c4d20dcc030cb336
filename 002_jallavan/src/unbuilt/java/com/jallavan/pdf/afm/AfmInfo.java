/*
 * Holds the metrics of one AFM font: a property map filled by name, plus glyph and width arrays
 * indexed by character code. The arrays start at 256 slots and grow as setCharacter needs.
 * finalizeMetrics derives the font and family names, ascender, descender and style flags from the
 * properties, so the getters for those values reflect the map only after it has run.
 */
package com.jallavan.pdf.afm;

import com.jallavan.pdf.EmptyGlyph;
import com.jallavan.pdf.Glyph;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.Arrays;
import java.util.HashMap;

public class AfmInfo {
	private static final Log log = LoggingRegistry.getLog(AfmInfo.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	private final HashMap properties = new HashMap();
	private final String fileName, lowerCaseFileName;
	private String fontName, familyName, weight;
	/**
	 * Used when no Ascender or Descender property is present.
	 */
	private float ascender = 750f, descender = 250f;
	private boolean bold, roman, regular, italic;
	private Glyph[] glyphs = new Glyph[256];
	private Integer[] widths = new Integer[256];
	/**
	 * Shared instance held by every unset width slot. finalizeMetrics tests for it by identity, so
	 * a width of 550 stored through setCharacter, which creates a new Integer, still counts as
	 * set.
	 */
	private static final Integer DEFAULT_WIDTH = new Integer(550);
	
	AfmInfo(String afmFilename) {
		this.fileName = afmFilename;
		this.lowerCaseFileName = fileName.toLowerCase();
		Arrays.fill(widths, DEFAULT_WIDTH);
	}
	void finalizeMetrics() {
		Number n = getNumberProperty("Ascender");
		if(n != null) ascender = n.floatValue();
		n = getNumberProperty("Descender");
		if(n != null) descender = n.floatValue();
		fontName = getStringProperty("FontName");
		if(fontName == null) {
			if(debugEnabled)
				log.debug("No FontName set on AFMInfo derived from file [" + fileName + ']');
			fontName = "Unknown";
		}
		familyName = getStringProperty("FamilyName");
		if(familyName == null) {
			if(debugEnabled)
				log.debug("No FontFamily set on AFMInfo derived from file, " +
						"falling back to using FontName [" + fileName + ']');
			familyName = fontName;
		}
		//Derive and cache the style flags from the Weight and ItalicAngle properties
		weight = getStringProperty("Weight");
		// Without a Weight property, bold, roman, regular and italic stay false, even if
		// ItalicAngle is set.
		if(weight != null) {
			String lw = weight.toLowerCase();
			bold = lw.indexOf("bold") > -1;
			roman = lw.indexOf("roman") > -1;
			regular = lw.indexOf("regular") > -1;
			// Rounding treats angles between -0.5 and 0.5 as upright; -12 counts as italic.
			n = getNumberProperty("ItalicAngle");
			italic = (n != null && Math.round(n.floatValue()) != 0) || lw.indexOf("italic") > -1;
		}
		//A non-breaking space without its own width falls back to the width of the space character
		if(widths[160] == DEFAULT_WIDTH) widths[160] = widths[32];
	}
	public String getFamilyName() { return familyName; }
	public String getFontName() { return fontName; }
	public boolean isBold() { return bold; }
	public boolean isItalic() { return italic; }
	public float getAscender() { return ascender; }
	public float getDescender() { return descender; }
	public Glyph[] getGlyphs() { return (Glyph[]) glyphs.clone(); }
	/**
	 * Returns the internal array itself, unlike getGlyphs, so changes through it alter this font's
	 * widths.
	 */
	public Integer[] getWidths() { return widths; }
	/**
	 * Codes outside the array give null; codes never set give the default 550.
	 */
	public Integer getWidth(int charCode) {
		if(charCode < 0 || charCode >= widths.length) return null;
		return widths[charCode];
	}
	/**
	 * Grows both arrays to charCode + 1 when needed, with new width slots at 550; code 300, for
	 * example, gives 301 slots. Negative codes store nothing. When the name maps to no characters,
	 * an EmptyGlyph is stored only for files whose lower-cased name starts with sy, wing or zd;
	 * otherwise the glyph slot is left as it was.
	 */
	public void setCharacter(int charCode, int width, String charName) {		
		if(charCode >= glyphs.length) {
			Glyph[] ng = new Glyph[charCode + 1];
			System.arraycopy(glyphs,0,ng,0,glyphs.length);
			glyphs = ng;
			Integer[] nw = new Integer[charCode + 1];
			Arrays.fill(nw, DEFAULT_WIDTH);
			System.arraycopy(widths,0,nw,0,widths.length);
			widths = nw;
		}
		Integer iWidth = new Integer(width);
		if(charCode > -1) {
			char[] chars;
			if("ZapfDingbats".equals(getStringProperty("FontName"))) {
				chars = EmptyGlyph.dingbatsCharsForName(charName);
			} else {
				chars = EmptyGlyph.charsForName(charName);
			}
			if(chars == null) {
				if(lowerCaseFileName.startsWith("sy") || 
						lowerCaseFileName.startsWith("wing") ||	
						lowerCaseFileName.startsWith("zd"))
					glyphs[charCode] = EmptyGlyph.INSTANCE;
			} else {
				glyphs[charCode] = new Glyph(chars);
			}
			widths[charCode] = iWidth;
		}
	}
	public void putProperty(String name, Object value) {
		properties.put(name,value);
	}
	public Number getNumberProperty(String name) {
		// The cast throws ClassCastException if the stored value is not a Number, for example a
		// property kept as text.
		return (Number) properties.get(name);
	}
	public String getStringProperty(String name) {
		return (String) properties.get(name);
	}
}
