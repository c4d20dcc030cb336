package com.jallavan.pdf;

/**
 * A place in a page's content stream, such as where a drawn box (layout.PositionedBox) starts or
 * ends. Its content is up to the code that draws the boxes; PositionedBox only keeps it.
 */
public interface ContentPosition {
}
