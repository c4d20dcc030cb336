package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;

import java.io.IOException;

/** A block of text on a page: its lines, and any child blocks. */
public interface Block extends Region, BlockParent {

    int getLineCnt();

    Line getLine(int index);

    Block crop(Region region);

    void pipe(OutputHandler handler) throws IOException;

}
