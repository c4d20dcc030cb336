package com.jallavan.util;

/**
 * Marks the growable lists that hold one element type each (blocks, lines, rects, text units).
 */
public interface TypedList {
}
