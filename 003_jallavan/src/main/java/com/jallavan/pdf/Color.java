package com.jallavan.pdf;

/** Base of the colours a graphics state paints with (see GraphicsState.BaseColor); layout rectangles keep them. */
public abstract class Color {
}
