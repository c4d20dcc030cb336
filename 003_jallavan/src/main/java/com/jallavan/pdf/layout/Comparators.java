package com.jallavan.pdf.layout;

import java.util.Comparator;

/**
 * Orderings of regions for page layout. Page y grows upward, so the vertical orders put the
 * region highest on the page first. Each compare returns exactly -1, 0 or 1.
 */
public class Comparators {

    /**
     * Orders by endypos descending: the region whose top edge is highest comes first.
     */
    public static class YPosExtentComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            float y1 = ((Region) o1).endypos();
            float y2 = ((Region) o2).endypos();
            if (y1 > y2) return -1;
            if (y1 < y2) return 1;
            return 0;
        }
    }

    /**
     * Orders by ypos descending, so lines at 700, 686 and 650 stay in that order.
     */
    public static class YPosComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            float y1 = ((Region) o1).ypos();
            float y2 = ((Region) o2).ypos();
            if (y1 > y2) return -1;
            if (y1 < y2) return 1;
            return 0;
        }
    }

    /**
     * Orders by xpos ascending, left to right.
     */
    public static class XPosComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            float x1 = ((Region) o1).xpos();
            float x2 = ((Region) o2).xpos();
            if (x1 < x2) return -1;
            if (x1 > x2) return 1;
            return 0;
        }
    }
}
