package com.jallavan.pdf.fonts;

/**
 * Walks the codes of a shown string for a simple font: every char of the string is one
 * single-byte code. MultiByteCharacterIterator reads codes of several bytes instead.
 */
public class CharacterIterator {
    protected String str;
    protected int cursor;

    public void setString(String str){
        this.str = str;
        cursor = 0;
    }
    public boolean hasNext(){
        return cursor < str.length();
    }
    public int nextChar(){
        return str.charAt(cursor++);
    }
    public int getCodeLength(){
        return 1;
    }
}
