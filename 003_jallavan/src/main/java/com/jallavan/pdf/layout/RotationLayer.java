/*
 * Holds text lines laid out at a rotation angle, storing the angle, a TranslationPoint and a
 * VariableRotator on top of HorizontalTextBlock behaviour. Layers merge only with rotation layers
 * of exactly the same angle. joinLines transforms the block around the inherited join whenever the
 * first line's baseline is not normalized.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.Point;
import com.jallavan.pdf.VariableRotator;

import java.util.Comparator;
import java.util.Iterator;

public class RotationLayer
        extends HorizontalTextBlock {

    RotationLayer(Comparator comp, float theta, TranslationPoint trans, VariableRotator rotator) {
        super(comp);
        this.theta = theta;
        translation = trans;
        this.rotator = rotator;
    }

    protected BaseBlockImpl emptyInstance() {
        // Creates an empty layer with the same ordering, angle, translation and rotator.
        return new RotationLayer(orderingSpec, theta, translation, rotator);
    }

    public float getTheta() {
        return theta;
    }

    public TranslationPoint getTranslationPoint() {
        return translation;
    }

    public VariableRotator getRotator() {
        return rotator;
    }

    int canMerge() {
        return 2;
    }

    boolean canMerge(BaseBlockImpl l) {
        return (l instanceof RotationLayer) && ((RotationLayer) l).theta == theta;
    }

    public boolean isRotationAxisSane() {
        // Truncates the angle to an int first, so 270.4 gives false while 179.9 becomes 179 and
        // gives true.
        switch ((int) theta) {
            case 180:
            case 270:
            case -90:
                return false;
        }
        return true;
    }

    public void joinLines() {
        // Transforms with true before the inherited join and with false after it.
        boolean rev = !isNormalized();
        if (rev)
            BlockLayout.transformBlock(this, this, true, 1000, 1000);

        super.joinLines();
        if (rev)
            BlockLayout.transformBlock(this, this, false, 1000, 1000);
    }

    final float theta;
    final TranslationPoint translation;
    private VariableRotator rotator;


    static class TranslationPoint
            implements Point {

        public void set(float xpos, float ypos) {
            // Setters add the offset before writing to target and getters subtract it, so a value
            // that is set reads back unchanged.
            target.set(xpos + dx, ypos + dy);
        }

        public void setxpos(float xpos) {
            target.setxpos(xpos + dx);
        }

        public void setypos(float ypos) {
            target.setypos(ypos + dy);
        }

        public float xpos() {
            return target.xpos() - dx;
        }

        public float ypos() {
            return target.ypos() - dy;
        }

        public static final TranslationPoint fromMinCorner(Iterator units) {
            // Starts from a large value so that the first unit sets both minimums; with no units,
            // that value becomes the offset.
            float dx = 2147483647F;
            float dy = 2147483647F;
            for (; units.hasNext(); ) {
                TextUnitImpl tu = (TextUnitImpl) units.next();
                dx = Math.min(dx, tu.xpos());
                dy = Math.min(dy, tu.ypos());
            }

            return new TranslationPoint(dx, dy);
        }

        private final float dx;
        private final float dy;
        private Point target;

        public TranslationPoint(float dx, float dy) {
            this.dx = dx;
            this.dy = dy;
        }
    }


    public boolean isNormalized() {
        // Reads the first line's head, so this needs the block to hold at least one line.
        return getFirstLine().head().baseline.isNormalized();
    }
}
