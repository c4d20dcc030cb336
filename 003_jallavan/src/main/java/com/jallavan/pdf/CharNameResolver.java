/*
 * Parses a CFF font program into one record per font and turns its glyph names into characters.
 * The constructor does all parsing at once through CffReader, which walks the header, the Name,
 * Top DICT and String INDEXes, and then each font's Top DICT, charset and encoding. Any
 * RuntimeException while parsing leaves the resolver with no fonts, so later calls return null or
 * change nothing. Both applyEncoding and resolve pick a font with findFont and map names to
 * characters through charsForName, which caches each result per resolver. A name is looked up in
 * FontMapping first and otherwise taken apart by deriveChars.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.fonts.SingleByteEncoding;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads an embedded CFF font program (/FontFile3 with /Subtype /Type1C; Adobe Technical Note 5176):
 * the header, the Name, Top DICT and String INDEXes, and each font's charset and encoding. It gives
 * the font's glyph names, applies its built-in encoding to a SingleByteEncoding, and resolves the
 * glyph names of a /Differences array to characters. The data is read at once, because the array
 * passed in is a shared buffer that is reused by the next object read.
 */
public class CharNameResolver {

    /**
     * Read once when the class loads, so later changes to the log level do not affect this class.
     */
    private static final Log log = LoggingRegistry.getLog(CharNameResolver.class);
    private static final boolean debugEnabled = log.isDebugEnabled();

    /**
     * A shared empty array, so fonts is never null and the font loops simply find nothing.
     */
    private static final CffFont[] NO_FONTS = new CffFont[0];
    /**
     * Cached for names that give no characters; with it, a null from charsByName.get means only
     * "not looked up yet", so a miss is never computed twice.
     */
    private static final Object NO_CHARS = new Object();

    private final PDFObjRef ref;
    private final String source;
    private CffFont[] fonts = NO_FONTS;
    /**
     * Glyph name (without '/') to its char[] or NO_CHARS, shared by applyEncoding and resolve; it
     * gains one entry for each distinct name asked for.
     */
    private final HashMap charsByName = new HashMap();

    public CharNameResolver(byte[] cff, int off, int len, PDFObjRef ref, String source) {
        this.ref = ref;
        this.source = source;
        try {
            // CffReader signals malformed data with IllegalArgumentException, and card8 does so
            // for any read past the slice, so one catch covers every parse failure.
            fonts = new CffReader(cff, off, len).readFonts();
        } catch (RuntimeException e) {
            log.warn("Could not read CFF font data from obj [" + ref + "], glyph names of its font will not be resolved (" + source + ')', e);
            // Keeps fonts non-null and empty after a failure, so findFont returns null and every
            // later call is a no-op.
            fonts = NO_FONTS;
        }
    }

    /**
     * Puts the characters of the glyphs that the font's built-in encoding places at each code into
     * enc. Codes the font does not encode, and glyphs whose names give no characters, keep their
     * current mapping. A CID-keyed font has no encoding and changes nothing.
     */
    public void applyEncoding(SingleByteEncoding enc) {
        // A null name makes findFont return the first font that is not deleted.
        CffFont font = findFont(null);
        if (font == null || enc == null) return;
        if (font.codeToGid == null) {
            if (debugEnabled) log.debug("CFF font [" + font.name + "] from obj [" + ref + "] is CID-keyed and has no encoding to apply (" + source + ')');
            return;
        }
        // A CFF encoding covers the single-byte codes 0-255, matching codeToGid's length.
        for (int code = 0; code < 256; code++) {
            int gid = font.codeToGid[code];
            // Glyph id 0 means the code is not encoded (or .notdef), so it is skipped; the upper
            // bound guards ids outside the charset.
            if (gid > 0 && gid < font.glyphNames.length) {
                char[] chars = charsForName(font.glyphNames[gid]);
                if (chars != null) enc.setCharsForCode(code, new CharacterSeq(chars));
            }
        }
    }

