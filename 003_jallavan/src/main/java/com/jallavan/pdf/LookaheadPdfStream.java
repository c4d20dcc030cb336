/*
 * Wraps a filtered PDF stream so each single-byte read first calls tryStartStreamData whenever no
 * decoded stream exists and no pushed-back bytes remain, then reads through the superclass.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.parser.PDFParser;

import java.io.IOException;
import java.io.InputStream;

class LookaheadPdfStream extends FilteredPdfStream {

	public LookaheadPdfStream(PDFTextStream textStream, PDFParser parser,
			InputStream pdfStream, String sourceName) {
		super(textStream, parser, pdfStream, sourceName);
	}

	public int read() throws IOException {
		if (decodedStream == null && pushbackStream.pushbackLength() == 0) {
			tryStartStreamData();
		}
		return super.read();
	}
}
