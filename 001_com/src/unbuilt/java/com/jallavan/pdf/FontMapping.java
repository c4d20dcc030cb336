/*
 * Maps one-byte PDF character codes to Unicode character sequences and glyph widths for one font,
 * and holds the static tables that drive that mapping. When the class loads, static blocks fill a
 * glyph-name-to-characters table from hard-coded entries and from lines of the glyphlist.txt
 * resource. They then load five named encoding tables from property resources whose octal keys are
 * codes and whose values are glyph names. create wraps one of those tables in a BaseEncoding. A
 * caller may then apply an AFM font descriptor, store and apply a differences array, and set a
 * fallback encoding before getCharMapping and getWidth answer lookups. Widths come from the
 * encoding first, then from descriptor widths, then from the encoding's default width.
 */
package com.jallavan.pdf;

import com.jallavan.io.ByteOutputStream;
import com.jallavan.pdf.afm.AfmFontLibrary;
import com.jallavan.pdf.afm.FontDescriptor;
import com.jallavan.pdf.font.BaseEncoding;
import com.jallavan.pdf.font.Encoding;
import com.jallavan.util.IntObjectMap;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance owns its Encoding and its per-font width and style state, while the static tables
 * and the two prebuilt mappings further down are shared by every instance.
 */
public class FontMapping implements Font {

	private static final Log log = LoggingRegistry.getLog(FontMapping.class);
	/**
	 * Read once at class load, so a later change of log level does not switch the guarded debug
	 * calls on or off.
	 */
	private static final boolean debugEnabled = log.isDebugEnabled();

	/**
	 * Shared zero-length array, also stored for "/.notdef" in the glyph table, so every lookup of
	 * that name returns this one array.
	 */
	private static final char[] emptyChars = new char[] {};
	/**
	 * Returned for every code by type3PlaceholderMapping, so callers of that mapping get a
	 * non-null sequence with no characters.
	 */
	public static final CharSeq emptyMapping = new CharSeq(emptyChars);
	
	/**
	 * Each encoding table is indexed by character code 0 to 255. loadEncodingMapping fills it from
	 * its property resource, and slots with no resolvable glyph name stay null.
	 */
	private static final CharSeq[] standardTable = new CharSeq[256];
	private static final CharSeq[] macRomanTable = new CharSeq[256];
	private static final CharSeq[] winAnsiTable = new CharSeq[256];
	private static final CharSeq[] macExpertTable = new CharSeq[256];
	private static final CharSeq[] pdfDocTable = new CharSeq[256];
	private static final CharSeq[] reservedCodeTable = new CharSeq[256];
	/**
	 * Keys come in three forms: slash-prefixed names ("/A", "/65"), bare decimal strings ("65")
	 * and four-digit upper-case hex strings ("0041"). Alias entries share one array with their
	 * target, and getGlyphChars hands out the stored arrays themselves, so a caller that changes
	 * one changes it for every later lookup.
	 */
	private static final HashMap<String,char[]> glyphNameChars = new HashMap<String,char[]>();
	/**
	 * Kept apart from glyphNameChars and read only through getUnicodeChars; glyph-name lookups
	 * never consult it.
	 */
	private static final HashMap<String,char[]> unicodeNameChars = new HashMap<String,char[]>();
	/**
	 * Maps each encoding name to the per-code glyph-name array returned by loadEncodingMapping;
	 * the index is the character code.
	 */
	private static final Map encodingTables = new HashMap();

	/**
	 * The unmodifiable view stops keys from being added or removed, but the values are the same
	 * mutable arrays that the later static block fills. This block runs first, so the map must
	 * hold references and not copies for the loaded tables to be seen through it.
	 */
	private static Map encodingsByName;
	static {
		// Keys keep their leading slash, so a lookup by "WinAnsiEncoding" without the slash finds
		// nothing.
		HashMap map = new HashMap();
		map.put("/StandardEncoding", standardTable);
		map.put("/MacRomanEncoding", macRomanTable);
		map.put("/WinAnsiEncoding", winAnsiTable);
		map.put("/PDFDocEncoding", pdfDocTable);
		map.put("/MacExpertEncoding", macExpertTable);
		encodingsByName = Collections.unmodifiableMap(map);
	}

	/**
	 * Matched in applyDifferences against glyph names that have no table entry, and only when Type
	 * 3 font derivation is enabled. Group 1 of a match is parsed as hexadecimal and used as a key
	 * into charCodeMap. The pattern object also serves as the lock around that match.
	 */
	private static final Pattern glyphNamePattern = Pattern.compile("");
	/**
	 * Searched in the text of a Type 3 char proc stream; group 1 of the first match is parsed as
	 * the glyph width and cached per object reference.
	 */
	private static final Pattern charProcPattern = Pattern.compile("");
	/**
	 * Keys 0 to 255 each map to a one-character array holding that same code, so a derived hex
	 * value of 41 yields the array for character 65. Only these 256 keys are put.
	 */
	private static final IntObjectMap charCodeMap = new IntObjectMap(256);
	static {
		for (int i = 0; i < 256; i++) charCodeMap.put(i, new char[] { (char)i });
	}

	static {
		// Only slots within 128 to 159 are set, skipping 129, 131, 136, 144 and 152; every other
		// slot stays null.
		reservedCodeTable[128] = new CharSeq(new char[] {});
		reservedCodeTable[130] = new CharSeq(new char[] {});
		reservedCodeTable[132] = new CharSeq(new char[] {});
		reservedCodeTable[133] = new CharSeq(new char[] {});
		reservedCodeTable[134] = new CharSeq(new char[] {});
		reservedCodeTable[135] = new CharSeq(new char[] {});
		reservedCodeTable[137] = new CharSeq(new char[] {});
		reservedCodeTable[138] = new CharSeq(new char[] {});
		reservedCodeTable[139] = new CharSeq(new char[] {});
		reservedCodeTable[140] = new CharSeq(new char[] {});
		reservedCodeTable[141] = new CharSeq(new char[] {});
		reservedCodeTable[142] = new CharSeq(new char[] {});
		reservedCodeTable[143] = new CharSeq(new char[] {});
		reservedCodeTable[145] = new CharSeq(new char[] {});
		reservedCodeTable[146] = new CharSeq(new char[] {});
		reservedCodeTable[147] = new CharSeq(new char[] {});
		reservedCodeTable[148] = new CharSeq(new char[] {});
		reservedCodeTable[149] = new CharSeq(new char[] {});
		reservedCodeTable[150] = new CharSeq(new char[] {});
		reservedCodeTable[151] = new CharSeq(new char[] {});
		reservedCodeTable[153] = new CharSeq(new char[] {});
		reservedCodeTable[154] = new CharSeq(new char[] {});
		reservedCodeTable[155] = new CharSeq(new char[] {});
		reservedCodeTable[156] = new CharSeq(new char[] {});
		reservedCodeTable[157] = new CharSeq(new char[] {});
		reservedCodeTable[158] = new CharSeq(new char[] {});
		reservedCodeTable[159] = new CharSeq(new char[] {});
	}

	/**
	 * Tests whether there is a mapping with the given name
	 */
	public static boolean containsEncoding(String name) {
		// Exact key match against the five names in encodingsByName, slash included.
		return encodingsByName.containsKey(name);
	}

	/**
	 * Builds and returns a mapping based on the standard encoding.
	 */
	public static FontMapping fromStandardEncoding(PdfObject dictionary, String encodingName, String fontName, String description) {
		// Takes the standard table as base with no overriding encoding and a null subtype, so the
		// result is never flagged as Type 3.
		return create("/StandardEncoding", null, dictionary, encodingName, fontName, null, description);
	}

