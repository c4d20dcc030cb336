/*
 * ArrayList of blocks that also serves as a BlockParent, mapping each child operation directly
 * onto the matching list call.
 */
package com.jallavan.pdf.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class BlockList extends ArrayList<Block> implements BlockParent {
    
    public BlockList(){}
    
    public BlockList(int cnt) {
        super(cnt);
    }
    
    public BlockList(Collection<? extends Block> c) {
        super(c);
    }
    
    public int getChildCnt() {
        return size();
    }
    
    public Block getChild(int i) {
        return get(i);
    }
    
    public Block removeChild(int i) {
        return remove(i);
    }
    
    public void addChild(Block child) {
        add(child);
    }
    
    /**
     * Collections.sort is stable, so children that compare equal keep their relative order.
     */
    public void sortChildren(Comparator comparator) {
        Collections.sort(this, comparator);
    }
    
    public void removeAllChildren() {
        clear();
    }
    
}
