/*
 * Output stream that copies every byte written to two places: first to the wrapped
 * PDFRedirectionOutputStream, then to the trace output of a TmpTraceInputStream. The delta goes to
 * the superclass constructor unchanged.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.util.PDFRedirectionOutputStream;

import java.io.IOException;

class PDFTextStream$1 extends PDFRedirectionOutputStream {

	private final PDFRedirectionOutputStream delegate;
	private final PDFTextStream.TmpTraceInputStream traceStream;

	PDFTextStream$1(PDFTextStream.TmpTraceInputStream traceStream, final int delta, PDFRedirectionOutputStream delegate) {
		super(delta);
		this.traceStream = traceStream;
		this.delegate = delegate;
	}

	public void write(byte[] b) {
		// Routes through the three-argument write so the array reaches both targets once.
		this.write(b, 0, b.length);
	}
	
	public void write(byte[] b, int off, int len) {
		// The delegate is written first, so if the trace write fails the bytes are already in the
		// delegate; the IOException is logged and turned into IllegalStateException, since these
		// write methods declare no checked exceptions.
		delegate.write(b, off, len);
		try {
			PDFTextStream.TmpTraceInputStream.getTraceOutput(traceStream).write(b, off, len);
		}
		catch (IOException e) {
			PDFTextStream.LOG.error(e, e);
			throw new IllegalStateException("IOException thrown in TmpTraceInputStream");
		}
	}
	
	public void write(int c) {
		delegate.write(c);
		try {
			PDFTextStream.TmpTraceInputStream.getTraceOutput(traceStream).write(c);
		}
		catch (IOException e) {
			PDFTextStream.LOG.error(e, e);
			throw new IllegalStateException("IOException thrown in TmpTraceInputStream");
		}
	}
}
