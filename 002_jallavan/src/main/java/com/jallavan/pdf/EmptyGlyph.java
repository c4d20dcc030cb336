package com.jallavan.pdf;

import com.jallavan.pdf.font.FontEncoding;
import com.jallavan.pdf.font.SingleByteEncoding;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * The font object of 002's reader: the encoding that maps a font's character codes to glyphs and
 * widths, with the font dictionary and names it was built from. TextSink (a font with a CMap)
 * extends it. Only the members the built classes call are here; the builders that read font
 * dictionaries (create, differences, widths, AFM metrics, Type3) belong with DocumentSource.
 */
public class EmptyGlyph {
	private static final Log LOG = LoggingRegistry.getLog(EmptyGlyph.class);

	/**
	 * The glyph of no characters, given for codes that map to nothing.
	 */
	public static final Glyph INSTANCE = new Glyph(new char[0]);

	private static FontEncoding defaultEncoding;

	private final FontEncoding encoding;
	private final PdfObject fontDict;
	private final String label;
	private final String baseFont;
	private final String subtype;
	private final String docName;

	public EmptyGlyph(FontEncoding enc, PdfObject fontDict, String label, String baseFont, String subtype, String docName) {
		this.encoding = enc;
		this.fontDict = fontDict;
		this.label = label;
		this.baseFont = baseFont;
		this.subtype = subtype;
		this.docName = docName;
	}

	public FontEncoding getEncoding() {
		return encoding;
	}

	/**
	 * Whether the codes are written horizontally: always for a simple font; TextSink answers from
	 * its CMap.
	 */
	public boolean isEnabled() {
		return true;
	}

	/**
	 * PDFDocEncoding, the encoding of text strings outside content streams, loaded once from
	 * pdfDocEncMapping.props (glyph names resolve through FontMapping's glyph table). Codes with
	 * no glyph give null.
	 */
	public static synchronized FontEncoding getDefaultEncoding() {
		if (defaultEncoding == null) {
			Glyph[] glyphs = new Glyph[256];
			Properties props = new Properties();
			InputStream in = EmptyGlyph.class.getResourceAsStream("pdfDocEncMapping.props");
			try {
				if (in == null) throw new IOException("pdfDocEncMapping.props not found");
				props.load(in);
			} catch (IOException e) {
				LOG.error("Could not load PDFDocEncoding; text strings will keep their byte values", e);
				props.clear();
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException ioe) {}
			}
			for (Iterator it = props.keySet().iterator(); it.hasNext();) {
				String code = (String) it.next();
				char[] chars = FontMapping.getDefaultCharactersForName(props.getProperty(code));
				if (chars != null) glyphs[Integer.parseInt(code, 8)] = new Glyph(chars);
			}
			defaultEncoding = new SingleByteEncoding(glyphs, "/PDFDocEncoding", "/PDFDocEncoding", null, null);
		}
		return defaultEncoding;
	}
}
