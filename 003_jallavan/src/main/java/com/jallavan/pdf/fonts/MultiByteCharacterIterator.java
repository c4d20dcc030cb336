package com.jallavan.pdf.fonts;

/**
*<code>MultiByteCharacterIterator</code> is different from it's base class
*in that it can accept character strings made up of multiple bytes (as specified in CodeSpaces).
*/
public class MultiByteCharacterIterator extends CharacterIterator{
    private MultiByteEncoding encoding;
    private Codespace codespace;
    private int codeLength;
    private int charCode;
    private char lastChar;
    public int getCodeLength(){
        return codeLength;
    }
    public void setString(String str, MultiByteEncoding encoding){
        setString(str);
        this.encoding = encoding;
    }
    /**
     * The first byte chooses a codespace by its high byte, and the following bytes are folded in
     * big-endian. For example, 0x81 0x40 in a 2-byte space gives 0x81*256 + 0x40 = 33088. A byte
     * with no codespace, a 1-byte space, or a last byte is returned alone. A code cut short by the
     * end of the string keeps the shifts of the bytes already read.
     */
    public int nextChar(){
        lastChar = str.charAt(cursor++);
        codespace = encoding.getMatchingCodespace(lastChar);
        if((codeLength = codespace == null ? 1 : codespace.getCodelength()) == 1 || !hasNext()){
            //1 byte codelength will have no effect, so special
            //case it for efficiency.
            return lastChar;
        }else{
            int remaining = codeLength - 1;
            charCode = lastChar * (int) Math.pow(256, remaining);
            while(remaining > 0 && hasNext()){
            charCode += str.charAt(cursor++) * Math.pow(256, --remaining);
            }
            return charCode;
        }
    }
}
