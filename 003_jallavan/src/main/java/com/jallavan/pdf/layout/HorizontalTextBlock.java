/*
 * Collects horizontal lines, keeping a running total of their heights and the average line height.
 * Whenever child blocks are added through addChild or addChildren, any lines the block still holds
 * are first moved into a new child copied from this block, so those lines do not sit beside the
 * new children. Lines added in bulk are merged by joinLines when adjacent lines lie on the same
 * line.
 */
package com.jallavan.pdf.layout;

import java.util.Comparator;
import java.util.List;

/*
*   A block made up of horizontal Lines. Once the block has child blocks,
*   its own lines are moved into a new child block.
*
* */

public class HorizontalTextBlock extends BaseBlockImpl
{
    private float avgThickness;
    /**
     * Holds the sum of line heights since the last move to a child; it is used to recompute
     * avgThickness.
     */
    float totalHeight;


    private HorizontalTextBlock(HorizontalTextBlock src)
    {
        super(src, true, false);
        avgThickness = src.avgThickness;
        totalHeight = src.totalHeight;
    }


    public HorizontalTextBlock(Comparator orderingSpec, RectImpl rect)
    {
        super(orderingSpec, rect);
    }


    public HorizontalTextBlock(Comparator orderingSpec)
    {
        super(orderingSpec);
    }


    public HorizontalTextBlock(Line l, Comparator orderingSpec)
    {
        super(l, orderingSpec);
    }


    protected BaseBlockImpl emptyInstance()
    {
        return new HorizontalTextBlock(orderingSpec, rect);
    }


    public float getSpaceWidth()
    {
        return ((HorizontalLine) getFirstLine()).getSpaceWidth();
    }


    public float getAvgLineThickness()
    {
        // Once there are children, the result is the plain mean of their averages, not weighted by
        // line count: children averaging 10 and 20 give 15.
        if(getChildCnt() > 0) {
            float result = 0f;
            for (int i = 0, cnt = getChildCnt(); i < cnt; i++) {
                result += ((BaseBlockImpl) getChild(i)).getAvgLineThickness();
            }
            return result / getChildCnt();
            
        } else {
            return avgThickness;
        }
    }

    public void add(Line child)
    {
        super.add(child);
        totalHeight += child.height();
        // lines already includes child here, so the average divides by the new count.
        avgThickness = totalHeight / lines.size();
    }


    public void addChildren(BlockParent srcParent, boolean newPage)
    {
        moveLinesToChild();
        super.addChildren(srcParent, newPage);
    }


    public void addChild(Block b)
    {
        moveLinesToChild();
        super.addChild(b);
    }


    void addLinesFrom(BaseBlockImpl srcBlock)
    {
        super.addLinesFrom(srcBlock);
        joinLines();
        // Lines merged into a block that already has children are pushed into a new child.
        if(getChildCnt() > 0 && lines.size() > 0) {
            moveLinesToChild();
        }
    }


    public void addAllLines(List otherLines)
    {
        super.addAllLines(otherLines);
        joinLines();
        if(getChildCnt() > 0 && otherLines.size() > 0) {
            moveLinesToChild();
        }
    }


    private void moveLinesToChild()
    {
        if(getLineCnt() > 0) {
            // The copy is taken before removeAllLines clears this block's lines.
            HorizontalTextBlock newChild = new HorizontalTextBlock(this);
            removeAllLines();
            totalHeight = 0f;
            // addChild re-enters moveLinesToChild, which stops at once because the line count is
            // now 0.
            addChild(newChild);
        }
    }


    public void joinLines()
    {
        HorizontalLine line, prevLine = null;
        int i = 0;
        boolean modified = false;
        int lineCount = lines.size();
        for (; i < lineCount; i++) {
            line = (HorizontalLine) lines.get(i);
            if (prevLine != null && BlockLayout.isOnSameLine(prevLine, line)) {
                HorizontalLine tallestLine, shortestLine;
                if (prevLine.thickness() > line.thickness()) {
                    tallestLine = prevLine;
                    shortestLine = line;
                }
                else {
                    tallestLine = line;
                    shortestLine = prevLine;
                }

                // a much thinner line lying entirely within a tall one is kept separate
                if(tallestLine.thickness() > (4 * shortestLine.thickness()) && shortestLine.endypos() < tallestLine.endypos() && shortestLine.ypos() > tallestLine.ypos()) {
                    prevLine = line;
                    continue;
                }

                modified = true;
                prevLine.addAll(line);
                // After the merged line is removed, the count and index step back so the line now
                // at i is compared with the merged prevLine.
                lines.remove(i);
                lineCount--;
                i--;
                line = prevLine;
            }
            prevLine = line;
        }

        if (modified) {
            //recompute total height and average thickness
            totalHeight = 0f;
            for (i = 0, lineCount = lines.size(); i < lineCount; i++) {
                totalHeight += lines.get(i).height();
            }
            // lines cannot be empty here, since merging only removes lines after the first.
            avgThickness = totalHeight / lines.size();
        }
    }
}
