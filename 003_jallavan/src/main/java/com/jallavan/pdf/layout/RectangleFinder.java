/*
 * Finds rectangles formed by crossing graphic lines. The constructor gathers horizontal and
 * vertical candidates from the layout's graphic lines and the four edges of each drawn rectangle.
 * When implicit line detection is enabled, it also adds verticals inferred from aligned horizontal
 * line ends and the text around them, then sorts everything into two arrays. findRectangles scans
 * those arrays with ReadIterator subclasses, taking a horizontal as top, an intersecting vertical
 * as left, a lower horizontal as bottom and the nearest qualifying vertical as right. Combinations
 * that pass isValidRectangle are kept as BoundedRect entries.
 */
package com.jallavan.pdf.layout;

import com.jallavan.util.IntervalTree;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class RectangleFinder {

    /**
     * Resolves and caches this class lazily through classForName to get its logger; debugEnabled
     * is read once, at class initialisation.
     */
    private static final Log log = LoggingRegistry.getLog(RectangleFinder.cachedClass == null ? (RectangleFinder.cachedClass = classForName("com.jallavan.pdf.layout.RectangleFinder")) : RectangleFinder.cachedClass);
    private static final boolean debugEnabled = log.isDebugEnabled();


    RectangleFinder(BlockLayout layoutInfo) {
        // With no graphic lines in either direction, both arrays stay null and findRectangles
        // returns an empty list, even if layoutInfo.rects holds rectangles.
        if (layoutInfo.glines_horiz.size() == 0 && layoutInfo.glines_vert.size() == 0) {
            horizontalLines = null;
            verticalLines = null;
            return;
        }

        ArrayList vertLines;
        if (layoutInfo.getConfig().isImplicitLineDetectionEnabled()) {
            // Indexes text units by their x range, so addImpliedLines can look up text near a
            // candidate x.
            IntervalTree itree = new IntervalTree();
            int oCnt = layoutInfo.outputs.size();
            for (int i = 0; i < oCnt; i++) {
                TextUnit tu = layoutInfo.outputs.getItem(i);
                itree.add(tu.xpos(), tu.endxpos(), tu);
            }
            // Implied verticals come from horizontal lines grouped first by start x and then by
            // end x; collectLines sorts layoutInfo.glines_horiz in place as it does so.
            vertLines = collectLines(layoutInfo.glines_horiz, itree, new GLine.GLineXPosComparator(), CoordinateCalc.xPos);
            vertLines.addAll(collectLines(layoutInfo.glines_horiz, itree, new GLine.GLineEXPosComparator(), CoordinateCalc.endXPos));

            // Each rectangle adds two edges per direction, and the 2.1 factor reserves room for
            // them beyond the graphic lines.
            vertLines.ensureCapacity(vertLines.size() + layoutInfo.glines_vert.size() + (int) (layoutInfo.rects.size() * 2.1));
        } else {
            vertLines = new ArrayList(layoutInfo.glines_vert.size() + (int) (layoutInfo.rects.size() * 2.1));
        }

        ArrayList horizLines = new ArrayList(layoutInfo.glines_horiz.size() + (int) (layoutInfo.rects.size() * 2.1));
        horizLines.addAll(layoutInfo.glines_horiz);
        vertLines.addAll(layoutInfo.glines_vert);

        int hcnt = layoutInfo.glines_horiz.size();
        int vcnt = layoutInfo.glines_vert.size();
        int rcnt = layoutInfo.rects.size();
        for (int i = 0; i < rcnt; i++) {
            RectImpl r = layoutInfo.rects.getItem(i);
            horizLines.add(RectangleLineView.forEdge(r, 2));
            horizLines.add(RectangleLineView.forEdge(r, 3));
            vertLines.add(RectangleLineView.forEdge(r, 0));
            vertLines.add(RectangleLineView.forEdge(r, 1));
            hcnt += 2;
            vcnt += 2;
        }

        // Ordering verticals by x lets verticalsRightOf start its scan just after the left line's
        // index.
        Collections.sort(vertLines, new GLine.GLineXPosComparator());
        Collections.sort(horizLines, new GLine.GLineYPosComparator());
        // With this reversed order, horizontalsBelow scans only entries after the top line's index
        // and accepts those whose y1 lies at least 4 below the top line's.
        Collections.reverse(horizLines);

        horizontalLines = (GLine[]) horizLines.toArray(new GLine[horizLines.size()]);
        verticalLines = (GLine[]) vertLines.toArray(new GLine[vertLines.size()]);
    }


    /**
     * Walks lines that share a start or end x, in y order, and adds an implied vertical at
     * x between each adjacent pair unless text lies fully between them on both sides of
     * that x.
     */
    private static void addImpliedLines(final float x, ArrayList linesAtXPos, IntervalTree itree, ArrayList out) {
        Collections.sort(linesAtXPos, new GLine.GLineYPosComparator());

        GLine pLine = null;
        GLine cLine = null;
        ArrayList hits = new ArrayList();

        for (int i = 0, length = linesAtXPos.size(); i < length; i++) {
            pLine = cLine;
            cLine = (GLine) linesAtXPos.get(i);

            if (pLine != null) {
                final float y1 = pLine.ypos();
                final float y2 = cLine.ypos();
                final boolean[] sides = new boolean[2];
                // Searches text units overlapping x ± 9. The callback returns false for every unit
                // and only records which side of x each unit starts on, for units lying fully
                // inside the y1..y2 band; a unit starting exactly at x counts as the right side.
                itree.search(x - 9.0F, x + 9.0F, hits, new IntervalTree.Conditional() {

                    public boolean isTrueFor(Object o) {
                        TextUnit tu = (TextUnit) o;
                        if (tu.ypos() >= y1 && tu.endypos() <= y2) {
                            if (tu.xpos() < x)
                                sides[0] = true;
                            else
                                sides[1] = true;
                        }

                        return false;
                    }

                });
                if (!sides[0] || !sides[1])
                    out.add(new ImpliedGLine(x, pLine.ypos(), x, cLine.ypos()));
            }

        }

    }

    private static ArrayList collectLines(ArrayList lines, IntervalTree itree, Comparator comp, CoordinateCalc coord) {
        Collections.sort(lines, comp);

        GLine pLine = null;
        ArrayList linesAtXPos = new ArrayList();
        ArrayList implied = new ArrayList();

        for (int i = 0, length = lines.size(); i < length; i++) {
            GLine cLine = (GLine) lines.get(i);

            if (pLine != null) {
                // pLine is the first line of the current group, so each line is measured against
                // that line, not the previous one: coordinates 10, 11.5 and 12.5 put 10 and 11.5
                // together and start a new group at 12.5.
                float diff = Math.abs(coord.coordinate(pLine) - coord.coordinate(cLine));
                if (diff < 2.0F) {
                    linesAtXPos.add(cLine);
                    continue;
                }

                // A group of one line has no pair to imply a line between.
                if (linesAtXPos.size() > 1) {
                    addImpliedLines(coord.coordinate(pLine), linesAtXPos, itree, implied);
                }

            }

            linesAtXPos.clear();
            pLine = cLine;
            linesAtXPos.add(cLine);
        }

        // Flushes the last group, which the loop leaves open.
        if (linesAtXPos.size() > 1)
            addImpliedLines(coord.coordinate(pLine), linesAtXPos, itree, implied);

        return implied;
    }


    public RectList findRectangles() {
        RectList out = new RectList();
        if (horizontalLines == null)
            return out;

        collectRectangles(out);
        return out;
    }

    private void collectRectangles(RectList out) {
        int length = horizontalLines.length;

        for (int top = 0; top < length; top++) {
            final GLine topLine = horizontalLines[top];
            // Left candidates are verticals that cross the top line and start left of its end x.
            ReadIterator leftCanidateIter = verticalsIntersecting(topLine);
            while (leftCanidateIter.advance()) {
                final GLine leftLine = leftCanidateIter.next();
                // Bottom candidates come only from indices after top, which in this ordering lie
                // lower in y.
                ReadIterator bottomCandidateIter = horizontalsBelow(topLine, leftLine, top + 1);
                for (; bottomCandidateIter.advance(); ) {
                    final GLine bottomLine = bottomCandidateIter.next();
                    // The right-line scan resumes at position(), which after next() is the index
                    // just past the left line.
                    ReadIterator rightCandidateIter = verticalsRightOf(topLine, leftLine, bottomLine, leftCanidateIter.position());
                    if (rightCandidateIter.advance()) {
                        GLine rightLine = rightCandidateIter.next();
                        if (isValidRectangle(leftLine, topLine, rightLine, bottomLine))
                            out.append(new BoundedRect(leftLine, topLine, rightLine, bottomLine));
                        else if (debugEnabled)
                            log.debug((new StringBuffer()).append("Set of lines indicated as invalid for DerivedRectangle creation:\ntop: ").append(topLine).append("\nleft: ").append(leftLine).append("\nbottom: ").append(bottomLine).append("\nright: ").append(rightLine).toString());
                        // Only the nearest right line for the first bottom that has one is
                        // examined. Valid or not, the search then moves on to the next left
                        // candidate, so each top-left pair yields at most one rectangle.
                        break;
                    }
                }

            }
        }

    }

    private ReadIterator verticalsIntersecting(final GLine line) {
        return new ReadIterator(verticalLines) {

            public boolean advance() {
                for (; hasMore(); index++) {
                    GLine cur = current();
                    if (GLine.linesIntersect(line, cur, 4F) && cur.xpos() < line.endxpos())
                        return true;
                }

                return false;
            }

        };
    }

    private ReadIterator horizontalsBelow(final GLine toplLine, final GLine leftLine, int startPos) {
        return new ReadIterator(horizontalLines, startPos) {

            public boolean advance() {
                for (; hasMore(); index++) {
                    GLine cur = current();
                    // Keeps only lines at least 4 units lower in y than the top line that also
                    // cross the left line.
                    if (toplLine.y1 - cur.y1 >= 4F && GLine.linesIntersect(cur, leftLine, 4F))
                        return true;
                }

                return false;
            }

        };
    }

    private ReadIterator verticalsRightOf(final GLine topLine, final GLine leftLine, final GLine bottomLine, int startPos) {
        return new ReadIterator(verticalLines, startPos) {

            public boolean advance() {
                for (; hasMore(); index++) {
                    GLine cur = current();
                    // The right line must sit at least 4 units right of the left line and cross
                    // both the top and bottom lines.
                    if (cur.x1 - leftLine.x1 >= 4F && GLine.linesIntersect(topLine, cur, 4F) && GLine.linesIntersect(bottomLine, cur, 4F))
                        return true;
                }

                return false;
            }

        };
    }

    private static boolean isValidRectangle(GLine left, GLine top, GLine right, GLine bottom) {
        RectImpl rect;
        // Rejects a box whose four edges all come from one and the same drawn rectangle, compared
        // by identity.
        if ((left instanceof RectangleLineView) && (top instanceof RectangleLineView) && (bottom instanceof RectangleLineView) && (right instanceof RectangleLineView) && (rect = ((RectangleLineView) left).normalize()) == ((RectangleLineView) right).normalize() && rect == ((RectangleLineView) bottom).normalize() && rect == ((RectangleLineView) top).normalize())
            return false;
        // Rejects a box whose two sides are both implied lines.
        if ((left instanceof ImpliedGLine) && (right instanceof ImpliedGLine))
            return false;
        float width = right.xpos() - left.xpos();
        float height = top.ypos() - bottom.ypos();

        // 6 by 8 gives 48 and passes, while 6 by 7 gives 42 and is rejected; height is top minus
        // bottom y, so it is positive only when the top lies higher.
        if (width * height < 48F)
            return false;
        return true;
    }


    private final GLine horizontalLines[];
    private final GLine verticalLines[];


    /**
     * Selects which x end of a line collectLines groups by: start x for xPos, end x for endXPos.
     */
    private static abstract class CoordinateCalc {

        public abstract float coordinate(GLine gline);

        public static final CoordinateCalc xPos;
        public static final CoordinateCalc endXPos;


        static {
            xPos = new CoordinateCalc() {

                public float coordinate(GLine line) {
                    return line.xpos();
                }

            };
            endXPos = new CoordinateCalc() {

                public float coordinate(GLine line) {
                    return line.endxpos();
                }

            };
        }
    }

    private static class RectangleLineView extends GLine {

        // 0: left edge, 1: right edge, 3: edge at ypos, anything else: edge at endypos
        public static RectangleLineView forEdge(RectImpl rect, int edge) {
            switch (edge) {
                case 0:
                    return new RectangleLineView(rect, rect.xpos(), rect.endypos(), rect.xpos(), rect.ypos());

                case 1:
                    return new RectangleLineView(rect, rect.endxpos(), rect.endypos(), rect.endxpos(), rect.ypos());

                case 3:
                    return new RectangleLineView(rect, rect.xpos(), rect.ypos(), rect.endxpos(), rect.ypos());

                default:
                    return new RectangleLineView(rect, rect.xpos(), rect.endypos(), rect.endxpos(), rect.endypos());
            }
        }

        /**
         * Returns the rectangle this edge was built from, which isValidRectangle compares by
         * identity.
         */
        public RectImpl normalize() {
            return rect;
        }

        private final RectImpl rect;

        private RectangleLineView(RectImpl rect, float x, float y, float xf, float yf) {
            super(x, y, xf, yf);
            this.rect = rect;
        }
    }

    /**
     * advance moves index to the next matching line without consuming it, and next returns that
     * line and steps past it. Callers pair them as advance then next; current and hasMore serve
     * advance's scan.
     */
    private abstract class ReadIterator {

        public abstract boolean advance();

        public final GLine current() {
            return lines[index];
        }

        public final int position() {
            return index;
        }

        public final GLine next() {
            return lines[index++];
        }

        public final boolean hasMore() {
            return index < length;
        }

        protected final GLine lines[];
        protected int index;
        protected final int length;

        public ReadIterator(GLine lines[]) {
            this(lines, 0);
        }

        public ReadIterator(GLine lines[], int startPos) {
            index = startPos;
            length = lines.length;
            this.lines = lines;
        }
    }


    static Class cachedClass;
    /**
     * Rethrows a missing class as NoClassDefFoundError, keeping the ClassNotFoundException as its
     * cause.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(cnfe);
        }
    }

}
