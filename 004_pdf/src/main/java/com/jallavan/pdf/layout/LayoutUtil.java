package com.jallavan.pdf.layout;

import com.jallavan.pdf.BasePageImpl;
import com.jallavan.pdf.OutputHandler;

/**
 * Static helpers of the block containers (BlockContainer and its subclasses): writing a
 * container's child blocks and lines with the spaces and line breaks between them, and laying
 * rotated units flat and back (applyOffsets). The page layout's own measures (isOnSameLine,
 * calcOverlap, writeWhitespace) are used from BlockLayout and BasePageImpl.
 */
final class LayoutUtil
{
    private LayoutUtil()
    {
    }

    /**
     * Writes the child blocks, then the container's own lines, with line breaks between lines
     * counted from their positions (in a rotated container, from their positions laid flat).
     * Lines of other containers are indented with spaces for their offset from its left edge.
     */
    static void write(BlockContainer block, OutputHandler handler, IntPair range)
    {
        writeChildren(block, handler, range);
        boolean rotated = block instanceof RotatedBlockContainer;
        AbstractTextLine before, line = null;
        for (int i = 0, cnt = block.getLineCnt(); i < cnt; ++i)
        {
            before = line;
            line = (AbstractTextLine) block.getLine(i);
            if (before != null)
            {
                if (rotated)
                    writeLineBreak(breakOrigin(before), breakOrigin(line), before, line, handler, range, true);
                else
                    writeLineBreak(before.ypos(), line.ypos(), before, line, handler, range, true);
            }
            if (!rotated)
            {
                float space = spaceWidth(line);
                BasePageImpl.writeWhitespace(line.xpos() - block.xpos(), space, space, 50, handler);
            }
            line.pipe(handler, range);
        }
    }

    /**
     * Separates neighbouring children: two line breaks when a block starts above the end of the
     * one before, writeCellBreak between table cells, otherwise writeBlockBreak, and spaces for
     * the gap after a one-line block when no line break was counted.
     */
    private static void writeChildren(BlockContainer parent, OutputHandler handler, IntPair range)
    {
        BlockContainer before, block = null;
        // 0 until something is written between table cells: then 1 after line breaks, or the
        // number of spaces written
        int wsState = 0;
        for (int i = 0, cnt = parent.getChildCnt(); i < cnt; ++i)
        {
            before = block;
            block = (BlockContainer) parent.getChild(i);
            if (before != null)
            {
                AbstractTextLine first = block.getFirstLine(), last = before.getLastLine();
                if (!(block instanceof RotatedBlockContainer) && !(before instanceof RotatedBlockContainer)
                        && first != null && last != null && first.ypos() > last.endypos())
                    handler.linebreaks(2);
                else if (before.hasFlag(4098) && block.hasFlag(4098))
                    wsState = writeCellBreak(before, block, wsState, handler);
                else if (writeBlockBreak(before, block, handler, range) == 0 && before.getLineCnt() == 1)
                {
                    float space = spaceWidth(before.getFirstLine());
                    BasePageImpl.writeWhitespace(block.xpos() - before.endxpos(), space, space, 50, handler);
                }
            }
            block.write(handler, range);
        }
    }

    /**
     * Between two table cells: a cell to the right on the same row follows after spaces for the
     * gap when it holds one line (a line break if that gap gives none), after a line break when
     * it holds more, and after two spaces when either cell has no line and nothing was written
     * yet. A cell on another row follows a line break, which an empty cell after something
     * written does without. Returns the new wsState.
     */
    private static int writeCellBreak(BlockContainer before, BlockContainer block, int wsState,
            OutputHandler handler)
    {
        if (block.xpos() > before.xpos() && TableBlock.isBottomAligned(before, block))
        {
            if (before.getFirstLine() != null && block.getFirstLine() != null)
            {
                if (block.countAllLines() == 1)
                {
                    AbstractTextLine line = block.getFirstLine();
                    float space = spaceWidth(line);
                    int spaces = BasePageImpl.writeWhitespace(line.xpos() - before.getFirstLine().endxpos(),
                            space, space, 50, handler);
                    if (spaces != 0)
                        return spaces;
                }
                handler.linebreaks(1);
                return 1;
            }
            if (wsState == 0)
            {
                handler.spaces(2);
                return 2;
            }
            return wsState;
        }
        if (block.getFirstLine() == null && wsState != 0)
            return wsState;
        handler.linebreaks(1);
        return 1;
    }

