/*
 * Maps CIDs to character sequences through a shared map; a CID missing from the map yields a
 * single '?' sequence, while the DUMMY instance yields null for every CID.
 */
package com.jallavan.pdf.fonts;

import com.jallavan.pdf.CharacterSeq;
import com.jallavan.util.IntMap;

public class CharacterCollection{
    /**
     * Shared by every lookup that misses, so callers must not modify it.
     */
    private static final CharacterSeq fallbackSeq = new CharacterSeq(new char[]{'?'}, 0);
    /**
     * CharacterCollection used when an existing one couldn't be found, it will always return <code>null</code>
     * from <code>getCharSeq(int)</code>.
     */
    public static final CharacterCollection DUMMY = new CharacterCollection(null, "EMPTY_CHAR_COLLECTION"){
        public CharacterSeq getCharSeq(int cid){return null;}
    };
    private final IntMap charMap;
    private final String collectionName;
    CharacterCollection(IntMap charMap, String name){
        this.charMap = charMap;
        collectionName = name;
    }
    CharacterSeq getCharSeq(int cc){
        CharacterSeq seq = (CharacterSeq) charMap.get(cc);
        return seq == null ? fallbackSeq : seq;
    }
    public String getName(){
        return collectionName;
    }
}
