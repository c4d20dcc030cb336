/*
 * Maps "%PDF-x.x" version strings to constants, using V_OTHER for any unlisted string.
 */
package com.jallavan.pdf;

import java.util.HashMap;

/**
 * Simple class representing the actual {@code'%PDF-x.x'} version string
 * of a given PDF document.
 * 
 */
public enum PDFVersion {

  V1_0("1.0"),
  V1_1("1.1"),
  V1_2("1.2"),
  V1_3("1.3"),
  V1_4("1.4"),
  V1_5("1.5"),
  V1_6("1.6"),
  V1_7("1.7"),
  V_OTHER("Other");
  
  /**
   * Enum constants are created before this static field, so values() is complete when the map
   * fills.
   */
  private static final HashMap VERSIONS_BY_IND = new HashMap(){{
    for (final PDFVersion v : PDFVersion.values()) {
      this.put(v.versionInd, v);
    }
  }};
  
  static final PDFVersion forVersionInd (final String ver) {
    // For example, "2.0" or null finds no entry and yields V_OTHER.
    final PDFVersion v = (PDFVersion)VERSIONS_BY_IND.get(ver);
    return v == null ? V_OTHER : v;
  }

  private final String versionInd;
  
  private PDFVersion (final String ind) {
    this.versionInd = ind;
  }
  
  int getMinorVersion () {
    // For example, "1.4" gives '4' minus 0x30, which is 4.
    return this.versionInd.charAt(2) - 0x30;
  }
  
  public String getVersionInd () {
    return this.versionInd;
  }
  
  public String toString () {
    return "PDFVersion [" + this.versionInd + ']';
  }
  
}
