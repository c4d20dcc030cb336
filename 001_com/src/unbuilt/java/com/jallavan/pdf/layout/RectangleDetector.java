/*
 * Finds rectangles on a laid-out page by combining line segments with the four edges of each drawn
 * rectangle. The constructor collects the lines into two arrays, verticalEdges for the lines used
 * as tops and bottoms and horizontalEdges for the lines used as left and right sides. When
 * implicit line detection is enabled, it also adds vertical joining lines between stacked lines
 * that share an end x and are not crossed by text. findRectangles then walks both arrays with
 * Cursor objects to match a top, left, bottom and right, and keeps each match that
 * isValidRectangle accepts as a DerivedRectangle. With no page lines both arrays stay null and an
 * empty list is returned.
 */
package com.jallavan.pdf.layout;

import com.jallavan.util.IntervalIndex;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class RectangleDetector {
    private static final Log log = LoggingRegistry.getLog(RectangleDetector.class);
    /**
     * Read once when the class loads, so the debug messages in collectRectangles follow the log
     * level in force at that time.
     */
    private static final boolean debugEnabled = log.isDebugEnabled();
    private final LayoutLine[] verticalEdges;
    private final LayoutLine[] horizontalEdges;

    RectangleDetector(final PageImpl page) {
        super();

        // Only page lines are checked here, so a page that has rectangles but no lines also yields
        // no rectangles.
        if (page.verticalLines.size() == 0 && page.horizontalLines.size() == 0) {
            this.horizontalEdges = this.verticalEdges = null;
            return;
        }

        final ArrayList t;
        if (page.getConfig().isImplicitLineDetectionEnabled()) {
            final IntervalIndex glyphIndex = new IntervalIndex();
            for (final TextUnit c : page.getCharacters()) {
                final PositionedTextUnit pc = (PositionedTextUnit)c;
                glyphIndex.add(pc.xpos(), pc.endxpos(), c);
            }
            // Lines are grouped once by their start x and once by their end x, so joining lines
            // can appear at either end of the stacked lines. collectLines sorts page.verticalLines
            // in place, so the page's list order changes here.
            t = collectLines(page.verticalLines, glyphIndex, new LayoutLine.XComparator(), EdgeAccessor.START_X);
            t.addAll(collectLines(page.verticalLines, glyphIndex, new LayoutLine.ReverseXComparator(), EdgeAccessor.END_X));

            // The rectangle-based term only sizes the lists ahead of time and has no effect on
            // which edges are found.
            t.ensureCapacity(t.size()+page.horizontalLines.size()+(int)(page.rectangles.size()*2.1));
        } else {
            t = new ArrayList(page.horizontalLines.size()+(int)(page.rectangles.size()*2.1));
        }

        final ArrayList l = new ArrayList(page.verticalLines.size()+(int)(page.rectangles.size()*2.1));
        l.addAll(page.verticalLines);

        t.addAll(page.horizontalLines);

        // add the four edges of each rectangle
        int vVecStart = page.verticalLines.size();
        int hVecStart = page.horizontalLines.size();
        final int numRects = page.rectangles.size();
        // Each rectangle adds its top and bottom edges (directions 2 and 3) to the
        // tops-and-bottoms list and its left and right edges (0 and 1) to the sides list, and each
        // EdgeSegment keeps the rectangle as its source.
        for (int i = 0; i < numRects; i++) {
            final RectSegment rs = page.rectangles.get(i);
            l.add(EdgeSegment.create(rs, 2));
            l.add(EdgeSegment.create(rs, 3));
            t.add(EdgeSegment.create(rs, 0));
            t.add(EdgeSegment.create(rs, 1));
            hVecStart++;
            vVecStart++;
        }

        // Sides are ordered by the X comparator and tops by the reverse of the Y comparator. The
        // cursor bounds in collectRectangles stop at the first out-of-range line, so they depend
        // on this order.
        Collections.sort(t, new LayoutLine.XComparator());
        Collections.sort(l, new LayoutLine.YComparator());
        Collections.reverse(l);

        verticalEdges = (LayoutLine[])l.toArray(new LayoutLine[l.size()]);
        horizontalEdges = (LayoutLine[])t.toArray(new LayoutLine[t.size()]);
    }

    /**
     * Picks which end of a line is used for grouping: START_X reads xpos and END_X reads endxpos,
     * and END_X is paired with the reverse x ordering.
     */
    private static abstract class EdgeAccessor {
        public static final EdgeAccessor START_X = new EdgeAccessor() {
            @Override
            public float coordinate(LayoutLine u) {
                return u.xpos();
            }
        };
        public static final EdgeAccessor END_X = new EdgeAccessor() {
            @Override
            public float coordinate(LayoutLine u) {
                return u.endxpos();
            }
        };

        public abstract float coordinate(LayoutLine u);
    }

    /**
     * For each pair of lines that are adjacent after the y sort, a line at x joining them is
     * added unless glyphs within 9 units of that x, lying between the pair, are found on both
     * sides of it.
     */
    private static void addGapLines(final float x, final ArrayList sorted,
                                    final IntervalIndex ci, final ArrayList vecCallback) {
        // Ordering the group by y makes each consecutive pair in the loop two vertically
        // neighbouring lines, and a joining line is considered for each pair.
        Collections.sort(sorted, new LayoutLine.YComparator());
        LayoutLine last = null;
        LayoutLine cur = null;
        final ArrayList moreLines = new ArrayList();
        for (int i = 0, sz = sorted.size(); i < sz; ++i) {
            last = cur;
            cur = (LayoutLine)sorted.get(i);
            if (last == null) {
                continue;
            }
            final float top = last.ypos();
            final float bottom = cur.ypos();
            final boolean[] leftRight = { false, false };
            ci.query(x - 9, x + 9, moreLines, new IntervalIndex.Visitor() {
                @Override
                public boolean visit(Object obj) {
                    final PositionedTextUnit pc = (PositionedTextUnit)obj;
                    // A glyph counts only if it lies wholly between the pair, with ypos at or
                    // beyond the first line's y and endypos at or before the second line's. For
                    // example, with lines at y 50 and 80 and x 100, a glyph spanning x 95 to 99
                    // and y 60 to 70 marks the left side.
                    if (pc.ypos() >= top && pc.endypos() <= bottom) {
                        if (pc.xpos() < x) {
                            leftRight[0] = true;
                        } else {
                            leftRight[1] = true;
                        }
                    }
                    return false;
                }
            });
            // A line is added when text sits on at most one side of x, since text on both sides
            // would be cut through by it.
            if (!leftRight[0] || !leftRight[1]) {
                vecCallback.add(new DefaultLayoutLine(x, last.ypos(), x, cur
                        .ypos()));
            }
        }
    }

    private static ArrayList collectLines(final ArrayList lines,
                                          final IntervalIndex ci, final Comparator comp, final EdgeAccessor axis) {
        Collections.sort(lines, comp);
        LayoutLine last = null;
        LayoutLine cur = null;

        final ArrayList sorted = new ArrayList();
        final ArrayList vecCallback = new ArrayList();
        for (int i = 0, sz = lines.size(); i < sz; ++i) {
            cur = (LayoutLine)lines.get(i);
            if (last == null) {
                sorted.add(last = cur);
                continue;
            }
            // Each line is compared with the first line of the current group rather than the
            // previous one. For example, start x values 100, 101.5 and 103 give the group {100,
            // 101.5}, and 103 starts a new group because 103 - 100 is not below 2.
            if (Math.abs(axis.coordinate(last) - axis.coordinate(cur)) < 2) {
                //add to line group
                sorted.add(cur);
                continue;
            } else if (sorted.size() > 1) { //find gap-joinable lines
                addGapLines(axis.coordinate(last), sorted, ci, vecCallback);
            }
            // start new line group
            sorted.clear();
            last = cur;
            sorted.add(cur);
        }
        // The loop only flushes a group when a line outside it appears, so the last group is
        // handled here.
        if (sorted.size() > 1) {
            addGapLines(axis.coordinate(last), sorted, ci, vecCallback);
        }
        return vecCallback;
    }

    public ArrayList<RectSegment> findRectangles() {
        final ArrayList<RectSegment> t = new ArrayList<RectSegment>();
        if (verticalEdges == null) {
            return t;
        }

        collectRectangles(t);
        return t;
    }

    /**
     * For each top, every side left of the top's end x is tried as the left side. Below that, the
     * tops after the current one are tried as bottoms, and the first side after the left side in
     * the sides array is taken as the right side. Once a right side is found, valid or not, the
     * remaining bottoms for that left side are skipped.
     */
    private void collectRectangles(final ArrayList<RectSegment> t) {
        int numLines = verticalEdges.length;
        for (int i = 0; i < numLines; i++) {
            LayoutLine top = verticalEdges[i];
            Cursor left = startCursor(top);
            while (left.hasNext()) {
                LayoutLine leftEdge = left.next();
                Cursor bottom = pairCursor(top, leftEdge, i + 1 /* exclude top */);
                while (bottom.hasNext()) {
                    LayoutLine bottomEdge = bottom.next();
                    Cursor right = closingCursor(top, leftEdge, bottomEdge, left.position());
                    if (right.hasNext()) {
                        LayoutLine rightEdge = right.next();
                        if (isValidRectangle(leftEdge, top, rightEdge, bottomEdge)) {
                            t.add(new DerivedRectangle(leftEdge,
                                    top, rightEdge, bottomEdge));
                        } else if (debugEnabled) {
                            log.debug("Set of lines indicated as invalid for DerivedRectangle creation:\n"
                                    + "top: " + top + "\n"
                                    + "left: " + leftEdge + "\n"
                                    + "bottom: " + bottomEdge + "\n"
                                    + "right: " + rightEdge);
                        }
                        // Ends the bottom search for this left side, so each left side produces at
                        // most one rectangle per top.
                        break;
                    }
                }
            }
        }
    }

    private Cursor startCursor(LayoutLine topEdge) {
        return new Cursor(horizontalEdges) {
            @Override
            public boolean hasNext() {
                // The cursor stops at the first side whose xpos is not left of the top's end x,
                // instead of skipping it and checking later sides.
                return inBounds()
                        && horizontalEdges[index].xpos() < topEdge.endxpos();
            }
        };
    }

    private Cursor pairCursor(LayoutLine topEdge, LayoutLine leftEdge, int i) {
        // Starts just after the top's own index, so a line is never paired with itself, and stops
        // at the first line whose xpos reaches the top's end x.
        return new Cursor(verticalEdges, i) {
            @Override
            public boolean hasNext() {
                return inBounds() && verticalEdges[index].xpos() < topEdge.endxpos();
            }
        };
    }

    private Cursor closingCursor(LayoutLine topEdge,
                                 final LayoutLine leftEdge, final LayoutLine bottomEdge, int i) {
        return new Cursor(horizontalEdges, i) {
            @Override
            public boolean hasNext() {
                // Starts at left.position(), which points just past the left side after next().
                // Unlike the other cursors, a side lying exactly at the top's end x is still
                // accepted.
                return inBounds()
                        && peek().xpos() <= topEdge.endxpos();
            }
        };
    }

    private static boolean isValidRectangle(LayoutLine left,
                                            LayoutLine top, LayoutLine right, LayoutLine bottom) {
        // discard sets of edges that all come from the same rectangle
        if (left instanceof EdgeSegment && top instanceof EdgeSegment
                && right instanceof EdgeSegment
                && bottom instanceof EdgeSegment) {
            Rectangle sd = ((EdgeSegment)left).normalizeDirection();
            // The source rectangles are compared by reference, so four edges of one drawn
            // rectangle are rejected, while edges from two rectangles with equal coordinates are
            // kept.
            if ((((EdgeSegment)top).normalizeDirection()) == sd
                    && ((EdgeSegment)right).normalizeDirection() == sd
                    && ((EdgeSegment)bottom).normalizeDirection() == sd) {
                return false;
            }
        }

        // discard between default lines
        if (left instanceof DefaultLayoutLine
                && right instanceof DefaultLayoutLine) {
            return false;
        }

        // if a noticeable size, return true
        if ((right.xpos() - left.xpos()) * (top.ypos() - bottom.ypos()) < 48) {
            return false;
        }
        return true;
    }

    /**
     * Walks an edge array from a start index. next() returns the current item and advances, peek()
     * reads without advancing, and position() after next() is the index of the following item.
     * Each subclass supplies its own stop condition in hasNext.
     */
    abstract class Cursor {
        protected final LayoutLine[] items;
        protected int index;
        protected final int length;

        public Cursor(LayoutLine[] lines) {
            this(lines, 0);
        }

        public Cursor(LayoutLine[] lines, int startAt) {
            index = startAt;
            length = lines.length;
            items = lines;
        }

        public abstract boolean hasNext();

        public final LayoutLine peek() {
            return items[index];
        }

        public final int position() {
            return index;
        }

        public final LayoutLine next() {
            return items[index++];
        }

        public final boolean inBounds() {
            return index < length;
        }
    }

    private static class EdgeSegment extends LayoutLine {
        private final Rectangle source;

        private EdgeSegment(final RectSegment rs, float xpos, float ypos,
                            float endx, float endy) {
            // Each edge carries its rectangle's flags, and the rectangle itself is kept so
            // isValidRectangle can detect edges that share one source.
            super(xpos, ypos, endx, endy, rs.flags());
            source = rs;
        }

        // direction: 0 = left, 1 = right, 3 = bottom, anything else = top
        public static EdgeSegment create(RectSegment rs, int direction) {
            switch (direction) {
                case 0: {
                    // The left edge runs from the rectangle's end y down to its start y at its
                    // start x, and the right edge runs the same way at its end x.
                    return new EdgeSegment(rs, rs.xpos(), rs.endypos(), rs.xpos(), rs.ypos());
                }
                case 1: {
                    return new EdgeSegment(rs, rs.endxpos(), rs.endypos(), rs.endxpos(), rs
                            .ypos());
                }
                case 3: {
                    return new EdgeSegment(rs, rs.xpos(), rs.ypos(), rs.endxpos(), rs
                            .ypos());
                }
                default: {
                    return new EdgeSegment(rs, rs.xpos(), rs.endypos(), rs.endxpos(), rs
                            .endypos());
                }
            }
        }

        public Rectangle normalizeDirection() {
            return source;
        }
    }
}