	/**
	 * Builds and returns a (somewhat useless) mapping that sets up the 
	 * Identity encoding.  Its character mapping lookups always return null.
	 */
	static FontMapping createIdentity(PdfObject dictionary, String encodingName, String fontName, String subtype, String description) {
		// The anonymous subclass returns null for every code. That bypasses both the Type0 branch
		// and any fallback encoding, while width lookups still go through the BaseEncoding built
		// over DEFAULT_TABLE.
		return new FontMapping(new BaseEncoding(BaseEncoding.DEFAULT_TABLE, "Identity", null, encodingName, description), dictionary, encodingName, fontName, subtype, description) {
			public CharSeq getCharMapping(int code) {
				return null;
			}
		};
	}

	/**
	 * Protected so the anonymous subclasses in this class can reach it. getWidth, getCharMapping,
	 * applyDifferences and applyFontDescriptor all read or change this one object.
	 */
	protected Encoding encoding;
	/**
	 * Filled by applyDifferences with the name given for each code, and used there again to key
	 * the char proc lookup.
	 */
	private final String[] glyphNames = new String[256];
	private final String encodingName;
	private final PdfObject dictionary;
	private final String fontName;
	private final String description;
	private Encoding fallbackEncoding;
	/**
	 * Placeholder values only: the constructor passes 750 and 250 through setDefaultSize straight
	 * away, which scales them.
	 */
	private float defaultWidth = 750f;
	private float defaultHeight = 250f;
	private boolean type3 = false;
	/**
	 * Multiplies every width that setWidths, applyDifferences and applyFontDescriptor store.
	 * Widths are scaled when they are stored, so setScale must come before those calls to have any
	 * effect on them.
	 */
	private float scale = 0.001f;
	private Matrix fontFile;
	/**
	 * extWidths holds descriptor widths already scaled and indexed by code. charProcWidths holds
	 * Type 3 char proc widths and uses -1 for codes that have none.
	 */
	private float[] extWidths, charProcWidths;
	/**
	 * Null means not decided yet. The getters fill these from the font name on first use, and
	 * applyFontDescriptor sets them only to true and only while they are still null.
	 */
	private Boolean bold = null, italic = null;
	/**
	 * Kept so that applyDifferences can take per-glyph widths from the same descriptor; it stays
	 * null until applyFontDescriptor is called.
	 */
	private FontDescriptor desc;
	
	/**
	 * Mixes numbers, which set the next code, and glyph names, which fill consecutive codes. Both
	 * this list and charProcs are cleared once applied.
	 */
	List differences;
	/**
	 * Maps glyph names to the object references of their char procs; only read for Type 3 fonts.
	 */
	private Map charProcs;
	
	public FontMapping(Encoding e, PdfObject dictionary, String encodingName, String fontName, String subtype, String description) {
		encoding = e;
		this.dictionary = dictionary;
		this.encodingName = encodingName;
		this.fontName = fontName;
		this.description = description;
		// With the default scale of 0.001 this gives a default width of 750 × 0.001 = 0.75 and a
		// default height of 0.25, because both inputs are at least 1.
		setDefaultSize(750f, 250f);
		// Only an exact "/Type3" subtype, slash included, sets the flag.
		setType3Flag(subtype);
	}

	public String getFontName() {
		return fontName;
	}

	public boolean isBold() {
		// Computed once and cached. For example "Helvetica-BoldOblique" lower-cases to a string
		// that contains "bold", so it is true. This needs a non-null font name unless a value was
		// already cached or set by applyFontDescriptor.
		if (bold == null) {
			bold = fontName.toLowerCase().indexOf("bold") > -1 ? Boolean.TRUE : Boolean.FALSE;
		}
		return bold;
	}

	public boolean isItalic() {
		if (italic == null) {
			// Goes through setItalic so the cached Boolean is set the same way an explicit call
			// would set it. It needs a non-null font name unless a value is already cached.
			setItalic(fontName.toLowerCase().indexOf("italic") > -1);
		}
		return italic;
	}

	public void setItalic(boolean isItalic) {
		italic = isItalic ? Boolean.TRUE : Boolean.FALSE;
	}

	void setScale(float scale) {
		this.scale = scale;
	}

	/**
	 * Entry i of the list applies to code from + i. With from = 32, wids = [278, 500] and scale
	 * 0.001, code 32 gets 0.278 and code 33 gets 0.5.
	 */
	void setWidths(int from, List wids) {
		int l = wids.size();
		for (int i = 0; i < l; i++) {
			try {
				// A non-number entry is logged and skipped without shifting the codes of later
				// entries, which still land at from + i.
				setWidth(i + from, scale * ((Number)wids.get(i)).floatValue());
			} catch (ClassCastException cce) {
				log.warn("Non-number width [" + wids.get(i).getClass().getName() + "] specified for character in font mapping " + encodingName + ", spacings may be incorrect (" + description + ')');
				if (debugEnabled) log.debug("Stack:",cce);
			}
		}
	}

	/**
	 * Sets the encoding's own default width, the last fallback in getWidth; this is separate from
	 * the defaultWidth field returned by getDefaultWidth.
	 */
	void setEncodingWidth(float width) {
		encoding.setDefaultWidth(width);
	}

	void setWidth(int charCode, float width) {
		encoding.setWidth(charCode, width);
	}

	public float getWidth(int charCode) {
		// A width of zero or less means no width is set for that code in the encoding, so the
		// lookup falls through to the descriptor widths.
		float w = encoding.getWidth(charCode);
		if (w <= 0) {
			// Codes past the end of extWidths skip this step. For example, with an encoding width
			// of 0 and extWidths[65] = 0.667, code 65 gives 0.667.
			if (extWidths != null && charCode < extWidths.length)	w = extWidths[charCode];
			// Reached when neither source gave a positive width, so an unknown code never returns
			// zero unless the encoding default itself is zero.
			if (w <= 0) w = encoding.getDefaultWidth();
		}
		return w;
	}

	public CharSeq getCharMapping(int charCode) {
		// For a Type0 font the font's own encoding maps the code first, and the fallback encoding,
		// if any, translates that result.
		if (dictionary != null && "/Type0".equals(dictionary.getName("/Subtype"))) {
			CharSeq ret = encoding.getCharSeq(charCode);
			if (fallbackEncoding != null) {	
				if (ret != null) {
					// A single-character result is reused as the code for the fallback lookup. For
					// example, code 3 mapped to 'A' leads to fallbackEncoding.getCharSeq(65).
					if (ret.length() == 1) {
						charCode = (int)ret.charAt(0);
					} else {
						if (debugEnabled) log.debug(String.format("Base encoding %s yielded multiple-character seq for charCode %s (%s)",encodingName, charCode, description));
						// A multi-character sequence cannot serve as one code, so it is returned
						// untranslated.
						return ret;
					}
				}
				CharSeq fallback = fallbackEncoding.getCharSeq(charCode);
				// When the own encoding gave null, the original code goes to the fallback. If the
				// fallback has nothing, the own result is returned, which may be null.
				return fallback == null ? ret : fallback;
			} else {
				return ret;
			}
		} else if (fallbackEncoding != null) {
			// For non-Type0 fonts a set fallback replaces the font's own encoding entirely; the
			// own table is not consulted even when the fallback returns null.
			return fallbackEncoding.getCharSeq(charCode);
		} else {
			return encoding.getCharSeq(charCode);
		}
	}

