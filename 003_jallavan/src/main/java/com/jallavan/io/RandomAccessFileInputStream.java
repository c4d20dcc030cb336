/*
 * Random-access input over a RandomAccessFile that reads its FileChannel through a 2048-byte heap
 * ByteBuffer. The buffer starts empty, with limit 0, so the first read calls fillBuffer. seek
 * repositions the channel and empties the buffer, which forces a refill from the new offset. The
 * unread methods can only step back within the chunk currently buffered, because they move the
 * buffer's own position.
 */
package com.jallavan.io;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

public class RandomAccessFileInputStream
        extends RandomAccessInputStream {

    private static final Log log = LoggingRegistry.getLog(RandomAccessFileInputStream.class);
    private static final boolean debugEnabled = log.isDebugEnabled();
    
    public static final int DEFAULT_BUFFER_SZ = 2048;
    
    private final RandomAccessFile file;
    private final FileChannel channel;
    /**
     * Captured once in the constructor; later growth of the file is not seen by length, seek or
     * copyTo.
     */
    private long fileLength;
    private final ByteBuffer buffer = ByteBuffer.allocate(DEFAULT_BUFFER_SZ);
    private int lastRead;
    
    
    public RandomAccessFileInputStream(final RandomAccessFile file)
            throws IOException {
        super();
        this.file = file;
        channel = file.getChannel();
        fileLength = file.length();
        buffer.limit(0);
    }
    
    
    public long copyTo(final OutputStream out) throws IOException {
        long result;
        // transferTo with an explicit start copies from offset 0 whatever the current read
        // position, and does not move the channel position; a short count is reported as an error.
        if ((result = channel.transferTo(0, fileLength, Channels.newChannel(out)))
            != fileLength) {
            throw new IOException(
                    new StringBuffer()
                            .append("Could not transfer data to new OutputStream; ")
                            .append("byte count mismatch. Actually transferred ")
                            .append(result)
                            .append(" bytes.")
                            .toString()
                    );
        }
        return fileLength;
    }

    public void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (file != null) {
            file.close();
        }
    }
    
    
    @Override
    public void finalize() {
        try {
            close();
        }
        catch (IOException e) {
            log.error(
                    "An exception was thrown while attempting to release resources.",
                    e
                    );
        }
    }
    
    
    public long length() throws IOException {
        return fileLength;
    }
    
		public long position() throws IOException {
      // The channel is ahead of the reader by the bytes still buffered, e.g. after seeking to 100,
      // filling 2048 bytes and reading 10, the channel is at 2148 with 2038 remaining, giving 110.
      return channel.position() - buffer.remaining();
    }
    

    public void seek(final long offset) throws IOException {
    	if (offset >= fileLength) {
            throw new IOException(
                    new StringBuffer().append("Invalid position (")
                            .append(offset)
                            .append("), data has length ")
                            .append(fileLength)
                            .toString()
                    );
        }
    	else {
    		channel.position(offset);
    		buffer.limit(0);
    	}
    }
    
    
    public int read() throws IOException {
        if (!(buffer.hasRemaining()) && !fillBuffer()) {
    		return -1;
    	}
    	return buffer.get() & 0xFF;
    }
    
    
    public int read(final byte[] destBuffer) throws IOException {
        return read(destBuffer, 0, destBuffer.length);
    }
    
    
    public int read(final byte[] destBuffer, final int offset, final int length)
        throws IOException {
    	if (!(buffer.hasRemaining()) && !fillBuffer()) {
    		return -1;
    	}
    	
    	// Returns only what is already buffered and refills only when the buffer is empty, so a
    	// call can return fewer bytes than requested even though more data remains in the file.
    	lastRead = Math.min(length, buffer.remaining());
		buffer.get(destBuffer, offset, lastRead);
		
    	return lastRead;
    }
    
    
    private final boolean fillBuffer() throws IOException {
    	buffer.clear();
    	try {
    		// flip runs in finally, so on end of file or an error the buffer is left empty and
    		// readable rather than in write mode.
    		return channel.read(buffer) > -1;
    	}
    	finally {
    		buffer.flip();
    	}
    }
    
    
    public void unread(final byte[] comp) throws IOException {
    	// buffer.position counts the bytes consumed since the last fill, so after a refill the
    	// reader cannot back up past the start of that chunk.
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
