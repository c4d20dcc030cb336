/*
 * Declares a receiver for content output: accept takes a byte buffer, write takes a map under a
 * name, and finish ends the output. NO_OP is a ready instance whose three methods do nothing.
 */
package com.jallavan.pdf;

import com.jallavan.io.ExposedByteArrayOutputStream;

import java.io.IOException;
import java.util.Map;

public abstract interface ContentSink {
    public static final ContentSink NO_OP = new ContentSink() {
        public void accept(ExposedByteArrayOutputStream buffer) {
        }

        public void write(Map map, String name) {
        }

        public void finish() {
        }
    };

    public abstract void accept(ExposedByteArrayOutputStream buffer);

    public abstract void write(Map map, String name)
            throws IOException;

    public abstract void finish()
            throws IOException;
}
