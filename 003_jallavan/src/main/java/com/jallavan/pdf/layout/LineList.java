/*
 * Keeps BaseLineImpl lines in a growable array where only the first count slots are live, so
 * accessors, iterators, sorts and asList all go by count rather than the array length. Adds call
 * ensureCapacity before writing, removals shift the tail left, and clear or removeAllChildren only
 * reset count, so later adds reuse the old slots.
 */
package com.jallavan.pdf.layout;

import com.jallavan.util.TypedList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LineList
        implements TypedList {

    public LineList() {
        this(10);
    }

    public LineList(int capacity) {
        lines = new BaseLineImpl[10];
        count = 0;
    }

    public LineList(Collection list) {
        count = list.size();
        // Sizes the buffer about 10% above the collection size, truncated, so 20 items give 22
        // slots; toArray then fills it from index 0.
        lines = new BaseLineImpl[(int) (count * 1.1)];
        list.toArray(lines);
    }

    public Iterator iterator() {
        return iterator(0, size());
    }

    /**
     * Walks indices from start up to end, exclusive, reading each through get, so an end beyond
     * count fails with IndexOutOfBoundsException once the index reaches count.
     */
    public Iterator iterator(final int start, final int end) {
        return new Iterator() {

            public boolean hasNext() {
                return index < end;
            }

            public Object next() {
                return get(index++);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            private int index = start;
        };
    }

    public int getChildCnt() {
        return count;
    }

    public BaseLineImpl get(int idx) {
        if (idx >= count)
            throw new IndexOutOfBoundsException();
        else
            return lines[idx];
    }

    public BaseLineImpl remove(int idx) {
        if (idx >= count)
            throw new IndexOutOfBoundsException();
        BaseLineImpl line = lines[idx];
        // Number of elements after idx that must shift left; with count 5 and idx 2, the elements
        // at 3 and 4 move to 2 and 3.
        int difference = (count - idx) - 1;
        if (difference > 0)
            System.arraycopy(lines, idx + 1, lines, idx, difference);
        count--;
        return line;
    }

    public boolean contains(BaseLineImpl line) {
        for (int i = 0; i < count; i++)
            if (lines[i].equals(line))
                return true;

        return false;
    }

    public void add(BaseLineImpl line) {
        ensureCapacity(count + 1);
        lines[count++] = line;
    }

    public void add(int index, BaseLineImpl line) {
        ensureCapacity(count + 1);
        // Shifts every element from index onward one slot right; this relies on ensureCapacity
        // having already made room for one more.
        System.arraycopy(lines, index, lines, index + 1, count - index);
        lines[index] = line;
        count++;
    }

    public final void ensureCapacity(int expectedSize) {
        if (lines.length >= expectedSize)
            return;
        // Grows to 1.5 times the length plus one, or to expectedSize if that is larger: a 10-slot
        // buffer asked for 11 becomes 16 slots, and only the count live entries are copied across.
        BaseLineImpl newBuffer[] = new BaseLineImpl[Math.max(expectedSize, ((lines.length * 3) / 2) + 1)];
        System.arraycopy(lines, 0, newBuffer, 0, count);
        lines = newBuffer;
    }

    public List asList() {
        // Copies the live entries first, so the fixed-size list returned is detached from later
        // changes to this buffer.
        BaseLineImpl temp[] = new BaseLineImpl[count];
        System.arraycopy(lines, 0, temp, 0, count);
        return Arrays.asList(temp);
    }

    public void removeAllChildren() {
        count = 0;
    }

    public void clear() {
        count = 0;
    }

    public void sort(Comparator compare) {
        Arrays.sort(lines, 0, count, compare);
    }

    public void sort(int startPos, Comparator compare) {
        if (startPos >= count)
            throw new IndexOutOfBoundsException();
        else
            Arrays.sort(lines, startPos, count, compare);
    }

    /**
     * endPos is exclusive, as in Arrays.sort, so it may equal count.
     */
    public void sort(int startPos, int endPos, Comparator compare) {
        if (startPos >= count || endPos > count)
            throw new IndexOutOfBoundsException();
        else
            Arrays.sort(lines, startPos, endPos, compare);
    }

    public int size() {
        return count;
    }

    public void addAll(LineList list) {
        // Grows once for the whole batch, then appends the other list's live entries after this
        // list's own.
        ensureCapacity(count + list.count);
        System.arraycopy(list.lines, 0, lines, count, list.count);
        count += list.count;
    }

    private BaseLineImpl lines[];
    private int count;

}
