/*
 * Block that never merges with another; its space width is three quarters of the height of its
 * first line's head, and its average line thickness is that head's width.
 */
package com.jallavan.pdf.layout;

import java.util.Comparator;

class SingleLineBlock extends BaseBlockImpl {

    public SingleLineBlock(Comparator vsort) {
        super(vsort);
    }

    int canMerge() {
        return 0;
    }

    boolean canMerge(BaseBlockImpl b) {
        return false;
    }

    public float getSpaceWidth() {
        return getFirstLine().head().height() * .75f;
    }

    public float getAvgLineThickness() {
        return getFirstLine().head().width();
    }

    protected BaseBlockImpl emptyInstance() {
        return new SingleLineBlock(orderingSpec);
    }
}
