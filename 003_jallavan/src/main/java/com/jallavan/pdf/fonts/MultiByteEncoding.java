/*
 * Describes a multi-byte font encoding: sorted codespaces tell how many bytes a code takes from
 * its first byte, and maps link codes to characters, codes to CIDs in both directions, and codes
 * or CIDs to widths, with optional vertical metrics. Character sequences come from the character
 * collection when CIDs are assigned, and a base encoding, if applied, is consulted before this
 * one's own map. Copies share the mapping tables and the codespace list but start with an empty
 * width table. The nested identity and empty variants override character lookup.
 */
package com.jallavan.pdf.fonts;

import com.jallavan.pdf.ASCIIHexInputStream;
import com.jallavan.pdf.CharacterSeq;
import com.jallavan.pdf.FontMapping;
import com.jallavan.util.IntFloatMap;
import com.jallavan.util.IntIntMap;
import com.jallavan.util.IntMap;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class MultiByteEncoding implements Encoding{
    private static final Log log = LoggingRegistry.getLog(MultiByteEncoding.class);
    private static final boolean debugEnabled = log.isDebugEnabled();
    
    /**
     * Code-to-characters map; shared by every copy of this encoding.
     */
    private final IntMap encodingMap;
    /**
     * Keyed by CID when the code has a CID mapping and by the code itself otherwise, as
     * getCharWidth resolves it.
     */
    private IntFloatMap charWidths;
    /**
     * Kept in step with codeToCid by setCIDForCode; a lookup result of -1 is treated as no
     * mapping.
     */
    private final IntIntMap cidToCode;
    private final IntIntMap codeToCid;
    
    //these are only used if this font is a vertical (rather than horizontal) font
    private IntMap verticalMetrics;
    
    /**
     * Stays DUMMY until a collection is set, in which case setCIDForCode stores null character
     * sequences.
     */
    protected CharacterCollection charCollection = CharacterCollection.DUMMY;
    /**
     * Kept sorted by codespaceComparator so getMatchingCodespace returns the shortest matching
     * code length first.
     */
    private ArrayList codespaces = new ArrayList(10);
    private MultiByteEncoding baseEncoding;
    private final String name;
    private float defaultCharWidth = 1f;
    private boolean horizontal = true;
    private float defaultOriginVectorV = .88f;
    private float defaultHeightV = -1f;

    //only used by copy()
    MultiByteEncoding(MultiByteEncoding copy){
        defaultCharWidth = copy.defaultCharWidth;
        horizontal = copy.horizontal;
        name = copy.name;
        //these won't vary between copies
        charCollection = copy.charCollection;
        encodingMap = copy.encodingMap;
        cidToCode = copy.cidToCode;
        codeToCid = copy.codeToCid;
        baseEncoding = copy.baseEncoding;
        this.codespaces = copy.codespaces;
        //charwidths may differ too
        charWidths = new IntFloatMap(128);
    }
    MultiByteEncoding copy(){
        return new MultiByteEncoding(this);
    }
    public MultiByteEncoding(String name){
        encodingMap = new IntMap(128);
        charWidths = new IntFloatMap(128);
        cidToCode = new IntIntMap(128);
        codeToCid = new IntIntMap(128);
        this.name = name;
    }
    public boolean isHorizontal(){
        return horizontal;
    }
    public void setHorizontal(boolean horizontal){
        this.horizontal = horizontal;
    }
    public String getName(){
        return name;
    }
    public IntMap getEncoding(){
        return encodingMap;
    }
    /**
     * Base codespaces are copied and appended, and the base becomes the first place
     * getCharsForCode looks.
     */
    public void applyBaseEncoding(MultiByteEncoding base){
        charCollection = base.charCollection;
        
        //deep copy all the codespaces
        for(Iterator i = base.codespaces.iterator(); i.hasNext();){
            codespaces.add(new Codespace((Codespace)i.next()));
        }
        baseEncoding = base;
    }
    public Codespace addCodespace(String startCS, String endCS){
        Codespace cs = new Codespace(startCS, endCS);
        addCodespace(cs);
        return cs;
    }
    protected void addCodespace(Codespace space){
        MiscUtilities.addSorted(codespaces, space, codespaceComparator);
    }
    /**
     * Decodes the first two hex digits to a byte, so "8A41" matches on 0x8A.
     */
    public Codespace getMatchingCodespace(String firstChar){
        return codespaces == null ? null : getMatchingCodespace(ASCIIHexInputStream.decode(
            firstChar.charAt(0), firstChar.charAt(1)));
    }
    /**
     * Returns the first codespace whose high-byte range contains the byte. With a 1-byte 00–80
     * space and a 2-byte 8140–9FFC space, 0x20 matches the first (length 1) and 0x81 the second
     * (high bytes 0x81–0x9F); null means no match.
     */
    public Codespace getMatchingCodespace(int firstChar){
        Codespace space;
        for(int i = 0, l = codespaces.size(); i < l; i++){
            space = (Codespace) codespaces.get(i);
            if(firstChar >= space.getStartHiByte() && firstChar <= space.getEndHiByte()){
                return space;
            }
        }
        return null;
    }
    /**
     * Order follows the map's key iteration.
     */
    public int[] getValidCharCodes(){
        final int[] ret = new int[encodingMap.size()];
        int i = 0;
        IntMap.IntMapKeyIterator it = encodingMap.keys();
        while(it.hasNext()){
            ret[i] = it.nextKey();
            i++;
        }
        return ret;
    }
    /**
     * A non-null result from the base encoding takes precedence over this encoding's own map.
     */
    public CharacterSeq getCharsForCode(int cid){
        if(baseEncoding != null){
            CharacterSeq chars = baseEncoding.getCharsForCode(cid);
            if(chars != null) return chars;
        }
        return (CharacterSeq) encodingMap.get(cid);
    }
    public void setCharsForCode(int code, CharacterSeq chars){
        encodingMap.put(code, chars);
    }
    /**
     * The collection is consulted at call time, so it must be set before CIDs are assigned.
     */
    public void setCIDForCode(int code, int cid){
        cidToCode.put(cid, code);
        codeToCid.put(code, cid);
        setCharsForCode(code, charCollection.getCharSeq(cid));
    }
    public void setDefaultCharMetricsV(float vHorizOriginVector, float vHeight){
        defaultOriginVectorV = vHorizOriginVector;
        defaultHeightV = vHeight;
    }
    public float getDefaultOriginVectorV(){
        return defaultOriginVectorV;
    }
    public float getDefaultHeightV(){
        return defaultHeightV;
    }
    /**
     * Stores the metrics under the code mapped to the CID; a CID with no mapped code is logged at
     * debug and dropped.
     */
    public void setCharMetricsV(int cid, float vHeight, float vOriginVectHoriz, float vOriginVectVert){
        if(verticalMetrics == null) verticalMetrics = new IntMap(128);
        int code = cidToCode.getInt(cid);
        if(code == -1){
            if(debugEnabled) log.debug("No char code mapped to cid " + cid + ", cannot set character metrics.");
        }else{
            verticalMetrics.put(code, new VCharMetrics(vHeight, vOriginVectHoriz, vOriginVectVert));
        }
    }
    public VCharMetrics getCharMetricsV(int cid){
        return verticalMetrics == null ? null : (VCharMetrics) verticalMetrics.get(cid);
    }
    public float getDefaultCharWidth(){
        return defaultCharWidth;
    }
    /**
     * Switching to a default width discards any per-character widths already set.
     */
    public void setDefaultCharWidth(float width){
        defaultCharWidth = width;
        //if we're switching to a default width after charWidths have been set
        //then we clear the charWidths.
        if(charWidths.size() > 0) charWidths.clear();
    }
    public void setCharWidth(int cc, float width){
        charWidths.put(cc, width);
    }
    /**
     * If code 0x8140 maps to CID 633, the width is read under 633; an unmapped code is looked up
     * under the code itself.
     */
    public float getCharWidth(int code){
        int cid = codeToCid.getInt(code);
        return getCIDWidth(cid == -1 ? code : cid);
    }
    public float getCIDWidth(int cc){
        return charWidths.getFloat(cc);
    }
    public void setCharacterCollection(CharacterCollection col){
        if(col != null) charCollection = col;
    }
    /**
     * Orders by code length, shortest first, then by lower starting high byte; equal length and
     * high byte compare as 0.
     */
    private static final Comparator codespaceComparator = new Comparator(){
        public int compare(Object one, Object two){
            Codespace space1 = (Codespace) one;
            Codespace space2 = (Codespace) two;
            //attempt to order by data length, then order by starting value
            if(space2.getCodelength() > space1.getCodelength()){
                return -1;
            }else if(space2.getCodelength() < space1.getCodelength()){
                return 1;
            }else if(space2.getStartHiByte() > space1.getStartHiByte()){
                return -1;
            }else if(space2.getStartHiByte() < space1.getStartHiByte()){
                return 1;
            }else{
                return 0;
            }
        }
    };
    /**
     * Treats each 2-byte code as its own CID over 0000–FFFF, taking characters straight from the
     * collection and widths by code.
     */
    public static class IdentityEncoding extends MultiByteEncoding{
        public IdentityEncoding(boolean horizontal){
            super(horizontal ? "/Identity-H" : "/Identity-V");
            setHorizontal(horizontal);
            //map the 2-byte identity code space
            addCodespace(Codespace.WIDE_IDENTITY_CS);
        }
        IdentityEncoding(IdentityEncoding copy){
            super(copy);
        }
        public CharacterSeq getCharsForCode(int cc){
            return charCollection.getCharSeq(cc);
        }
        public float getCharWidth(int code){
            return getCIDWidth(code);
        }
        /**
         * Overridden so copies keep the identity lookup behaviour.
         */
        MultiByteEncoding copy(){
            return new IdentityEncoding(this);
        }
    }
    //for encodings that fail to load or are disabled
    public static class EmptyEncoding extends MultiByteEncoding{
        /**
         * Every code maps to the shared empty sequence while keeping the full 2-byte codespace, so
         * text still splits into codes.
         */
        public EmptyEncoding(String name){
            super(name);
            addCodespace(Codespace.WIDE_IDENTITY_CS);
        }
        EmptyEncoding(EmptyEncoding copy){
            super(copy);
        }
        public CharacterSeq getCharsForCode(int cc){
            return FontMapping.EMPTY_CHAR_SEQ;
        }
        MultiByteEncoding copy(){
            return new EmptyEncoding(this);
        }
    }
    
    /**
     * Per-character vertical metrics as stored by setCharMetricsV.
     */
    public static class VCharMetrics{
        public final float vHeight;
        public final float vOriginVectorHoriz;
        public final float vOriginVectorVert;

        public VCharMetrics(float vHeight, float vOriginVectHoriz, float vOriginVectVert){
            this.vHeight = vHeight;
            this.vOriginVectorHoriz = vOriginVectHoriz;
            this.vOriginVectorVert = vOriginVectVert;
        }
    }
}
