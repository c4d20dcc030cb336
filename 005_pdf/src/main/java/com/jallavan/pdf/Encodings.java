package com.jallavan.pdf;

import com.jallavan.pdf.cmap.CMapSource;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Glyph names to characters, read from Adobe's glyph list and its ZapfDingbats list, which the
 * build unpacks from PDFBox onto the class path (lines of "name;hex hex ...").
 */
public class Encodings {

    private static final Log LOG = LoggingRegistry.getLog(Encodings.class);

    /**
     * Stands for a glyph of a symbol font whose name has no characters: it gives none.
     */
    public static final CharMapping SYMBOL = new CharMapping(new char[0]);

    private static final Map<String, char[]> glyphNames = load("/org/apache/pdfbox/resources/glyphlist/glyphlist.txt");
    private static final Map<String, char[]> dingbatNames = load("/org/apache/pdfbox/resources/glyphlist/zapfdingbats.txt");

    private static CMapSource pdfDocEncoding;

    /**
     * The characters of a glyph name, given with or without its leading '/'; null if the name is
     * not in the glyph list.
     */
    public static char[] forName(String name) {
        return lookup(glyphNames, name);
    }

    /**
     * As forName, for the glyph names of the ZapfDingbats font (a1, a2, ...).
     */
    public static char[] forZapfDingbats(String name) {
        return lookup(dingbatNames, name);
    }

    /**
     * The byte-to-characters table of text strings (PDFDocEncoding), read from pdfDocEncMapping.props
     * beside this class (the table 002's EmptyGlyph also reads). For a code it does not define, decode
     * gives null, and the Tokenizer keeps the byte as its character.
     */
    public static synchronized CMapSource cmapSource() {
        if (pdfDocEncoding == null) {
            final CharMapping[] table = new CharMapping[256];
            Properties codes = new Properties();
            InputStream is = Encodings.class.getResourceAsStream("pdfDocEncMapping.props");
            try {
                if (is == null) LOG.error("pdfDocEncMapping.props not found on the class path; strings are read as ISO Latin-1");
                else codes.load(is);
            } catch (Exception e) {
                LOG.error("Error reading pdfDocEncMapping.props", e);
            } finally {
                try {
                    if (is != null) is.close();
                } catch (Exception e) {
                    // nothing more to do
                }
            }
            for (String code : codes.stringPropertyNames()) {
                char[] chars = forName(codes.getProperty(code));
                if (chars != null) table[Integer.parseInt(code, 8)] = new CharMapping(chars);
            }
            pdfDocEncoding = new CMapSource() {
                public CharMapping decode(int code) {
                    return code >= 0 && code < table.length ? table[code] : null;
                }
            };
        }
        return pdfDocEncoding;
    }

    private static char[] lookup(Map<String, char[]> names, String name) {
        if (name == null) return null;
        return names.get(name.startsWith("/") ? name.substring(1) : name);
    }

    private static Map<String, char[]> load(String resource) {
        Map<String, char[]> names = new HashMap<String, char[]>();
        InputStream is = Encodings.class.getResourceAsStream(resource);
        if (is == null) {
            LOG.error("Glyph list " + resource + " not found on the class path; glyph names will not map to characters");
            return names;
        }
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "US-ASCII"));
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                int semi = line.indexOf(';');
                if (line.startsWith("#") || semi < 0) continue;
                String[] codes = line.substring(semi + 1).trim().split(" +");
                char[] chars = new char[codes.length];
                for (int i = 0; i < codes.length; i++) chars[i] = (char) Integer.parseInt(codes[i], 16);
                names.put(line.substring(0, semi), chars);
            }
        } catch (Exception e) {
            LOG.error("Error reading glyph list " + resource, e);
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                // nothing more to do
            }
        }
        return names;
    }
}
