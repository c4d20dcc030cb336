/*
 * Immutable wrapper for a long offset that prints as "ByteOffset:" followed by the value.
 */
package com.jallavan.pdf;

public class ByteOffset {
	public final long offset;
	public ByteOffset(long offset) {
		this.offset = offset;
	}
	public String toString() {
		return "ByteOffset:" + offset;
	}
}
