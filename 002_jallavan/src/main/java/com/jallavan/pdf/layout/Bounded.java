package com.jallavan.pdf.layout;

/** Anything that occupies a region of a page. */
public interface Bounded {

    Region bounds();

}
