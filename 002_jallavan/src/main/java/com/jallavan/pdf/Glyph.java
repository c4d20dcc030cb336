package com.jallavan.pdf;

/**
 * The characters one character code of a font stands for: 002's name for the character sequence
 * that 005 calls CharMapping and 003 CharacterSeq.
 */
public class Glyph extends CharMapping {

	public Glyph(char[] chars) {
		super(chars);
	}
}
