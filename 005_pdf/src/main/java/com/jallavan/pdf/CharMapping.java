package com.jallavan.pdf;

/**
 * The characters that one character code or glyph stands for.
 */
public class CharMapping {

    public final char[] chars;

    public CharMapping(char[] chars) {
        this.chars = chars;
    }

    public int length() {
        return chars.length;
    }

    public char charAt(int index) {
        return chars[index];
    }
}
