package com.jallavan.pdf.cmap;

import com.jallavan.pdf.CharMapping;

/**
 * A table from character codes to the characters they stand for (a CMap, or the byte table of
 * text strings).
 */
public interface CMapSource {

    /**
     * The characters for code, or null if the table has none for it.
     */
    CharMapping decode(int code);
}
