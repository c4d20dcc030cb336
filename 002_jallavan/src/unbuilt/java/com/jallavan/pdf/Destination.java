package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.List;

/**
 * The Destination class deals with destination information in a PDF
 * document. Destinations describe a relative set of locations you can jump
 * to.
 */
public class Destination {

    private static final Log LOG = LoggingRegistry.getLog(Destination.class);
    private static final boolean debugEnabled = LOG.isDebugEnabled();
    
    /**
     * Placeholder used only in log messages when no position is given.
     */
    private static final PdfObject defaultPosition = new PdfObject(-999, 0);

    private final String destName;

    /**
     * -1 marks a value as unset. Any value the array does not supply stays -1.
     */
    private int pageIndex = -1;
    private float horizontalPosition = -1;
    private float verticalPosition = -1;
    private float rightBound = -1;
    private float bottomBound = -1;

    /**
     * Creates a new Destination 
     * @param destName The destination name from this destination
     * @param destArray The destination's destination array
     * @param position The position the name was pulled from
     * @param type A text identifier that describes what type of array this is
     * @param source The document source used to resolve the page and name errors
     */
    public Destination(String destName, List destArray, PdfObject position, String type, DocumentSource source) {
        this.destName = destName;
        if (position == null) position = defaultPosition;

        // An empty array leaves the page index and all bounds at -1.
        if (destArray.size() == 0) {
            LOG.error("Zero-length page number array object found for " + type + " at [" + position.getReference() + "] (" + source.getName() + ')');
            return;
        }

        // a null page reference is ignored
        if (destArray.get(0) != null) {
            // The page index is stored before the size is checked, so arrays with bad later
            // entries or an unsupported size still keep it.
            if (destArray.get(0) instanceof ObjectReference) {
                this.pageIndex = source.pageIndexOf((ObjectReference)destArray.get(0));
            } else {
                LOG.error("Invalid page number object type [" + typeOf(destArray, 0) + "] for " + type + " at [" + position.getReference() + "] (" + source.getName() + ')');
                return;
            }

            // Every supported size returns. Other sizes fall through to the error below.
            switch (destArray.size()) {
                // Page-only form, so no bounds are set.
                case 2:
                    return;
                case 3:
                    if (!(destArray.get(2) instanceof Number)) {
                        LOG.error("Invalid bounding value object in /Dest array [" + typeOf(destArray, 2) + "] for " + type + " at [" + position.getReference() + "] (" + source.getName() + ')');
                        return;
                    }

                    // Only the suffix of the type name is checked. A name ending in H sets the
                    // horizontal position and one ending in V sets the vertical position, both
                    // from index 2.
                    if (destArray.get(1) instanceof String) {
                        String opt = (String)destArray.get(1);

                        if (opt.endsWith("H")) {
                            horizontalPosition = ((Number)destArray.get(2)).floatValue();
                        } else if (opt.endsWith("V")) {
                            verticalPosition = ((Number)destArray.get(2)).floatValue();
                        } else {
                            LOG.error("Invalid bounds type indicator in /Dest array [" + opt + "] for " + type + " at [" + position.getReference() + "] (" + source.getName() + ')');
                        }

                    } else {
                        LOG.error("Invalid object type at index 1 in /Dest array [" + typeOf(destArray, 1) + "] for " + type + " at [" + position.getReference() + "] (" + source.getName() + ')');
                    }
                    return;
                case 5:
                    if (!(destArray.get(1) instanceof String) || !destArray.get(1).equals("/XYZ")) {
                        LOG.error("Invalid bounds type indicator in /Dest array [" + destArray.get(1) + "] for " + type + " at [" + position.getReference() + "] (" + source.getName() + ')');
                        return;
                    }

                    // the value at index 4 is not used; null values are skipped
                    if (destArray.get(2) != null) {
                        // Index 2 goes to verticalPosition and index 3 to horizontalPosition. A
                        // null at either leaves that value at -1.
                        if (destArray.get(2) instanceof Number) {
                            this.verticalPosition = ((Number)destArray.get(2)).floatValue();
                        } else {
                            LOG.error("Invalid top bound value in /Dest array [" + typeOf(destArray, 2) + "] for " + type + " at [" + position.getReference() + "] (" + source.getName() + ')');
                        }
                    }

                    if (destArray.get(3) != null) {
                        if (destArray.get(3) instanceof Number) {
                            this.horizontalPosition = ((Number)destArray.get(3)).floatValue();
                        } else {
                            LOG.error("Invalid top bound value in /Dest array [" + typeOf(destArray, 3) + "] for " + type + " at [" + position.getReference() + "] (" + source.getName() + ')');
                            return;
                        }
                    }

                    return;
                case 6:
                    if (!(destArray.get(1) instanceof String) || !destArray.get(1).equals("/FitR")) {
                        LOG.error("Invalid bounds type indicator in /Dest array [" + destArray.get(1) + "] for " + type + " at [" + position.getReference() + "] (" + source.getName() + ')');
                        return;
                    }

                    // All four bounds are type-checked before any is stored, so one bad value
                    // leaves all four at -1.
                    for (int i = 2; i < 6; i++) {
                        if (destArray.get(i) == null || destArray.get(i) instanceof Number) {
                            continue;
                        }

                        LOG.error("Invalid bounding value in /Dest array [" + typeOf(destArray, i) + "] for " + type + " at [" + position.getReference() + "] (" + source.getName() + ')');
                        return;
                    }

                    // Index 2 maps to vertical, 3 to bottom, 4 to right and 5 to horizontal. Nulls
                    // keep -1.
                    if (destArray.get(2) != null) {
                        this.verticalPosition = ((Number)destArray.get(2)).floatValue();
                    }

                    if (destArray.get(3) != null) {
                        this.bottomBound = ((Number)destArray.get(3)).floatValue();
                    }

                    if (destArray.get(4) != null) {
                        this.rightBound = ((Number)destArray.get(4)).floatValue();
                    }

                    if (destArray.get(5) != null) {
                        this.horizontalPosition = ((Number)destArray.get(5)).floatValue();
                    }

                    return;
            }

            // Reached for sizes 1 and 4 and for sizes above 6.
            LOG.error("Invalid /Dest array size [" + destArray.size() + "] for " + type + " at [" + position.getReference() + "] (" + source.getName() + ')');
        }
    }

    public Destination() {
        // Leaves the name null and every position at -1.
        this.destName = null;
    }

    /**
     * Retrieves the page index for the prescribed destination
     */
    public int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * Retrieves the vertical position for this bound within the target page
     */
    public float getVerticalPosition() {
        return this.verticalPosition;
    }

    /**
     * Retrieves the right position for this bound within the target page
     */
    public float getRightBound() {
        return this.rightBound;
    }

    /**
     * Retrieves the horizontal position for this bound within the target page
     */
    public float getHorizontalPosition() {
        return this.horizontalPosition;
    }

    /**
     * Retrieves the bottom position for this bound within the target page.
     */
    public float getBottomBound() {
        return this.bottomBound;
    }

    /**
     * Retrieves the destination name referenced with this object.
     */
    public String getDestName() {
        return this.destName;
    }

    private Class typeOf(List destArray, int index) {
        Object o = elementAt(destArray, index);

        // Yields null for a null or out-of-range element, so messages print null instead of
        // failing.
        return ((o == null) ? null : o.getClass());
    }

    private Object elementAt(List l, int index) {
        if ((l == null) || (index >= l.size()) || (l.get(index) == null)) return null;

        return l.get(index);
    }
}
