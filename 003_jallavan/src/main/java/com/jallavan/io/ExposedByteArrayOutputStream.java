package com.jallavan.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that exposes its internal buffer and count, so the written bytes can be
 * used in place (the first size() bytes of getBytes()) without copying.
 */
public class ExposedByteArrayOutputStream
		extends ByteArrayOutputStream {


	public ExposedByteArrayOutputStream(final int size) {
		super(size);
	}


	/**
	 * Takes the array itself (not a copy) as the buffer, with all of it counted as written content.
	 */
	public ExposedByteArrayOutputStream(final byte[] content) {
		super(0);
		buf = content;
		count = content.length;
	}


	/**
	 * The internal buffer; only its first size() bytes are content.
	 */
	public byte[] getBytes() {
		return buf;
	}


	/**
	 * Sets how many bytes of the buffer count as written, e.g. after bytes were put straight into
	 * getBytes(), or to cut the content short.
	 */
	public void setCount(final int count) {
		this.count = count;
	}


	/**
	 * The content decoded with the platform default charset, like toString(), read straight from
	 * the buffer.
	 */
	public String getString() {
		return new String(buf, 0, count);
	}

}
