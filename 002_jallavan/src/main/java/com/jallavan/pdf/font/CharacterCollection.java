package com.jallavan.pdf.font;

import com.jallavan.pdf.Glyph;
import com.jallavan.util.IntHashMap;

/**
 * Holds all the glyphs for a specific character collection (i.e. Adobe-CNS1); used by the
 * {@link com.jallavan.pdf.font.CMapRegistry} to cache glyph collections for built-in
 * cmap encodings
 */
public class CharacterCollection {
	/**
	 * Returned for unmapped CIDs, so lookups here never give null.
	 */
	private static final Glyph EMPTY = new Glyph(new char[0]);
	
	/**
	 * Has no glyph map; the override returns null and keeps glyphs from being read.
	 */
	public static final CharacterCollection IDENTITY = new CharacterCollection(null, "Adobe-Identity") {

		public Glyph getGlyph(int cid) {
			return null;
		}
		
	};
		
	/** Character code to glyph map */
	private final IntHashMap glyphs;
	private final String collectionName;
	
	CharacterCollection(IntHashMap glyphs, String collectionName) {
		this.glyphs = glyphs;
		this.collectionName = collectionName;
	}
	
	Glyph getGlyph(int cid) {
		// cid is the key into the character-code glyph map.
		Glyph glyph = (Glyph)glyphs.get(cid);
		return glyph == null ? EMPTY : glyph;
	}
}
