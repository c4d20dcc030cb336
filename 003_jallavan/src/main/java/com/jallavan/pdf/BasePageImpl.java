/*
 * Adds shared numeric helpers to AbstractPage for layout subclasses. They include a relative float
 * comparison, an absolute one, and the conversion of a horizontal gap into a count of space
 * characters. writeWhitespace uses getWhitespaceCnt to decide how many spaces to send to an
 * OutputHandler.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.layout.HorizontalLine;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

public abstract class BasePageImpl extends AbstractPage {

	private static final Log log = LoggingRegistry.getLog(BasePageImpl.loggerClass == null ? (BasePageImpl.loggerClass = classForName("com.jallavan.pdf.BasePageImpl")) : BasePageImpl.loggerClass);

	private static final boolean debugEnabled = log.isDebugEnabled();

	/**
	 * Tolerance is relative to the smaller value. For example, 100 and 104 with diff 0.05 pass
	 * because 100+5 = 105 ≥ 104.
	 */
	public static final boolean isEqual(float f1, float f2, float diff){
		if (f1 == f2)
			return true;
		if (f1 < f2)
			return f1+f1*diff >= f2;
		return f2+f2*diff >= f1;
	}

	/**
	 * Absolute tolerance with a strict bound, so a difference exactly equal to diff is not equal.
	 */
	public static final boolean isApproxEqual(float f1, float f2, float diff){
		float delta = Math.abs(f1 - f2);
		return delta < diff;
	}
	
	/**
	 * Base version always reports no margin spaces. Subclasses may override it.
	 */
	public float getMarginSpaceCnt(float marginWidth, HorizontalLine currentLine){
		return 0.0f;
	}

	public static float findVerticalDistance(HorizontalLine hl, HorizontalLine previous){
		return HorizontalLine.findVerticalDistance(hl, previous);
	}
	
	/**
	 * Each space is counted as 85% of spaceWidth. For example, a gap of 10 with spaceWidth 4 gives
	 * floor(10/3.4) = 2. The count is capped at maxSpaces but never below 1 once the threshold is
	 * met, so maxSpaces 0 still yields 1. A non-positive threshold or spaceWidth yields 0.
	 */
	public static int getWhitespaceCnt(float horizontalSpace, float threshold, float spaceWidth, int maxSpaces){
		int spaces = 0;
		if (horizontalSpace >= threshold && threshold > 0.0f && spaceWidth > 0.0f){
			spaces = Math.max(1, Math.min((int)Math.floor(horizontalSpace / (spaceWidth*0.85f)), maxSpaces));
		}
		return spaces;
	}
	
	/**
	 * Emits nothing and returns 0 for a gap of zero or less. Otherwise it returns the count that
	 * was sent to h.
	 */
	public static int writeWhitespace(float horizontalSpace, float threshold, float spaceWidth, int maxSpaces, OutputHandler h){
		if (horizontalSpace > 0.0f){
			int spaces = getWhitespaceCnt(horizontalSpace, threshold, spaceWidth, maxSpaces);
			if (spaces > 0){
				h.spaces(spaces);
			}
			return spaces;
		}
		return 0;
	}

	static Class loggerClass;

	static Class classForName(String className) {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
			}
	}
}
