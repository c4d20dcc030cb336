package com.jallavan.pdf.cmap;

/**
 * A codespace range of a CMap, from the hex digits of its bounds (two per byte). start and end
 * hold the first byte of each bound (the whole code in a 1-byte range), which is what a code's
 * first byte is matched against; priority is the code length in bytes, so CMap tries shorter
 * ranges first. For example "8140" to "9FFC" gives start 0x81, end 0x9F and priority 2.
 */
public class CMapEntry {

    public final int start, end, priority;
    private final String startHex, endHex;

    public CMapEntry(String start, String end) {
        startHex = start;
        endHex = end;
        priority = start.length() / 2;
        this.start = Integer.parseInt(priority > 1 ? start.substring(0, 2) : start, 16);
        this.end = Integer.parseInt(priority > 1 ? end.substring(0, 2) : end, 16);
    }

    public CMapEntry(CMapEntry other) {
        this(other.startHex, other.endHex);
    }
}