	public char[] getCharSeqForCode(int code) {
		// Reads the font's own encoding directly, without the Type0 or fallback logic of
		// getCharMapping, and returns the sequence's chars field itself.
		CharSeq ret = encoding.getCharSeq(code);
		return ret == null ? null : ret.chars;
	}

	public String getEncodingName() {
		return encodingName;
	}

	void setDefaultSize(float width, float height) {
		// Negative sizes are made positive before applying, so a width of -600 is treated as 600.
		applyDefaultSize(Math.abs(width), Math.abs(height));
	}

	private void applyDefaultSize(float width, float height) {
		// Zero leaves the current value alone. Values below 1 are taken as already in text units,
		// and larger values are scaled. With scale 0.001, 0.5 stays 0.5 and 600 becomes 0.6; the
		// scale in force at call time is used.
		if (width != 0f) defaultWidth = width * (width < 1f ? 1f : scale);
		if (height != 0f) defaultHeight = height * (height < 1f ? 1f : scale);
	}

	public float getDefaultWidth() {
		return defaultWidth;
	}

	public float getDefaultHeight() {
		return defaultHeight;
	}

	void setDefaultWidth(float width) {
		// Stored as given, with no absolute value and no scaling, unlike setDefaultSize.
		defaultWidth = width;
	}

	private void setType3Flag(String subtype) {
		type3 = subtype != null && subtype.equals("/Type3");
	}

