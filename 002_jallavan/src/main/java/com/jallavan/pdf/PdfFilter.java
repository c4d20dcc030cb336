/*
 * Contract for a named decoder that turns raw bytes into an object.
 */
package com.jallavan.pdf;

public interface PdfFilter{
	public Object decode(PDFTextStreamCallback ctx, PDFObj hint, byte[] data);
	public boolean accepts(String name);
}
