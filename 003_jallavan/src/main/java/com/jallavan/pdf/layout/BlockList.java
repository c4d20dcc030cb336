/*
 * Keeps Blocks in an array whose first count slots are the live children, and grows it through
 * ensureCapacity before every insert. Index-based reads, removals and sorts all work on that
 * prefix, and the iterators and crop read it through getChild. clear and removeAllChildren only
 * reset count, so later adds overwrite the old slots.
 */
package com.jallavan.pdf.layout;

import com.jallavan.util.TypedList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/*
* Growable, array-backed list of Blocks.
* */

public class BlockList implements BlockParent, TypedList
{
    /**
     * Only slots 0 to count-1 are live; slots beyond them may still hold earlier references after
     * a removal or clear.
     */
    private Block[] blocks;
    private int count;

    public BlockList()
    {
        this(10);
    }

    public BlockList(int defaultCapacity)
    {
        blocks = new Block[10];
        count = 0;
    }

    public BlockList(Collection c)
    {
        count = c.size();
        // Sizes the array about 10% above the collection size, truncated: 20 elements give 22
        // slots and 5 give 5. toArray then fills it from index 0.
        blocks = new Block[(int) (count * 1.10)];
        c.toArray(blocks);
    }


    public Iterator iterator()
    {
        return iterator(0, size());
    }


    /**
     * The end bound is fixed when the iterator is made, so if the list shrinks afterwards, next
     * fails through getChild's bounds check instead of stopping early.
     */
    public Iterator iterator(final int start, final int end)
    {
        return new Iterator() {
            private int nextIndex = start;


            public boolean hasNext()
            {
                return nextIndex < end;
            }


            public Object next()
            {
                return getChild(nextIndex++);
            }


            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }


    public int getChildCnt()
    {
        return count;
    }


    public Block getChild(int i)
    {
        // Only the upper bound is checked here; a negative index fails on the array access itself.
        if (i >= count)
            throw new IndexOutOfBoundsException();
        return blocks[i];
    }


    public Block removeChild(int i)
    {
        if (i >= count)
            throw new IndexOutOfBoundsException();
        Block removed = blocks[i];
        // Counts the elements after i that shift left one slot: with count 5, removing index 1
        // moves indexes 2 to 4 down, so numLeft is 3.
        int numLeft = count - i - 1;
        if (numLeft > 0)
            System.arraycopy(blocks, i + 1, blocks, i, numLeft);
        count--;
        return removed;
    }


    public boolean contains(Block b)
    {
        for (int i = 0; i < count; i++) {
            if (blocks[i].equals(b))
                return true;
        }
        return false;
    }


    public void addChild(Block b)
    {
        ensureCapacity(count + 1);
        blocks[count++] = b;
    }


    public void addChild(int index, Block b)
    {
        ensureCapacity(count + 1);
        // Shifts the count-index elements from index onward one slot right to open a gap; with
        // count 3 and index 1, two elements move.
        System.arraycopy(blocks, index, blocks, index + 1, count - index);
        blocks[index] = b;
        count++;
    }


    public final void ensureCapacity(int min)
    {
        if (blocks.length < min) {
            // Grows by half plus one, or straight to min if that is larger: 10 slots become 16,
            // and 0 slots become 1.
            Block[] newBlocks = new Block[Math.max(min, (blocks.length * 3) / 2 + 1)];
            System.arraycopy(blocks, 0, newBlocks, 0, count);
            blocks = newBlocks;
        }
    }


    public List asList()
    {
        // The list is fixed-size and backed by the fresh copy from asArray, so changes to it never
        // reach this BlockList.
        return Arrays.asList(asArray());
    }


    public Block[] asArray()
    {
        Block[] out = new Block[count];
        System.arraycopy(blocks, 0, out, 0, count);
        return out;
    }


    public void removeAllChildren()
    {
        count = 0;
    }


    public void clear()
    {
        count = 0;
    }


    public void sortChildren(Comparator comp)
    {
        Arrays.sort(blocks, 0, count, comp);
    }


    public void sortChildren(int from, Comparator comp)
    {
        if (from >= count)
            throw new IndexOutOfBoundsException();
        Arrays.sort(blocks, from, count, comp);
    }


    public void sortChildren(int from, int to, Comparator comp)
    {
        // to is exclusive and may equal count; a from greater than to is rejected by Arrays.sort
        // itself.
        if (from >= count || to > count)
            throw new IndexOutOfBoundsException();
        Arrays.sort(blocks, from, to, comp);
    }

    public int size()
    {
        return count;
    }

    public void addChildren(BlockList newChildren)
    {
        ensureCapacity(count + newChildren.count);
        // Copies only the live prefix of newChildren, so both lists then refer to the same Block
        // objects.
        System.arraycopy(newChildren.blocks, 0, blocks, count, newChildren.count);
        count += newChildren.count;

    }
    
    public BlockParent crop(Region targetRegion){
    	BlockList newBlockList = new BlockList();
    	for (int i = 0; i < count; i++) {
    		Block b = getChild(i).crop(targetRegion);
    		// A cropped child that ends up with neither lines nor child blocks is dropped from the
    		// result.
    		if(b.getLineCnt() > 0 || b.getChildCnt() > 0)
    			newBlockList.addChild(b);
    	}
    		
    	return newBlockList;
    }
}
