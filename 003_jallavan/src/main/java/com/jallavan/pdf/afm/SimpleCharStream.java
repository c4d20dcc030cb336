/*
 * Lets a parser read from bytes or characters, and be reset onto new input with a new starting
 * line and column.
 */
package com.jallavan.pdf.afm;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The character stream AFMParser reads: 002's CharStream under the name and ReInit methods
 * AFMParser uses.
 */
public class SimpleCharStream extends CharStream {

    public SimpleCharStream(InputStream stream, int startline, int startcolumn) {
        super(stream, startline, startcolumn);
    }

    public SimpleCharStream(Reader reader, int startline, int startcolumn) {
        // The reader form fixes a buffer size of 4096 for the parent.
        super(reader, startline, startcolumn, 4096);
    }

    public void ReInit(InputStream stream, int startline, int startcolumn) {
        // InputStreamReader without a charset decodes the bytes with the platform default charset.
        reInit(new InputStreamReader(stream), startline, startcolumn);
    }

    public void ReInit(Reader reader, int startline, int startcolumn) {
        reInit(reader, startline, startcolumn);
    }
}
