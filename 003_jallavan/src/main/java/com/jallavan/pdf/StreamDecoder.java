/*
 * Declares the calls a stream decoder takes: a redirect target for output, the next stream's byte
 * length, the next stream's filter list, and a start.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.util.PDFRedirectionOutputStream;

import java.io.IOException;
import java.util.List;

public interface StreamDecoder {

	/**
	 * A shared instance whose four methods do nothing and never throw, for use where a non-null
	 * decoder is needed.
	 */
	public static final StreamDecoder DUMMY = new StreamDecoder() {
		public void redirectStreamTo(PDFRedirectionOutputStream target) {}
		public void setNextStreamLength(int totalBytes) {}
		public void setNextStreamFilters(List filters) {}
		public void startStream() throws IOException {}
	};
	
	public void redirectStreamTo(PDFRedirectionOutputStream target);
	
	public void setNextStreamLength(int totalBytes);
	
	public void setNextStreamFilters(List filters);
	
	public void startStream() throws IOException;
}
