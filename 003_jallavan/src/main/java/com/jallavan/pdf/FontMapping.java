/*
 * Decodes single-byte PDF font codes into Unicode character sequences and holds the per-font
 * metrics (widths, ascent, descent, bold and italic flags) used while extracting text. Static
 * initializers run in textual order: first a table from glyph names to characters, then four
 * 256-entry encoding arrays filled from octal-keyed property resources through that table, then
 * shared no-op and Type 3 mappings. Factory methods pick a base encoding array by name and wrap it
 * in a SingleByteEncoding. Callers can then layer a differences array (setDifferences, then
 * applyDifferences), AFM data (applyAfmInfo) and explicit widths (applyWidths) on top. Widths and
 * ascent/descent are multiplied by glyphScale when they are stored, so the scale must be set
 * before them.
 */
package com.jallavan.pdf;

import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.pdf.afm.AfmInfo;
import com.jallavan.pdf.afm.AfmInfoFactory;
import com.jallavan.pdf.fonts.Encoding;
import com.jallavan.pdf.fonts.SingleByteEncoding;
import com.jallavan.util.IntMap;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
 * Cache of information used to decode byte values into Unicode character sequences
 * This class processes Encoding dictionaries and character difference mappings.
 */
public class FontMapping implements Font {

    /**
     * Class object for this type, filled lazily through loadClass on first use; both the logger
     * setup and resource loading go through it, so whichever runs first sets it.
     */
    static Class selfClass;

    /**
     * Built during class initialization, before any static block below, so every later initializer
     * can log through it.
     */
    private static final Log log = LoggingRegistry.getLog(selfClass != null ? selfClass : (selfClass = loadClass("com.jallavan.pdf.FontMapping")));
    /**
     * Read once at class initialization; a log level changed later is not seen by the debug checks
     * in this class.
     */
    private static final boolean debugEnabled = log.isDebugEnabled();

    public static final int ONE_BYTE = 1;
    public static final int TWO_BYTE = 2;

    /**
     * Shared zero-length array; it backs EMPTY_CHAR_SEQ and is stored under /.notdef, so nothing
     * may write into it.
     */
    private static final char[] emptyChars = new char[0];
    /**
     * One shared sequence used for codes whose glyph name resolved to nothing in applyDifferences,
     * and returned for every code by the Type 3 mapping.
     */
    public static final CharacterSeq EMPTY_CHAR_SEQ = new CharacterSeq(emptyChars);

    /**
     * Each of these arrays is indexed by byte code 0..255; a slot holds the characters for that
     * code, or null if the encoding defines nothing there.
     */
    private static final CharacterSeq[] standardEncodingSeqs = new CharacterSeq[256];
    private static final CharacterSeq[] macRomanEncodingSeqs = new CharacterSeq[256];
    private static final CharacterSeq[] winAnsiEncodingSeqs = new CharacterSeq[256];
    private static final CharacterSeq[] macExpertEncodingSeqs = new CharacterSeq[256];
    /**
     * No static block in this class fills this array; buildFontMapping hands it out when the
     * requested encoding name is unknown or null.
     */
    private static final CharacterSeq[] fallbackEncodingSeqs = new CharacterSeq[256];

    /**
     * Keys are glyph names with their leading slash, such as "/comma"; values are the characters
     * that glyph stands for. Alias entries below share the same char[] instance as their base
     * entry.
     */
    private static final HashMap charsByGlyphName = new HashMap();
    /**
     * Encoding name to the String[] of glyph names by byte code that loadEncodingProps returns for
     * that encoding.
     */
    private static final Map encodingNameMappings = new HashMap();
    /**
     * Registered before the arrays are filled; the map holds references to the arrays, so the
     * later filling in the glyph-table block shows through it.
     */
    private static Map encodingSeqsByName;
    /**
     * Used in applyDifferences only when Type 3 derivation is on: group 1 of a match is parsed as
     * base 16 and looked up in codeToChars.
     */
    private static final Pattern hexGlyphPattern = Pattern.compile("");
    /**
     * Searched in a charproc's content; group 1 of the first match is parsed as that glyph's
     * width.
     */
    private static final Pattern charProcWidthPattern = Pattern.compile("");

    static {
        // Only these four names count as supported encodings; lookupEncodingSeqs and
        // isSupportedEncoding answer from this map.
        Map m = new HashMap();
        m.put("/StandardEncoding", standardEncodingSeqs);
        m.put("/MacRomanEncoding", macRomanEncodingSeqs);
        m.put("/WinAnsiEncoding", winAnsiEncodingSeqs);
        m.put("/MacExpertEncoding", macExpertEncodingSeqs);
        encodingSeqsByName = Collections.unmodifiableMap(m);
    }

    /**
     * Identity table for the derived hex glyph names in applyDifferences: code 65 maps to {'A'},
     * code 32 to {' '}.
     */
    private static final IntMap codeToChars = new IntMap(256);
    static {
        int i;
        // Fills every key 0..255, so a parsed hex value in that range always finds an entry; a
        // value of 256 or more finds none.
        for (i = 0; i < 256; i++) {
            codeToChars.put(i, new char[]{(char) i});
        }
    }

