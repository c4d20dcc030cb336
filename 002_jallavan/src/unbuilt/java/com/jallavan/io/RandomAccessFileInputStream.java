/*
 * Streams a RandomAccessFile through its FileChannel in 2048-byte chunks held in a heap ByteBuffer
 * that stays in read mode between calls. Reads drain the buffer and refill it via fillBuffer, and
 * seek moves the channel and empties the buffer so the next read refills from the new offset.
 */
package com.jallavan.io;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class RandomAccessFileInputStream extends SeekableInputStream{
	private static final Log log = LoggingRegistry.getLog(RandomAccessFileInputStream.class);
	private final static boolean debugEnabled = log.isDebugEnabled();
	
	private final RandomAccessFile file;
	private final FileChannel channel;
	private long length; 
	private final ByteBuffer buffer = ByteBuffer.allocate(2048);
	private int lastRead;
	
	public RandomAccessFileInputStream(RandomAccessFile frm) throws IOException{
		file = frm;
		channel = file.getChannel();
		length = file.length();
		// An empty limit makes the first read trigger a refill.
		buffer.limit(0);
	}
	
	public void close() throws IOException {
		if(channel != null) channel.close();
		if(file != null) file.close();
	}
	
	public void finalize(){
		try {
			close();
		} catch (IOException e) {
			log.error("An exception was thrown while attempting to release resources.", e);
		}
	}

	public long getPosition() throws IOException {
		return channel.position() - buffer.remaining(); // bytes buffered but not yet consumed do not count as read
	}

	public void seek(long off) throws IOException {
		// length is taken once in the constructor, so a file that grows afterward keeps the old
		// bound.
		if(off >= length) throw new IOException("Invalid position (" + off + "), data has length " + length);
		channel.position(off);
		buffer.limit(0);
	}

	public int read() throws IOException {
		if(!buffer.hasRemaining() && !fillBuffer()) return -1;
		return buffer.get() & 0xFF;
	}
	
	public int read(byte[] b) throws IOException{
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if(!buffer.hasRemaining() && !fillBuffer()) return -1;
		lastRead = Math.min(len, buffer.remaining());
		buffer.get(b, off, lastRead);
		
		return lastRead;
	}
	
	private final boolean fillBuffer() throws IOException{
		buffer.clear();
		try{
			return channel.read(buffer) > -1;
		}finally{
			// Flipping in finally leaves the buffer readable even if the channel read throws; at
			// end of file it flips to an empty buffer.
			buffer.flip();
		}
	}


	public void unread(byte[] buffer, int offset, int length)
			throws IOException {
		// Only bytes still in the current chunk can be backed over; a seek or refill discards
		// them.
		if(this.buffer.position() < length)
			throw new IOException("Cannot back up " + length + "; cursor already at " + this.buffer.position());
		this.buffer.position(this.buffer.position() - length);
	}

}
