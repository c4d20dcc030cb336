/*
 * Random-access input over an in-memory byte array, driven by a single int cursor. Reads advance
 * the cursor, seek sets it, and the unread methods move it back by a count without checking the
 * bytes passed in. Bytes come back as unsigned values 0 to 255, and -1 marks end of data.
 */
package com.jallavan.io;

import java.io.IOException;
import java.io.OutputStream;

public class RandomAccessByteArrayInputStream
        extends RandomAccessInputStream {

    private final byte[] data;
    private int position = 0;
    private final int dataLength;


    public RandomAccessByteArrayInputStream(final byte[] data) {
        this.data = data;
        dataLength = data.length;
    }


    /**
     * Writes the whole array no matter where the cursor is, and leaves the cursor unchanged.
     */
    public long copyTo(final OutputStream out) throws IOException {
        out.write(data);
        return dataLength;
    }


    public void seek(final long offset) throws IOException {
        // Valid offsets are 0 through length minus 1, so seeking exactly to the end is rejected,
        // e.g. length 10 rejects offset 10.
        if (offset < 0 || offset >= dataLength) {
            throw new IOException(
                    new StringBuffer().append("Invalid position (")
                            .append(offset)
                            .append("), data has length ")
                            .append(dataLength)
                            .toString()
                    );
        }
        else {
            position = (int) offset;
        }
    }
    
    
    public long position() { return position; }

    public long length() { return dataLength; }


    public int read(final byte[] buffer, final int offset, final int length) 
    {
        if (position >= dataLength) {
            return -1;
        }
        
        // Copies no more than remains, e.g. with position 8 of 10 and a request for 5, it copies 2
        // and position becomes 10.
        int copyLength = Math.min(length, dataLength - position);
        System.arraycopy(data, position, buffer, offset, copyLength);
        position += copyLength;
        return copyLength;
    }


    public int read() {
        return (position >= dataLength)
                ? -1
                : data[position++] & 0xFF;
    }


    public void unread(final byte[] comp) throws IOException {
        // Only the array's length matters; its contents are not compared with the data.
        if (position < comp.length) {
            throw new IOException(
                    "Cannot back up " +
                    comp.length +
                    "; cursor already at " +
                    position
                    );
        }
        position -= comp.length;
    }
    
    
    public void unread(final byte[] comp, final int off, final int len) 
        throws IOException {
        if (position < len) {
            throw new IOException(
                    "Cannot back up " +
                    len +
                    "; cursor already at " +
                    position
                    );
        }
        position -= len;
    }
    
    
    public void unread(final int one) throws IOException {
        if (position == 0) {
            throw new IOException("Cannot back up one byte; cursor already at zero");
        }
        position--;
    }
    
}
