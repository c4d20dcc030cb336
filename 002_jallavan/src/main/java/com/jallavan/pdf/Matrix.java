/*
 * Mutable affine 2D transform stored as six floats in the PDF order a, b, c, d, e, f, where a
 * point maps to (x*scaleX + y*shearX + translateX, x*shearY + y*scaleY + translateY). copyFrom,
 * concatenate, setProduct and translate all overwrite this object's own fields.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

public class Matrix {
	private static final Log log = LoggingRegistry.getLog(Matrix.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	float scaleX;
	float shearY;
	float shearX;
	float scaleY;
	float translateX;
	float translateY;

	public Matrix() {
		setIdentity();
	}

	public Matrix(float scaleX, float shearY, float shearX, float scaleY,
			float translateX, float translateY) {
		setTransform(scaleX, shearY, shearX, scaleY, translateX, translateY);
	}

	public Matrix(Matrix other) {
		this(other.scaleX, other.shearY, other.shearX, other.scaleY,
				other.translateX, other.translateY);
	}

	public void setIdentity() {
		scaleX = 1.0F;
		shearY = 0.0F;
		shearX = 0.0F;
		scaleY = 1.0F;
		translateX = 0.0F;
		translateY = 0.0F;
	}

	public int getRotation() {
		// Only the signs of the coefficients are compared, so scaleX=-2 and scaleY=-2 with no
		// shear gives 180, just as -1 does. When a case's test fails, control falls through to the
		// next case's test, and -1 means nothing matched.
		int r1 = (int) (scaleX != 0.0F ? scaleX / Math.abs(scaleX) : 0.0F);
		int r3 = (int) (shearY != 0.0F ? shearY / Math.abs(shearY) : 0.0F);
		int r2 = (int) (shearX != 0.0F ? shearX / Math.abs(shearX) : 0.0F);
		switch (r1) {
		case 0:
			if ((r3 == 1) && (r2 == -1)) {
				return 90;
			}

			if ((r3 == -1) && (r2 == 1)) {
				return 270;
			}
		case -1:
			if ((r3 == 0) && (r2 == 0)) {
				return 180;
			}
		case 1:
			if ((scaleY != 0.0F ? scaleY / Math.abs(scaleY) : 0.0F) == 1.0F)
				return 0;
			break;
		}
		return -1;
	}

	public void setTranslation(float x, float y) {
		translateX = x;
		translateY = y;
	}

	public final void setTransform(float m00, float m10, float m01, float m11,
			float m02, float m12) {
		translateX = m02;
		translateY = m12;
		scaleX = m00;
		shearY = m10;
		shearX = m01;
		scaleY = m11;
	}

	public final void copyFrom(Matrix m) {
		setTransform(m.scaleX, m.shearY, m.shearX, m.scaleY, m.translateX,
				m.translateY);
	}

	public void concatenate(float m00, float m10, float m01, float m11,
			float m02, float m12) {
		// Pre-multiplies, so the given matrix acts first and the existing one after it: a
		// translation (10,0) concatenated with scale 2 sends (1,0) to 2*1+10 = 12.
		multiplyInto(this, m00, m10, m01, m11, m02, m12, scaleX, shearY,
				shearX, scaleY, translateX, translateY);
	}

	private void multiplyInto(Matrix r, float m00, float m10, float m01,
			float m11, float m02, float m12, float n00, float n10, float n01,
			float n11, float n02, float n12) {
		// All six products are evaluated as arguments before setTransform writes, so r may be one
		// of the operand matrices.
		r.setTransform(m00 * n00 + m10 * n01, m00 * n10 + m10 * n11, m01 * n00
				+ m11 * n01, m01 * n10 + m11 * n11, m02 * n00 + m12 * n01
				+ n02, m02 * n10 + m12 * n11 + n12);
	}

	public void setProduct(Matrix m, Matrix n) {
		multiplyInto(this, m.scaleX, m.shearY, m.shearX, m.scaleY, m.translateX,
				m.translateY, n.scaleX, n.shearY, n.shearX, n.scaleY,
				n.translateX, n.translateY);
	}

	public void setTranslationProduct(Matrix m, Matrix n) {
		// Only the translation of m×n is stored: m's offset is mapped through n, and this matrix's
		// scale and shear are left unchanged.
		setTranslation(m.translateX * n.scaleX + m.translateY * n.shearX
				+ n.translateX, m.translateX * n.shearY + m.translateY
				* n.scaleY + n.translateY);
	}

	public void translate(float tx, float ty) {
		// Moves the origin by (tx,ty) in current coordinates; with scale 2 and no shear,
		// translate(3,4) adds (6,8).
		float newTX = tx * scaleX + ty * shearX + translateX;
		translateY = (tx * shearY + ty * scaleY + translateY);
		translateX = newTX;
	}

	public String toString() {
		return super.toString() + " [" + scaleX + ',' + shearY + ',' + shearX
				+ ',' + scaleY + ',' + translateX + ',' + translateY + ']';
	}
}
