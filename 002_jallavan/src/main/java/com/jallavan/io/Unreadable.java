package com.jallavan.io;

import java.io.IOException;

/**
 * Input that can step back over bytes already read, so they are returned again.
 */
public interface Unreadable{
	/** @return -1 if end of stream has been reached, the unsigned value of the
	 *  read byte otherwise.
	 *  @see java.io.InputStream#read()
	 * */
	public int read() throws IOException;
	
	/**Backs up the stream by {@code length} bytes so that they are read again.
	 *  @see java.io.PushbackInputStream#unread(byte[], int, int)
	 * */
	public void unread(byte[] buffer, int offset, int length) throws IOException;
}
