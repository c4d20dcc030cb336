/*
 * Hands out a string's chars one at a time as single-byte codes, keeping each char's low 8 bits;
 * setText must be called first.
 */
package com.jallavan.pdf.font;

public class ByteScanner {
	protected String text;
	protected int position;
	protected int length;
	
	public int getCodeLength() { return 1; }
	
	public void setText(String text) {
		this.text = text;
		this.position = 0;
		this.length = text.length();
	}
	
	public int nextByte() { return (int)this.text.charAt(this.position++) & 0xff; }
	
	public boolean hasMore() { return this.position < this.length; }
}
