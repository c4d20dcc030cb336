package com.jallavan.pdf.layout;

import com.jallavan.pdf.Font;

/**
 * corresponds to a character.
 */
public interface TextUnit extends Region {
	/**
	 * integer character code, for use as a key into TrueType characters and
	 * the like.
	 * 
	 * @return the numerical character code.
	 */
	public int getCharCode();
	/**
	 * get a char array representing the character sequence.
	 * null if this unit is a single character.
	 *
	 * @return multi-char sequence or null.
	 */
	public char[] getCharacterSequence();
	/**
	 * Font for this unit; getCharCode is a key into that font's characters.
	 */
	public Font getFont();
	/**
	 * check to see if the underline attribute is set for this unit.
	 * 
	 * @return true if this unit was determined to be underlined.
	 */
	public boolean isUnderlined();
	/**
	 * get the directional normalized by the rotation quadrant
	 * @return the directional in radians from CCW x-axis
	 */
	public float getTheta();
}
