/*
 * Base for filters that hold a fixed scale factor and serialise themselves through toBytes.
 */
package com.jallavan.pdf;

public abstract class ScaledFilter {

	protected final float scale;

	public ScaledFilter(float scale) {
		this.scale = scale;
	}
	
	public abstract byte[] toBytes();
	
	public final float getScale() {
		return this.scale;
	}

}
