package com.jallavan.pdf.layout;

/**
 * Marks what was drawn on a page and serves the layout as a ruling (a drawn line or box) rather
 * than as text.
 */
public interface LinePrimitive {
}