    /**
     * @param glyphName a glyph name, with or without its leading '/' (e.g. "/Aacute")
     * @param fontName the font's name (e.g. "/ABCDEF+Minion"), choosing the font of a font set
     * @return the characters of the glyph, or null if the font has no glyph of that name or the
     * name gives no characters
     */
    public char[] resolve(String glyphName, String fontName) {
        CffFont font = findFont(fontName);
        // glyphNameSet is null for a CID-keyed font, whose charset holds no names, so such a font
        // resolves nothing.
        if (font == null || glyphName == null || font.glyphNameSet == null) return null;
        String name = glyphName.length() > 0 && glyphName.charAt(0) == '/' ? glyphName.substring(1) : glyphName;
        // Only names the font's charset really contains are resolved; a name FontMapping knows but
        // the font lacks still gives null.
        if (!font.glyphNameSet.contains(name)) return null;
        return charsForName(name);
    }

    /**
     * The characters that FontMapping's glyph table has for the name; a name it lacks is taken
     * apart as the Adobe Glyph List specification does: the part after the first '.' is dropped,
     * '_' joins components, and a component is a known name, "uni" with groups of four hex digits,
     * or "u" with four to six hex digits.
     */
    private char[] charsForName(String name) {
        if (name == null) return null;
        Object cached = charsByName.get(name);
        // A hit returns at once, either the cached array or null for NO_CHARS.
        if (cached != null) return cached == NO_CHARS ? null : (char[]) cached;

        // FontMapping is asked with the leading '/' that the names here do not carry.
        char[] chars = FontMapping.getDefaultCharactersForName('/' + name);
        // Derivation runs when FontMapping has no entry or an empty one; if it also fails, an
        // empty array from FontMapping is what gets cached and returned.
        if (chars == null || chars.length == 0) {
            char[] derived = deriveChars(name);
            if (derived != null) chars = derived;
        }
        charsByName.put(name, chars == null ? NO_CHARS : chars);
        return chars;
    }

