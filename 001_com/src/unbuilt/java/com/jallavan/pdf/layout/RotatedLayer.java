/*
 * Groups layout elements that share one text rotation angle. isCompatible accepts only another
 * RotatedLayer with exactly the same float rotation. Unless isInverted reports true, layout()
 * applies a rotation through PageImpl.applyRotation, runs the normal layout, then calls it again
 * with false to undo it. OffsetTarget shifts point coordinates by a fixed origin, which minOrigin
 * takes as the smallest x and y of a set of text units.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.Point;
import com.jallavan.pdf.VariableRotator;

import java.util.Comparator;

public class RotatedLayer extends Layer {

    final float rotation;
    final OffsetTarget offset;
    private VariableRotator source;

    RotatedLayer(Comparator comp, float rotation, OffsetTarget offset, VariableRotator source) {
        super(comp);
        this.rotation = rotation;
        this.offset = offset;
        this.source = source;
    }

    @Override
    protected LayoutElement createEmpty() {
        // The new layer shares this layer's comparator, rotation, offset and source objects rather
        // than copies of them.
        return new RotatedLayer(comparator, rotation, offset, source);
    }

    public float getRotation() {
        return rotation;
    }

    @Override
    int layerType() {
        return 2;
    }

    @Override
    /* package */boolean isCompatible(LayoutElement ll) {
        return ll instanceof RotatedLayer
                && (((RotatedLayer)ll).rotation == rotation);
    }

    public boolean isUpright() {
        // The cast truncates the angle, so 270.5 counts as 270 and is not upright, while 179.9
        // becomes 179 and counts as upright. Only 180, 270 and -90 after truncation return false.
        switch ((int) rotation) {
            case 0: {
                return true;
            }
            case 180:
            case 270:
            case -90: {
                return false;
            }
        }
        return true;
    }

    @Override
    public void layout() {
        boolean hintFlip = !isInverted();
        if (hintFlip) {
            // The rotation is applied before super.layout() and undone afterwards with the same
            // arguments, so the contents end up in their original orientation after layout.
            PageImpl.applyRotation(this, this, true, 1000, 1000);
        }
        super.layout();
        if (hintFlip) {
            PageImpl.applyRotation(this, this, false, 1000, 1000);
        }
    }

    static class OffsetTarget implements Point {
        private Point target;
        private final float x;
        private final float y;

        public OffsetTarget(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public void set(float x, float y) {
            // The offset is added on every write and subtracted on every read, so set(x, y)
            // followed by getX() returns x.
            target.set(x + this.x, y + this.y);
        }

        public void setX(float x) {
            target.setX(x + this.x);
        }

        public void setY(float y) {
            target.setY(y + this.y);
        }

        public float getX() {
            return target.getX() - x;
        }

        public float getY() {
            return target.getY() - y;
        }

        public final static OffsetTarget minOrigin(Iterable<PositionedTextUnit> iter) {
            // Seeding both minimums with Integer.MAX_VALUE means an empty iterable yields an
            // offset of that value converted to float on both axes.
            float xpos = Integer.MAX_VALUE;
            float ypos = Integer.MAX_VALUE;
            for (PositionedTextUnit ptu : iter) {
                xpos = Math.min(xpos, ptu.xpos());
                ypos = Math.min(ypos, ptu.ypos());
            }

            return new OffsetTarget(xpos, ypos);
        }
    }

    public boolean isInverted() {
        return parent().context().extent.getSpacing();
    }
}
