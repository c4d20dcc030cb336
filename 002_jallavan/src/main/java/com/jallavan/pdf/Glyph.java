package com.jallavan.pdf;

/**
 * The characters one character code of a font stands for: 002's name for the character sequence
 * that 003 calls CharacterSeq, whose storage it shares. chars holds all of them; length() counts
 * them.
 */
public class Glyph extends CharacterSeq {

	public final char[] chars;

	public Glyph(char[] chars) {
		super(chars);
		this.chars = chars;
	}

	public int length() {
		return seqLength;
	}
}
