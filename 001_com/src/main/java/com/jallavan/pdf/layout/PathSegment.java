package com.jallavan.pdf.layout;

/**
 * Marks a piece of a drawn path (a straight segment such as {@link LayoutLine}) collected from a
 * page's content.
 */
public interface PathSegment {
}
