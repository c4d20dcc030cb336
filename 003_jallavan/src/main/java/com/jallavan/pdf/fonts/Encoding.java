package com.jallavan.pdf.fonts;

import com.jallavan.pdf.CharacterSeq;

/**
 * A font's encoding: maps character codes to character sequences and holds the per-code widths.
 * SingleByteEncoding serves simple fonts, MultiByteEncoding CMap-based (Type0) fonts.
 */
public interface Encoding {

	public String getName();

	public float getDefaultCharWidth();

	public void setDefaultCharWidth(float width);

	public void setCharWidth(int code, float width);

	public float getCharWidth(int code);

	public CharacterSeq getCharsForCode(int code);

	public void setCharsForCode(int code, CharacterSeq chars);

	public int[] getValidCharCodes();
}
