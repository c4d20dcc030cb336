/*
 * Holds a 2D affine transform as six floats in the row-vector layout [scaleX skewY 0; skewX scaleY
 * 0; translateX translateY 1], so a point (x, y) maps to (x·scaleX + y·skewX + translateX, x·skewY
 * + y·scaleY + translateY). The constructors, reset and set fill the fields. translate and
 * concatenate pre-multiply another transform onto this one in place, multiply stores a product of
 * two matrices, and rotation sorts axis-aligned cases by the signs of the entries.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

public class Matrix {
    private static final Log LOG = LoggingRegistry.getLog(Matrix.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();
    float scaleX;
    float skewY;
    float skewX;
    float scaleY;
    float translateX;
    float translateY;

    public Matrix() {
        reset();
    }

    /**
     * set is final, so this call from the constructor cannot run a subclass override.
     */
    public Matrix(float scaleX, float skewY, float skewX, float scaleY, float translateX, float translateY) {
        set(scaleX, skewY, skewX, scaleY, translateX, translateY);
    }

    public Matrix(Matrix other) {
        this(other.scaleX, other.skewY, other.skewX, other.scaleY, other.translateX, other.translateY);
    }

    public void reset() {
        this.scaleX = 1.0F;
        this.skewY = 0.0F;
        this.skewX = 0.0F;
        this.scaleY = 1.0F;
        this.translateX = 0.0F;
        this.translateY = 0.0F;
    }

    // Rotation in degrees for axis-aligned matrices, -1 otherwise.
    public int rotation() {
        // Each of i, j and k is the sign of one entry as -1, 0 or 1; scaleX -2.5 gives -1 and
        // scaleX 0 gives 0.
        int i = (int) (this.scaleX == 0.0F ? 0.0F : this.scaleX / Math.abs(this.scaleX));
        int j = (int) (this.skewY == 0.0F ? 0.0F : this.skewY / Math.abs(this.skewY));
        int k = (int) (this.skewX == 0.0F ? 0.0F : this.skewX / Math.abs(this.skewX));
        switch (i) {
            case 0:
                if ((j == 1) && (k == -1))
                    return 90;
                if ((j == -1) && (k == 1))
                    return 270;
            // Cases fall through: scaleX 0 with no match above still returns 180 when both skews
            // are zero, and any case that reaches the scaleY test returns 0 when scaleY is
            // positive; (-1, 0, 0, -1) gives 180 and (0, 1, -1, 0) gives 90.
            case -1:
                if ((j == 0) && (k == 0))
                    return 180;
            case 1:
                if ((this.scaleY == 0.0F ? 0.0F : this.scaleY / Math.abs(this.scaleY)) == 1.0F)
                    return 0;
                break;
            default:
                break;
        }
        return -1;
    }

    public void setTranslation(float translateX, float translateY) {
        this.translateX = translateX;
        this.translateY = translateY;
    }

    public final void set(float scaleX, float skewY, float skewX, float scaleY, float translateX, float translateY) {
        this.translateX = translateX;
        this.translateY = translateY;
        this.scaleX = scaleX;
        this.skewY = skewY;
        this.skewX = skewX;
        this.scaleY = scaleY;
    }

    public final void set(Matrix other) {
        set(other.scaleX, other.skewY, other.skewX, other.scaleY, other.translateX, other.translateY);
    }

    public void translate(float x, float y) {
        // The new translation is (x, y) mapped through the current matrix, and the linear part
        // stays: for (2, 0, 0, 2, 10, 0), translate(3, 4) gives translateX 3·2 + 10 = 16 and
        // translateY 4·2 = 8.
        float newTranslateX = x * this.scaleX + y * this.skewX + this.translateX;
        this.translateY = (x * this.skewY + y * this.scaleY + this.translateY);
        this.translateX = newTranslateX;
    }

    public void concatenate(float a, float b, float c, float d, float e, float f) {
        // All twelve values are passed as parameters before target.set runs, so the product [a..f]
        // × this can be written back into this.
        multiplyInto(this, a, b, c, d, e, f, this.scaleX, this.skewY, this.skewX, this.scaleY, this.translateX, this.translateY);
    }

    // Stores the product of the first matrix and the second matrix in target.
    private void multiplyInto(Matrix target, float a1, float b1, float c1, float d1, float e1, float f1, float a2, float b2, float c2, float d2, float e2, float f2) {
        // Row-vector product: the first matrix's translation passes through the second's linear
        // part and the second's translation is added; translation (1, 0, 0, 1, 5, 0) times scale
        // (2, 0, 0, 2, 0, 0) gives (2, 0, 0, 2, 10, 0).
        target.set(a1 * a2 + b1 * c2, a1 * b2 + b1 * d2, c1 * a2 + d1 * c2, c1 * b2 + d1 * d2, e1 * a2 + f1 * c2 + e2, e1 * b2 + f1 * d2 + f2);
    }

    /**
     * this may be first or second, since every value is read before any field changes.
     */
    public void multiply(Matrix first, Matrix second) {
        multiplyInto(this, first.scaleX, first.skewY, first.skewX, first.scaleY, first.translateX, first.translateY, second.scaleX, second.skewY, second.skewX, second.scaleY, second.translateX, second.translateY);
    }

    public void multiplyTranslation(Matrix first, Matrix second) {
        // Sets only the translation of first × second, which is first's translation point mapped
        // through second; the linear part of this stays as it was.
        setTranslation(first.translateX * second.scaleX + first.translateY * second.skewX + second.translateX, first.translateX * second.skewY + first.translateY * second.scaleY + second.translateY);
    }

    @Override
    public String toString() {
        return super.toString() + " [" + this.scaleX + ',' + this.skewY + ',' + this.skewX + ',' + this.scaleY + ',' + this.translateX + ',' + this.translateY + ']';
    }
}