    private static char[] deriveChars(String name) {
        // The suffix after the first '.' is a variant tag and is dropped; ".notdef" becomes empty
        // and gives null below.
        int dot = name.indexOf('.');
        if (dot >= 0) name = name.substring(0, dot);
        if (name.length() == 0) return null;
        StringBuffer buf = new StringBuffer();
        // Each '_'-separated part must resolve on its own; one part that fails makes the whole
        // name give null.
        String[] parts = name.split("_");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            char[] chars = FontMapping.getDefaultCharactersForName('/' + part);
            if (chars != null && chars.length > 0) {
                buf.append(chars);
            } else if (part.startsWith("uni") && part.length() > 3 && (part.length() - 3) % 4 == 0) {
                for (int p = 3; p < part.length(); p += 4) {
                    int cp = parseHex(part, p, p + 4);
                    // A group in the surrogate range D800-DFFF is rejected rather than appended as
                    // a lone surrogate.
                    if (cp < 0 || (cp >= 0xD800 && cp <= 0xDFFF)) return null;
                    buf.append((char) cp);
                }
            } else if (part.startsWith("u") && part.length() >= 5 && part.length() <= 7) {
                int cp = parseHex(part, 1, part.length());
                // Code points above 0x10FFFF or in the surrogate range give null;
                // Character.toChars would throw on the former.
                if (cp < 0 || (cp >= 0xD800 && cp <= 0xDFFF) || cp > 0x10FFFF) return null;
                buf.append(Character.toChars(cp));
            } else {
                return null;
            }
        }
        // Copies the built characters out of the StringBuffer into an exactly sized array.
        char[] ret = new char[buf.length()];
        buf.getChars(0, ret.length, ret, 0);
        return ret;
    }

    /**
     * Upper-case hex digits only, as glyph names use them; -1 for anything else.
     */
    private static int parseHex(String s, int start, int end) {
        // Lower-case digits give -1, so "uni00e9" is not decoded; at most six digits are parsed
        // here, so v cannot overflow.
        int v = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') v = v * 16 + (c - '0');
            else if (c >= 'A' && c <= 'F') v = v * 16 + (c - 'A' + 10);
            else return -1;
        }
        return v;
    }

    /**
     * The font of the set whose name is fontName (a leading '/' and a subset tag such as
     * "ABCDEF+" do not count), or else the first font.
     */
    private CffFont findFont(String fontName) {
        // Deleted fonts leave null slots, so the first non-null entry is the default.
        CffFont first = null;
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i] != null) {
                first = fonts[i];
                break;
            }
        }
        // No name, or no usable font, returns the default directly.
        if (fontName == null || first == null) return first;
        String name = fontName.length() > 0 && fontName.charAt(0) == '/' ? fontName.substring(1) : fontName;
        // An exact match, after dropping the '/', wins first.
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i] != null && fonts[i].name.equals(name)) return fonts[i];
        }
        // Then both sides are compared without a subset tag, so "/ABCDEF+Minion" matches a font
        // named "Minion" or "XYZABC+Minion".
        name = stripSubsetTag(name);
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i] != null && stripSubsetTag(fonts[i].name).equals(name)) return fonts[i];
        }
        // An unknown name still gets the first font instead of null.
        return first;
    }

    private static String stripSubsetTag(String name) {
        // A tag is exactly six upper-case letters and '+', followed by at least one character;
        // "ABCDEF+Minion" gives "Minion", while "abcdef+Minion" and "ABCDEF+" stay as they are.
        if (name.length() > 7 && name.charAt(6) == '+') {
            for (int i = 0; i < 6; i++) {
                if (name.charAt(i) < 'A' || name.charAt(i) > 'Z') return name;
            }
            return name.substring(7);
        }
        return name;
    }

    /** One font of the font set. */
    private static class CffFont {
        /**
         * From the Name INDEX, without a leading '/'.
         */
        String name;
        /** glyph name by glyph id; null for a CID-keyed font */
        String[] glyphNames;
        /**
         * The same names as glyphNames, kept as a set for the membership test in resolve;
         * duplicate names collapse into one entry.
         */
        HashSet glyphNameSet;
        /** glyph id by code (0 = not encoded); null for a CID-keyed font */
        int[] codeToGid;
    }

    /**
     * Reads the structures of TN 5176 from cff[off, off+len). All offsets in the Top DICT count
     * from off.
     */
    private static class CffReader {
        /**
         * The caller's array, read in place; every read goes through card8, which stops at end.
         */
        private final byte[] data;
        private final int base;
        /**
         * Exclusive limit, off + len; nothing at or past it is read.
         */
        private final int end;
        /**
         * Cursor that readIndex advances, so the INDEXes read in turn land one after another.
         */
        private int pos;
        /**
         * The String INDEX contents, SID 391 upward, used by sidToString.
         */
        private String[] strings;

        CffReader(byte[] data, int off, int len) {
            this.data = data;
            this.base = off;
            this.end = off + len;
        }

        CffFont[] readFonts() {
            // The header alone is four bytes: major, minor, hdrSize and offSize.
            if (end - base < 4) throw new IllegalArgumentException("CFF data too short: " + (end - base) + " bytes");
            int major = card8(base);
            if (major != 1) throw new IllegalArgumentException("Unsupported CFF major version " + major);
            // The first INDEX follows the header, whose size is its third byte, so a longer header
            // is skipped correctly.
            pos = base + card8(base + 2); // hdrSize

            // Name, Top DICT and String INDEX come in that fixed order; nothing after the String
            // INDEX is read.
            int[] names = readIndex();
            int[] topDicts = readIndex();
            int[] stringIndex = readIndex();
            // readIndex gives count+1 positions, so the String INDEX holds one fewer string than
            // positions.
            strings = new String[stringIndex.length == 0 ? 0 : stringIndex.length - 1];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = ascii(stringIndex[i], stringIndex[i + 1]);
            }

            int count = names.length == 0 ? 0 : names.length - 1;
            CffFont[] fonts = new CffFont[count];
            // Font i pairs Name entry i with Top DICT entry i; the loop stops early if there are
            // fewer Top DICTs than names.
            for (int i = 0; i < count && i + 1 < topDicts.length; i++) {
                // a name starting with 0 marks a deleted font
                if (names[i + 1] > names[i] && data[names[i]] != 0) {
                    fonts[i] = readFont(ascii(names[i], names[i + 1]), topDicts[i], topDicts[i + 1]);
                }
            }
            return fonts;
        }

        private CffFont readFont(String name, int dictStart, int dictEnd) {
            int charsetOffset = 0, encodingOffset = 0, charStringsOffset = -1;
            boolean cidKeyed = false;

            // Operands pile up until an operator consumes them; more than 48 are dropped at the
            // end of the loop.
            double[] operands = new double[48];
            int n = 0;
            int p = dictStart;
            while (p < dictEnd) {
                int b0 = card8(p++);
                // Bytes 0-21 are operators; everything else is an operand.
                if (b0 <= 21) {
                    int op = b0;
                    // Byte 12 escapes to a two-byte operator, numbered 1200 plus the second byte,
                    // so 12 30 (ROS) becomes 1230.
                    if (b0 == 12) op = 1200 + card8(p++);
                    // Each of these operators takes its last operand as an offset from the start
                    // of the CFF data: 15 charset, 16 Encoding, 17 CharStrings.
                    if (op == 15 && n > 0) charsetOffset = (int) operands[n - 1];
                    else if (op == 16 && n > 0) encodingOffset = (int) operands[n - 1];
                    else if (op == 17 && n > 0) charStringsOffset = (int) operands[n - 1];
                    else if (op == 1230) cidKeyed = true; // ROS
                    // An operator consumes its operands, so the next one starts with an empty
                    // stack.
                    n = 0;
                    continue;
                }
                double v;
                if (b0 == 28) {
                    // Signed 16-bit operand; 28 0xFF 0xFE gives -2.
                    v = (short) ((card8(p) << 8) | card8(p + 1));
                    p += 2;
                } else if (b0 == 29) {
                    // Signed 32-bit operand, the sign coming from the int shift of the top byte.
                    v = (card8(p) << 24) | (card8(p + 1) << 16) | (card8(p + 2) << 8) | card8(p + 3);
                    p += 4;
                } else if (b0 == 30) {
                    // A real number packed as nibbles; 30 0xE2 0xA2 0x5F reads '-', '2', '.', '2',
                    // '5', end and gives -2.25. Nibble 0xd appends nothing.
                    StringBuffer real = new StringBuffer();
                    boolean done = false;
                    while (!done) {
                        int b = card8(p++);
                        for (int shift = 4; shift >= 0 && !done; shift -= 4) {
                            int nibble = (b >> shift) & 0xf;
                            if (nibble <= 9) real.append((char) ('0' + nibble));
                            else if (nibble == 0xa) real.append('.');
                            else if (nibble == 0xb) real.append('E');
                            else if (nibble == 0xc) real.append("E-");
                            else if (nibble == 0xe) real.append('-');
                            else if (nibble == 0xf) done = true;
                        }
                    }
                    try {
                        v = Double.parseDouble(real.toString());
                    } catch (NumberFormatException e) {
                        // A real that does not parse counts as 0 instead of failing the font.
                        v = 0;
                    }
                } else if (b0 >= 32 && b0 <= 246) {
                    // One-byte operand, -107 to 107; byte 139 is 0.
                    v = b0 - 139;
                } else if (b0 >= 247 && b0 <= 250) {
                    // Two-byte positive operand, 108 to 1131; 250 followed by 255 gives 3 * 256 +
                    // 255 + 108 = 1131.
                    v = (b0 - 247) * 256 + card8(p++) + 108;
                } else if (b0 >= 251 && b0 <= 254) {
                    // The negative mirror, -108 to -1131.
                    v = -(b0 - 251) * 256 - card8(p++) - 108;
                } else {
                    // Bytes 22-27, 31 and 255 are not valid in a DICT; the exception ends parsing
                    // of the whole font set.
                    throw new IllegalArgumentException("Invalid DICT byte " + b0 + " in Top DICT of font " + name);
                }
                if (n < operands.length) operands[n++] = v;
            }
            // The glyph count comes from the CharStrings INDEX, so a font without it cannot be
            // read.
            if (charStringsOffset < 0) throw new IllegalArgumentException("No CharStrings in Top DICT of font " + name);

            CffFont font = new CffFont();
            font.name = name;
            // The first two bytes of the CharStrings INDEX are its count, i.e. the number of
            // glyphs.
            int nGlyphs = card16(base + charStringsOffset);
            // A CID-keyed font keeps only its name; glyphNames, glyphNameSet and codeToGid stay
            // null.
            if (cidKeyed) return font; // the charset holds CIDs, not names, and there is no encoding

            int[] sids = readCharset(charsetOffset, nGlyphs);
            font.glyphNames = new String[nGlyphs];
            font.glyphNameSet = new HashSet();
            for (int gid = 0; gid < nGlyphs; gid++) {
                font.glyphNames[gid] = sidToString(sids[gid]);
                font.glyphNameSet.add(font.glyphNames[gid]);
            }
            font.codeToGid = readEncoding(encodingOffset, sids);
            return font;
        }

        /** SID by glyph id; glyph 0 is .notdef. */
        private int[] readCharset(int offset, int nGlyphs) {
            int[] sids = new int[nGlyphs];
            // Offsets 0, 1 and 2 select the predefined ISOAdobe, Expert and ExpertSubset charsets
            // instead of data.
            if (offset <= 2) {
                int[] predef = offset == 0 ? null : offset == 1 ? EXPERT_CHARSET : EXPERT_SUBSET_CHARSET;
                for (int gid = 0; gid < nGlyphs; gid++) {
                    // Glyphs past a predefined charset get SID 0, which is .notdef.
                    if (predef == null) sids[gid] = gid <= 228 ? gid : 0; // ISOAdobe: SIDs 0-228 in order
                    else sids[gid] = gid < predef.length ? predef[gid] : 0;
                }
                return sids;
            }
            // A custom charset sits at base + offset, since Top DICT offsets count from the start
            // of the CFF data.
            int p = base + offset;
            int format = card8(p++);
            // Glyph 0 is always .notdef and is not stored in the charset, so reading starts at gid
            // 1 and sids[0] stays 0.
            int gid = 1;
            if (format == 0) {
                // Format 0 lists one two-byte SID per glyph.
                for (; gid < nGlyphs; gid++, p += 2) sids[gid] = card16(p);
            } else if (format == 1 || format == 2) {
                // Formats 1 and 2 hold ranges: a first SID and nLeft more after it, nLeft taking
                // one byte in format 1 and two in format 2.
                while (gid < nGlyphs) {
                    int first = card16(p);
                    int nLeft = format == 1 ? card8(p + 2) : card16(p + 2);
                    p += format == 1 ? 3 : 4;
                    // First SID 100 with nLeft 2 gives SIDs 100, 101 and 102 to three consecutive
                    // glyphs; the last range is cut off at nGlyphs.
                    for (int i = 0; i <= nLeft && gid < nGlyphs; i++) sids[gid++] = first + i;
                }
            } else {
                throw new IllegalArgumentException("Invalid charset format " + format);
            }
            return sids;
        }

        /** Glyph id by code (0 for a code with no glyph). */
        private int[] readEncoding(int offset, int[] sids) {
            int[] codeToGid = new int[256];
            // Offsets 0 and 1 select the predefined Standard and Expert encodings.
            if (offset <= 1) {
                int[] codes = offset == 0 ? STANDARD_ENCODING_CODES : EXPERT_ENCODING_CODES;
                for (int i = 0; i < codes.length; i++) {
                    // The Standard table lists the code of SID i+1 at index i; the Expert table
                    // lists the code of Expert charset glyph i+1. Either way the font's own glyph
                    // with that SID is looked up, giving 0 if it has none.
                    int sid = offset == 0 ? i + 1 : EXPERT_CHARSET[i + 1];
                    codeToGid[codes[i]] = gidForSid(sids, sid);
                }
                return codeToGid;
            }
            int p = base + offset;
            int format = card8(p++);
            // The high bit only flags supplements; the low seven bits give the format.
            if ((format & 0x7f) == 0) {
                // Format 0 gives one code per glyph starting at gid 1; codes 65 and 66 put gid 1
                // at 65 and gid 2 at 66.
                int nCodes = card8(p++);
                for (int gid = 1; gid <= nCodes; gid++) {
                    // A code for a glyph past the charset is ignored, but p still moves on so the
                    // following data stays aligned.
                    if (gid < sids.length) codeToGid[card8(p)] = gid;
                    p++;
                }
            } else if ((format & 0x7f) == 1) {
                // Format 1 holds ranges of consecutive codes given to consecutive glyphs, starting
                // at gid 1 and carrying on across ranges.
                int nRanges = card8(p++);
                int gid = 1;
                for (int r = 0; r < nRanges; r++) {
                    int first = card8(p);
                    int nLeft = card8(p + 1);
                    p += 2;
                    for (int i = 0; i <= nLeft; i++, gid++) {
                        // Codes that run past 255 and glyph ids past the charset are dropped.
                        if (first + i < 256 && gid < sids.length) codeToGid[first + i] = gid;
                    }
                }
            } else {
                throw new IllegalArgumentException("Invalid encoding format " + format);
            }
            if ((format & 0x80) != 0) {
                // supplements: further codes for glyphs named by SID
                int nSups = card8(p++);
                // Each supplement is three bytes: one code byte and a two-byte SID.
                for (int i = 0; i < nSups; i++, p += 3) {
                    int gid = gidForSid(sids, card16(p + 1));
                    // A supplement adds a code only if the font has a glyph with that SID.
                    if (gid > 0) codeToGid[card8(p)] = gid;
                }
            }
            return codeToGid;
        }

        private static int gidForSid(int[] sids, int sid) {
            // Searching starts at gid 1 so .notdef never matches; the first glyph carrying the SID
            // wins.
            for (int gid = 1; gid < sids.length; gid++) {
                if (sids[gid] == sid) return gid;
            }
            return 0;
        }

        private String sidToString(int sid) {
            // SIDs below 391 are standard strings; higher ones index the font's String INDEX, and
            // any SID beyond it reads as ".notdef".
            if (sid < STANDARD_STRINGS.length) return STANDARD_STRINGS[sid];
            sid -= STANDARD_STRINGS.length;
            return sid < strings.length ? strings[sid] : ".notdef";
        }

        /**
         * Reads the INDEX at pos and moves pos past it. Returns the absolute start of each object
         * followed by the end of the last, i.e. count+1 positions (none for an empty INDEX).
         */
        private int[] readIndex() {
            int count = card16(pos);
            pos += 2;
            // An empty INDEX is just its two-byte count, with no offSize or offsets after it.
            if (count == 0) return new int[0];
            int offSize = card8(pos++);
            if (offSize < 1 || offSize > 4) throw new IllegalArgumentException("Invalid INDEX offSize " + offSize);
            // Offsets are one-based from the byte before the data: with count 2 and offSize 1, the
            // three offsets take three bytes, so data starts three bytes after offSize and offset
            // 1 points at its first byte.
            int dataStart = pos + (count + 1) * offSize - 1; // offsets count from the byte before the data
            int[] ret = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                int o = 0;
                for (int j = 0; j < offSize; j++) o = (o << 8) | card8(pos++);
                ret[i] = dataStart + o;
                // Each offset is checked against end before any object is read.
                if (ret[i] > end) throw new IllegalArgumentException("INDEX offset past the end of the CFF data");
            }
            // The end of the last object is where the next structure begins.
            pos = ret[count];
            return ret;
        }

        private String ascii(int from, int to) {
            char[] c = new char[to - from];
            // Each byte becomes one char, which is enough for the ASCII names CFF uses.
            for (int i = 0; i < c.length; i++) c[i] = (char) card8(from + i);
            return new String(c);
        }

        private int card8(int p) {
            // Every read goes through this check, so malformed offsets fail with
            // IllegalArgumentException, which the constructor catches.
            if (p >= end) throw new IllegalArgumentException("Read past the end of the CFF data");
            return data[p] & 0xff;
        }

        private int card16(int p) {
            // Big-endian, as all CFF multi-byte numbers are.
            return (card8(p) << 8) | card8(p + 1);
        }
    }

    /** The standard strings, SIDs 0-390 (TN 5176 Appendix A). */
    private static final String[] STANDARD_STRINGS = {
        ".notdef", "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand", "quoteright",
        "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period", "slash", "zero", "one", "two",
        "three", "four", "five", "six", "seven", "eight", "nine", "colon", "semicolon", "less", "equal", "greater",
        "question", "at", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
        "S", "T", "U", "V", "W", "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum",
        "underscore", "quoteleft", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p",
        "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde",
        "exclamdown", "cent", "sterling", "fraction", "yen", "florin", "section", "currency", "quotesingle",
        "quotedblleft", "guillemotleft", "guilsinglleft", "guilsinglright", "fi", "fl", "endash", "dagger",
        "daggerdbl", "periodcentered", "paragraph", "bullet", "quotesinglbase", "quotedblbase", "quotedblright",
        "guillemotright", "ellipsis", "perthousand", "questiondown", "grave", "acute", "circumflex", "tilde",
        "macron", "breve", "dotaccent", "dieresis", "ring", "cedilla", "hungarumlaut", "ogonek", "caron", "emdash",
        "AE", "ordfeminine", "Lslash", "Oslash", "OE", "ordmasculine", "ae", "dotlessi", "lslash", "oslash", "oe",
        "germandbls", "onesuperior", "logicalnot", "mu", "trademark", "Eth", "onehalf", "plusminus", "Thorn",
        "onequarter", "divide", "brokenbar", "degree", "thorn", "threequarters", "twosuperior", "registered",
        "minus", "eth", "multiply", "threesuperior", "copyright", "Aacute", "Acircumflex", "Adieresis", "Agrave",
        "Aring", "Atilde", "Ccedilla", "Eacute", "Ecircumflex", "Edieresis", "Egrave", "Iacute", "Icircumflex",
        "Idieresis", "Igrave", "Ntilde", "Oacute", "Ocircumflex", "Odieresis", "Ograve", "Otilde", "Scaron",
        "Uacute", "Ucircumflex", "Udieresis", "Ugrave", "Yacute", "Ydieresis", "Zcaron", "aacute", "acircumflex",
        "adieresis", "agrave", "aring", "atilde", "ccedilla", "eacute", "ecircumflex", "edieresis", "egrave",
        "iacute", "icircumflex", "idieresis", "igrave", "ntilde", "oacute", "ocircumflex", "odieresis", "ograve",
        "otilde", "scaron", "uacute", "ucircumflex", "udieresis", "ugrave", "yacute", "ydieresis", "zcaron",
        "exclamsmall", "Hungarumlautsmall", "dollaroldstyle", "dollarsuperior", "ampersandsmall", "Acutesmall",
        "parenleftsuperior", "parenrightsuperior", "twodotenleader", "onedotenleader", "zerooldstyle",
        "oneoldstyle", "twooldstyle", "threeoldstyle", "fouroldstyle", "fiveoldstyle", "sixoldstyle",
        "sevenoldstyle", "eightoldstyle", "nineoldstyle", "commasuperior", "threequartersemdash", "periodsuperior",
        "questionsmall", "asuperior", "bsuperior", "centsuperior", "dsuperior", "esuperior", "isuperior",
        "lsuperior", "msuperior", "nsuperior", "osuperior", "rsuperior", "ssuperior", "tsuperior", "ff", "ffi",
        "ffl", "parenleftinferior", "parenrightinferior", "Circumflexsmall", "hyphensuperior", "Gravesmall",
        "Asmall", "Bsmall", "Csmall", "Dsmall", "Esmall", "Fsmall", "Gsmall", "Hsmall", "Ismall", "Jsmall",
        "Ksmall", "Lsmall", "Msmall", "Nsmall", "Osmall", "Psmall", "Qsmall", "Rsmall", "Ssmall", "Tsmall",
        "Usmall", "Vsmall", "Wsmall", "Xsmall", "Ysmall", "Zsmall", "colonmonetary", "onefitted", "rupiah",
        "Tildesmall", "exclamdownsmall", "centoldstyle", "Lslashsmall", "Scaronsmall", "Zcaronsmall",
        "Dieresissmall", "Brevesmall", "Caronsmall", "Dotaccentsmall", "Macronsmall", "figuredash",
        "hypheninferior", "Ogoneksmall", "Ringsmall", "Cedillasmall", "questiondownsmall", "oneeighth",
        "threeeighths", "fiveeighths", "seveneighths", "onethird", "twothirds", "zerosuperior", "foursuperior",
        "fivesuperior", "sixsuperior", "sevensuperior", "eightsuperior", "ninesuperior", "zeroinferior",
        "oneinferior", "twoinferior", "threeinferior", "fourinferior", "fiveinferior", "sixinferior",
        "seveninferior", "eightinferior", "nineinferior", "centinferior", "dollarinferior", "periodinferior",
        "commainferior", "Agravesmall", "Aacutesmall", "Acircumflexsmall", "Atildesmall", "Adieresissmall",
        "Aringsmall", "AEsmall", "Ccedillasmall", "Egravesmall", "Eacutesmall", "Ecircumflexsmall",
        "Edieresissmall", "Igravesmall", "Iacutesmall", "Icircumflexsmall", "Idieresissmall", "Ethsmall",
        "Ntildesmall", "Ogravesmall", "Oacutesmall", "Ocircumflexsmall", "Otildesmall", "Odieresissmall",
        "OEsmall", "Oslashsmall", "Ugravesmall", "Uacutesmall", "Ucircumflexsmall", "Udieresissmall",
        "Yacutesmall", "Thornsmall", "Ydieresissmall", "001.000", "001.001", "001.002", "001.003", "Black", "Bold",
        "Book", "Light", "Medium", "Regular", "Roman", "Semibold"
    };

    /** The Standard encoding (Appendix B): the code of SID 1-149, in SID order. */
    private static final int[] STANDARD_ENCODING_CODES = concat(new int[][] {
        range(32, 126),
        range(161, 175), range(177, 180), range(182, 189), { 191 }, range(193, 200), { 202, 203 }, range(205, 208),
        { 225, 227, 232, 233, 234, 235, 241, 245, 248, 249, 250, 251 }
    });

    /** The Expert charset (Appendix C): SID by glyph id. */
    private static final int[] EXPERT_CHARSET = concat(new int[][] {
        { 0, 1 }, range(229, 238), { 13, 14, 15, 99 }, range(239, 248), { 27, 28 }, range(249, 266), { 109, 110 },
        range(267, 318), { 158, 155, 163 }, range(319, 326), { 150, 164, 169 }, range(327, 378)
    });

    /** The Expert encoding (Appendix B): the code of each glyph of the Expert charset after .notdef. */
    private static final int[] EXPERT_ENCODING_CODES = concat(new int[][] {
        { 32, 33, 34 }, range(36, 63), range(65, 69), { 73 }, range(76, 79), range(82, 84), range(86, 91),
        range(93, 126), { 161, 162, 163 }, range(166, 170), { 172, 175, 178, 179 }, range(182, 184),
        range(188, 197), range(200, 255)
    });

    /** The ExpertSubset charset (Appendix C): SID by glyph id. */
    private static final int[] EXPERT_SUBSET_CHARSET = concat(new int[][] {
        { 0, 1, 231, 232 }, range(235, 238), { 13, 14, 15, 99 }, range(239, 248), { 27, 28, 249, 250, 251 },
        range(253, 266), { 109, 110 }, range(267, 270), { 272, 300, 301, 302, 305, 314, 315, 158, 155, 163 },
        range(320, 326), { 150, 164, 169 }, range(327, 346)
    });

    /**
     * Both ends are included, so range(32, 126) has 95 entries.
     */
    private static int[] range(int first, int last) {
        int[] r = new int[last - first + 1];
        for (int i = 0; i < r.length; i++) r[i] = first + i;
        return r;
    }

    /**
     * Joins the parts in order; the static tables are built from these at class initialization.
     */
    private static int[] concat(int[][] parts) {
        int n = 0;
        for (int i = 0; i < parts.length; i++) n += parts[i].length;
        int[] r = new int[n];
        n = 0;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, r, n, parts[i].length);
            n += parts[i].length;
        }
        return r;
    }
}
