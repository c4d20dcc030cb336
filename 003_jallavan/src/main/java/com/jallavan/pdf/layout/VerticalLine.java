package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;

/*
*   A 1-dimensional grouping of TextUnits laid out vertically.
*
*   VerticalLine.list is sorted in descending order of endypos, where element 0 has the largest
*   endypos and the last element has the smallest.
*
* */

class VerticalLine extends BaseLineImpl
{

    public VerticalLine(TextUnitImpl tu)
    {
        super(tu);
    }


    private VerticalLine()
    {
    }


    protected BaseLineImpl emptyInstance()
    {
        return new VerticalLine();
    }


    public float ascent()
    {
        return width();
    }


    public float thickness()
    {
        return width();
    }


    protected void doInsert(TextUnitImpl tu)
    {
        for (int i = getTextUnitCnt() - 1; i > -1; i--) {
            // Scans from the tail and inserts after the first unit with an equal or larger
            // endypos, keeping descending order; ties go after existing equal units. An empty line
            // inserts at 0.
            if (tu.endypos() <= list.getItem(i).endypos()) {
                add(i + 1, tu);
                return;
            }
        }
        add(0, tu);
    }


    protected String buildToStringHeader()
    {
        return new StringBuffer("VerticalLine (ey").append(head().endypos()).append(", y").
            append(tail().ypos()).append(", x").append(xpos()).append(')').toString();
    }


    protected boolean checkWriteChar(OutputHandler out, TextUnitImpl currentChar, TextUnitImpl nextChar, IntPair spaceCnt)
    {
        if (nextChar != null) {
            // One space is written when the vertical gap to the next char is larger than that
            // char's height.
            if (nextChar.ypos() - currentChar.endypos() > nextChar.height()) {
                out.spaces(1);
            }
        }
        return true;
    }
}
