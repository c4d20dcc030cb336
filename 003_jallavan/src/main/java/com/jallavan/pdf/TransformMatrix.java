/*
 * Represents a 2D affine transform as six coefficients under the row-vector convention, where a
 * point (x, y) maps to (x*scaleX + y*shearX + translateX, x*shearY + y*scaleY + translateY). The
 * setters overwrite coefficients. concatenate and multiply form products through multiplyInto and
 * write the result into this object. transformPoint and translate change only the translation
 * pair.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

class TransformMatrix {

    /**
     * Cached class for the logger lookup, filled on first use through classForName.
     */
    static Class loggerClass;

    private static final Log LOG = LoggingRegistry.getLog(loggerClass != null ? loggerClass : (loggerClass = classForName("com.jallavan.pdf.TransformMatrix")));
    /**
     * Read once at class initialisation, so later log-level changes are not seen through this
     * flag.
     */
    private static final boolean debugEnabled = LOG.isDebugEnabled();
    float scaleX;
    float shearY;
    float shearX;
    float scaleY;
    float translateX;
    float translateY;

    /**
     * Starts as the identity, which maps every point to itself.
     */
    public TransformMatrix() {
        setIdentity();
    }

    public TransformMatrix(float scaleX, float shearY, float shearX, float scaleY, float x, float y) {
        set(scaleX, shearY, shearX, scaleY, x, y);
    }

    /**
     * Copies the six coefficients, so later changes to either matrix do not affect the other.
     */
    public TransformMatrix(TransformMatrix transMatrix) {
        this(transMatrix.scaleX, transMatrix.shearY, transMatrix.shearX, transMatrix.scaleY, transMatrix.translateX, transMatrix.translateY);
    }

    public void setIdentity() {
        scaleX = 1.0F;
        shearY = 0.0F;
        shearX = 0.0F;
        scaleY = 1.0F;
        translateX = 0.0F;
        translateY = 0.0F;
    }

    public void setTranslation(float x1, float y1) {
        translateX = x1;
        translateY = y1;
    }

    public final void set(float scaleX, float shearY, float shearX, float scaleY, float x, float y) {
        this.translateX = x;
        this.translateY = y;
        this.scaleX = scaleX;
        this.shearY = shearY;
        this.shearX = shearX;
        this.scaleY = scaleY;
    }

    public final void setMatrix(TransformMatrix transMatrix) {
        set(transMatrix.scaleX, transMatrix.shearY, transMatrix.shearX, transMatrix.scaleY, transMatrix.translateX, transMatrix.translateY);
    }

    /**
     * Replaces this with transMatrix × this, so points pass through transMatrix before the
     * existing transform. Example: concatenating the translation (1,0,0,1,10,20) onto the scale
     * (2,0,0,2,0,0) gives (2,0,0,2,20,40).
     */
    public void concatenate(TransformMatrix transMatrix) {
        multiplyInto(this, transMatrix.scaleX, transMatrix.shearY, transMatrix.shearX, transMatrix.scaleY, transMatrix.translateX, transMatrix.translateY, scaleX, shearY, shearX, scaleY, translateX, translateY);
    }

    /**
     * Same as the matrix overload, with the six coefficients given in scaleX, shearY, shearX,
     * scaleY, translateX, translateY order.
     */
    public void concatenate(float f, float f1, float f2, float f3, float f4, float f5) {
        multiplyInto(this, f, f1, f2, f3, f4, f5, scaleX, shearY, shearX, scaleY, translateX, translateY);
    }

    // Stores the product of the first matrix and the second matrix into trans
    private void multiplyInto(TransformMatrix trans, float thisScaleX, float thisShearY, float thisShearX, float thisScaleY,
            float thisTranslateX, float thisTranslateY, float otherScaleX, float otherShearY, float otherShearX, float otherScaleY,
            float otherTranslateX, float otherTranslateY) {
        // All six results are evaluated as arguments before set writes any field. That lets trans
        // be the same object whose coefficients were passed in, as concatenate does.
        trans.set((thisScaleX * otherScaleX + thisShearY * otherShearX),
                (thisScaleX * otherShearY + thisShearY * otherScaleY),
                (thisShearX * otherScaleX + thisScaleY * otherShearX),
                (thisShearX * otherShearY + thisScaleY * otherScaleY),
                (thisTranslateX * otherScaleX + thisTranslateY * otherShearX + otherTranslateX),
                (thisTranslateX * otherShearY + thisTranslateY * otherScaleY + otherTranslateY));
    }

    /**
     * Sets this to transMatrix × otherTrans, so transMatrix is applied to points first.
     */
    public void multiply(TransformMatrix transMatrix, TransformMatrix otherTrans) {
        multiplyInto(this, transMatrix.scaleX, transMatrix.shearY, transMatrix.shearX, transMatrix.scaleY, transMatrix.translateX, transMatrix.translateY, otherTrans.scaleX, otherTrans.shearY, otherTrans.shearX, otherTrans.scaleY, otherTrans.translateX, otherTrans.translateY);
    }

    /**
     * Treats transMatrix's translation as a point, maps it through point's matrix, and stores the
     * result as this object's translation, leaving the other four coefficients untouched. Example:
     * (3,4) through (2,0,0,2,1,1) gives (7,9).
     */
    public void transformPoint(TransformMatrix transMatrix, TransformMatrix point) {
        float x = (transMatrix.translateX * point.scaleX) + transMatrix.translateY * point.shearX + point.translateX;
        float y = (transMatrix.translateX * point.shearY) + transMatrix.translateY * point.scaleY + point.translateY;
        setTranslation(x, y);
    }

    /**
     * Moves the origin by (xt, yt) measured in the current coordinate space, the same as
     * concatenating a pure translation. With scaleX 2 and no shear, translate(5,0) adds 10 to
     * translateX.
     */
    public void translate(float xt, float yt) {
        float newX = xt*scaleX + yt * shearX + translateX;
        translateY = xt*shearY + yt*scaleY + translateY;
        translateX = newX;
    }

    public String toString() {
        StringBuffer stringBuf = new StringBuffer();
        stringBuf.append(super.toString()).append(" [");
        stringBuf.append(scaleX).append(',');
        stringBuf.append(shearY).append(',');
        stringBuf.append(shearX).append(',');
        stringBuf.append(scaleY).append(',');
        stringBuf.append(translateX).append(',');
        stringBuf.append(translateY).append(']');
        return stringBuf.toString();
    }

    /**
     * Rethrows a ClassNotFoundException as an unchecked NoClassDefFoundError, which lets this call
     * sit in a static field initializer.
     */
    static Class classForName(String name)  {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
