package com.jallavan.pdf.layout;

import java.util.Comparator;

/** A node of a page's text tree that holds child blocks. */
public interface BlockParent {

    int getChildCnt();

    Block getChild(int index);

    void addChild(Block child);

    Block removeChild(int index);

    void removeAllChildren();

    void sortChildren(Comparator comparator);

}
