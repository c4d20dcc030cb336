/*
 * Rotates points by an arbitrary angle, with one instance per thread through getInstance.
 * setTheta2 stores the angle and hands multiples of 90 to the fixed Rotator from forDegrees; for
 * other angles it precomputes the sine and cosine that apply uses.
 */
package com.jallavan.pdf;

public class VariableRotator extends Rotator {
	private static final ThreadLocal INSTANCES = new ThreadLocal() {
		@Override
		protected synchronized Object initialValue() {
			return new VariableRotator();
		}
	};

	public static final VariableRotator getInstance() {
		return (VariableRotator) INSTANCES.get();
	}

	private float angle;

	private float sine;

	/**
	 * Cosine 1 with sine 0 makes apply an identity rotation until an angle is set.
	 */
	private float cosine = 1;

	private Rotator delegate;

	public VariableRotator() {
		super("VariableRotator instance");
	}

	@Override
	public void apply(final Point p, final int pageWidth, final int pageHeight) {
		if (this.delegate == null) {
			this.rotatePoint(p);
		} else {
			this.delegate.apply(p, pageWidth, pageHeight);
		}
	}

	private void rotatePoint(final Point p) {
		p.set(this.cosine * p.getX() + -this.sine * p.getY(), this.sine * p.getX() + this.cosine * p.getY());
	}

	@Override
	public int getDegrees() {
		return (int) this.angle;
	}

	@Override
	public Integer[] getMatrix() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setTheta2(final float theta) {
		if (this.angle == theta) {
			return true;
		}
		this.applyAngle(theta);
		return true;
	}

	// Multiples of 90 degrees use the fixed rotator; other angles rotate by sine and cosine.
	private void applyAngle(final float angle) {
		this.angle = angle;
		if (this.angle % 90 == 0) {
			this.delegate = forDegrees((int) this.angle);
		} else {
			this.delegate = null;
			// The angle is negated: 30 gives sine -0.5 and cosine about 0.866, so (1, 0) becomes
			// (0.866, -0.5).
			final double theta = Math.toRadians(-angle);
			this.sine = (float) Math.sin(theta);
			this.cosine = (float) Math.cos(theta);
		}
	}
}
