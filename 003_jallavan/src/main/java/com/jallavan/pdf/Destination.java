/*
 * Parses a PDF destination array (a page reference followed by an optional fit name and
 * coordinates) into a page number and up to four bounds. Any bound the array does not supply is
 * left at -1. The array constructor resolves the page reference through the callback, picks a case
 * by array length, checks each element's type, and logs malformed input instead of throwing, so a
 * bad array yields a partly filled object. The other two constructors build a destination from a
 * page number alone or with everything unset, and the getters only read the result.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.List;

public class Destination {

    private static final Log log = LoggingRegistry.getLog(Destination.class);
    private static final boolean debugEnabled = log.isDebugEnabled();
    /**
     * Stands in for a missing dObj so every log message below can call getKeyedString without its
     * own null check.
     */
    private static final PDFObj nullObject = new PDFObj(-999, 0);
    
    /**
     * Stays -1 for the no-argument constructor and whenever the array constructor cannot resolve a
     * page: an empty array, a null first element, or a first element that is not a PDFObjRef.
     */
    private int pageNumber = -1;
    /**
     * Each bound keeps -1 when the array does not supply it, so a caller cannot tell an unset
     * bound from a real coordinate of -1.
     */
    private float topBound = -1;
    private float leftBound = -1;
    private float rightBound = -1;
    private float bottomBound = -1;
    
    public Destination(int pageNumber) {
        this.pageNumber = pageNumber;
    }
    
    public Destination(){}
    
    /**
     * Elements are already-parsed objects: a PDFObjRef for the page, a String name such as "/XYZ",
     * Numbers or null. dObj, parentStr and the callback's name only label log messages; cb also
     * resolves the page and is dereferenced on every path except a null first element.
     */
    public Destination(List theArray, PDFObj dObj, String parentStr, PDFTextStreamCallback cb) {
        if (dObj == null) {
            dObj = nullObject;
        }
        // An empty array is logged and leaves every field at -1.
        if (theArray.size() == 0) {
            log.error("Zero-length page number array object found for " + parentStr + " at ["+dObj.getKeyedString()+"] (" +cb.getName() + ')');
        } else if (theArray.get(0) == null) {
            // A null page entry ends parsing without a log entry, leaving everything unset.
            return;
        } else if (theArray.get(0) instanceof PDFObjRef) { // validate the pageNumber object
            // Resolved before the bounds are examined, so the page number survives even when the
            // rest of the array is rejected below.
            pageNumber = cb.getPageNumber((PDFObjRef)theArray.get(0));
            // The label lets the /FitR check leave the whole switch from inside its for loop.
            boundsSwitch:
            switch(theArray.size()) {
                case 2: // topBound == -1, leftBound == -1, rightBound == -1, bottomBound == -1
                    break;
                // [page name value]: e.g. [ref /FitH 700] ends with "H" and sets topBound 700, and
                // [ref /FitV 50] sets leftBound 50. The value is checked first, so a non-number is
                // reported even if the name is also bad.
                case 3:
                     if (!(theArray.get(2) instanceof Number)) {
                        log.error("Invalid bounding value object in /Dest array [" + classOfElement(theArray, 2) + "] for " + parentStr + " at ["+dObj.getKeyedString()+"] (" +cb.getName() + ')');
                        break;
                     }
                     if (theArray.get(1) instanceof String) {
                         String indicator = (String)theArray.get(1);
                         if (indicator.endsWith("H")) { //top
                             topBound = ((Number)theArray.get(2)).floatValue();
                         } else if (indicator.endsWith("V")) { //left
                             leftBound = ((Number)theArray.get(2)).floatValue();
                         } else {
                             log.error("Invalid bounds type indicator in /Dest array [" + indicator + "] for " + parentStr + " at ["+dObj.getKeyedString()+"] (" +cb.getName() + ')');
                         }
                     } else {
                         log.error("Invalid object type at index 1 in /Dest array [" + classOfElement(theArray, 1) + "] for " + parentStr + " at ["+dObj.getKeyedString()+"] (" +cb.getName() + ')');
                     }
                     break;
                // [page /XYZ left top zoom]: e.g. [ref /XYZ 72 720 0] gives leftBound 72 and
                // topBound 720. A null left or top is allowed and just leaves that bound at -1
                // without a log entry.
                case 5: // /XYZ
                    if (theArray.get(1) instanceof String && theArray.get(1).equals("/XYZ")) {
                        if (theArray.get(2) != null) {
                            if (theArray.get(2) instanceof Number) {
                                leftBound = ((Number)theArray.get(2)).floatValue();
                            } else {
                                log.error("Invalid top bound value in /Dest array [" + classOfElement(theArray, 2) + "] for " + parentStr + " at ["+dObj.getKeyedString()+"] (" +cb.getName() + ')');
                            }
                        }
                        // bottomBound is left unset because theArray.get(3) is the upper left y-coordinate of the 
                        // window, which sets the top bound.
                        if (theArray.get(3) != null) {
                            if (theArray.get(3) instanceof Number) {
                                topBound = ((Number)theArray.get(3)).floatValue();
                            } else {
                                log.error("Invalid top bound value in /Dest array [" + classOfElement(theArray, 3) + "] for " + parentStr + " at ["+dObj.getKeyedString()+"] (" +cb.getName() + ')');
                            }
                        }
                        // 4 (float) is not needed.
                    } else {
                        log.error("Invalid bounds type indicator in /Dest array [" + theArray.get(1) + "] for " + parentStr + " at ["+dObj.getKeyedString()+"] (" +cb.getName() + ')');
                    }
                    break;
                // [page /FitR left bottom right top]. A wrong type name is logged, and no
                // coordinates are read.
                case 6: // /FitR
                    if (!(theArray.get(1) instanceof String && theArray.get(1).equals("/FitR"))) {
                        log.error("Invalid bounds type indicator in /Dest array [" + theArray.get(1) + "] for " + parentStr + " at ["+dObj.getKeyedString()+"] (" +cb.getName() + ')');
                        break;
                    }
                    // All four coordinates are checked before any is stored, so [ref /FitR 0 0 "x"
                    // 100] leaves every bound at -1; null entries pass the check and only skip
                    // their own bound.
                    for (int i=2; i<6; i++) {
                        if (theArray.get(i) != null && !(theArray.get(i) instanceof Number)) {
                            log.error("Invalid bounding value in /Dest array [" + classOfElement(theArray, i) + "] for " + parentStr + " at ["+dObj.getKeyedString()+"] (" +cb.getName() + ')');
                            break boundsSwitch;
                        }
                    }
                    if (theArray.get(2) != null) {
                        leftBound = ((Number)theArray.get(2)).floatValue();
                    }
                    if (theArray.get(3) != null) {
                        bottomBound = ((Number)theArray.get(3)).floatValue();
                    }
                    if (theArray.get(4) != null) {
                        rightBound = ((Number)theArray.get(4)).floatValue();
                    }
                    if (theArray.get(5) != null) {
                        topBound = ((Number)theArray.get(5)).floatValue();
                    }
                    break;
                // Lengths 1, 4 and 7 or more land here; the page number already resolved is kept
                // and all bounds stay -1.
                default:
                    log.error("Invalid /Dest array size ["+theArray.size()+"] for " + parentStr + " at ["+dObj.getKeyedString()+"] (" +cb.getName() + ')');
                    break;
            }
        } else {
            // Any other page entry, such as a Number, is logged and leaves pageNumber at -1.
            log.error("Invalid page number object type [" + classOfElement(theArray, 0) + "] for " + parentStr + " at ["+dObj.getKeyedString()+"] (" +cb.getName() + ')');
        }
    }
	    
    public int getPageNumber() {
        return pageNumber;
    }
    
    public float getLeftBound() {
        return leftBound;
    }
    
    public float getRightBound() {
        return rightBound;
    }
    
    public float getTopBound() {
        return topBound;
    }
    
    public float getBottomBound() {
        return bottomBound;
    }
    
    /**
     * Gives the class for a log message, or null when the list is null, the index is past the end
     * or the element is null, so reporting on a short or sparse array prints null instead of
     * failing.
     */
    private Class classOfElement(List theList, int index) {
        Object obj = elementAt(theList, index);
        if (obj == null) {
            return null;
        }
        return obj.getClass();
    }

    private Object elementAt(List theList, int index) {
        if (theList == null || index >= theList.size() || theList.get(index) == null) {
            return null;
        }
        return theList.get(index);
    }

}