    /**
     * Writes and returns the line breaks between two neighbouring blocks. Rotated containers of
     * one angle compare the flat positions of the two lines that meet. Other blocks compare the
     * bottom of the first block with the bottom of the next one's first line (of the block
     * itself if clipped or a table), with at least one break when either is clipped or they do
     * not overlap vertically. Anything else, a block without lines included, gets two.
     */
    private static int writeBlockBreak(BlockContainer before, BlockContainer block, OutputHandler handler,
            IntPair range)
    {
        AbstractTextLine lastLine = before.getLastLine(), firstLine = block.getFirstLine();
        if (lastLine != null && firstLine != null)
        {
            boolean beforeRotated = before instanceof RotatedBlockContainer;
            boolean blockRotated = block instanceof RotatedBlockContainer;
            if (beforeRotated && blockRotated
                    && ((RotatedBlockContainer) before).getAngle() == ((RotatedBlockContainer) block).getAngle()
                    && lastLine.getTextUnitCnt() > 0 && firstLine.getTextUnitCnt() > 0)
                return writeLineBreak(breakOrigin(lastLine), breakOrigin(firstLine), lastLine, firstLine,
                        handler, range, true);
            if (!beforeRotated && !blockRotated)
            {
                float blockVal = block.isClipped() || block instanceof Table ? block.endypos() : firstLine.ypos();
                return writeLineBreak(before.ypos(), blockVal, lastLine, firstLine, handler, range,
                        before.isClipped() || block.isClipped()
                        || !BlockLayout.doesOverlap(before.ypos(), before.endypos(), block.ypos(), block.endypos()));
            }
        }
        handler.linebreaks(2);
        return 2;
    }

    /**
     * Writes lineBreakCount breaks (at most range.getSecond(), at least one when forced) and
     * returns how many. Equal positions without force mean one row: one space, and 0 returned.
     */
    private static int writeLineBreak(float beforeVal, float lineVal, AbstractTextLine before,
            AbstractTextLine line, OutputHandler handler, IntPair range, boolean force)
    {
        if (beforeVal == lineVal && !force)
        {
            handler.spaces(1);
            return 0;
        }
        float cnt = Math.min(lineBreakCount(beforeVal, lineVal, before, line), range.getSecond());
        if (force)
            cnt = Math.max(1, cnt);
        handler.linebreaks((int) cnt);
        return (int) cnt;
    }

    /**
     * The distance between the two positions less the smaller line height, in line heights, plus
     * one: lines 12 high whose bottoms are 14 apart give (14 - 12) / 12 + 1, about 1.17. The line
     * height is the smaller height of the two, unless the larger is four times that or more.
     */
    private static float lineBreakCount(float beforeVal, float lineVal, AbstractTextLine before,
            AbstractTextLine line)
    {
        if (beforeVal == lineVal)
            return 0;
        float min = Math.min(thickness(before), thickness(line));
        float max = Math.max(thickness(before), thickness(line));
        float height = min * 4 > max ? min : max;
        if (height <= 0)
            return 0;
        return (beforeVal - lineVal - min) / height + 1;
    }

    /**
     * The height of a line across its reading direction, rotated or not: its tallest unit.
     */
    private static float thickness(AbstractTextLine line)
    {
        float max = 0;
        for (int i = 0, cnt = line.getTextUnitCnt(); i < cnt; ++i)
            max = Math.max(max, ((CharUnit) line.getTextUnit(i)).getHeight());
        return max;
    }

    /**
     * Where a line lies across its reading direction: the bottom of its first unit, laid flat
     * (about 1000, 1000) while the unit is rotated.
     */
    private static float breakOrigin(AbstractTextLine line)
    {
        CharUnit unit = line.getFirstUnit();
        if (unit.isNormalized())
            return unit.ypos();
        unit.normalize(1000, 1000);
        float origin = unit.ypos();
        unit.denormalize();
        return origin;
    }

    /**
     * The space threshold of a line that derives one from its gaps; 0 (no spaces) for others.
     */
    private static float spaceWidth(AbstractTextLine line)
    {
        if (line instanceof SpacedTextLine)
            return ((SpacedTextLine) line).getSpacing();
        if (line instanceof SpacedLine)
            return ((SpacedLine) line).cachedSpacing();
        return 0;
    }

    /**
     * Lays the units of block and of all its descendants flat (normalize) or puts them back, then
     * rebuilds bounds bottom-up: each block's lines and the block, and the layer after each
     * block. Units that are not rotated are not moved.
     */
    static void applyOffsets(BlockContainer layer, BlockContainer block, boolean normalize, int pageWidth,
            int pageHeight)
    {
        for (int li = 0, cnt = block.getLineCnt(); li < cnt; ++li)
        {
            Line line = block.getLine(li);
            for (int ui = 0, ucnt = line.getTextUnitCnt(); ui < ucnt; ++ui)
            {
                CharUnit unit = (CharUnit) line.getTextUnit(ui);
                if (normalize)
                    unit.normalize(pageWidth, pageHeight);
                else
                    unit.denormalize();
            }
        }
        for (int bi = 0, cnt = block.getChildCnt(); bi < cnt; ++bi)
        {
            applyOffsets(layer, (BlockContainer) block.getChild(bi), normalize, pageWidth, pageHeight);
        }
        block.recomputeBounds();
        layer.recomputeBounds();
    }
}
