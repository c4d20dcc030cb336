package com.jallavan.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream over data of known length that can be positioned anywhere (a file, a byte array,
 * a ByteBuffer) and can back up over bytes read.
 */
public abstract class RandomAccessInputStream
		extends InputStream
		implements BackupInputStream {


	/**
	 * Moves the cursor to the absolute offset, so the next read returns the byte there.
	 */
	public abstract void seek(long offset) throws IOException;


	/**
	 * The absolute offset of the next byte read.
	 */
	public abstract long position() throws IOException;


	public abstract long length() throws IOException;


	/**
	 * Writes all of the data, from offset 0, to out and returns the byte count.
	 */
	public abstract long copyTo(OutputStream out) throws IOException;

}
