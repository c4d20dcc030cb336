package com.jallavan.pdf.layout;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A block container of one kind (a table, a rotated block) whose own lines are kept in
 * comparator order; layout joins neighbouring lines that lie on the same line. Subclasses say
 * what kind they are and which containers they take in.
 */
public abstract class OrderedBlockContainer extends BlockContainer
{
    protected OrderedBlockContainer(Comparator comparator)
    {
        super(comparator);
    }

    /**
     * A new, empty container of the same kind and settings.
     */
    protected abstract BlockContainer createCopy();

    /**
     * Crops are built in a copy.
     */
    @Override
    protected BlockContainer createEmpty()
    {
        return createCopy();
    }

    abstract int getType();

    abstract boolean accepts(BlockContainer source);

    /**
     * Joins each line into the line before it when the two lie on the same line (their vertical
     * spans overlap by more than half of the shorter), unless one is over four times as tall as
     * the other and encloses it vertically. Lines are compared in their current order, and a
     * joined line stays the one the next line is compared with, so three pieces become one.
     */
    public void layout()
    {
        ArrayList<AbstractTextLine> kept = new ArrayList<AbstractTextLine>(lines.size());
        AbstractTextLine prev = null;
        for (AbstractTextLine line : lines)
        {
            if (prev != null && BlockLayout.isOnSameLine(prev, line))
            {
                AbstractTextLine tall = prev.height() > line.height() ? prev : line;
                AbstractTextLine thin = tall == prev ? line : prev;
                if (!(tall.height() > 4 * thin.height() && thin.endypos() < tall.endypos()
                        && thin.ypos() > tall.ypos()))
                {
                    prev.merge(line);
                    continue;
                }
            }
            kept.add(line);
            prev = line;
        }
        if (kept.size() < lines.size())
        {
            // Added again, so the first and last line are those of the joined lines.
            clearAll();
            for (AbstractTextLine line : kept)
                addLine(line);
        }
    }
}
