/*
 * Bounding box contract: subclasses supply position, end, size and area, and the short edge names
 * default to those position methods.
 */
package com.jallavan.pdf.layout;

public interface Region extends Bounded {
    
    /**
     * A region is its own bounds unless an implementation overrides this.
     */
    default Region bounds() { return this; }
    
    default float lx() { return xpos(); }
    default float rx() { return endxpos(); }
    default float by() { return ypos(); }
    default float ty() { return endypos(); }

    float height();
    float width();
    float area();

    float xpos();
    float endxpos();
    float ypos();
    float endypos();
    
}
