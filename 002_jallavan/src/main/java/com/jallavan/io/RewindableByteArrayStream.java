package com.jallavan.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** An extension of {@link ByteArrayInputStream} which implements the {@link Unreadable}
 *  interface.  This class exposes references to its underlying byte buffer; see {@linkplain #getBuffer()}.
 * */
public class RewindableByteArrayStream extends ByteArrayInputStream implements Unreadable{

	
	/**Creates a new instance of RewindableByteArrayStream with the use of the underlying byte
	 * buffer (it is not copied).
	 *  
	 */
	public RewindableByteArrayStream(byte[] buf, int offset, int length){
		super(buf, offset, length);
	}
	
	public RewindableByteArrayStream(byte[] buf) {
		super(buf);
	}
	
	/**
	 * Returns the live backing array, not a copy; writing to it changes what the stream reads.
	 */
	public byte[] getBuffer(){
		return super.buf;
	}
	
	/**
	 * This is an end index into the array, not a length: offset 10 with length 20 gives 30.
	 */
	public int getCount(){
		return super.count;
	}
	
	/**
	 * The bounds check is against index 0, not the constructor offset.
	 */
	public void unread(byte[] buffer, int offset, int length) throws IOException{
		if(super.pos < length)
			throw new IOException("Cannot back up " + length + ", cursor already at " + super.pos);
		super.pos -= length;
	}
}
