/*
 * Reads variable-length codes: each first char picks a code range from the decoder, and that
 * range's byte length sets how many chars are combined big-endian. setTextWithDecoder must be
 * called first.
 */
package com.jallavan.pdf.font;

public class MultiByteScanner extends ByteScanner {
	private CMapEncoding decoder;
	private CodeRange currentRange;
	private int codeLength;
	private int code;
	private char currentChar;
	
	public int getCodeLength() {
		return codeLength;
	}
	
	public void setTextWithDecoder(String text, CMapEncoding decoder) {
		super.setText(text);
		this.decoder = decoder;
	}
	
	public int nextByte() {
		currentChar = text.charAt(position++);
		currentRange = decoder.findRange(currentChar);
				
		if ((codeLength = currentRange == null ? 1 : currentRange.getByteLength()) == 1 || !hasMore()) {
			return currentChar;
		}
		
		int remaining = codeLength;
		// For example, a 2-byte range with chars 0x81 and 0x40 gives 0x8140; if the text ends
		// early, codeLength counts only the chars consumed.
		code = currentChar * (int)Math.pow(256, --remaining);
		codeLength = 1;
		
		while (remaining > 0 && hasMore()) {
			code += text.charAt(position++) * Math.pow(256, --remaining);
			codeLength++;
		}		
		
		return code;
	}
}
