/*
 * Glyph whose state lives in a CMapEncoding. putText stores a Glyph for a code, putInt maps one
 * code to another, and isEnabled reports whether the encoding is vertical.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.font.CMapEncoding;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

public class TextSink extends EmptyGlyph{
	private static final Log LOG = LoggingRegistry.getLog(TextSink.class);
	private static final boolean debugEnabled = LOG.isDebugEnabled();
	/**
	 * The same encoding passed to the superclass, kept here so the put methods can write into it.
	 */
	private CMapEncoding target;
	public TextSink(PdfObject parent, String width, String vwidth, String metrics, String vm, String key) {
		// Builds a fresh encoding from vm and passes key through as the last superclass argument.
		this(new CMapEncoding(vm), parent, width, vwidth, metrics, key);
	}

	public TextSink(CMapEncoding target, PdfObject parent,
					String width, String vwidth, String metrics, String vm_key) {
		super(target, parent, width, vwidth, metrics, vm_key);
		this.target = target;
	}
	
	public CMapEncoding getTarget() {
		return this.target;
	}
	
	public void putText(int code, char[] text) {
		this.target.setGlyph(code, new Glyph(text));
	}

	public void putInt(int key, int val) {
		this.target.mapCode(key, val);
	}

	@Override
	public boolean isEnabled() {
		return this.target.isVertical();
	}
}
