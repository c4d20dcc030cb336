package com.jallavan.io;

import java.io.ByteArrayInputStream;

/** An extension of {@link ByteArrayInputStream} which implements the {@link Unreadable}
 *  interface.
 * */
public class UnreadableByteArrayStream extends ByteArrayInputStream implements Unreadable{

	
	/**Creates a new instance of UnreadableByteArrayStream with the use of the underlying byte
	 * buffer (it is not copied).
	 *  
	 */
	public UnreadableByteArrayStream(byte[] buf, int off, int len) {
		super(buf, off, len);
	}

	/**
	 * The buffer arguments are ignored: the bytes read again are those still in the backing array.
	 */
	public void unread(byte[] buffer, int offset, int length) {
		// only moves the cursor back; no bounds check is done
		pos -= length;
	}
	

}
