/*
 * Turns a page's rotation setting into one of four quarter-turn rotators. Each rotator moves a
 * point in place within a page of width w and height h, and reports its degrees and a six-entry
 * matrix. forPage reads and resolves the /Rotate value, and forDegrees picks the rotator. The
 * identity and half-turn instances are shared, while the 90 and 270 ones are created on each call.
 * setTheta2 changes nothing in any subclass here and returns false.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;

public abstract class Rotator {
	private static final Log log = LoggingRegistry.getLog(Rotator.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	private static final Rotator noRotation = new Identity();
	private static final Rotator halfTurn = new Rotate180();
	private final String description;

	protected Rotator(String description) {
		this.description = description;
	}

	public abstract void apply(Point p, int w, int h);

	/**
	 * Each subclass returns its one static array, so a write to it changes every later result.
	 */
	public abstract Integer[] getMatrix();

	public boolean setTheta2(float phi) {
		if (debugEnabled) {
			log.debug("setTheta(float) called on an immutable Rotator instance.");
		}
		return false;
	}

	public abstract int getDegrees();

	public String toString() {
		return super.toString() + " [ " + description + " ]";
	}

	public static final Rotator forPage(PdfObject rootPage, DocumentSource context)
			throws IOException {
		// No /Rotate attribute means no rotation; a value that resolves to something other than a
		// Number is logged as a warning and also gives no rotation.
		Object rotate = rootPage.findAttribute("/Rotate");
		if (rotate == null)
			return noRotation;
		Object nrot = context.resolve(rotate);
		if (nrot instanceof Number) {
			int degrees = ((Number) nrot).intValue();
			if (debugEnabled) {
				log.debug("Page rooted at ["
						+ rootPage.getReference()
						+ "] being rotated by ["
						+ degrees
						+ "] degrees. ("
						+ context.getName() + ')');
			}
			return forDegrees(degrees);
		}
		log.warn("Invalid page rotation value [" + nrot
				+ "], text output may be compromised (" + context.getName()
				+ ')');
		return noRotation;
	}

	public static final Rotator forDegrees(int degrees) {
		// Only 0, ±90, ±180 and ±270 match exactly; 360 or 45 log at debug level and give no
		// rotation. Negative angles map to their positive equivalents, e.g. -90 returns the 270
		// rotator.
		switch (degrees) {
		case 0:
			return noRotation;
		case -270:
		case 90:
			return new Rotate90();
		case -180:
		case 180:
			return halfTurn;
		case -90:
		case 270:
			return new Rotate270();
		}
		if (debugEnabled) {
			log.debug("Degrees provided to getRotator(int) not multiple of 90: "
					+ degrees);
		}
		return noRotation;
	}

	private static class Rotate270 extends Rotator {
		/**
		 * Entries follow Matrix's constructor order, so a Matrix built from them returns 270 from
		 * getRotation.
		 */
		private final static Integer[] matrix = new Integer[] {
				new Integer(0), new Integer(-1), new Integer(1),
				new Integer(0), new Integer(0), new Integer(0) };

		public Rotate270() {
			super("-90/270 deg.");
		}

		public int getDegrees() {
			// Reports -90, although forDegrees reaches this class from both 270 and -90.
			return -90;
		}

		public void apply(Point p, int w, int h) {
			// With h=200, the point (10,20) becomes (180,10); w is not used.
			p.setLocation(h - p.getY(), p.getX());
		}

		public Integer[] getMatrix() {
			return matrix;
		}
	}

	private static class Rotate180 extends Rotator {
		private final static Integer[] matrix = new Integer[] { new Integer(-1),
				new Integer(0), new Integer(0), new Integer(-1),
				new Integer(0), new Integer(0) };

		public Rotate180() {
			super("180 deg.");
		}

		public int getDegrees() {
			return 180;
		}

		public void apply(Point p, int w, int h) {
			// In a 100 by 200 page, (10,20) becomes (90,180).
			p.setLocation(w - p.getX(), h - p.getY());
		}

		public Integer[] getMatrix() {
			return matrix;
		}
	}

	private static class Rotate90 extends Rotator {
		private final static Integer[] matrix = new Integer[] {
				new Integer(0), new Integer(1), new Integer(-1),
				new Integer(0), new Integer(0), new Integer(0) };

		public Rotate90() {
			super("90/-270 deg.");
		}

		public int getDegrees() {
			return 90;
		}

		public void apply(Point p, int w, int h) {
			// With w=100, (10,20) becomes (20,90); h is not used.
			p.setLocation(p.getY(), w - p.getX());
		}

		public Integer[] getMatrix() {
			return matrix;
		}
	}

	private static class Identity extends Rotator {
		private final static Integer[] matrix = new Integer[] {
				new Integer(1), new Integer(0), new Integer(0),
				new Integer(1), new Integer(0), new Integer(0) };

		public Identity() {
			super("No-op (0 deg.)");
		}

		public int getDegrees() {
			return 0;
		}

		public void apply(Point p, int w, int h) {
		}

		public Integer[] getMatrix() {
			return matrix;
		}
	}
}
