/*
 * Lays text units out as a vertical column. Units are kept top-first by endypos, width and spacing
 * both come from the bounds' width, and a space is written between units separated by more than
 * the upper unit's height.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.OutputHandler;

class VerticalLine extends AbstractLine {

    public VerticalLine(PositionedTextUnit startingUnit) {
        super(startingUnit);
    }
    
    private VerticalLine() { }
    
    protected AbstractLine createEmpty() {
        return new VerticalLine();
    }

    public float getWidth() {
        return bounds().width();
    }

    public float getPadding() {
        return 0;
    }

    public float getSpacing() {
        return bounds().width();
    }

    protected void insertUnit(PositionedTextUnit unit) {
        // Scans from the bottom, and an equal endypos goes after existing units: [50, 30] plus 40
        // gives [50, 40, 30].
        for (int i = getTextUnitCnt() - 1; i > -1; i--) {
            if (unit.endypos() <= units.get(i).endypos()) {
                insert(i + 1, unit);
                return;
            }
        }
        insert(0, unit);
    }
    
    protected String describe() {
        return "VerticalLine (ey" + getFirstUnit().endypos() + ", y" 
                + getLastUnit().ypos() + ", x" + bounds().xpos() + ")";
    }
    
    protected boolean writeUnit(OutputHandler oh, PositionedTextUnit unit, 
            PositionedTextUnit p, WriteOptions opts) {
        // Example: previous ypos 100 and height 10 with this endypos 85 leaves a gap of 15, which
        // exceeds 10, so one space is written.
        if (p != null && p.ypos() - unit.endypos() > p.height()) {
            oh.spaces(1);
        }
        return true;
    }
    
   
}
