/*
 * Defines fixed PDF version constants, 1.0 through 1.7 plus VERSION_OTHER, and a lookup from
 * version text to constant. fromString returns the shared constant for a known string and
 * VERSION_OTHER for anything else, null included, so callers can compare the result with the
 * constants by identity.
 */
package com.jallavan.pdf;

import java.util.HashMap;

/**
 * Represents a PDFVersion.  Use the static constants for <br>
 * comparisons.  
 * Use {@link PDFVersion#getVersionInd()} to get the version <br>
 * number.  VERSION_OTHER is used when a document does not <br>
 * specify a known version string.
 */
public class PDFVersion {
	public static final PDFVersion VERSION_1_0 = new PDFVersion("1.0");
	public static final PDFVersion VERSION_1_1 = new PDFVersion("1.1");
	public static final PDFVersion VERSION_1_2 = new PDFVersion("1.2");
	public static final PDFVersion VERSION_1_3 = new PDFVersion("1.3");
	public static final PDFVersion VERSION_1_4 = new PDFVersion("1.4");
	public static final PDFVersion VERSION_1_5 = new PDFVersion("1.5");
	public static final PDFVersion VERSION_1_6 = new PDFVersion("1.6");
	public static final PDFVersion VERSION_1_7 = new PDFVersion("1.7");
	public static final PDFVersion VERSION_OTHER = new PDFVersion("Other");
	
	/**
	 * VERSION_OTHER is not entered here; any string not found, including "Other", reaches it
	 * through the fallback in fromString.
	 */
	private static final HashMap versionsByString;
	static {
		versionsByString = new HashMap();
		versionsByString.put(VERSION_1_0.versionInd, VERSION_1_0);
		versionsByString.put(VERSION_1_1.versionInd, VERSION_1_1);
		versionsByString.put(VERSION_1_2.versionInd, VERSION_1_2);
		versionsByString.put(VERSION_1_3.versionInd, VERSION_1_3);
		versionsByString.put(VERSION_1_4.versionInd, VERSION_1_4);
		versionsByString.put(VERSION_1_5.versionInd, VERSION_1_5);
		versionsByString.put(VERSION_1_6.versionInd, VERSION_1_6);
		versionsByString.put(VERSION_1_7.versionInd, VERSION_1_7);
	}
	
	/**
	 * Matching is exact: "1.4" finds VERSION_1_4, while "1.40" or " 1.4" falls back to
	 * VERSION_OTHER.
	 */
	static final PDFVersion fromString(String v) {
		PDFVersion vr = (PDFVersion)versionsByString.get(v);
		return vr == null?VERSION_OTHER:vr;
	}
	
	private final String versionInd;
	
	private PDFVersion(String v) {
		versionInd = v;
	}
	
	int getMinorVersion() {
		// Reads the digit after the dot as a number, e.g. "1.6" gives '6' - '0' = 6.
		return versionInd.charAt(2) - '0';
	}
	
	public String getVersionInd() {
		return versionInd;
	}
	
	public String toString() {
		return "PDFVersion [" + versionInd + ']';
	}
}
