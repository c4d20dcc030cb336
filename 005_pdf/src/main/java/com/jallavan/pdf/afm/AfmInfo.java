package com.jallavan.pdf.afm;

import com.jallavan.pdf.CharMapping;
import com.jallavan.pdf.CharacterSeq;
import com.jallavan.pdf.Encodings;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Font metrics built from an AFM file. Header values arrive through setProperty, and then load()
 * derives the names, weight flags and widths.
 */
public class AfmInfo {

    private static final Log LOG = LoggingRegistry.getLog(AfmInfo.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();

    private final HashMap properties = new HashMap();
    
    private final String sourceName, lowerName;

    private String fontName, familyName;
    private String weight;
    private float ascender = 750f, descender = 250f;
    private boolean bold, roman, regular, italic;
    private CharMapping glyphs[] = new CharMapping[256];
    private int[] widths = new int[256];

    private Map<String, CharEntry> encodings = new HashMap<String, CharEntry>();
    /**
     * Widths by the first character of each glyph, encoded or not (code -1); the first glyph that
     * gives a character keeps it.
     */
    private Map<Character, Integer> charWidths = new HashMap<Character, Integer>();
    private CharacterSeq[] characterMap = new CharacterSeq[256];

    private static final Integer DEFAULT_WIDTH = new Integer(550);

    /**
     * All 256 codes start at width 550, so a code with no entry keeps that width.
     */
    AfmInfo(String s) {
        sourceName = s;
        lowerName = s.toLowerCase();
        Arrays.fill(widths, DEFAULT_WIDTH.intValue());
    }

    /**
     * Must run after the properties are set. A missing Ascender or Descender keeps 750 or 250, and
     * a missing FontName becomes "Unknown".
     */
    void load() {
    	Number n = getNumber("Ascender");
    	if (n != null) ascender = n.floatValue();
    	n = getNumber("Descender");
    	if (n != null) descender = n.floatValue();

        this.fontName = getString("FontName");
        if (fontName == null) {
            if (DEBUG) LOG.debug("No FontName set on AFMInfo derived from file [" + sourceName + ']');
            fontName = "Unknown";
        }
        this.familyName = getString("FamilyName");
        if (familyName == null) {
            if (DEBUG) LOG.debug("No FontFamily set on AFMInfo derived from file, falling back to using FontName [" + sourceName + ']');
            familyName = fontName;
        }
        this.weight = getString("Weight");
        if (weight != null) {
            String lower = weight.toLowerCase();
            bold = lower.indexOf("bold") > -1;
            roman = lower.indexOf("roman") > -1;
            regular = lower.indexOf("regular") > -1;
            // The angle is rounded first, so -0.4 counts as upright and -0.6 counts as italic.
            italic = (getNumber("ItalicAngle") != null && Math.round(getNumber("ItalicAngle").floatValue()) != 0) || (lower.indexOf("italic") > -1);

        }
        // Code 160 takes the width of code 32, but only while it still holds the 550 default; the
        // character U+00A0 likewise takes the width of the space character if it has none.
        if (widths[160] == DEFAULT_WIDTH.intValue()) {
            widths[160] = widths[32];
        }
        if (!charWidths.containsKey('\u00a0') && charWidths.containsKey(' ')) {
            charWidths.put('\u00a0', charWidths.get(' '));
        }
        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i] != null) characterMap[i] = new CharacterSeq(glyphs[i].chars);
        }
    }
    
    public String getFamilyName() {
    	return familyName;
    }
    public String getFontName() {
    	return fontName;
    }
    public boolean isBold() {
    	return bold;
    }
    public boolean isItalic() {
    	return italic;
    }
    public float getAscender() {
    	return ascender;
    }
    public float getDescender() {
    	return descender;
    }
    public String getWeight() {
        return weight;
    }
    public boolean isWeightBold() {
        return bold;
    }
    public boolean isWeightItalic() {
        return italic;
    }
    public boolean isWeightRegular() {
        return regular;
    }
    public float getAscent() {
        return ascender;
    }
    public float getDescent() {
        return descender;
    }

    public CharMapping[] getGlyphs() {
        return glyphs.clone();
    }

    public int[] getWidths() {
        // This returns the live array, unlike getGlyphs, so writes to it change this font's
        // widths.
        return widths;
    }

    public Integer getWidth(int index) {
    	if (index >= 0 && index < widths.length)
    		return widths[index];
    	return null;
    }

    /**
     * The characters of each code's glyph, indexed by code; null where a code has none.
     */
    public CharacterSeq[] getCharacterMap() {
        return characterMap.clone();
    }

    /**
     * The width of the glyph for a character, or null if no glyph of this font gives it.
     */
    public Integer getCharWidth(char c) {
        return charWidths.get(c);
    }

    /**
     * The width of a glyph by its name with the leading '/', or null if the font has no such glyph.
     */
    public Integer getCharWidthByName(String name) {
        CharEntry e = encodings.get(name);
        return e == null ? null : new Integer(e.width);
    }

    /**
     * The entry is stored by name, and its width by character, even for code -1. Only codes 0 to
     * 255 update glyphs and widths; larger codes throw ArrayIndexOutOfBoundsException.
     */
    public void addEncoding(int c, int w, String n) {
        encodings.put(n, new CharEntry(c, w, n));
        Integer oW = new Integer(w);
        char[] mapped = null;
        if ("ZapfDingbats".equals(getString("FontName"))) {
            mapped = Encodings.forZapfDingbats(n);
        } else {
            mapped = Encodings.forName(n);
        }
        if (mapped != null && mapped.length > 0 && !charWidths.containsKey(mapped[0])) {
            charWidths.put(mapped[0], oW);
        }
        if (c > -1) {
            if (mapped == null) {
                // An unmapped name gets the symbol mapping only when the lowercased source name
                // starts with sy, wing or zd. Otherwise the slot keeps its previous value.
                if (lowerName.startsWith("sy") || lowerName.startsWith("wing") || lowerName.startsWith("zd")) {
                    glyphs[c] = Encodings.SYMBOL;
                }
            } else {
                glyphs[c] = new CharMapping(mapped);
            }
            widths[c] = oW.intValue();
        }
    }

    public CharEntry getEncoding(String name) {
        return encodings.get(name);
    }

    public static class CharEntry {
        public final int code, width;
        public final String name;

        public CharEntry(int code, int width, String name) {
            this.code = code;
            this.width = width;
            this.name = name;
        }
    }
    

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Number getNumber(String key) {
        return (Number) properties.get(key);

    }

    public String getString(String key) {
        return (String) properties.get(key);
    }
}
