package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

/**
 * A utility class for {@link Page} implementations that work out
 * spaces in natural ordered flow of text.
 *
 */
public abstract class PageSpacing extends AbstractPage {
	private static final Log LOG = LoggingRegistry.getLog(PageSpacing.class);
	private static final boolean debugEnabled = LOG.isDebugEnabled();
	
	/**
	 * Returns true if the two real numbers are approximately the same, within the
	 * given height-based tolerance.  For example, if tolerance is specified as 1 percent,
	 * then 100 and 101 will be equal.  This method assumes positive real numbers
	 * are passed as arguments.
	 * 
	 * @param height1 Real number height 1
	 * @param height2 Real number height 2
	 * @param tolerance Height tolerance, expressed as a real number between zero and
	 * 				    one, representing a percent.
	 * @return Whether or not the height values are approximately the same, within the
	 * 		   given tolerance.
	 */
	public static final boolean isNearlyEqual(float height1, float height2, float tolerance) {
		// The tolerance scales with the smaller value. With 0.01, 100 and 101 are equal (100 + 1
		// >= 101), but 100 and 102 are not.
		return (height1 == height2) || (height1 < height2 ? height1 + (tolerance * height1) >= height2 :
															height2 + (tolerance * height2) >= height1);
	}
	
	public static final boolean isWithin(float val1, float val2, float tolerance) {
		// The tolerance is absolute and strict, so a difference exactly equal to the tolerance
		// does not count as within.
		return Math.abs(val1 - val2) < tolerance;
	}

	
	/**
	 * Writes the number of spaces that should be written based on the specified
	 * vertical distance, as calculated in {@link #computeSpaceCount(float, float, float, int)}.
	 * Spaces are written by calling {@link OutputHandler#spaces(int)} with the
	 * number of spaces that should be written.  
	 */
	public static int writeSpaces(float vdelta, float minSpaceThreshold, float vspace, int maxSpaces,
								   OutputHandler output) {
		// Zero or negative distances never produce spaces, and output is not called when the count
		// is 0.
		if (vdelta > 0) {
			int numSpaces = computeSpaceCount(vdelta, minSpaceThreshold, vspace, maxSpaces);
			if (numSpaces > 0) output.spaces(numSpaces);
			return numSpaces;
		}
		return 0;
	}
	
	/**
	 * Works out the appropriate number of spaces to write based on the specified
	 * distance of the current space in text, the minimum threshold, the width of
	 * a space and the maximum number of spaces.
	 * <BR><BR>
	 * Returns zero unless vdelta is at least minSpaceThreshold and both minSpaceThreshold
	 * and vspace are positive; otherwise returns floor(vdelta / (vspace * 0.85)),
	 * limited to maxSpaces but never less than 1.
	 * <BR><BR>
	 * If the returned value is greater than 0, then writeSpaces knows
	 * that it should write that many spaces to output.
	 * 
	 */
	public static int computeSpaceCount(float vdelta, float minSpaceThreshold, float vspace, int maxSpaces) {
		if (vdelta >= minSpaceThreshold && minSpaceThreshold > 0 && vspace > 0) {
			// Example: vdelta 10 and vspace 4 give 10 / 3.4 = 2.94, so 2 spaces. The result is
			// capped at maxSpaces and is at least 1 once the threshold is met.
			return Math.max(1, Math.min((int)Math.floor(vdelta / (vspace * 0.85f)), maxSpaces));
		}
		return 0;
	}

}
