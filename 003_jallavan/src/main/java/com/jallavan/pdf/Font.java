package com.jallavan.pdf;

/**
 * The font a text unit was shown with (see layout.TextUnit.getFont()). FontMapping implements it.
 */
public interface Font {

    public String getFontName();

    public boolean isBold();

    public boolean isItalic();
}
