/*
 * Parses a hex code range into start and end codes, a byte length and first-byte bounds, which
 * CMapEncoding uses to order ranges and match a code's leading byte.
 */
package com.jallavan.pdf.font;

/**
 * A range of character codes, given as start and end hex strings of equal length.
 * 
 */
public class CodeRange {
	public static final CodeRange FULL_RANGE = new CodeRange("0000", "FFFF");
	
	protected final String startHex;
	protected final String endHex;
	protected final int startCode;
	protected final int endCode;
	protected final int firstByteStart;
	protected final int firstByteEnd;
	protected final int byteLength;
	
	public CodeRange(CodeRange toCopy) {
		this(toCopy.startHex, toCopy.endHex);
	}
	
	public CodeRange(String startHex, String endHex) {
		if (startHex.length() != endHex.length()) {
			throw new IllegalStateException(
					"Code length mismatch: [" + startHex + ", " + endHex + "]");
		}
		
		this.startHex = startHex;
		this.endHex = endHex;
		// Parsed as a long so eight-digit codes such as FFFFFFFF fit before the cast, where
		// Integer.parseInt would overflow.
		startCode = (int)Long.parseLong(startHex, 16);
		endCode = (int)Long.parseLong(endHex, 16);
		// Two hex digits per byte: 8140 gives 2 bytes with a first byte of 0x81.
		byteLength = startHex.length() / 2;
		
		if (byteLength == 1) {
			firstByteStart = this.startCode;
			firstByteEnd = this.endCode;
		} else {
			firstByteStart = Integer.parseInt(startHex.substring(0, 2), 16);
			firstByteEnd = Integer.parseInt(endHex.substring(0, 2), 16);
		}
	}
	
	public int getByteLength() { return byteLength; }
	
	public boolean matchesLength(String hex) {
		return byteLength == hex.length() / 2;
	}
	
	public String toString() {
		return super.toString() + " [" + startHex + ';' + endHex + ']';
	}
}
