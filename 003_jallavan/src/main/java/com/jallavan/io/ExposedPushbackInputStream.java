package com.jallavan.io;

import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A PushbackInputStream that tells how many bytes are pushed back and waiting to be read again.
 */
public class ExposedPushbackInputStream
		extends PushbackInputStream
		implements BackupInputStream {


	public ExposedPushbackInputStream(final InputStream in, final int size) {
		super(in, size);
	}


	/**
	 * Zero when nothing is pushed back; 3 after unreading 3 bytes.
	 */
	public int pushbackLength() {
		return buf.length - pos;
	}

}
