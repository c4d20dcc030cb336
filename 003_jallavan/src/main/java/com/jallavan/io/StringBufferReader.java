/*
 * Reader over a StringBuffer that fixes its length at construction, so characters appended later
 * are never read. close moves the cursor to the end, which makes every later read return -1.
 */
package com.jallavan.io;

import java.io.IOException;
import java.io.Reader;

public class StringBufferReader
        extends Reader {

    private final StringBuffer text;
    private int position = 0;
    private final int length;
    
    
    public StringBufferReader(final StringBuffer text) {
        this.text = text;
        length = text.length();
    }
    
    
    public int read() throws IOException {
        return (position == length)
                ? -1
                : text.charAt(position++);
    }
    
    public int read(final char[] destBuffer) throws IOException {
        return read(destBuffer, 0, destBuffer.length);
    }
    
    public int read(final char[] destBuffer, final int offset, final int length)
        throws IOException {
        if (position == this.length) {
            return -1;
        }
        
        int readSz = Math.min(length, this.length - position);
        // Arguments are evaluated left to right, so from position 3 with readSz 5 the call copies
        // chars 3 to 8 and position becomes 8.
        text.getChars(position, position += readSz, destBuffer, offset);
        return readSz;
    }

    public void close() {
        position = length;
    }

}
