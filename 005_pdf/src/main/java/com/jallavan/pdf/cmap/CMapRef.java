package com.jallavan.pdf.cmap;

import com.jallavan.pdf.CharMapping;
import com.jallavan.util.IntMap;

/**
 * A character collection a CMap's CIDs are read through: the code map of a predefined CMap that
 * gives the characters of each CID (for example Adobe-Japan1-UCS2), under the collection's name.
 */
public class CMapRef {

    /**
     * The Identity ordering: its CIDs stand for no fixed characters, so charFor gives null.
     */
    public static final CMapRef IDENTITY = new CMapRef(null, "Identity");

    private final IntMap codeMap;
    private final String name;

    public CMapRef(IntMap codeMap, String name) {
        this.codeMap = codeMap;
        this.name = name;
    }

    /**
     * The characters of the CID, or null if the collection has none for it.
     */
    public CharMapping charFor(int cid) {
        return codeMap == null ? null : (CharMapping) codeMap.get(cid);
    }
}
