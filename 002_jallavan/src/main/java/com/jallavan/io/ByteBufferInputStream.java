/*
 * Presents a ByteBuffer as a seekable, unreadable stream, and the buffer's position is the shared
 * cursor that seek, getPosition, the reads and unread all move or report. A subclass using the
 * no-argument constructor must call setBuffer once before reading.
 */
package com.jallavan.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends SeekableInputStream{

	private ByteBuffer buffer;
	private long capacity;
	private byte[] singleByte = new byte[1];
	
	public ByteBufferInputStream(ByteBuffer frm){
		setBuffer(frm);
	}
	
	protected ByteBufferInputStream(){};
	
	public void close() {
		buffer = null;
	}
	
	protected void setBuffer(ByteBuffer buf) {
		if(buffer != null) throw new IllegalStateException("Cannot reset inputstream with new ByteBuffer");
		buffer = buf;
		// Resets position to 0 and limit to capacity, so reads cover the whole capacity from the
		// start.
		buffer.clear();
		capacity = buffer.capacity();
	}

	public void seek(long off) {
		buffer.position((int)off);
	}

	public long getPosition(){
		return buffer.position();
	}

	public int read() {
		if(read(singleByte, 0, 1) == -1) return -1;
		return singleByte[0] & 0xFF; //consistent with effectively all other read() implementations
	}
	
	public int read(byte[] b){
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) {
		int toRead = Math.min(len, buffer.remaining());
		if(toRead == 0) return -1;
		
		buffer.get(b, off, toRead);
		return toRead;
	}

	public void unread(byte[] buffer, int offset, int length)
			throws IOException {
		// The passed array is ignored; only the cursor moves back, and only over bytes already
		// consumed.
		if(this.buffer.position() < length)
			throw new IOException("Cannot back up " + length + "; cursor already at " + this.buffer.position());
		this.buffer.position(this.buffer.position() - length);
	}
	
}