    /**
     * Character sequences for glyph names.
     */
    static {
        try {
            // An entry with an empty char[] is still present here, but getDefaultCharactersForName
            // treats length 0 like a missing key and asks Encodings.forName instead, so only
            // entries with characters are answered from this table.
            charsByGlyphName.put("/0", new char[]{'0'});
            charsByGlyphName.put("/1", new char[]{'1'});
            charsByGlyphName.put("/2", new char[]{'2'});
            charsByGlyphName.put("/3", new char[]{'3'});
            charsByGlyphName.put("/4", new char[]{'4'});
            charsByGlyphName.put("/5", new char[]{'5'});
            charsByGlyphName.put("/6", new char[]{'6'});
            charsByGlyphName.put("/7", new char[]{'7'});
            charsByGlyphName.put("/8", new char[]{'8'});
            charsByGlyphName.put("/9", new char[]{'9'});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Aacute", new char[]{});
            charsByGlyphName.put("/Abreve", new char[]{});
            charsByGlyphName.put("/Acircumflex", new char[]{});
            charsByGlyphName.put("/Adieresis", new char[]{});
            charsByGlyphName.put("/Agrave", new char[]{});
            charsByGlyphName.put("/Aogonek", new char[]{});
            charsByGlyphName.put("/Aring", new char[]{});
            charsByGlyphName.put("/Atilde", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Cacute", new char[]{});
            charsByGlyphName.put("/Ccaron", new char[]{});
            charsByGlyphName.put("/Ccedilla", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Dcaron", new char[]{});
            charsByGlyphName.put("/Dcroat", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Eacute", new char[]{});
            charsByGlyphName.put("/Ecaron", new char[]{});
            charsByGlyphName.put("/Ecircumflex", new char[]{});
            charsByGlyphName.put("/Edieresis", new char[]{});
            charsByGlyphName.put("/Egrave", new char[]{});
            charsByGlyphName.put("/Eogonek", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Euro", new char[]{});
            charsByGlyphName.put("/euro", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Iacute", new char[]{});
            charsByGlyphName.put("/Icircumflex", new char[]{});
            charsByGlyphName.put("/Idieresis", new char[]{});
            charsByGlyphName.put("/Igrave", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Lacute", new char[]{});
            charsByGlyphName.put("/Lcaron", new char[]{});
            charsByGlyphName.put("/Lslash", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Nacute", new char[]{});
            charsByGlyphName.put("/Ncaron", new char[]{});
            charsByGlyphName.put("/Ntilde", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Oacute", new char[]{});
            charsByGlyphName.put("/Ocircumflex", new char[]{});
            charsByGlyphName.put("/Odieresis", new char[]{});
            charsByGlyphName.put("/Ograve", new char[]{});
            charsByGlyphName.put("/Ohungarumlaut", new char[]{});
            charsByGlyphName.put("/Oslash", new char[]{});
            charsByGlyphName.put("/Otilde", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Racute", new char[]{});
            charsByGlyphName.put("/Rcaron", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Sacute", new char[]{});
            charsByGlyphName.put("/Scaron", new char[]{});
            charsByGlyphName.put("/Scedilla", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Tcaron", new char[]{});
            charsByGlyphName.put("/Tcommaaccent", new char[]{});
            charsByGlyphName.put("/Thorn", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Uacute", new char[]{});
            charsByGlyphName.put("/Ucircumflex", new char[]{});
            charsByGlyphName.put("/Udieresis", new char[]{});
            charsByGlyphName.put("/Ugrave", new char[]{});
            charsByGlyphName.put("/Uhungarumlaut", new char[]{});
            charsByGlyphName.put("/Uring", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Yacute", new char[]{});
            charsByGlyphName.put("/Ydieresis", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/Zacute", new char[]{});
            charsByGlyphName.put("/Zcaron", new char[]{});
            charsByGlyphName.put("/Zdotaccent", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/aacute", new char[]{});
            charsByGlyphName.put("/abreve", new char[]{});
            charsByGlyphName.put("/acircumflex", new char[]{});
            charsByGlyphName.put("/acute", new char[]{});
            charsByGlyphName.put("/adieresis", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/agrave", new char[]{});
            charsByGlyphName.put("/ampersand", new char[]{});
            charsByGlyphName.put("/&", new char[]{});
            charsByGlyphName.put("/'", new char[]{});
            charsByGlyphName.put("/aogonek", new char[]{});
            charsByGlyphName.put("/aring", new char[]{});
            charsByGlyphName.put("/asciicircum", new char[]{});
            charsByGlyphName.put("/asciitilde", new char[]{});
            charsByGlyphName.put("/asterisk", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/atilde", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/backslash", new char[]{});
            charsByGlyphName.put("/bar", new char[]{});
            charsByGlyphName.put("/braceleft", new char[]{});
            charsByGlyphName.put("/braceright", new char[]{});
            charsByGlyphName.put("/bracketleft", new char[]{});
            charsByGlyphName.put("/bracketright", new char[]{});
            charsByGlyphName.put("/breve", new char[]{});
            charsByGlyphName.put("/brokenbar", new char[]{});
            charsByGlyphName.put("/bullet", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/cacute", new char[]{});
            charsByGlyphName.put("/caron", new char[]{});
            charsByGlyphName.put("/ccaron", new char[]{});
            charsByGlyphName.put("/ccedilla", new char[]{});
            charsByGlyphName.put("/cedilla", new char[]{});
            charsByGlyphName.put("/cent", new char[]{});
            charsByGlyphName.put("/circumflex", new char[]{});
            charsByGlyphName.put("/colon", new char[]{});
            charsByGlyphName.put("/:", new char[]{});
            // Both the spelled-out name and the literal punctuation name map to the same comma
            // character.
            charsByGlyphName.put("/comma", new char[]{','});
            charsByGlyphName.put("/,", new char[]{','});
            charsByGlyphName.put("/copyright", new char[]{});
            charsByGlyphName.put("/currency", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/dagger", new char[]{});
            charsByGlyphName.put("/daggerdbl", new char[]{});
            charsByGlyphName.put("/-", new char[]{});
            charsByGlyphName.put("/degree", new char[]{});
            charsByGlyphName.put("/dcaron", new char[]{});
            charsByGlyphName.put("/dcroat", new char[]{});
            charsByGlyphName.put("/dieresis", new char[]{});
            charsByGlyphName.put("/divide", new char[]{});
            charsByGlyphName.put("/dollar", new char[]{});
            charsByGlyphName.put("/dotaccent", new char[]{});
            charsByGlyphName.put("/dotlessi", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/eacute", new char[]{});
            charsByGlyphName.put("/ecaron", new char[]{});
            charsByGlyphName.put("/ecircumflex", new char[]{});
            charsByGlyphName.put("/edieresis", new char[]{});
            charsByGlyphName.put("/egrave", new char[]{});
            // Digit names carry their character directly; the inferior, oldstyle and superior
            // variants below share these arrays.
            charsByGlyphName.put("/eight", new char[]{'8'});
            charsByGlyphName.put("/ellipsis", new char[]{});
            charsByGlyphName.put("/emdash", new char[]{});
            charsByGlyphName.put("/endash", new char[]{});
            charsByGlyphName.put("/eogonek", new char[]{});
            charsByGlyphName.put("/equal", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/exclam", new char[]{});
            charsByGlyphName.put("/exclamdown", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/five", new char[]{'5'});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/florin", new char[]{});
            charsByGlyphName.put("/four", new char[]{'4'});
            charsByGlyphName.put("/fraction", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/germandbls", new char[]{});
            charsByGlyphName.put("/grave", new char[]{});
            charsByGlyphName.put("/greater", new char[]{});
            charsByGlyphName.put("/guillemotleft", new char[]{});
            charsByGlyphName.put("/guillemotright", new char[]{});
            charsByGlyphName.put("/guilsinglleft", new char[]{});
            charsByGlyphName.put("/guilsinglright", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/hungarumlaut", new char[]{});
            charsByGlyphName.put("/hyphen", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/iacute", new char[]{});
            charsByGlyphName.put("/icircumflex", new char[]{});
            charsByGlyphName.put("/idieresis", new char[]{});
            charsByGlyphName.put("/igrave", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/lacute", new char[]{});
            charsByGlyphName.put("/lcaron", new char[]{});
            charsByGlyphName.put("/less", new char[]{});
            charsByGlyphName.put("/logicalnot", new char[]{});
            charsByGlyphName.put("/lslash", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/macron", new char[]{});
            charsByGlyphName.put("/minus", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/multiply", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/nacute", new char[]{});
            charsByGlyphName.put("/ncaron", new char[]{});
            charsByGlyphName.put("/nine", new char[]{'9'});
            charsByGlyphName.put("/ntilde", new char[]{});
            charsByGlyphName.put("/numbersign", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/oacute", new char[]{});
            charsByGlyphName.put("/ocircumflex", new char[]{});
            charsByGlyphName.put("/odieresis", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/ogonek", new char[]{});
            charsByGlyphName.put("/ograve", new char[]{});
            charsByGlyphName.put("/ohungarumlaut", new char[]{});
            charsByGlyphName.put("/one", new char[]{'1'});
            charsByGlyphName.put("/onehalf", new char[]{});
            charsByGlyphName.put("/onequarter", new char[]{});
            charsByGlyphName.put("/onesuperior", new char[]{});
            charsByGlyphName.put("/ordfeminine", new char[]{});
            charsByGlyphName.put("/ordmasculine", new char[]{});
            charsByGlyphName.put("/oslash", new char[]{});
            charsByGlyphName.put("/otilde", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/paragraph", new char[]{});
            charsByGlyphName.put("/parenleft", new char[]{});
            charsByGlyphName.put("/parenright", new char[]{});
            charsByGlyphName.put("/percent", new char[]{});
            charsByGlyphName.put("/period", new char[]{});
            charsByGlyphName.put("/.", new char[]{});
            charsByGlyphName.put("/periodcentered", new char[]{});
            charsByGlyphName.put("/perthousand", new char[]{});
            charsByGlyphName.put("/plus", new char[]{});
            charsByGlyphName.put("/+", new char[]{});
            charsByGlyphName.put("/plusminus", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/question", new char[]{});
            charsByGlyphName.put("/?", new char[]{});
            charsByGlyphName.put("/questiondown", new char[]{});
            charsByGlyphName.put("/quotedbl", new char[]{});
            charsByGlyphName.put("/\"", new char[]{});
            charsByGlyphName.put("/quotedblbase", new char[]{});
            charsByGlyphName.put("/quotedblleft", new char[]{});
            charsByGlyphName.put("/quotedblright", new char[]{});
            charsByGlyphName.put("/quoteleft", new char[]{});
            charsByGlyphName.put("/quoteright", new char[]{});
            charsByGlyphName.put("/quotesinglbase", new char[]{});
            charsByGlyphName.put("/quotesingle", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/racute", new char[]{});
            charsByGlyphName.put("/rcaron", new char[]{});
            charsByGlyphName.put("/registered", new char[]{});
            charsByGlyphName.put("/ring", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/sacute", new char[]{});
            charsByGlyphName.put("/scaron", new char[]{});
            charsByGlyphName.put("/scedilla", new char[]{});
            charsByGlyphName.put("/section", new char[]{});
            charsByGlyphName.put("/semicolon", new char[]{});
            charsByGlyphName.put("/;", new char[]{});
            charsByGlyphName.put("/seven", new char[]{'7'});
            charsByGlyphName.put("", new char[]{'6'});
            charsByGlyphName.put("/slash", new char[]{});
            charsByGlyphName.put("/space", new char[]{});
            charsByGlyphName.put("/sterling", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/tcaron", new char[]{});
            charsByGlyphName.put("/tcommaaccent", new char[]{});
            charsByGlyphName.put("/thorn", new char[]{});
            charsByGlyphName.put("/three", new char[]{'3'});
            charsByGlyphName.put("/threequarters", new char[]{});
            charsByGlyphName.put("/threesuperior", new char[]{});
            charsByGlyphName.put("/tilde", new char[]{});
            charsByGlyphName.put("/trademark", new char[]{});
            charsByGlyphName.put("/two", new char[]{'2'});
            charsByGlyphName.put("/twosuperior", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/uacute", new char[]{});
            charsByGlyphName.put("/ucircumflex", new char[]{});
            charsByGlyphName.put("/udieresis", new char[]{});
            charsByGlyphName.put("/ugrave", new char[]{});
            charsByGlyphName.put("/uhungarumlaut", new char[]{});
            charsByGlyphName.put("/underscore", new char[]{});
            charsByGlyphName.put("/uring", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/yacute", new char[]{});
            charsByGlyphName.put("/ydieresis", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("/zacute", new char[]{});
            charsByGlyphName.put("/zcaron", new char[]{});
            charsByGlyphName.put("/zdotaccent", new char[]{});
            charsByGlyphName.put("/zero", new char[]{'0'});
            // special character components
            charsByGlyphName.put("/AEsmall", charsByGlyphName.get(""));
            // Each variant reuses the char[] of its base entry, so the base must already have been
            // put above; if the base key is missing, get returns null and the variant then falls
            // through to Encodings.forName on lookup.
            charsByGlyphName.put("/Aacutesmall", charsByGlyphName.get("/Aacute"));
            charsByGlyphName.put("/Acircumflexsmall", charsByGlyphName.get("/Acircumflex"));
            charsByGlyphName.put("/Acutesmall", charsByGlyphName.get("/acute"));
            charsByGlyphName.put("/Adieresissmall", charsByGlyphName.get("/Adieresis"));
            charsByGlyphName.put("/Agravesmall", charsByGlyphName.get("/Agrave"));
            charsByGlyphName.put("/Aringsmall", charsByGlyphName.get("/Aring"));
            charsByGlyphName.put("/Asmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Atildesmall", charsByGlyphName.get("/Atilde"));
            charsByGlyphName.put("/Brevesmall", charsByGlyphName.get("/breve"));
            charsByGlyphName.put("/Bsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Caronsmall", charsByGlyphName.get("/caron"));
            charsByGlyphName.put("/Ccedillasmall", charsByGlyphName.get("/Ccedilla"));
            charsByGlyphName.put("/Cedillasmall", charsByGlyphName.get("/cedilla"));
            charsByGlyphName.put("/Circumflexsmall", charsByGlyphName.get("/circumflex"));
            charsByGlyphName.put("/Csmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Dieresissmall", charsByGlyphName.get("/dieresis"));
            charsByGlyphName.put("/Dotaccentsmall", charsByGlyphName.get("/dotaccent"));
            charsByGlyphName.put("/Dsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Eacutesmall", charsByGlyphName.get("/Eacute"));
            charsByGlyphName.put("/Ecircumflexsmall", charsByGlyphName.get("/Ecircumflex"));
            charsByGlyphName.put("/Edieresissmall", charsByGlyphName.get("/Edieresis"));
            charsByGlyphName.put("/Egravesmall", charsByGlyphName.get("/Egrave"));
            charsByGlyphName.put("/Esmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Ethsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Fsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Gravesmall", charsByGlyphName.get("/grave"));
            charsByGlyphName.put("/Gsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Hsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Hungarumlautsmall", charsByGlyphName.get("/hungarumlaut"));
            charsByGlyphName.put("/Iacutesmall", charsByGlyphName.get("/Iacute"));
            charsByGlyphName.put("/Icircumflexsmall", charsByGlyphName.get("/Icircumflex"));
            charsByGlyphName.put("/Idieresissmall", charsByGlyphName.get("/Idieresis"));
            charsByGlyphName.put("/Igravesmall", charsByGlyphName.get("/Igrave"));
            charsByGlyphName.put("/Ismall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Jsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Ksmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Lslashsmall", charsByGlyphName.get("/Lslash"));
            charsByGlyphName.put("/Lsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Macronsmall", charsByGlyphName.get("/macron"));
            charsByGlyphName.put("/Msmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Nsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Ntildesmall", charsByGlyphName.get("/Ntilde"));
            charsByGlyphName.put("/OEsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Oacutesmall", charsByGlyphName.get("/Oacute"));
            charsByGlyphName.put("/Ocircumflexsmall", charsByGlyphName.get("/Ocircumflex"));
            charsByGlyphName.put("/Odieresissmall", charsByGlyphName.get("/Odieresis"));
            charsByGlyphName.put("/Ogoneksmall", charsByGlyphName.get("/ogonek"));
            charsByGlyphName.put("/Ogravesmall", charsByGlyphName.get("/Ograve"));
            charsByGlyphName.put("/Oslashsmall", charsByGlyphName.get("/Oslash"));
            charsByGlyphName.put("/Osmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Otildesmall", charsByGlyphName.get("/Otilde"));
            charsByGlyphName.put("/Psmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Qsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Ringsmall", charsByGlyphName.get("/ring"));
            charsByGlyphName.put("/Rsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Scaronsmall", charsByGlyphName.get("/Scaron"));
            charsByGlyphName.put("/Ssmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Thornsmall", charsByGlyphName.get("/Thorn"));
            // The small tilde shares the array of the ASCII tilde, not of the accent entry.
            charsByGlyphName.put("/Tildesmall", charsByGlyphName.get("/asciitilde"));
            charsByGlyphName.put("/Tsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Uacutesmall", charsByGlyphName.get("/Uacute"));
            charsByGlyphName.put("/Ucircumflexsmall", charsByGlyphName.get("/Ucircumflex"));
            charsByGlyphName.put("/Udieresissmall", charsByGlyphName.get("/Udieresis"));
            charsByGlyphName.put("/Ugravesmall", charsByGlyphName.get("/Ugrave"));
            charsByGlyphName.put("/Usmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Vsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Wsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Xsmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Yacutesmall", charsByGlyphName.get("/Yacute"));
            charsByGlyphName.put("/Ydieresissmall", charsByGlyphName.get("/Ydieresis"));
            charsByGlyphName.put("/Ysmall", charsByGlyphName.get(""));
            charsByGlyphName.put("/Zcaronsmall", charsByGlyphName.get("/Zcaron"));
            charsByGlyphName.put("", charsByGlyphName.get(""));
            charsByGlyphName.put("/ampersandsmall", charsByGlyphName.get("/ampersand"));
            charsByGlyphName.put("/asuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/bsuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/centinferior", charsByGlyphName.get("/cent"));
            charsByGlyphName.put("/centoldstyle", charsByGlyphName.get("/cent"));
            charsByGlyphName.put("/centsuperior", charsByGlyphName.get("/cent"));
            charsByGlyphName.put("/colon", charsByGlyphName.get("/colon"));
            charsByGlyphName.put("/colonmonetary", charsByGlyphName.get("/colon"));
            charsByGlyphName.put("/comma", charsByGlyphName.get("/comma"));
            charsByGlyphName.put("/commainferior", charsByGlyphName.get("/comma"));
            charsByGlyphName.put("/commasuperior", charsByGlyphName.get("/comma"));
            charsByGlyphName.put("/dollarinferior", charsByGlyphName.get("/dollar"));
            charsByGlyphName.put("/dollaroldstyle", charsByGlyphName.get("/dollar"));
            charsByGlyphName.put("/dollarsuperior", charsByGlyphName.get("/dollar"));
            charsByGlyphName.put("/dsuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/eightinferior", charsByGlyphName.get("/eight"));
            charsByGlyphName.put("/eightoldstyle", charsByGlyphName.get("/eight"));
            charsByGlyphName.put("/eightsuperior", charsByGlyphName.get("/eight"));
            charsByGlyphName.put("/esuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/exclamdownsmall", charsByGlyphName.get("/exclamdown"));
            charsByGlyphName.put("/exlamsmall", charsByGlyphName.get("/exclam"));
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", new char[]{});
            charsByGlyphName.put("", charsByGlyphName.get(""));
            // Dash variants all decode to whatever /hyphen holds, so a change to /hyphen changes
            // them too.
            charsByGlyphName.put("/figuredash", charsByGlyphName.get("/hyphen"));
            charsByGlyphName.put("/fiveeighths", new char[]{});
            charsByGlyphName.put("/fiveinferior", charsByGlyphName.get("/five"));
            charsByGlyphName.put("/fiveoldstyle", charsByGlyphName.get("/five"));
            charsByGlyphName.put("/fivesuperior", charsByGlyphName.get("/five"));
            charsByGlyphName.put("", charsByGlyphName.get(""));
            charsByGlyphName.put("/fourinferior", charsByGlyphName.get("/four"));
            charsByGlyphName.put("/fouroldstyle", charsByGlyphName.get("/four"));
            charsByGlyphName.put("/foursuperior", charsByGlyphName.get("/four"));
            charsByGlyphName.put("/fraction", charsByGlyphName.get("/fraction"));
            charsByGlyphName.put("/hyphen", charsByGlyphName.get("/hyphen"));
            charsByGlyphName.put("/hypheninferior", charsByGlyphName.get("/hyphen"));
            charsByGlyphName.put("/hyphensuperior", charsByGlyphName.get("/hyphen"));
            charsByGlyphName.put("/isuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/lsuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/msuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/nineinferior", charsByGlyphName.get(""));
            charsByGlyphName.put("/nineoldstyle", charsByGlyphName.get("/nine"));
            charsByGlyphName.put("/ninesuperior", charsByGlyphName.get("/nine"));
            charsByGlyphName.put("/nsuperior", charsByGlyphName.get(""));
            // The one-dot leader decodes as a period.
            charsByGlyphName.put("/onedotenleader", charsByGlyphName.get("/period"));
            charsByGlyphName.put("/oneeighth", new char[]{});
            charsByGlyphName.put("/onefitted", charsByGlyphName.get("/one"));
            charsByGlyphName.put("/onehalf", charsByGlyphName.get("/onehalf"));
            charsByGlyphName.put("/oneinferior", charsByGlyphName.get("/one"));
            charsByGlyphName.put("/oneoldstyle", charsByGlyphName.get("/one"));
            charsByGlyphName.put("/onequarter", charsByGlyphName.get("/onequarter"));
            charsByGlyphName.put("/onesuperior", charsByGlyphName.get("/one"));
            charsByGlyphName.put("/onethird", new char[]{});
            charsByGlyphName.put("/osuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/parenleftinferior", charsByGlyphName.get("/parenleft"));
            charsByGlyphName.put("/perenleftsuperior", charsByGlyphName.get("/parenleft"));
            charsByGlyphName.put("/parenrightinferior", charsByGlyphName.get("/parenright"));
            charsByGlyphName.put("/parenrightsuperior", charsByGlyphName.get("/parenright"));
            charsByGlyphName.put("/period", charsByGlyphName.get("/period"));
            charsByGlyphName.put("/periodinferior", charsByGlyphName.get("/period"));
            charsByGlyphName.put("/periodsuperior", charsByGlyphName.get("/period"));
            charsByGlyphName.put("/questiondownsmall", charsByGlyphName.get("/questiondown"));
            charsByGlyphName.put("/questionsmall", charsByGlyphName.get("/question"));
            charsByGlyphName.put("/rsuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/rupiah", new char[]{});
            charsByGlyphName.put("/semicolon", charsByGlyphName.get("/semicolon"));
            charsByGlyphName.put("/seveneighths", new char[]{});
            charsByGlyphName.put("/seveninferior", charsByGlyphName.get("/seven"));
            charsByGlyphName.put("/sevenoldstyle", charsByGlyphName.get("/seven"));
            charsByGlyphName.put("/sevensuperior", charsByGlyphName.get("/seven"));
            charsByGlyphName.put("/sixinferior", charsByGlyphName.get(""));
            charsByGlyphName.put("/sixoldstyle", charsByGlyphName.get(""));
            charsByGlyphName.put("/sixsuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/space", charsByGlyphName.get("/space"));
            charsByGlyphName.put("/ssuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/threeeighths", new char[]{});
            charsByGlyphName.put("/threeinferior", charsByGlyphName.get("/three"));
            charsByGlyphName.put("/threeoldstyle", charsByGlyphName.get("/three"));
            // Three quarters is aliased to the array of /three here, replacing the entry put for
            // it earlier.
            charsByGlyphName.put("/threequarters", charsByGlyphName.get("/three"));
            // A three-quarter em dash decodes the same as a hyphen.
            charsByGlyphName.put("/threequarteremdash", charsByGlyphName.get("/hyphen"));
            charsByGlyphName.put("/threesuperior", charsByGlyphName.get("/three"));
            charsByGlyphName.put("/tsuperior", charsByGlyphName.get(""));
            charsByGlyphName.put("/twodotenleader", new char[]{});
            charsByGlyphName.put("/twoinferior", charsByGlyphName.get("/two"));
            charsByGlyphName.put("/twooldstyle", charsByGlyphName.get("/two"));
            charsByGlyphName.put("/twosuperior", charsByGlyphName.get("/two"));
            charsByGlyphName.put("/twothirds", new char[]{});
            charsByGlyphName.put("/zeroinferior", charsByGlyphName.get("/zero"));
            charsByGlyphName.put("/zerooldstyle", charsByGlyphName.get("/zero"));
            charsByGlyphName.put("/zerosuperior", charsByGlyphName.get("/zero"));
            // Stored as the shared empty array; since its length is 0, getDefaultCharactersForName
            // still asks Encodings.forName for this name.
            charsByGlyphName.put("/.notdef", emptyChars);

            // build encodings
            encodingNameMappings.put("/StandardEncoding", loadEncodingProps(standardEncodingSeqs, "stdEncMapping.props"));
            // Each loadEncodingProps call fills the given array in place and returns the glyph
            // names by code; it needs the glyph table above complete, because every name is
            // resolved through getDefaultCharactersForName at this point.
            encodingNameMappings.put("/MacRomanEncoding", loadEncodingProps(macRomanEncodingSeqs, "macRomanEncMapping.props"));
            encodingNameMappings.put("/WinAnsiEncoding", loadEncodingProps(winAnsiEncodingSeqs, "winAnsiEncMapping.props"));
            encodingNameMappings.put("/MacExpertEncoding", loadEncodingProps(macExpertEncodingSeqs, "macExpertMapping.props"));
        } catch (Throwable t) {
            // Any Throwable, including a non-octal key or a code past 255 in a resource, is logged
            // instead of failing class initialization; arrays not yet filled stay empty and decode
            // to nothing.
            log.error("An error occurred building up character encoding mappings for decoding PDF text: ", t);
        }
    }

    /**
     * Standard encoding, no custom name, no subtype; used for fonts that describe no encoding of
     * their own.
     */
    public static FontMapping buildFallbackMapping(PDFObjRef ref, String pdfFontId, String fontName, String origin) {
        return buildFontMapping("/StandardEncoding", null, ref, pdfFontId, fontName, null, origin);
    }

    // identity mapping; uses the encoding name "Identity" (no slash)
    static FontMapping buildIdentityMapping(PDFObjRef fontRef, String pdfFontId, String fontName, String subtype, String origin) {
        // The encoding array is empty, and the subclass returns null for every code instead of
        // consulting it, so callers can tell that codes need some other decoding.
        return new FontMapping(new SingleByteEncoding(new CharacterSeq[0], "Identity", null, pdfFontId, origin), fontRef, pdfFontId, fontName, subtype, origin) {
            // Returning null, unlike the Type 3 mapping below, signals that no text was decoded
            // for the code rather than that it decodes to nothing.
            public CharacterSeq getCharacterSeqForCode(int code) {
                return null;     // null, not the generic empty char seq
            }
        };
    }

    static {
        // Runs after the glyph table and encodings are built because static blocks run in textual
        // order; the field is assigned here before its declaration, which Java permits for a
        // simple assignment.
        noOpMapping = FontMapping.buildFallbackMapping(null, "/NO_OP_MAPPING", "NO_OP_MAPPING", "");
    }
    static final FontMapping noOpMapping;
    static final FontMapping type3Mapping;
    static {
        // Every code decodes to the shared empty sequence, so text in fonts given this mapping
        // yields no characters but the codes are still consumed.
        type3Mapping = new FontMapping(new SingleByteEncoding(new CharacterSeq[0], "", "", "", ""), null, "Useless Type 3 Font mapping", null, "", "") {
            public CharacterSeq getCharacterSeqForCode(int code) {
                return EMPTY_CHAR_SEQ;
            }
        };
    }

    /**
     * Fallback width in text-space units (glyph width times glyphScale); 0.55 equals 550 glyph
     * units at the default scale of 0.001.
     */
    public static final float DEFAULT_CHAR_WIDTH = 0.55f;
    /**
     * Glyph-space values; the constructor scales them, so a new mapping reports ascent 0.75 and
     * descent 0.25.
     */
    public static final float DEFAULT_ASCENT = 750f;
    public static final float DEFAULT_DESCENT = 250f;

    /**
     * Not read by any method in this class.
     */
    private static final byte[] emptyBytes = new byte[0];

    /**
     * Glyph names written by applyDifferences at the code they were assigned to; codes not named
     * by a differences array stay null.
     */
    private final String[] charNames = new String[256]; // names from the differences array, by char code
    private final PDFObjRef fontRef;
    private final String fontName;
    private final String origin;
    /**
     * Optional; when set it is asked first for each glyph name in applyDifferences, ahead of the
     * static table.
     */
    private CharNameResolver charResolver;
    private final String pdfFontId;
    /**
     * Stored already multiplied by glyphScale.
     */
    private float ascent = DEFAULT_ASCENT;
    private float descent = DEFAULT_DESCENT;
    /**
     * Set by setMetrics from the unscaled absolute values, so it is in glyph units, unlike ascent
     * and descent.
     */
    private float ascentDescentDiff;
    private boolean type3Flag = false;
    /**
     * Converts glyph-space numbers to text space; 0.001 means 1000 units per em. Read whenever a
     * width or metric is stored, so it applies only to later calls.
     */
    private float glyphScale = 0.001f;
    /**
     * Transform kept for callers through setExtraInfo and getExtraInfo; this class does not read
     * it otherwise.
     */
    private TransformMatrix extraInfo;
    /**
     * Created on the first charproc width found, filled with -1 to mean no width for that code.
     */
    private float[] charProcWidths;

    /**
     * Tri-state: null until derived from the font name or set from AFM data, after which the
     * cached value wins.
     */
    private Boolean bold = null;
    private Boolean italic = null;
    protected Encoding encoding;

    /**
     * Pending differences array: numbers set the next code, strings name glyphs for consecutive
     * codes; consumed and cleared by applyDifferences.
     */
    List differences;

    /**
     * Glyph name to charproc reference for Type 3 fonts; used only by applyDifferences and cleared
     * with the differences.
     */
    private Map charProcRefs;
    /**
     * Field initializers run before this body, so glyphScale is 0.001 when the default ascent and
     * descent are scaled here.
     */
    protected FontMapping(Encoding encoding, PDFObjRef fontRef, String pdfFontId, String fontName, String subtype, String origin) {
        this.encoding = encoding;
        this.fontRef = fontRef;
        this.pdfFontId = pdfFontId;
        this.fontName = fontName;
        this.origin = origin;
        setAscentDescent(DEFAULT_ASCENT, DEFAULT_DESCENT);
        // Sets type3Flag only for the exact subtype "/Type3"; a null subtype leaves it false.
        setSubtype(subtype);
    }

    public String getFontName() {
        return fontName;
    }

    /**
     * Derived once from the lowercased font name and cached, so "Helvetica-BoldOblique" gives
     * true; a value set earlier by applyAfmInfo is kept.
     */
    public boolean isBold() {
        if (bold == null) {
            bold = fontName.toLowerCase().indexOf("bold") > -1 ? Boolean.TRUE : Boolean.FALSE;
        }
        return bold;
    }

    /**
     * Same lazy scheme as isBold, matching "italic" in the lowercased font name; "Times-Italic"
     * gives true, "Helvetica-Oblique" gives false.
     */
    public boolean isItalic() {
        if (italic == null) {
            setItalic(fontName.toLowerCase().indexOf("italic") > -1);
        }
        return italic;
    }

    public void setItalic(boolean isItalic) {
        italic = isItalic ? Boolean.TRUE : Boolean.FALSE;
    }

    void setGlyphScale(float scale) {
        this.glyphScale = scale;
    }

    /**
     * Widths apply to consecutive codes starting at firstCh and are scaled by glyphScale: firstCh
     * 32 with [250, 333] sets code 32 to 0.25 and code 33 to 0.333 at the default scale.
     */
    void applyWidths(int firstCh, List charWidths) {
        int ix;
        for (int i = 0, sz = charWidths.size(); i < sz; i++) {
            ix = firstCh + i;
            // A non-number entry is logged and skipped; the code index still advances with i, so
            // later widths keep their positions.
            try {
                setCharWidth(ix, ((Number) charWidths.get(i)).floatValue() * glyphScale);
            } catch (ClassCastException e) {
                log.warn("Non-number width [" + charWidths.get(i).getClass().getName() + "] specified" +
                        " for character in font mapping " + pdfFontId + ", spacings may be incorrect (" + origin + ")");
                if (debugEnabled) log.debug("Stack:", e);
            }
        }
    }

    /**
     * Widths live in the encoding object, so mappings that share an encoding share widths too.
     */
    public float getDefaultCharWidth() {
        return encoding.getDefaultCharWidth();
    }

    void setDefaultCharWidth(float width) {
        encoding.setDefaultCharWidth(width);
    }

    void setCharWidth(int _char, float width) {
        encoding.setCharWidth(_char, width);
    }

    public float getCharWidth(int _char) {
        return encoding.getCharWidth(_char);
    }

    /**
     * Returns the raw array of the sequence, or null where the encoding holds nothing for the
     * code.
     */
    public char[] getCharSeqForCode(int _char) {
        CharacterSeq cs = encoding.getCharsForCode(_char);
        return cs == null ? null : cs.sequence;
    }

    public CharacterSeq getCharacterSeqForCode(int _char) {
        return encoding.getCharsForCode(_char);
    }

    public String getPdfFontId() {
        return pdfFontId;
    }
    
    /**
     * Signs are dropped before scaling, so a descent given as -250 is stored as positive 0.25 at
     * the default scale.
     */
    void setAscentDescent(float ascent, float descent) {
        setMetrics(Math.abs(ascent), Math.abs(descent));
    }

    /**
     * A zero leaves the current value in place, so a zero ascent or descent keeps the earlier
     * value, while the difference is still computed from the zero passed in.
     */
    private void setMetrics(float ascent, float descent) {
        if (ascent != 0) {
            this.ascent = ascent * glyphScale;
        }
        if (descent != 0) {
            this.descent = descent * glyphScale;
        }
        this.ascentDescentDiff = ascent - descent;
    }

    public float getAscent() {
        return ascent;
    }

    public float getDescent() {
        return descent;
    }

    /**
     * Stores the value as given, with no absolute value and no glyphScale applied, unlike
     * setAscentDescent.
     */
    void setAscent(float ascent) {
        this.ascent = ascent;
    }

    private void setSubtype(String subtype) {
        type3Flag = subtype != null && subtype.equals("/Type3");
    }

    /**
     * Static table first; a missing or empty entry is looked up in Encodings.forName, which may
     * itself return null for an unknown name.
     */
    public static char[] getDefaultCharactersForName(Object name) {
        char[] chars = (char[]) charsByGlyphName.get(name);
        // Where this table holds no characters for a name, Adobe's glyph list (Encodings) has them.
        return chars == null || chars.length == 0 ? Encodings.forName((String) name) : chars;
    }

    /**
     * Resolver first, since it may know font-specific names; a null from it falls through to the
     * shared table and then Encodings.
     */
    private char[] resolveChars(String charName) {
        if (charResolver != null) {
            char[] chars = charResolver.resolve(charName, fontName);
            if (chars != null) {
                return chars;
            }
        }
        return getDefaultCharactersForName(charName);
    }

    /**
     * Returns null when no AFM data exists for the name, so only fonts known to AfmInfoFactory are
     * built; both the encoding and the metrics are taken from the AFM data.
     */
    public static FontMapping buildStandardFont(String fontName, String origin) {
        AfmInfo afm = AfmInfoFactory.lookup(fontName);
        if (afm == null) return null;
        // has standard encoding
        FontMapping fm = FontMapping.buildFontMapping("/StandardEncoding", null, null, fontName, fontName, "/Type1", origin);
        fm.applyAfmInfo(afm, true, true);
        return fm;
    }

    /**
     *
     * @param encName The name of the encoding, i.e. /StandardEncoding
     * @return true if a CharacterSeq[] mapping is configured in this jar, false otherwise.
     */
    static boolean isSupportedEncoding(String encName) {
        // True only for the four names registered in encodingSeqsByName; null or any other name
        // gives false.
        CharacterSeq[] cac = lookupEncodingSeqs(encName);
        return cac != null;
    }

    /**
     * HashMap allows a null key, so a null name simply returns null here.
     */
    private static CharacterSeq[] lookupEncodingSeqs(String encName) {
        return (CharacterSeq[]) encodingSeqsByName.get(encName);
    }

    /**
     * Builds a FontMapping object using the base encoding specified in encName, if available. If no encoding is specified, or the
     * one specified is not supported, the fallback encoding sequences are used.
     * This method does not take into account any differences arrays in the font program.
     * @param encName the supplied encoding name, or null to use the fallback encoding sequences
     * @param ref a pdf object reference to the font dictionary
     * @return a FontMapping with a mapping that may be altered by differences arrays to set up char code to character sequence
     * mapping.
     */
    static FontMapping buildFontMapping(String encName, String customEncName, PDFObjRef ref, String pdfFontId, String fontName, String subtype, String origin) {
        // An unknown name logs a warning; a null name falls back silently because it just means no
        // encoding was given.
        CharacterSeq[] staticEncoding = lookupEncodingSeqs(encName);
        if (staticEncoding == null) {
            if (encName != null)
                log.warn("Found unsupported encoding name [" + encName + "] (" + origin);
            staticEncoding = fallbackEncodingSeqs;
        }
        FontMapping fm = new FontMapping(new SingleByteEncoding(staticEncoding, encName, customEncName, pdfFontId, origin), ref, pdfFontId, fontName, subtype, origin);
        // The constructor already sets the subtype, so this call gives the same flag again.
        fm.setSubtype(subtype);
        if (debugEnabled) log.debug("Built FontMapping with base encoding name '" + encName + "' for font " + fontName);

        return fm;
    }

    /**
     * Loads mappings for character codes from supplied properties file
     * @param seqs The CharacterSeq[] to load mappings into
     * @param mappingResource The name of the properties file containing the mapping
     */
    private static String[] loadEncodingProps(CharacterSeq[] seqs, String mappingResource) {
        // Keys are octal code strings and values glyph names: key "101" parses to code 65 and its
        // name fills slot 65 of both seqs and the returned names array.
        Properties props = new Properties();
        try {
            props.load((selfClass != null ? selfClass : (selfClass = loadClass("com.jallavan.pdf.FontMapping"))).getResourceAsStream(mappingResource));
        } catch (IOException e) {
            log.error("Could not load character mapping(" + mappingResource + "), encoded pdf text may not be decoded properly", e);
            // On a read error the mapping stays empty and the loop below does nothing, so the
            // encoding array stays all null.
            props.clear();
        }
        String code, charName;
        char[] mapChars;
        String[] charNames = new String[seqs.length];
        for (Iterator it = props.keySet().iterator(); it.hasNext(); ) {
            code = (String) it.next();
            charName = props.getProperty(code);
            // A code of 256 or more, or a non-octal key, throws here; the caller's static block
            // catches and logs it.
            int codeNum = Integer.parseInt(code, 8);
            charNames[codeNum] = charName;
            mapChars = getDefaultCharactersForName(charName);
            // A name that neither the table nor Encodings knows leaves the slot null, while its
            // name is still kept in charNames.
            if (mapChars == null) {
                log.warn("Error building encoding; null character array provided for (octal)char code: " + code + ", encoding: " + mappingResource);
            } else {
                seqs[codeNum] = new CharacterSeq(mapChars);
            }
        }
        return charNames;
    }

    /**
     * Combines the default Object text with the PDF font id and encoding name for log messages.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append('[').append(super.toString()).append("], font name (");
        buf.append(pdfFontId).append("), encoding (").append(encoding.getName()).append(')');
        return buf.toString();
    }

    public Encoding getEncoding() {
        return encoding;
    }

    void setCharResolver(CharNameResolver cnr) {
        charResolver = cnr;
    }

    /**
     * Only stores the arrays; nothing changes in the encoding until applyDifferences runs.
     */
    void setDifferences(List differences, Map charProcRefs) {
        this.differences = differences;
        this.charProcRefs = charProcRefs;
    }

    /**
     * Walks the differences array: a number sets the current code, each following name is assigned
     * to that code and the code advances. With [32 /space /exclam 65 /A], codes 32, 33 and 65 get
     * space, exclam and A. Codes other names don't touch keep their base-encoding characters.
     */
    void applyDifferences(PDFTextStreamCallback cb) throws IOException {
        // Also returns at once on a second call, since both lists are cleared at the end.
        if (differences == null || differences.size() == 0) return;
        SingleByteEncoding encoding = (SingleByteEncoding) this.encoding;
        // Called once before any code is reassigned in this loop.
        encoding.cloneEncoding();
        Matcher m;
        PDFObjRef charProcRef;
        PDFObj charProc;
        Float width;
        // Type 3 derivation (hex glyph names and charproc width parsing) is switched by the
        // callback's config.
        boolean derive = cb.getConfig().isDeriveType3Fonts();
        int ix = 0, sz = differences.size();
        Object o;
        for (int i = 0; i < sz; i++) {
            o = differences.get(i);
            if (o instanceof Number) {
                ix = ((Number) o).intValue();
                if (ix < 0) {
                    ix = 999; // negative codes are not valid byte codes; ignore the following range
                    if (debugEnabled) {
                        log.debug("Specified character code less than zero: " + o + ", ignoring next range of named characters.");
                    }
                }
            } else if (o instanceof String) {
                // Names for codes past 255 are discarded, and ix does not advance, so every name
                // until the next number is dropped; the 999 set for a negative code uses this
                // path.
                if (ix < 256) {
                    charNames[ix] = (String) o;
                    char[] chars = resolveChars(charNames[ix]);
                    // Only names that no resolver, table or Encodings entry knows are tried as hex
                    // names, and only when derivation is enabled.
                    if (chars == null && derive) {
                        m = hexGlyphPattern.matcher(charNames[ix]);
                        if (m.matches()) {
                            chars = (char[]) codeToChars.get(Integer.parseInt(m.group(1), 16));
                        }
                    }
                    if (chars == null) {
                        // An unknown name still consumes its code, so later names in the same run
                        // keep their positions; the code decodes to nothing rather than to its
                        // base-encoding character.
                        encoding.setCharsForCode(ix++, EMPTY_CHAR_SEQ);
                        if (debugEnabled) {
                            log.debug("No available character mapping for character name [" + o + "], while building font mapping [" + pdfFontId + ']');
                        }
                    } else {
                        // Charproc widths are looked up only for Type 3 fonts whose charproc
                        // references were supplied with the differences.
                        if (type3Flag && charProcRefs != null) {
                            if ((charProcRef = (PDFObjRef) charProcRefs.get(charNames[ix])) == null) {
                                if (debugEnabled)
                                    log.debug("No charproc available for character " + charNames[ix] + " in font " + pdfFontId + " (" + origin + ')');
                            } else {
                                // Widths are cached in the callback keyed by charproc reference,
                                // so a charproc shared by several fonts or codes is parsed once.
                                width = (Float) cb.getSharedObject(charProcRef);
                                if (width == null) {
                                    charProc = cb.getObjStream(charProcRef);
                                    if (charProc.getContent() == null) {
                                        log.warn("Could not load charproc object at [" + charProc.getKeyedString() + "] (" + origin + ')');
                                    } else if (charProc.getContent() instanceof ByteArrayOutputStream) {
                                        // Without derivation a missing cached width stays null and
                                        // no width is stored for this code.
                                        if (derive) {
                                            m = charProcWidthPattern.matcher(((ExposedByteArrayOutputStream) charProc.getContent()).getString());
                                            if (m.find()) {
                                                width = new Float(Float.parseFloat(m.group(1)));
                                                // Cached only when a width was parsed, so content
                                                // with no match is parsed again for the next code
                                                // that uses the same charproc.
                                                cb.putSharedObject(charProcRef, width);
                                            }
                                        }
                                    } else {
                                        log.warn("Invalid content in character proc object [" + charProc.getKeyedString() + "]: " + charProc.getContent().getClass().getName() + " (" + origin + ')');
                                    }
                                }
                                if (width != null) {
                                    if (charProcWidths == null) {
                                        // Allocated only when the first width is found; -1 marks
                                        // codes without a charproc width for hasCharProcWidth and
                                        // getCharProcWidth.
                                        charProcWidths = new float[256];
                                        Arrays.fill(charProcWidths, -1);
                                    }
                                    // Stored unscaled, as parsed from the charproc; this does not
                                    // touch the encoding's widths.
                                    charProcWidths[ix] = width.floatValue();
                                }
                            }
                        }
                        // Post-increment moves to the next code for the next name in the run.
                        encoding.setCharsForCode(ix++, new CharacterSeq(chars));
                    }
                } else {
                    if (debugEnabled) {
                        log.debug("Differences spec exceeded 255 character code limit, discarding named character: " + o + " (font name " + fontName + ')');
                    }
                }
            } else {
                if (debugEnabled) {
                    log.debug("Encountered object in differences array that is not a Number or String: '" + o + "' (font name " + fontName + ')');
                    ix++;
                }
            }
        }
        // Dropping both lists makes the method run once per mapping and releases the parsed
        // arrays.
        differences = null;
        charProcRefs = null;
    }

    /**
     * @return true for all simple fonts
     */
    public boolean isHorizontal() {
        return true;
    }

    boolean isType3() {
        return type3Flag;
    }

    /**
     * Bold and italic are taken from the AFM only when not yet decided and only towards true; AFM
     * data never clears a flag.
     */
    void applyAfmInfo(AfmInfo afm, boolean applyEncoding, boolean applyMetrics) {
        if (bold == null) {
            if (afm.isWeightBold())
                bold = Boolean.TRUE;
        }
        if (italic == null) {
            if (afm.isWeightItalic())
                setItalic(true);
        }
        float asc = afm.getAscent();
        float dsc = afm.getDescent();
        // Metrics are replaced only when both values differ from the defaults; an AFM ascent of
        // 750 keeps the current pair even if its descent differs.
        if (asc != DEFAULT_ASCENT && dsc != DEFAULT_DESCENT)
            setAscentDescent(asc, dsc);

        if (applyEncoding) {
            // Fills only codes with no characters yet, so the base encoding and earlier
            // differences take precedence over the AFM map.
            CharacterSeq[] seqs = afm.getCharacterMap();
            for (int i = 0, sz = seqs.length; i < sz; i++) {
                if (encoding.getCharsForCode(i) == null) {
                    encoding.setCharsForCode(i, seqs[i]);
                }
            }
        }
        if (applyMetrics) {
            // Widths are looked up by the first decoded character of each valid code, so codes
            // decoding to nothing get no AFM width.
            int[] vcc = encoding.getValidCharCodes();
            for (int i = 0, sz = vcc.length; i < sz; i++) {
                int code = vcc[i];
                CharacterSeq seq = encoding.getCharsForCode(code);
                if (seq != null && seq.sequence != null && seq.sequence.length != 0) {
                    Integer width = afm.getCharWidth(seq.sequence[0]);
                    // Zero, negative or missing AFM widths leave the current width; a width of 556
                    // becomes 0.556 at the default scale.
                    if (width != null && width.intValue() > 0)
                        setCharWidth(code, width.floatValue() * glyphScale);
                }
            }
        }
    }

    void setExtraInfo(TransformMatrix transformMatrix) {
        extraInfo = transformMatrix;
    }
    
    TransformMatrix getExtraInfo() {
        return extraInfo;
    }

    /**
     * Expects ix in 0..255 once the array exists.
     */
    boolean hasCharProcWidth(int ix) {
        return charProcWidths == null ? false : charProcWidths[ix] != -1;
    }

    float getCharProcWidth(int ix) {
        // With no charproc width for the code, the current ascent is returned in its place.
        if (charProcWidths == null || charProcWidths[ix] == -1) return ascent;
        return charProcWidths[ix];
    }

    /**
     * Turns the checked ClassNotFoundException into an error with the cause attached, so it can be
     * used from static initializers, which cannot throw checked exceptions.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
