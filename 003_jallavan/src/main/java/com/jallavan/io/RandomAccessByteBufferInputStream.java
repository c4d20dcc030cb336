package com.jallavan.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Reads through a ByteBuffer, using the buffer's own position as the cursor. Subclasses that build
 * the buffer later supply it through init.
 */
public class RandomAccessByteBufferInputStream
        extends RandomAccessInputStream {

    private ByteBuffer buffer;
    private long bufferLength;
    private byte[] singleByte = new byte[1];
    
    public RandomAccessByteBufferInputStream(final ByteBuffer buffer) {
    	init(buffer);
    }
    
    protected RandomAccessByteBufferInputStream() { }
    
    /**
     * Drops the buffer reference, so the stream cannot be used afterwards.
     */
    public void close() throws IOException {
    	buffer = null;
    }
    
    
    /**
     * Each instance takes a buffer only once. clear() resets position to 0 and limit to capacity,
     * so the whole capacity is readable whatever position and limit the caller left. Length is
     * that capacity.
     */
    protected void init(final ByteBuffer theBuffer) {
    	if (buffer != null) {
    		throw new IllegalStateException("Cannot reset inputstream with new ByteBuffer");
    	}
    	buffer = theBuffer;
        buffer.clear();
        bufferLength = buffer.capacity();
    }

    
    public long copyTo(final OutputStream out) throws IOException {
        for (int i = 0; i < bufferLength; i++) {
            // Absolute get, so copying does not move the read position.
            out.write(buffer.get(i));
        }
        return bufferLength;
    }


    public void seek(final long offset) {
        // Range checking is left to ByteBuffer.position, which throws IllegalArgumentException
        // past the limit.
        buffer.position((int) offset);
    }
    
    public long position() {
        return buffer.position();
    }

    public long length() { return bufferLength; }
    

    public int read() {
        // Shares one scratch array, so an instance must not be read from two threads at once.
        return (read(singleByte, 0, 1) == -1) ? -1 : (singleByte[0] & 0xFF);
    }
    
    
    public int read(final byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }


    public int read(final byte[] buffer, final int offset, final int length) {
        int copyLength = Math.min(length, this.buffer.remaining());
        if (copyLength == 0) {
            return -1;
        }
        this.buffer.get(buffer, offset, copyLength);
        return copyLength;
    }


    public void unread(final byte[] comp) throws IOException {
        if (buffer.position() < comp.length) {
            throw new IOException(
                    "Cannot back up " +
                    comp.length +
                    "; cursor already at " +
                    buffer.position()
                    );
        }
        buffer.position(buffer.position() - comp.length);
    }
    
    
    public void unread(final byte[] comp, final int off, final int len) 
        throws IOException {
        if (buffer.position() < len) {
            throw new IOException(
                    "Cannot back up " +
                    len +
                    "; cursor already at " +
                    buffer.position()
                    );
        }
        buffer.position(buffer.position() - len);
    }
    
    
    public void unread(final int one) throws IOException {
        if (buffer.position() == 0) {
            throw new IOException("Cannot back up one byte; cursor already at zero");
        }
        buffer.position(buffer.position() - 1);
    }


}
