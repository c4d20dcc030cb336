/*
 * Exposes a line's text units by count and index, and pipes the line to an OutputHandler whole or
 * for an IntPair range.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;

import java.io.IOException;

/** A line of text units. */
public interface Line extends Region {

    int getTextUnitCnt();

    TextUnit getTextUnit(int index);

    void pipe(OutputHandler handler) throws IOException;

    void pipe(OutputHandler handler, IntPair range) throws IOException;

}
