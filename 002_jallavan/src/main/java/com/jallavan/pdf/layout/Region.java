package com.jallavan.pdf.layout;

/**
 * In Rectangle, xpos, endxpos, ypos and endypos return the same values as lx, rx, by and ty.
 */
public interface Region extends Bounded {
    
    Region bounds();
    
    float lx();
    float rx();
    float by();
    float ty();

    float height();
    float width();
    float area();

    float xpos();
    float endxpos();
    float ypos();
    float endypos();
    
}
