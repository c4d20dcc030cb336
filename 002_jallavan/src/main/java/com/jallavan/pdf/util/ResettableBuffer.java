/*
 * Byte output buffer with an active flag that callers set and read. reset() clears the bytes and
 * puts the flag back to true.
 */
package com.jallavan.pdf.util;

import com.jallavan.io.ExposedByteArrayOutputStream;

public class ResettableBuffer extends ExposedByteArrayOutputStream {
	private boolean active = true;

	public ResettableBuffer(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	public void reset() {
		super.reset();
		active = true;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
