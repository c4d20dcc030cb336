/*
 * Shared contract for single-byte and multi-byte encodings: glyph lookup and replacement by code,
 * code listing, and widths.
 */
package com.jallavan.pdf.font;

import com.jallavan.pdf.Glyph;

public interface FontEncoding {

	public String getName();
	
	public Glyph getGlyph(int code);
	
	public void setGlyph(int code, Glyph glyph);
	
	public int[] getCodes();
	
	public float getDefaultWidth();
	
	public void setDefaultWidth(float width);
	
	public void setWidth(int code, float width);
	
	public float getWidth(int code);

}
