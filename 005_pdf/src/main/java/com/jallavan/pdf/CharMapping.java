package com.jallavan.pdf;

/**
 * The characters that one character code or glyph stands for: 005's name for the character sequence
 * that 003 calls CharacterSeq, whose storage it shares.
 */
public class CharMapping extends CharacterSeq {

    public final char[] chars;

    public CharMapping(char[] chars) {
        super(chars);
        this.chars = chars;
    }

    public int length() {
        return chars.length;
    }

    public char charAt(int index) {
        return chars[index];
    }
}
