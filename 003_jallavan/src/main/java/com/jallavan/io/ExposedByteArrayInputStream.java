/*
 * Byte-array input stream that exposes the backing array and the count of valid bytes, and can
 * move its read cursor backwards. The unread methods do not compare or rewrite the bytes they are
 * given; they only step pos back by the length, and they fail when that would go below zero.
 */
package com.jallavan.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExposedByteArrayInputStream
		extends ByteArrayInputStream
		implements BackupInputStream {


	public ExposedByteArrayInputStream(final byte[] buf, final int offset, final int length) {
		super(buf, offset, length);
	}


	public ExposedByteArrayInputStream(final byte[] buf) {
		super(buf);
	}


	/**
	 * Returns the backing buf field itself, so changes made through it are seen by later reads.
	 */
	public byte[] getBytes() {
		return buf;
	}


	public int size() {
		return count;
	}
	
	public void unread(final byte[] comp) throws IOException {
		if (pos < comp.length) {
			throw new IOException("Cannot back up " + comp.length + ", cursor already at " + pos);
		}
		pos -= comp.length;
	}
	
	public void unread(final byte[] comp, final int off, final int len) throws IOException {
		if (pos < len) {
			throw new IOException("Cannot back up " + len + ", cursor already at " + pos);
		}
		pos -= len;
	}

	public void unread(final int one) throws IOException {
		if (pos == 0) {
			throw new IOException("Cannot back up 1, cursor already at " + pos);
		}
		pos--;
	}
	
}
