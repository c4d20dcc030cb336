package com.jallavan.pdf.fonts;

/**
 * Represents a mapping describing the number of bytes required to make up a character code.
 * Each mapping has a start and end code, and if a given character code's hex representation
 * falls in between any of those ranges then the mapping on which is falls specifies how
 * many bytes that character code contains.
 */
public class Codespace{
    public static final Codespace WIDE_IDENTITY_CS = new Codespace("0000", "FFFF");
    protected final String startHex;
    protected final String endHex;
    protected final int startCd;
    protected final int endCd;
    
    //these values are used as an optimization for the case of 1-byte codelengths. by
    //setting them to the start and end code, we can get the starthiByte and endhiByte
    //using the same logic for both the 1-byte and the multi-byte cases.
    protected final int startHiByte;
    protected final int endHiByte;
    protected final int codelength;

    public Codespace(Codespace codespace){
        //creates a copy of a codespace
        this(codespace.startHex, codespace.endHex);
    }
    /**
     * Both bounds must have the same number of hex digits, two per byte. For example, "8140" to
     * "9FFC" gives codelength 2, startHiByte 0x81 and endHiByte 0x9F. An odd digit count rounds
     * down, so "123" gives codelength 1.
     */
    public Codespace(String start, String end){
        if(start.length() != end.length()){
            throw new IllegalStateException("Code length mismatch: [" + start + ", " + end + "]");
        }
        startHex = start;
        endHex = end;
        startCd = (int) Long.parseLong(start, 16);
        endCd = (int) Long.parseLong(end, 16);
        //2 chars per byte
        codelength = start.length() / 2;
        if(codelength == 1){
            startHiByte = startCd;
            endHiByte = endCd;
        }else{
            startHiByte = Integer.parseInt(startHex.substring(0,2), 16);
            endHiByte = Integer.parseInt(endHex.substring(0,2), 16);
        }
    }
    public int getCodelength(){
        return codelength;
    }
    public int getEndCd(){
        return endCd;
    }
    public int getEndHiByte(){
        return endHiByte;
    }
    public int getStartHiByte(){
        return startHiByte;
    }
    public int getStartCd(){
        return startCd;
    }
    /**
     * True when the hex string's byte count equals this codespace's, e.g. "8140" against a 2-byte
     * space.
     */
    public boolean codeMatchesCSLength(String code){
        return codelength == code.length() / 2;
    }
    public String toString(){
        return super.toString() + " [" + startHex + ';' + endHex + ']';
    }
}
