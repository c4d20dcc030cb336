package com.jallavan.pdf.layout;

import com.jallavan.pdf.Font;

/**
 * Characters outside the BMP come from getCharacterSequence. TextBlock.toString uses that sequence
 * when it is non-null and falls back to the char code otherwise.
 */
public interface TextUnit extends Bounded {

    /**
     * Returns a 16-bit character code for this unit of text.
     */
    int getCharCode();
    
    /**
     * Returns the character sequence represented by this glyph, or null if the character is within the basic multi-lingual plain (BMP).
     */
    char[] getCharacterSequence();
    
    /**
     * Returns a Font object representing the Font this text was rendered with, if any.
     */
    Font getFont();
    
    /**
     * Returns the size of this text in text space.
     */
    float getFontSize();
    
    /**
     * Returns true if this text is underlined.
     */
    boolean isUnderlined();
    
    /**
     * Returns true if this text is struck-through.
     */
    boolean isStruckThrough();
    
    /**
     * Returns the angle in radians, off horizontal, that this text is rotated, or Float.NaN if this text is not rotated.
     */
    float getTheta();
    
}
