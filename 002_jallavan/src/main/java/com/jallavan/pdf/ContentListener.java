/*
 * Callback contract with three methods: attach an output buffer, write a named entry from a
 * resource map, and finish. EMPTY is one shared listener whose methods do nothing.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.util.ResettableBuffer;

import java.io.IOException;
import java.util.Map;

public abstract interface ContentListener {
	/**
	 * EMPTY ignores every call and throws nothing.
	 */
	public final static ContentListener EMPTY = new ContentListener() {
		public void attachOutput(ResettableBuffer out) {
		}

		public void writeResource(Map resources, String name) {
		}

		public void finish() {
		}
	};

	public abstract void attachOutput(ResettableBuffer out);

	public abstract void writeResource(Map resources, String name)
			throws IOException;

	public abstract void finish() throws IOException;
}
