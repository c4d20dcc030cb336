/*
 * Rotates points by any angle. Multiples of 90 degrees are handed to the rotator from getRotator,
 * and other angles are computed directly with a cached sine and cosine. A new instance has theta 0
 * and no delegate, so it leaves points unchanged until setTheta picks another angle.
 */
package com.jallavan.pdf;

/**
 * A {@link Rotator} implementation that supports arbitrary rotation angles.  {@link #getDeRotationMatrix()} throws
 * {@link UnsupportedOperationException}.
 */
public class VariableRotator extends Rotator {

    private static final ThreadLocal threadLocalInstance = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new VariableRotator();
        }
    };
    
    public static final VariableRotator getThreadLocalInstance() {
        return (VariableRotator)threadLocalInstance.get();
    }
    
    /**
     * cosine 1 with sine 0 is the identity rotation.
     */
    private float theta, sine, cosine = 1;
    private Rotator delegate;
    
    public VariableRotator() {
        super("VariableRotator instance");
    }
    
    /**
     * docHeight and docWidth matter only to the delegate.
     */
    public void rotate(final Point p, final int docHeight, final int docWidth) {
        if (delegate == null) {
            rotatePoint(p);
        } else {
            delegate.rotate(p, docHeight, docWidth);
        }
    }
    
    private void rotatePoint(final Point p) {
        // Rotation by -theta; e.g. theta 45 moves (1,0) to about (0.707, -0.707).
        p.set(cosine * p.xpos() + (-sine) * p.ypos(), sine * p.xpos() + cosine * p.ypos());
    }
    
    /**
     * The cast truncates, so 45.5 reads as 45.
     */
    public int getTheta() {
        return (int)theta;
    }
    
    public float getThetaF() {
        return theta;
    }
    
    /**
     * Always returns true; an unchanged angle skips recomputation.
     */
    public boolean setTheta(final float theta) {
        if (this.theta != theta) {
            updateAngle(theta);
        }
        return true;
    }
    
    private void updateAngle(final float theta) {
        this.theta = theta;
        // The check uses the full fractional angle.
        if ((this.theta % 90) == 0) {
            // While a delegate is set, sine and cosine keep their previous values unused.
            delegate = getRotator((int)this.theta);
        } else {
            delegate = null;
            final double trad = Math.toRadians(-theta);
            sine = (float)Math.sin(trad);
            cosine = (float)Math.cos(trad);
        }
    }
    
    public Integer[] getDeRotationMatrix() {
        throw new UnsupportedOperationException();
    }
}