	static {
		// Every step below runs inside one catch of Throwable. If any step throws, for example on
		// a missing glyphlist.txt or a malformed line in it, the rest of the block is skipped, the
		// error is only logged, and the encoding tables loaded at the end stay empty.
		try {
			// Single-digit names map to their digit character, so "/7" gives '7'.
			glyphNameChars.put("/0", new char[] { '0' });
			glyphNameChars.put("/1", new char[] { '1' });
			glyphNameChars.put("/2", new char[] { '2' });
			glyphNameChars.put("/3", new char[] { '3' });
			glyphNameChars.put("/4", new char[] { '4' });
			glyphNameChars.put("/5", new char[] { '5' });
			glyphNameChars.put("/6", new char[] { '6' });
			glyphNameChars.put("/7", new char[] { '7' });
			glyphNameChars.put("/8", new char[] { '8' });
			glyphNameChars.put("/9", new char[] { '9' });
			// Slash-prefixed decimal codes 32 to 254 map to the character with that code, so "/65"
			// gives 'A'.
			for (int i = 32; i < 255; i++) glyphNameChars.put("/" + i, new char[] {(char)i});
			// Bare decimal keys cover 0 to 254, so "65" also gives 'A'; 255 is not included by
			// either loop.
			for (int i = 0; i < 255; i++) glyphNameChars.put("" + i, new char[] {(char)i});
			String line;
			// Read as UTF-8 from the resource next to this class.
			BufferedReader br = new BufferedReader(new InputStreamReader(FontMapping.class.getResourceAsStream("glyphlist.txt"), "UTF-8"));
			String codes[];
			char chars[];
			String[] split;
			while ((line = br.readLine()) != null) {
				// Lines starting with '#' are skipped; every other line must be a name, a
				// semicolon, then space-separated hex code units.
				if (line.startsWith("#")) continue;
				split = line.split(";");
				// A line without a semicolon, a blank line included, has no split[1] and throws,
				// which ends the whole block through the outer catch.
				codes = split[1].split(" ");
				chars = new char[codes.length];
				// Each hex field becomes one char, so "name;0041 0301" stores two characters under
				// "/name". A field above FFFF would be cut to 16 bits by the cast.
				for (int i = 0; i < codes.length; i++) chars[i] = (char)Integer.parseInt(codes[i],16);
				// Stored with a leading slash, matching how glyph names appear in PDF encodings
				// and differences arrays.
				glyphNameChars.put("/"+split[0], chars);
			}
			
			// Covers every code below the high-surrogate range. Each key is the code as four
			// upper-case hex digits: 233 gives "E9", padded to "000E9", and the last four
			// characters give "00E9".
			for (int i = 0; i <= (int)Character.MIN_HIGH_SURROGATE-1; i++) {
				String s = "000" + Integer.toString(i,16).toUpperCase();
				s = s.substring(s.length()-4, s.length());
				glyphNameChars.put(""+s, new char[] {(char)i});
				glyphNameChars.put(""+s, new char[] {(char)i});
			}
			// The explicit entries from here on take the place of any value stored above for the
			// same key, glyphlist.txt values included, because a HashMap put keeps the last value.
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Aacute", new char[] {});
			glyphNameChars.put("/Abreve", new char[] {});
			glyphNameChars.put("/Acircumflex", new char[] {});
			glyphNameChars.put("/Adieresis", new char[] {});
			glyphNameChars.put("/Agrave", new char[] {});
			glyphNameChars.put("/Aogonek", new char[] {});
			glyphNameChars.put("/Aring", new char[] {});
			glyphNameChars.put("/Atilde", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Cacute", new char[] {});
			glyphNameChars.put("/Ccaron", new char[] {});
			glyphNameChars.put("/Ccedilla", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Dcaron", new char[] {});
			glyphNameChars.put("/Dcroat", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Eacute", new char[] {});
			glyphNameChars.put("/Ecaron", new char[] {});
			glyphNameChars.put("/Ecircumflex", new char[] {});
			glyphNameChars.put("/Edieresis", new char[] {});
			glyphNameChars.put("/Egrave", new char[] {});
			glyphNameChars.put("/Eogonek", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Euro", new char[] {});
			glyphNameChars.put("/euro", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Iacute", new char[] {});
			glyphNameChars.put("/Icircumflex", new char[] {});
			glyphNameChars.put("/Idieresis", new char[] {});
			glyphNameChars.put("/Igrave", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Lacute", new char[] {});
			glyphNameChars.put("/Lcaron", new char[] {});
			glyphNameChars.put("/Lslash", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Nacute", new char[] {});
			glyphNameChars.put("/Ncaron", new char[] {});
			glyphNameChars.put("/Ntilde", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Oacute", new char[] {});
			glyphNameChars.put("/Ocircumflex", new char[] {});
			glyphNameChars.put("/Odieresis", new char[] {});
			glyphNameChars.put("/Ograve", new char[] {});
			glyphNameChars.put("/Ohungarumlaut", new char[] {});
			glyphNameChars.put("/Oslash", new char[] {});
			glyphNameChars.put("/Otilde", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Racute", new char[] {});
			glyphNameChars.put("/Rcaron", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Sacute", new char[] {});
			glyphNameChars.put("/Scaron", new char[] {});
			glyphNameChars.put("/Scedilla", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Tcaron", new char[] {});
			glyphNameChars.put("/Tcommaaccent", new char[] {});
			glyphNameChars.put("/Thorn", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Uacute", new char[] {});
			glyphNameChars.put("/Ucircumflex", new char[] {});
			glyphNameChars.put("/Udieresis", new char[] {});
			glyphNameChars.put("/Ugrave", new char[] {});
			glyphNameChars.put("/Uhungarumlaut", new char[] {});
			glyphNameChars.put("/Uring", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Yacute", new char[] {});
			glyphNameChars.put("/Ydieresis", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/Zacute", new char[] {});
			glyphNameChars.put("/Zcaron", new char[] {});
			glyphNameChars.put("/Zdotaccent", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/aacute", new char[] {});
			glyphNameChars.put("/abreve", new char[] {});
			glyphNameChars.put("/acircumflex", new char[] {});
			glyphNameChars.put("/acute", new char[] {});
			glyphNameChars.put("/adieresis", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/agrave", new char[] {});
			glyphNameChars.put("/ampersand", new char[] {});
			glyphNameChars.put("/&", new char[] {});
			glyphNameChars.put("/'", new char[] {});
			glyphNameChars.put("/aogonek", new char[] {});
			glyphNameChars.put("/aring", new char[] {});
			glyphNameChars.put("/asciicircum", new char[] {});
			glyphNameChars.put("/asciitilde", new char[] {});
			glyphNameChars.put("/asterisk", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/atilde", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/backslash", new char[] {});
			glyphNameChars.put("/bar", new char[] {});
			glyphNameChars.put("/braceleft", new char[] {});
			glyphNameChars.put("/braceright", new char[] {});
			glyphNameChars.put("/bracketleft", new char[] {});
			glyphNameChars.put("/bracketright", new char[] {});
			glyphNameChars.put("/breve", new char[] {});
			glyphNameChars.put("/brokenbar", new char[] {});
			glyphNameChars.put("/bullet", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/cacute", new char[] {});
			glyphNameChars.put("/caron", new char[] {});
			glyphNameChars.put("/ccaron", new char[] {});
			glyphNameChars.put("/ccedilla", new char[] {});
			glyphNameChars.put("/cedilla", new char[] {});
			glyphNameChars.put("/cent", new char[] {});
			glyphNameChars.put("/circumflex", new char[] {});
			glyphNameChars.put("/colon", new char[] {});
			glyphNameChars.put("/:", new char[] {});
			glyphNameChars.put("/comma", new char[] {','});
			glyphNameChars.put("/,", new char[] {','});
			glyphNameChars.put("/copyright", new char[] {});
			glyphNameChars.put("/currency", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/dagger", new char[] {});
			glyphNameChars.put("/daggerdbl", new char[] {});
			glyphNameChars.put("/-", new char[] {});
			glyphNameChars.put("/degree", new char[] {});
			glyphNameChars.put("/dcaron", new char[] {});
			glyphNameChars.put("/dcroat", new char[] {});
			glyphNameChars.put("/dieresis", new char[] {});
			glyphNameChars.put("/divide", new char[] {});
			glyphNameChars.put("/dollar", new char[] {});
			glyphNameChars.put("/dotaccent", new char[] {});
			glyphNameChars.put("/dotlessi", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/eacute", new char[] {});
			glyphNameChars.put("/ecaron", new char[] {});
			glyphNameChars.put("/ecircumflex", new char[] {});
			glyphNameChars.put("/edieresis", new char[] {});
			glyphNameChars.put("/egrave", new char[] {});
			glyphNameChars.put("/eight", new char[] {'8'});
			glyphNameChars.put("/height", new char[] {'8'});
			glyphNameChars.put("/ellipsis", new char[] {});
			glyphNameChars.put("/emdash", new char[] {});
			glyphNameChars.put("/endash", new char[] {});
			glyphNameChars.put("/eogonek", new char[] {});
			glyphNameChars.put("/equal", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/exclam", new char[] {});
			glyphNameChars.put("/exclamdown", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/five", new char[] {'5'});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/florin", new char[] {});
			glyphNameChars.put("/four", new char[] {'4'});
			glyphNameChars.put("/fraction", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/germandbls", new char[] {});
			glyphNameChars.put("/grave", new char[] {});
			glyphNameChars.put("/greater", new char[] {});
			glyphNameChars.put("/guillemotleft", new char[] {});
			glyphNameChars.put("/guillemotright", new char[] {});
			glyphNameChars.put("/guilsinglleft", new char[] {});
			glyphNameChars.put("/guilsinglright", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/hungarumlaut", new char[] {});
			glyphNameChars.put("/hyphen", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/iacute", new char[] {});
			glyphNameChars.put("/icircumflex", new char[] {});
			glyphNameChars.put("/idieresis", new char[] {});
			glyphNameChars.put("/igrave", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/lacute", new char[] {});
			glyphNameChars.put("/lcaron", new char[] {});
			glyphNameChars.put("/less", new char[] {});
			glyphNameChars.put("/logicalnot", new char[] {});
			glyphNameChars.put("/lslash", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/macron", new char[] {});
			glyphNameChars.put("/minus", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/multiply", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/nacute", new char[] {});
			glyphNameChars.put("/ncaron", new char[] {});
			glyphNameChars.put("/nine", new char[] {'9'});
			glyphNameChars.put("/ntilde", new char[] {});
			glyphNameChars.put("/numbersign", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/oacute", new char[] {});
			glyphNameChars.put("/ocircumflex", new char[] {});
			glyphNameChars.put("/odieresis", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/ogonek", new char[] {});
			glyphNameChars.put("/ograve", new char[] {});
			glyphNameChars.put("/ohungarumlaut", new char[] {});
			glyphNameChars.put("/one", new char[] {'1'});
			glyphNameChars.put("/onehalf", new char[] {});
			glyphNameChars.put("/onequarter", new char[] {});
			glyphNameChars.put("/onesuperior", new char[] {});
			glyphNameChars.put("/ordfeminine", new char[] {});
			glyphNameChars.put("/ordmasculine", new char[] {});
			glyphNameChars.put("/oslash", new char[] {});
			glyphNameChars.put("/otilde", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/paragraph", new char[] {});
			glyphNameChars.put("/parenleft", new char[] {});
			glyphNameChars.put("/parenright", new char[] {});
			glyphNameChars.put("/percent", new char[] {});
			glyphNameChars.put("/period", new char[] {});
			glyphNameChars.put("/.", new char[] {});
			glyphNameChars.put("/periodcentered", new char[] {});
			glyphNameChars.put("/perthousand", new char[] {});
			glyphNameChars.put("/plus", new char[] {});
			glyphNameChars.put("/+", new char[] {});
			glyphNameChars.put("/plusminus", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/question", new char[] {});
			glyphNameChars.put("/?", new char[] {});
			glyphNameChars.put("/questiondown", new char[] {});
			glyphNameChars.put("/quotedbl", new char[] {});
			glyphNameChars.put("/\"", new char[] {});
			glyphNameChars.put("/quotedblbase", new char[] {});
			glyphNameChars.put("/quotedblleft", new char[] {});
			glyphNameChars.put("/quotedblright", new char[] {});
			glyphNameChars.put("/quoteleft", new char[] {});
			glyphNameChars.put("/quoteright", new char[] {});
			glyphNameChars.put("/quotesinglbase", new char[] {});
			glyphNameChars.put("/quotesingle", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/racute", new char[] {});
			glyphNameChars.put("/rcaron", new char[] {});
			glyphNameChars.put("/registered", new char[] {});
			glyphNameChars.put("/ring", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/sacute", new char[] {});
			glyphNameChars.put("/scaron", new char[] {});
			glyphNameChars.put("/scedilla", new char[] {});
			glyphNameChars.put("/section", new char[] {});
			glyphNameChars.put("/semicolon", new char[] {});
			glyphNameChars.put("/;", new char[] {});
			glyphNameChars.put("/seven", new char[] {'7'});
			glyphNameChars.put("", new char[] {'6'});
			glyphNameChars.put("/slash", new char[] {});
			glyphNameChars.put("/space", new char[] {});
			glyphNameChars.put("/sterling", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/tcaron", new char[] {});
			glyphNameChars.put("/tcommaaccent", new char[] {});
			glyphNameChars.put("/thorn", new char[] {});
			glyphNameChars.put("/three", new char[] {'3'});
			glyphNameChars.put("/threequarters", new char[] {});
			glyphNameChars.put("/threesuperior", new char[] {});
			glyphNameChars.put("/tilde", new char[] {});
			glyphNameChars.put("/trademark", new char[] {});
			glyphNameChars.put("/two", new char[] {'2'});
			glyphNameChars.put("/twosuperior", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/uacute", new char[] {});
			glyphNameChars.put("/ucircumflex", new char[] {});
			glyphNameChars.put("/udieresis", new char[] {});
			glyphNameChars.put("/ugrave", new char[] {});
			glyphNameChars.put("/uhungarumlaut", new char[] {});
			glyphNameChars.put("/underscore", new char[] {});
			glyphNameChars.put("/uring", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/yacute", new char[] {});
			glyphNameChars.put("/ydieresis", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("/zacute", new char[] {});
			glyphNameChars.put("/zcaron", new char[] {});
			glyphNameChars.put("/zdotaccent", new char[] {});
			glyphNameChars.put("/zero", new char[] {'0'});

			// Each alias reuses the array already stored under its target name, so the two keys
			// share one array. A target must already be present at this point; otherwise the alias
			// stores null.
			glyphNameChars.put("/AEsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Aacutesmall", glyphNameChars.get("/Aacute"));
			glyphNameChars.put("/Acircumflexsmall", glyphNameChars.get("/Acircumflex"));
			glyphNameChars.put("/Acutesmall", glyphNameChars.get("/acute"));
			glyphNameChars.put("/Adieresissmall", glyphNameChars.get("/Adieresis"));
			glyphNameChars.put("/Agravesmall", glyphNameChars.get("/Agrave"));
			glyphNameChars.put("/Aringsmall", glyphNameChars.get("/Aring"));
			glyphNameChars.put("/Asmall", glyphNameChars.get(""));
			glyphNameChars.put("/Atildesmall", glyphNameChars.get("/Atilde"));
			glyphNameChars.put("/Brevesmall", glyphNameChars.get("/breve"));
			glyphNameChars.put("/Bsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Caronsmall", glyphNameChars.get("/caron"));
			glyphNameChars.put("/Ccedillasmall", glyphNameChars.get("/Ccedilla"));
			glyphNameChars.put("/Cedillasmall", glyphNameChars.get("/cedilla"));
			glyphNameChars.put("/Circumflexsmall", glyphNameChars.get("/circumflex"));
			glyphNameChars.put("/Csmall", glyphNameChars.get(""));
			glyphNameChars.put("/Dieresissmall", glyphNameChars.get("/dieresis"));
			glyphNameChars.put("/Dotaccentsmall", glyphNameChars.get("/dotaccent"));
			glyphNameChars.put("/Dsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Eacutesmall", glyphNameChars.get("/Eacute"));
			glyphNameChars.put("/Ecircumflexsmall", glyphNameChars.get("/Ecircumflex"));
			glyphNameChars.put("/Edieresissmall", glyphNameChars.get("/Edieresis"));
			glyphNameChars.put("/Egravesmall", glyphNameChars.get("/Egrave"));
			glyphNameChars.put("/Esmall", glyphNameChars.get(""));
			glyphNameChars.put("/Ethsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Fsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Gravesmall", glyphNameChars.get("/grave"));
			glyphNameChars.put("/Gsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Hsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Hungarumlautsmall", glyphNameChars.get("/hungarumlaut"));
			glyphNameChars.put("/Iacutesmall", glyphNameChars.get("/Iacute"));
			glyphNameChars.put("/Icircumflexsmall", glyphNameChars.get("/Icircumflex"));
			glyphNameChars.put("/Idieresissmall", glyphNameChars.get("/Idieresis"));
			glyphNameChars.put("/Igravesmall", glyphNameChars.get("/Igrave"));
			glyphNameChars.put("/Ismall", glyphNameChars.get(""));
			glyphNameChars.put("/Jsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Ksmall", glyphNameChars.get(""));
			glyphNameChars.put("/Lslashsmall", glyphNameChars.get("/Lslash"));
			glyphNameChars.put("/Lsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Macronsmall", glyphNameChars.get("/macron"));
			glyphNameChars.put("/Msmall", glyphNameChars.get(""));
			glyphNameChars.put("/Nsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Ntildesmall", glyphNameChars.get("/Ntilde"));
			glyphNameChars.put("/OEsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Oacutesmall", glyphNameChars.get("/Oacute"));
			glyphNameChars.put("/Ocircumflexsmall", glyphNameChars.get("/Ocircumflex"));
			glyphNameChars.put("/Odieresissmall", glyphNameChars.get("/Odieresis"));
			glyphNameChars.put("/Ogoneksmall", glyphNameChars.get("/ogonek"));
			glyphNameChars.put("/Ogravesmall", glyphNameChars.get("/Ograve"));
			glyphNameChars.put("/Oslashsmall", glyphNameChars.get("/Oslash"));
			glyphNameChars.put("/Osmall", glyphNameChars.get(""));
			glyphNameChars.put("/Otildesmall", glyphNameChars.get("/Otilde"));
			glyphNameChars.put("/Psmall", glyphNameChars.get(""));
			glyphNameChars.put("/Qsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Ringsmall", glyphNameChars.get("/ring"));
			glyphNameChars.put("/Rsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Scaronsmall", glyphNameChars.get("/Scaron"));
			glyphNameChars.put("/Ssmall", glyphNameChars.get(""));
			glyphNameChars.put("/Thornsmall", glyphNameChars.get("/Thorn"));
			glyphNameChars.put("/Tildesmall", glyphNameChars.get("/asciitilde"));
			glyphNameChars.put("/Tsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Uacutesmall", glyphNameChars.get("/Uacute"));
			glyphNameChars.put("/Ucircumflexsmall", glyphNameChars.get("/Ucircumflex"));
			glyphNameChars.put("/Udieresissmall", glyphNameChars.get("/Udieresis"));
			glyphNameChars.put("/Ugravesmall", glyphNameChars.get("/Ugrave"));
			glyphNameChars.put("/Usmall", glyphNameChars.get(""));
			glyphNameChars.put("/Vsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Wsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Xsmall", glyphNameChars.get(""));
			glyphNameChars.put("/Yacutesmall", glyphNameChars.get("/Yacute"));
			glyphNameChars.put("/Ydieresissmall", glyphNameChars.get("/Ydieresis"));
			glyphNameChars.put("/Ysmall", glyphNameChars.get(""));
			glyphNameChars.put("/Zcaronsmall", glyphNameChars.get("/Zcaron"));
			glyphNameChars.put("", glyphNameChars.get(""));
			glyphNameChars.put("/ampersandsmall", glyphNameChars.get("/ampersand"));
			glyphNameChars.put("/asuperior", glyphNameChars.get(""));
			glyphNameChars.put("/bsuperior", glyphNameChars.get(""));
			glyphNameChars.put("/centinferior", glyphNameChars.get("/cent"));
			glyphNameChars.put("/centoldstyle", glyphNameChars.get("/cent"));
			glyphNameChars.put("/centsuperior", glyphNameChars.get("/cent"));
			glyphNameChars.put("/colon", glyphNameChars.get("/colon"));
			glyphNameChars.put("/colonmonetary", glyphNameChars.get("/colon"));
			glyphNameChars.put("/comma", glyphNameChars.get("/comma"));
			glyphNameChars.put("/commainferior", glyphNameChars.get("/comma"));
			glyphNameChars.put("/commasuperior", glyphNameChars.get("/comma"));
			glyphNameChars.put("/dollarinferior", glyphNameChars.get("/dollar"));
			glyphNameChars.put("/dollaroldstyle", glyphNameChars.get("/dollar"));
			glyphNameChars.put("/dollarsuperior", glyphNameChars.get("/dollar"));
			glyphNameChars.put("/dsuperior", glyphNameChars.get(""));
			glyphNameChars.put("/eightinferior", glyphNameChars.get("/eight"));
			glyphNameChars.put("/eightoldstyle", glyphNameChars.get("/eight"));
			glyphNameChars.put("/eightsuperior", glyphNameChars.get("/eight"));
			glyphNameChars.put("/esuperior", glyphNameChars.get(""));
			glyphNameChars.put("/exclamdownsmall", glyphNameChars.get("/exclamdown"));
			glyphNameChars.put("/exlamsmall", glyphNameChars.get("/exclam"));
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", new char[] {});
			glyphNameChars.put("", glyphNameChars.get(""));
			glyphNameChars.put("/figuredash", glyphNameChars.get("/hyphen"));
			glyphNameChars.put("/fiveeighths", new char[] {});
			glyphNameChars.put("/fiveinferior", glyphNameChars.get("/five"));
			glyphNameChars.put("/fiveoldstyle", glyphNameChars.get("/five"));
			glyphNameChars.put("/fivesuperior", glyphNameChars.get("/five"));
			glyphNameChars.put("", glyphNameChars.get(""));
			glyphNameChars.put("/fourinferior", glyphNameChars.get("/four"));
			glyphNameChars.put("/fouroldstyle", glyphNameChars.get("/four"));
			glyphNameChars.put("/foursuperior", glyphNameChars.get("/four"));
			glyphNameChars.put("/fraction", glyphNameChars.get("/fraction"));
			glyphNameChars.put("/hyphen", glyphNameChars.get("/hyphen"));
			glyphNameChars.put("/hypheninferior", glyphNameChars.get("/hyphen"));
			glyphNameChars.put("/hyphensuperior", glyphNameChars.get("/hyphen"));
			glyphNameChars.put("/isuperior", glyphNameChars.get(""));
			glyphNameChars.put("/lsuperior", glyphNameChars.get(""));
			glyphNameChars.put("/msuperior", glyphNameChars.get(""));
			glyphNameChars.put("/nineinferior", glyphNameChars.get(""));
			glyphNameChars.put("/nineoldstyle", glyphNameChars.get("/nine"));
			glyphNameChars.put("/ninesuperior", glyphNameChars.get("/nine"));
			glyphNameChars.put("/nsuperior", glyphNameChars.get(""));
			glyphNameChars.put("/onedotenleader", glyphNameChars.get("/period"));
			glyphNameChars.put("/oneeighth", new char[] {});
			glyphNameChars.put("/onefitted", glyphNameChars.get("/one"));
			glyphNameChars.put("/onehalf", glyphNameChars.get("/onehalf"));
			glyphNameChars.put("/oneinferior", glyphNameChars.get("/one"));
			glyphNameChars.put("/oneoldstyle", glyphNameChars.get("/one"));
			glyphNameChars.put("/onequarter", glyphNameChars.get("/onequarter"));
			glyphNameChars.put("/onesuperior", glyphNameChars.get("/one"));
			glyphNameChars.put("/onethird", new char[] {});
			glyphNameChars.put("/osuperior", glyphNameChars.get(""));
			glyphNameChars.put("/parenleftinferior", glyphNameChars.get("/parenleft"));
			glyphNameChars.put("/perenleftsuperior", glyphNameChars.get("/parenleft"));
			glyphNameChars.put("/parenrightinferior", glyphNameChars.get("/parenright"));
			glyphNameChars.put("/parenrightsuperior", glyphNameChars.get("/parenright"));
			glyphNameChars.put("/period", glyphNameChars.get("/period"));
			glyphNameChars.put("/periodinferior", glyphNameChars.get("/period"));
			glyphNameChars.put("/periodsuperior", glyphNameChars.get("/period"));
			glyphNameChars.put("/questiondownsmall", glyphNameChars.get("/questiondown"));
			glyphNameChars.put("/questionsmall", glyphNameChars.get("/question"));
			glyphNameChars.put("/rsuperior", glyphNameChars.get(""));
			glyphNameChars.put("/rupiah", new char[] {});
			glyphNameChars.put("/semicolon", glyphNameChars.get("/semicolon"));
			glyphNameChars.put("/seveneighths", new char[] {});
			glyphNameChars.put("/seveninferior", glyphNameChars.get("/seven"));
			glyphNameChars.put("/sevenoldstyle", glyphNameChars.get("/seven"));
			glyphNameChars.put("/sevensuperior", glyphNameChars.get("/seven"));
			glyphNameChars.put("/sixinferior", glyphNameChars.get(""));
			glyphNameChars.put("/sixoldstyle", glyphNameChars.get(""));
			glyphNameChars.put("/sixsuperior", glyphNameChars.get(""));
			glyphNameChars.put("/space", glyphNameChars.get("/space"));
			glyphNameChars.put("/ssuperior", glyphNameChars.get(""));
			glyphNameChars.put("/threeeighths", new char[] {});
			glyphNameChars.put("/threeinferior", glyphNameChars.get("/three"));
			glyphNameChars.put("/threeoldstyle", glyphNameChars.get("/three"));
			glyphNameChars.put("/threequarters", glyphNameChars.get("/three"));
			glyphNameChars.put("/threequarteremdash", glyphNameChars.get("/hyphen"));
			glyphNameChars.put("/threesuperior", glyphNameChars.get("/three"));
			glyphNameChars.put("/tsuperior", glyphNameChars.get(""));
			glyphNameChars.put("/twodotenleader", new char[] {});
			glyphNameChars.put("/twoinferior", glyphNameChars.get("/two"));
			glyphNameChars.put("/twooldstyle", glyphNameChars.get("/two"));
			glyphNameChars.put("/twosuperior", glyphNameChars.get("/two"));
			glyphNameChars.put("/twothirds", new char[] {});
			glyphNameChars.put("/zeroinferior", glyphNameChars.get("/zero"));
			glyphNameChars.put("/zerooldstyle", glyphNameChars.get("/zero"));
			glyphNameChars.put("/zerosuperior", glyphNameChars.get("/zero"));
			
			// Maps to the shared emptyChars, so applyDifferences finds a non-null, empty mapping
			// for this name and assigns it to its code.
			glyphNameChars.put("/.notdef", emptyChars);
			glyphNameChars.put("/box2", new char[] {});
			glyphNameChars.put("/blank", new char[] {});
			glyphNameChars.put("/clear", new char[] {});
			
			// Entries for the separate table behind getUnicodeChars.
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});
			unicodeNameChars.put("",new char[] {});

			// This must come after all glyph-name entries, because loadEncodingMapping resolves
			// each table's glyph names through glyphNameChars at load time, and a name added later
			// would leave its code null.
			encodingTables.put("/StandardEncoding", loadEncodingMapping(standardTable, "stdEncMapping.props"));
			encodingTables.put("/MacRomanEncoding", loadEncodingMapping(macRomanTable, "macRomanEncMapping.props"));
			encodingTables.put("/WinAnsiEncoding", loadEncodingMapping(winAnsiTable, "winAnsiEncMapping.props"));
			encodingTables.put("/MacExpertEncoding", loadEncodingMapping(macExpertTable, "macExpertMapping.props"));
			encodingTables.put("/PDFDocEncoding", loadEncodingMapping(pdfDocTable, "pdfDocMapping.props"));
		} catch (Throwable t) {
			// Only logged, so the class still loads, and lookups fall back to whatever the tables
			// hold at this point.
			log.error("An error occurred building up character encoding mappings for decoding PDF text: ",t);
		}
	}
	/**
	 * Static fields initialize in text order, so this runs after the tables above are filled and
	 * create sees the loaded standard table.
	 */
	static final FontMapping noOpMapping = fromStandardEncoding(null, "/NO_OP_MAPPING", "NO_OP_MAPPING", "");
	/**
	 * A null font name and an empty subtype mean the type3 flag is false. The override returns
	 * emptyMapping for every code, so this mapping never yields characters.
	 */
	static final FontMapping type3PlaceholderMapping = new FontMapping(new BaseEncoding(BaseEncoding.DEFAULT_TABLE, "","","", ""), null, "Useless Type 3 Font mapping", null, "", "") {
		public CharSeq getCharMapping(int charCode) {
			return emptyMapping; 
		}
	};
	private static final byte[] emptyBytes = new byte[0];
	
	public static char[] getGlyphChars(String glyphName) {
		// Returns the stored array itself, or null for an unknown name. Glyph names from
		// glyphlist.txt need their leading slash, for example "/A".
		return glyphNameChars.get(glyphName);
	}

	public static char[] getUnicodeChars(String unicodeName) {
		return unicodeNameChars.get(unicodeName);
	}

	/**
	 * The single point through which applyDifferences resolves names before trying the derived hex
	 * form.
	 */
	private char[] lookupGlyphChars(String glyphName) {
		return getGlyphChars(glyphName);
	}

	public static FontMapping fromType1Font(String name, String description) {
		// Null when the AFM library has no descriptor for this name; no mapping is built then.
		FontDescriptor desc = AfmFontLibrary.getDescriptor(name);
		if (desc == null) return null;
		// The font name doubles as the encoding name, and the "/Type1" subtype keeps the type3
		// flag false.
		FontMapping fm = create("/StandardEncoding",null,null,name,name,"/Type1",description);
		// Fills every code that the standard table left null, then replaces widths from the
		// descriptor.
		fm.applyFontDescriptor(desc, true, true);
		return fm;
	}

	static boolean hasEncoding(String name) {
		// Gives the same answer as containsEncoding, since every stored value is a non-null array.
		return getEncodingTable(name) != null;
	}

	private static CharSeq[] getEncodingTable(String name) {
		return (CharSeq[])encodingsByName.get(name);
	}

	/** 
	 * Builds a character encoding map
	 * 
	 * @param baseEncodingName name of the base encoding table to use
	 * @param overridingEncodingName name of the encoding to fill in on top
	 * of the base encoding
	 */
	static FontMapping create(String baseEncodingName, String overridingEncodingName, PdfObject dictionary, String encodingName, String fontName, String subtype, String description) {
		// A null or unknown base name falls back to DEFAULT_TABLE; only a non-null unknown name is
		// logged.
		CharSeq[] rawTable = getEncodingTable(baseEncodingName);
		if (rawTable == null) {
			if (baseEncodingName != null)  log.warn("Found unsupported encoding name [" + baseEncodingName + "] (" + description);
			rawTable = BaseEncoding.DEFAULT_TABLE;
		}
		// The requested base name is still passed to BaseEncoding even when DEFAULT_TABLE was
		// substituted.
		FontMapping ret = new FontMapping(new BaseEncoding(rawTable,baseEncodingName, overridingEncodingName, encodingName, description), dictionary, encodingName, fontName, subtype, description);
		ret.setType3Flag(subtype);
		if (debugEnabled) log.debug("Built FontMapping with base encoding name '" + baseEncodingName + "' for font " + fontName);
		return ret;
	}
	
	public static Encoding pdfDocEncoding() {
		// Builds a fresh mapping on each call, so each call returns a new Encoding over the
		// PDFDocEncoding table.
		return FontMapping.create("/PDFDocEncoding",null,null,null,null,null,null).getEncoding();
	}

	private static String[] loadEncodingMapping(CharSeq[] dest, String resourceName)  {
		Properties props = new Properties();
		try {
			// Only IOException is handled here. A missing resource gives a null stream, and
			// Properties.load answers that with a NullPointerException, which reaches the static
			// block's catch and stops the tables after this one.
			props.load(FontMapping.class.getResourceAsStream(resourceName));
		} catch (IOException ioe) {
			log.error("Could not load character mapping(" + resourceName + "), encoded pdf text may not be decoded properly", ioe);
			// Clearing leaves no keys, so the loop below does nothing and the table stays all
			// null.
			props.clear();
		}
		String[] names = new String[dest.length];
		for (Iterator i = props.keySet().iterator(); i.hasNext(); ) {
			String key = (String)i.next();
			String charName = props.getProperty(key);
			// Keys are octal codes, so key "101" is index 65. A key above octal 377 falls outside
			// the 256-slot arrays and throws.
			int index = Integer.parseInt(key, 8);
			// The name is recorded even when it cannot be resolved, so the returned array can name
			// codes whose table slot stays null.
			names[index] = charName;
			char[] chars = (char[])glyphNameChars.get(charName);
			if (chars == null) {
				// An unknown glyph name leaves that slot null, so the code has no mapping from
				// this table.
				log.warn("Error building encoding; null character array provided for (octal)char code: " + key + ", encoding: " + resourceName);
			} else {
				dest[index] = new CharSeq(chars);
			}
		}
		// This is the array that the static block stores in encodingTables under the same encoding
		// name.
		return names;
	}
	
	public String toString() {
		// The label "font name" is followed by the encoding name field, and the label "encoding"
		// by the name of the Encoding object.
		return '[' + super.toString() + "], font name (" + encodingName + "), encoding (" + encoding.getName() + ')';
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public void setFallbackEncoding(Encoding fallbackEncoding) {
		// Passing null restores lookups through the font's own encoding; see getCharMapping for
		// how a set fallback is used for Type0 and other fonts.
		this.fallbackEncoding = fallbackEncoding;
	}

	public Encoding getFallbackEncoding() {
		return fallbackEncoding;
	}

	/**
	 * Stores a differences array and the char procs to be applied later by
	 * {@link #applyDifferences(PdfDocument)}.
	 */
	void setDifferences(List differences, Map charProcs) {
		// Nothing is applied until applyDifferences runs. A second call before that replaces both
		// values.
		this.differences = differences;
		this.charProcs = charProcs;
	}

	/**
	 * Applies the stored differences array to this character mapping
	 */
	void applyDifferences(PdfDocument doc) throws IOException {
		// Also the path for a second call, since a successful run clears the list at the end. A
		// PdfDocument is needed only when the list has entries.
		if (differences == null || differences.size() == 0) return;
		boolean deriveType3Fonts = doc.getConfig().isDeriveType3Fonts();
		// k is the code that the next glyph name will fill. A name before any number goes to code
		// 0.
		int k = 0;
		int len = differences.size();
		for (int i = 0; i < len; i++) {
			Object o = differences.get(i);
			if (o instanceof Number) {
				// A number sets the code for the names that follow. For [32, "/space", "/exclam",
				// 65, "/A"], codes 32, 33 and 65 are filled.
				k = ((Number)o).intValue();
				if (k < 0) {
					// Moves k past the 256 limit so the names that follow are discarded until the
					// next number resets k.
					k = 999;
					if (debugEnabled) log.debug("Specified character code less than zero: " + o + ", ignoring next range of named characters.");
				}
				continue;
			} else if (!(o instanceof String)) {
				if (debugEnabled) {
					log.debug("Encountered object in differences array that is not a Number or String: '" + o + "' (font name " + fontName + ')');
					k++;
				}
				continue;
			} else if (k >= 256) {
				if (!debugEnabled) break;
				log.debug("Differences spec exceeded 255 character code limit, discarding named character: " + o + " (font name " + fontName + ')');
				continue;
			}
			String name = (String)o;
			// The name is recorded for this code before lookup, so the char proc step and the
			// pattern match below can use it.
			String baseName = glyphNames[k] = name;
			char[] chars = lookupGlyphChars(baseName);
			
			// Taken from the descriptor stored by applyFontDescriptor. It stays null if that
			// method has not run yet, and then no metrics width is set here.
			FontDescriptor.CharMetrics info = desc == null ? null : desc.getCharMetrics(baseName);
			if (chars == null && deriveType3Fonts) {
				synchronized (glyphNamePattern) {
					// A name with no table entry can still resolve when it matches the pattern.
					// Group 1 is read as hex and looked up in charCodeMap, which holds only 0 to
					// 255.
					Matcher m = glyphNamePattern.matcher(glyphNames[k]);
					if (m.matches()) chars = (char[])charCodeMap.get(Integer.parseInt(m.group(1),16));
				}
			}
			if (chars == null) {
				// The code still advances, so the next name goes to the following code and this
				// slot keeps whatever the base encoding had.
				k++;
				if (debugEnabled) log.debug("No available character mapping for character name [" + o + "], while building font mapping [" + encodingName + ']');
				continue;
			}
			
			// Only Type 3 fonts with stored char procs take part. Each glyph's width is parsed
			// from its char proc stream and cached in the document under the object reference.
			if (type3 && charProcs != null) {
				// read the glyph width from the char proc, caching it per object reference
				ObjectRef ref = (ObjectRef)charProcs.get(glyphNames[k]);
				Float glyphwidth = null;
				if (ref != null) {
					// A cached width skips reading and parsing the stream again for another font
					// or code that uses the same reference.
					glyphwidth = (Float)doc.getCachedResource(ref);
					if (glyphwidth == null) {
						PdfObject po = doc.readObjectRef(ref);
						if (po.getData() == null) {
							log.warn("Could not load charproc object at [" + po.getRef() + "] (" + description + ')');
						} else if (po.getData() instanceof ByteArrayOutputStream) {
							// Parsing happens only when Type 3 derivation is enabled. Without it
							// no width is cached or stored for this code.
							if (deriveType3Fonts) {
								String data = ((ByteOutputStream)po.getData()).asString();
								synchronized (charProcPattern) {
									Matcher m = charProcPattern.matcher(data);
									if (m.find()) {
										// Only the first match in the stream is used, and it is
										// cached so later lookups of the same reference reuse it.
										glyphwidth = new Float(Float.parseFloat(m.group(1)));
										doc.cacheResource(ref, glyphwidth);
									}
								}
							}
						} else {
							log.warn("Invalid content in character proc object [" + po.getRef() + "]: " + po.getData().getClass().getName() + " (" + description + ')');
						}
					} 
					if (glyphwidth != null) {
						// Created on first use and filled with -1 so that hasCharProc and
						// getCharProcWidth can tell codes without a char proc width.
						if (charProcWidths == null) {
							charProcWidths = new float[256];
							Arrays.fill(charProcWidths, -1);
						}
						charProcWidths[k] = glyphwidth.floatValue();
					}
				} else if (debugEnabled) {
					log.debug("No charproc available for character " + glyphNames[k] + " in font " + encodingName + " (" + description + ')');
				}
			}
			
			// The following lines actually apply the differences array
			if (info != null) encoding.setWidth(k, info.width * scale);
			// The metrics width, scaled, is set for this code first. The post-increment then
			// stores the sequence at the current code and moves k on for the next name.
			encoding.setCharSeq(k++, new CharSeq(chars));
		}
		
		// Clearing makes a later call return at the first check, so the differences are not
		// applied twice and k does not restart over codes already set.
		differences = null;
		charProcs = null;
	}

	public boolean isSymbolic() {
		return encoding.isSymbolic();
	}

	boolean isType3() {
		return type3;
	}

	void applyFontDescriptor(FontDescriptor desc, boolean enc, boolean wids) {
		this.desc = desc;
		// The descriptor can only turn a style on and only while it is unset. An earlier
		// setItalic(false), or a value cached from the font name, stays.
		if (bold == null && desc.isBold()) bold = Boolean.TRUE;
		if (italic == null && desc.isItalic()) setItalic(true);
		float w = desc.getDefaultWidth();
		float h = desc.getDefaultHeight();
		// The default size is replaced only when the width differs from 750 and the height from
		// 250. A descriptor giving (600, 250) leaves the defaults, while (600, 300) gives 0.6 and
		// 0.3 at scale 0.001.
		if (w != 750 && h != 250) setDefaultSize(w, h);
		if (enc) {
			CharSeq[] chars = desc.getCharSeqs();
			for (int j = 0, e = chars.length; j < e; j++) {
				// Only empty slots are filled, so codes already set by the base table or by
				// applied differences keep their sequences.
				if (encoding.getCharSeq(j) == null) encoding.setCharSeq(j, chars[j]);
			}
		}
		if (wids) {
			int[] widths = desc.getWidths();
			// Rebuilt on every call, scaled by the current scale; getWidth reads it when the
			// encoding has no width for a code.
			extWidths = new float[widths.length];
			for (int i = 0; i < widths.length; i++) extWidths[i] = scale * widths[i];
			CharSeq seq;
			for (int i: encoding.getCodes()) {
				seq = encoding.getCharSeq(i);
				if (seq == null || seq.chars == null || seq.chars.length == 0) continue;
				// Looks up the descriptor width by the first character of the code's sequence.
				// Code 65 mapped to "A" with a descriptor width of 667 is set to 0.667, replacing
				// any width stored earlier.
				Integer width = desc.getWidth(seq.chars[0]);
				if (width != null && width > 0) setWidth(i, width * scale);
			}
			// When code 160 has no sequence, its width is taken from the descriptor entry for 160
			// directly.
			if (encoding.getCharSeq(160) == null) {
				setWidth(160, scale * desc.getWidth(160));
			}
		}
	}

	void setFontFile(Matrix m) {
		fontFile = m;
	}

	Matrix getFontFile() {
		return fontFile;
	}

	PdfObject getDictionary() {
		return dictionary;
	}

	boolean hasCharProc(int charCode) {
		// -1 is the fill value for codes with no char proc width. The code must be 0 to 255 once
		// the array exists.
		return charProcWidths == null ? false : charProcWidths[charCode] != -1;
	}

	float getCharProcWidth(int charCode) {
		// Falls back to the defaultWidth field, already scaled, rather than to the encoding's
		// default width used by getWidth.
		return charProcWidths == null || charProcWidths[charCode] == -1 ? defaultWidth : charProcWidths[charCode];
	}

}
