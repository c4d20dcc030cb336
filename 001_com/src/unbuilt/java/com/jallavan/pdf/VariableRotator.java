/*
 * Rotates points about the origin by any angle. Multiples of 90 are handed to the rotator that
 * forRotation returns, which also receives the page size. Other angles use the sine and cosine of
 * the negated angle, cached when the angle is set. acceptsRotation takes every angle and
 * reconfigures the instance, and getInstance gives each thread an instance of its own.
 */
package com.jallavan.pdf;

/**
 * Rotator for arbitrary angles; one instance is kept per thread.
 */
public class VariableRotator extends PageSource {
	
	private static final ThreadLocal INSTANCES = new ThreadLocal() {
		@Override
		protected synchronized Object initialValue() {
			return new VariableRotator();
		}
	};
	
	public static final VariableRotator getInstance() {
		return (VariableRotator) INSTANCES.get();
	}
	
	private float angle, sinAngle, cosAngle;
	private PageSource delegate;
	
	public VariableRotator() {
		super("VariableRotator instance");
		setAngle(0);
	}
	
	@Override
	public void rotate(Point pt, int width, int height) {
		if (delegate == null) {
			rotate(pt);
		} else {
			delegate.rotate(pt, width, height);
		}
	}
	
	private void rotate(Point pt) {
		float x = pt.getX();
		float y = pt.getY();
		// The negated angle turns clockwise: at 30 degrees, (1, 0) becomes about (0.866, -0.5).
		// The page size plays no part here.
		pt.setPosition(cosAngle * x + -sinAngle * y, sinAngle * x + cosAngle * y); 
	}
	
	@Override
	public int getRotation() {
		// Fractions are truncated, so 45.7 reports 45.
		return (int) angle;
	}
	
	@Override
	public boolean acceptsRotation(float rot) {
		if (angle != rot) setAngle(rot);
		return true;
	}

	private void setAngle(float angle) {
		this.angle = angle;
		// -90 and 270 are delegated as well, while 45 takes the sine and cosine path.
		if (this.angle % 90 == 0) {
			this.delegate = forRotation((int) this.angle);
		} else {
			delegate = null;
			double radians = Math.toRadians(-angle);
			this.sinAngle = (float) Math.sin(radians);
			this.cosAngle = (float) Math.cos(radians);
		}
	}

	@Override
	public Integer[] supportedRotations() {
		throw new UnsupportedOperationException();
	}
}
