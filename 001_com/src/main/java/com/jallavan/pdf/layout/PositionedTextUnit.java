/*
 * Describes one word or glyph run placed on the page by a start and an end point, with its font,
 * size and font metrics, and answers geometric questions about it. Region measurements,
 * reading-order comparison, gaps and blocker tests are delegated to an Orientation chosen from the
 * rotation angle in the constructor. Shared singletons cover 0, 90, 180 and 270 degrees, and
 * AngledOrientation covers the rest. setMetrics must run before ascent-based measures mean
 * anything, since ascent, descent and spacing start at zero. A RotatedExtent can temporarily turn
 * the coordinates and orientation to horizontal with beginRotation, and endRotation restores both.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.BasePage;
import com.jallavan.pdf.CharacterSeq;
import com.jallavan.pdf.Font;
import com.jallavan.pdf.FontMapping;
import com.jallavan.pdf.Point;
import com.jallavan.pdf.VariableRotator;
import com.jallavan.util.IntervalTree;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.Comparator;
import java.util.Set;

/**
 * A unit of text (word) at a location on the page.
 */
public final class PositionedTextUnit implements Region, TextUnit {
 
    private static final Log LOG = LoggingRegistry.getLog(PositionedTextUnit.class);
    private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();
    
    /**
     * Position key read by BY_INDEX; it is public and set by callers, not by this class.
     */
    public int index;
    
    protected final Extent extent;
    
    /**
     * Shown by toString, and by AbstractLine.toString when there is no character sequence.
     */
    public final int charCode;
    
    public final CharacterSeq text;
    
    /**
     * Page consulted at most once each by isUnderlined and isStruckThrough.
     */
    private final BasePage decorations;
    
    protected float fontSize, ascent, lineHeight, spacing;
    
    /** The Font in effect when this unit was written to the stream */
    protected final FontMapping font;
    
    private boolean hidden = false;
    
    protected float descent;
    
    /**
     * Null until the first query, then cache the page's answer so decorations is not asked again
     * for this unit.
     */
    private Boolean underlined, struckThrough;
    
    /**
     * Not final: RotatedExtent.beginRotation swaps in the horizontal strategy and endRotation puts
     * this one back.
     */
    private Orientation orientation;
    
    private boolean flagged;
    
    public PositionedTextUnit(BasePage decorations, int charCode, CharacterSeq text, 
            FontMapping font, float fontSize, float theta, Extent extent) {
        this.charCode = charCode;
        this.text = text;
        this.decorations = decorations;
        this.fontSize = fontSize;
        this.font = font;
        this.extent = extent;
        
        // The cast truncates, so 90.4 picks Rotate90Orientation and -270 is treated as 90; angles
        // like 45.7 or 360 fall to AngledOrientation.of, which builds a new instance for them.
        switch ((int) theta) {
            case 0: orientation = HorizontalOrientation.INSTANCE; break;
            case -270:
            case 90: orientation = Rotate90Orientation.INSTANCE; break;
            case -90:
            case 270: orientation = Rotate270Orientation.INSTANCE; break;
            case 180: orientation = UpsideDownOrientation.INSTANCE; break;
            default: orientation = AngledOrientation.of(theta);
        }
        
    }
    
    public int getCharCode() {
        return charCode;
    }
    
    public char[] getCharacterSequence() {
        return text == null ? null : text.sequence;
    }
    
    public Font getFont() {
        return font;
    }
    
    FontMapping getRawFont() {
        return font;
    }
    
    public Extent getExtent() {
        return extent;
    }
    
    public float getSpacing() {
        return spacing;
    }
    
    /**
     * Provides different models for working with PositionedTextUnits at different
     * angles, with dedicated implementations for horizontal (theta = 0) and
     * right-angle text, and a generic implementation for all the other ones.
     */
    public interface Orientation {
        float measureWidth(PositionedTextUnit ptu);
        float measureEndY(PositionedTextUnit ptu);
        float measureX(PositionedTextUnit ptu);
        float measureEndX(PositionedTextUnit ptu);
        float measureY(PositionedTextUnit ptu);
        float measureHeight(PositionedTextUnit ptu);
        float measureTheta(PositionedTextUnit ptu);
        /**
         * Returns 1 when to comes after ptu in reading order, -1 when before and 0 on a tie, the
         * reverse of the usual Comparator sign.
         */
        int compareOrder(PositionedTextUnit ptu, PositionedTextUnit to);
        float gapTo(PositionedTextUnit ptu, PositionedTextUnit to);
        /**
         * Looks for a LayoutLine not already in hits lying in a thin band beside the unit;
         * implementations search sis by x range or sisY by y range.
         */
        boolean hasBlockerAhead(PositionedTextUnit ptu, IntervalTree sis, IntervalTree sisY, Set hits);
        boolean hasBlockerBehind(PositionedTextUnit ptu, IntervalTree sis, IntervalTree sisY, Set hits);
        float offsetAlong(PositionedTextUnit ptu, RotationLayer rl);
    }
    
    static class HorizontalOrientation implements Orientation {
        
        public static final HorizontalOrientation INSTANCE 
                = new HorizontalOrientation();
        
        private HorizontalOrientation() { }

        public float measureWidth(PositionedTextUnit ptu) {
            return ptu.extent.endX - ptu.extent.startX;
        }

        public float measureEndY(PositionedTextUnit ptu) {
            // The top is the baseline plus ascent, so height is the ascent alone and descent is
            // left out.
            return ptu.extent.startY + ptu.ascent;
        }

        public float measureX(PositionedTextUnit ptu) {
            return ptu.extent.startX;
        }

        public float measureEndX(PositionedTextUnit ptu) {
            return ptu.extent.endX;
        }

        public float measureY(PositionedTextUnit ptu) {
            return ptu.extent.startY;
        }

        public float measureHeight(PositionedTextUnit ptu) {
            return ptu.ascent;
        }

        public float measureTheta(PositionedTextUnit ptu) {
            return 0;
        }

        public int compareOrder(PositionedTextUnit ptu, PositionedTextUnit to) {
            // Units are ordered by startX: with ptu at 10 and to at 40 the result is 1.
            return to.extent.startX > ptu.extent.startX ? 1 : 
                to.extent.startX < ptu.extent.startX ? -1 : 0;
        }
        
        public float gapTo(PositionedTextUnit ptu, PositionedTextUnit to) {
            // Example: ptu ends at 50 and to starts at 53, giving 3; overlapping units give a
            // negative gap.
            return to.extent.startX - ptu.extent.endX;
        }
        
        public boolean hasBlockerAhead(PositionedTextUnit ptu, 
                IntervalTree sis, IntervalTree sisY, Set hits){
            float y = ptu.ypos();
            // Band runs from the baseline down by 1.25 descents: ypos 100 and descent 4 give [95,
            // 100]; a line must also have BasePage.intervalDistance above .75 against the unit's x
            // range.
            float y2 = y - (ptu.descent * 1.25f);
            for (IntervalTree.SearchIterator shs = sis.search(ptu.xpos(), ptu.endxpos()); 
                    shs.hasNext();){
                Object sh = shs.next();
                // Lines already in hits are skipped, so the caller can exclude lines it has
                // already matched.
                if (sh instanceof LayoutLine && !hits.contains(sh)) {
                    LayoutLine hit = (LayoutLine) sh;
                    if (hit.ypos() >= y2 && hit.ypos() <= y
                            && BasePage.intervalDistance(ptu.xpos(), ptu.endxpos(), 
                                hit.xpos(), hit.endxpos()) > .75f) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        public boolean hasBlockerBehind(PositionedTextUnit ptu,
                IntervalTree sis, IntervalTree sisY, Set hits){
            // Band from 20% to 60% of the ascent above the baseline: ypos 100 and ascent 10 give
            // [102, 106].
            float y = ptu.ypos() + ptu.ascent * .2f;
            float y2 = ptu.ypos() + ptu.ascent * .6f;
            for (IntervalTree.SearchIterator shs = sis.search(ptu.xpos(), ptu.endxpos()); shs.hasNext();){
                Object sh = shs.next();
                if (sh instanceof LayoutLine && !hits.contains(sh)) {
                    LayoutLine hit = (LayoutLine) sh;
                    // The ascent > 0 test comes first, so the weight ratio is never taken with a
                    // zero or negative ascent; with ascent 10, a line's getWeight must be under
                    // 1.8.
                    if (ptu.ascent > 0 && hit.getWeight() / ptu.ascent < 0.18 && hit.ypos() >= y && hit.ypos() <= y2
                            && BasePage.intervalDistance(ptu.xpos(), ptu.endxpos(), 
                                hit.xpos(), hit.endxpos()) > .75f) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        public float offsetAlong(PositionedTextUnit ptu, RotationLayer rl) {
            // Horizontal text is placed by its baseline y.
            return measureY(ptu);
        }
        
    }

    static class AngledOrientation implements Orientation {
        
        /**
         * One shared instance per whole degree from 0 to 359, built when the class loads.
         */
        private static final AngledOrientation[] CACHE;
        static {
            CACHE = new AngledOrientation[360];
            for (int i = 0; i < 360; i++) 
                CACHE[i] = new AngledOrientation(i);
        }
        
        public static AngledOrientation of(float t) {
            // Only whole angles strictly between 0 and 360 reuse the cache: of(45) returns
            // CACHE[45], while of(45.5), of(0) or of(-30) build a new instance.
            return t < 360 && t > 0 && t == Math.round(t) 
                    ? CACHE[(int) t] : new AngledOrientation(t);
        }
        
        private final float angle;
        private final int quadrant;

        public AngledOrientation(float theta) {
            angle = theta;
            // Quadrant by theta: [0,90) gives 2, [90,180) gives 3, [180,270) gives 4, and anything
            // else, including negatives and 270 or more, gives 1. Quadrants 3 and 4 order units by
            // decreasing startX.
            quadrant = theta >= 0 && theta < 90 ? 2 : 
                theta >= 90 && theta < 180 ? 3 :
                theta >= 180 && theta < 270 ? 4 : 1;           
        }

        public float measureTheta(PositionedTextUnit ptu) {
            return angle;
        }
        
        public int compareOrder(PositionedTextUnit ptu, PositionedTextUnit to) {
            switch (quadrant) {
                case 3: case 4:
                return to.extent.startX > ptu.extent.startX ? -1 :
                    to.extent.startX < ptu.extent.startX ? 1 : 0;
                default: return to.extent.startX > ptu.extent.startX ? 1 : 
                    to.extent.startX < ptu.extent.startX ? -1 : 0;
            }
            
        }
        
        public float gapTo(PositionedTextUnit ptu, PositionedTextUnit to) {
            // Measured point to point with LayoutLine.distance, from ptu's end to to's start.
            return LayoutLine.distance(ptu.extent.endX, 
                    ptu.extent.endY, to.extent.startX, to.extent.startY);
        }

        public float measureWidth(PositionedTextUnit ptu) {
            // Width is the start-to-end distance, not the x span.
            return LayoutLine.distance(ptu.extent.startX, 
                    ptu.extent.startY, ptu.extent.endX, ptu.extent.endY);
        }

        /**
         * The x, endX, y and endY measures form the box of the two end points; ascent does not
         * widen it.
         */
        public float measureEndY(PositionedTextUnit ptu) {
            return Math.max(ptu.extent.startY, ptu.extent.endY);
        }

        public float measureX(PositionedTextUnit ptu) {
            return Math.min(ptu.extent.startX, ptu.extent.endX);
        }

        public float measureEndX(PositionedTextUnit ptu) {
            return Math.max(ptu.extent.startX, ptu.extent.endX);
        }

        public float measureY(PositionedTextUnit ptu) {
            return Math.min(ptu.extent.startY, ptu.extent.endY);
        }

        public float measureHeight(PositionedTextUnit ptu) {
            return ptu.ascent;
        }
        
        public boolean hasBlockerAhead(PositionedTextUnit ptu, 
                IntervalTree sis, IntervalTree sisY, Set hits){
            // Angled text never reports a blocker, ahead or behind.
            return false;
        }
        
        public boolean hasBlockerBehind(PositionedTextUnit ptu, 
                IntervalTree sis, IntervalTree sisY, Set hits){
            return false;
        }
        
        public float offsetAlong(PositionedTextUnit ptu, RotationLayer rl) {
            // With a RotatedExtent this rotates to horizontal, reads the lower y there and
            // restores; a plain Extent's rotation calls do nothing, so the unrotated lower y comes
            // back.
            ptu.extent.beginRotation(ptu, 1000, 1000);
            float rv = measureY(ptu);
            ptu.extent.endRotation(ptu);
            return rv;
        }
        
    }
    
    public static class UpsideDownOrientation implements Orientation {
        
        public static final UpsideDownOrientation INSTANCE = new UpsideDownOrientation();
        
        private UpsideDownOrientation() { }

        public float measureWidth(PositionedTextUnit ptu) {
            // Upside-down text runs from startX down to endX, so the box is mirrored: x is endX
            // and endX is startX.
            return ptu.extent.startX - ptu.extent.endX;
        }

        public float measureEndY(PositionedTextUnit ptu) {
            return ptu.extent.startY;
        }

        public float measureX(PositionedTextUnit ptu) {
            return ptu.extent.endX;
        }

        public float measureEndX(PositionedTextUnit ptu) {
            return ptu.extent.startX;
        }

        public float measureY(PositionedTextUnit ptu) {
            // The bottom is one ascent below startY, and the top is startY itself.
            return ptu.extent.startY - ptu.ascent;
        }

        public float measureHeight(PositionedTextUnit ptu) {
            return ptu.ascent;
        }

        public float measureTheta(PositionedTextUnit ptu) {
            return 180;
        }

        public int compareOrder(PositionedTextUnit ptu, PositionedTextUnit to) {
            // Decreasing startX comes first.
            return to.extent.startX > ptu.extent.startX ? -1 : 
                to.extent.startX < ptu.extent.startX ? 1 : 0;
        }
        
        public float gapTo(PositionedTextUnit ptu, PositionedTextUnit to) {
            // Example: ptu ends at 50 and to starts at 47, giving 3.
            return ptu.extent.endX - to.extent.startX;
        }
        
        public boolean hasBlockerAhead(PositionedTextUnit ptu, IntervalTree sis, 
                IntervalTree sisY, Set hits){
            // Checks the band from startY up by 1.25 descents: startY 200 and descent 4 give [200,
            // 205].
            return ptu.hasOverlapInBand(sis, 
                    ptu.extent.startY + (ptu.descent * 1.25f), ptu.extent.startY, hits);
        }
        
        public boolean hasBlockerBehind(PositionedTextUnit ptu, 
                IntervalTree sis, IntervalTree sisY, Set hits){
            return false;
        }
        
        public float offsetAlong(PositionedTextUnit ptu, RotationLayer rl) {
            // Placed by its top, startY.
            return measureEndY(ptu);
        }
        
    }
    
    public static class Rotate90Orientation implements Orientation {
        
        public static final Rotate90Orientation INSTANCE = new Rotate90Orientation();
        
        private Rotate90Orientation() { }

        public float measureWidth(PositionedTextUnit ptu) {
            // Turned by 90 degrees, the ascent spans x and the start-to-end run spans y, with
            // startY above endY for a positive height.
            return ptu.ascent;
        }

        public float measureEndY(PositionedTextUnit ptu) {
            return ptu.extent.startY;
        }

        public float measureX(PositionedTextUnit ptu) {
            return ptu.extent.startX;
        }

        public float measureEndX(PositionedTextUnit ptu) {
            return ptu.extent.startX + ptu.ascent;
        }

        public float measureY(PositionedTextUnit ptu) {
            return ptu.extent.endY;
        }

        public float measureHeight(PositionedTextUnit ptu) {
            return ptu.extent.startY - ptu.extent.endY;
        }

        public float measureTheta(PositionedTextUnit ptu) {
            return 90;
        }
        
        public int compareOrder(PositionedTextUnit ptu, PositionedTextUnit to) {
            // Higher startY comes first.
            return to.extent.startY > ptu.extent.startY ? -1 : 
                to.extent.startY < ptu.extent.startY ? 1 : 0;
        }
        
        public float gapTo(PositionedTextUnit ptu, PositionedTextUnit to) {
            // ptu's endY minus to's startY, positive when to starts below ptu's end.
            return ptu.extent.endY - to.extent.startY;
        }
        
        public boolean hasBlockerAhead(PositionedTextUnit ptu, 
                IntervalTree sis, IntervalTree sisY, Set hits){
            // Searches sisY by the unit's y range for a line starting in the strip 1.25 descents
            // left of xpos: xpos 300 and descent 4 give [295, 300].
            float x = ptu.xpos() - ptu.descent * 1.25f;
            float x2 = ptu.xpos();
            for (IntervalTree.SearchIterator shs = sisY.search(ptu.ypos(), ptu.endypos()); 
                    shs.hasNext();){
                Object sh = shs.next();
                if (sh instanceof LayoutLine && !hits.contains(sh)) {
                    LayoutLine hit = (LayoutLine) sh;
                    if (hit.xpos() >= x && hit.xpos() <= x2
                            && BasePage.intervalDistance(ptu.ypos(), ptu.endypos(), 
                                hit.ypos(), hit.endypos()) > .75f) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        public boolean hasBlockerBehind(PositionedTextUnit ptu, 
                IntervalTree sis, IntervalTree sisY, Set hits){
            return false;
        }
        
        public float offsetAlong(PositionedTextUnit ptu, RotationLayer rl) {
            // Placed by its left edge.
            return measureX(ptu);
        }
        
    }
    
    public static class Rotate270Orientation implements Orientation {
        
        public static final Rotate270Orientation INSTANCE = new Rotate270Orientation();
        
        private Rotate270Orientation() { }

        public float measureWidth(PositionedTextUnit ptu) {
            // Mirror of Rotate90Orientation: the ascent extends left of startX, and the text runs
            // from startY toward larger y at endY.
            return ptu.ascent;
        }

        public float measureEndY(PositionedTextUnit ptu) {
            return ptu.extent.endY;
        }

        public float measureX(PositionedTextUnit ptu) {
            return ptu.extent.startX - ptu.ascent;
        }

        public float measureEndX(PositionedTextUnit ptu) {
            return ptu.extent.startX;
        }

        public float measureY(PositionedTextUnit ptu) {
            return ptu.extent.startY;
        }

        public float measureHeight(PositionedTextUnit ptu) {
            return ptu.extent.endY - ptu.extent.startY;
        }

        public float measureTheta(PositionedTextUnit ptu) {
            // Reported as -90 even when built from 270.
            return -90;
        }
        
        public int compareOrder(PositionedTextUnit ptu, PositionedTextUnit to) {
            // Lower startY comes first.
            return to.extent.startY > ptu.extent.startY ? 1 : 
                to.extent.startY < ptu.extent.startY ? -1 : 0;
        }
        
        public float gapTo(PositionedTextUnit ptu, PositionedTextUnit to) {
            return to.extent.startY - ptu.extent.endY;
        }
        
        public boolean hasBlockerAhead(PositionedTextUnit ptu, 
                IntervalTree sis, IntervalTree sisY, Set hits){
            // Strip to the right of endxpos: endxpos 300 and descent 4 give [300, 305].
            float x = ptu.endxpos();
            float x2 = ptu.endxpos() + ptu.descent * 1.25f;
            for (IntervalTree.SearchIterator shs = sisY.search(ptu.ypos(), ptu.endypos()); 
                    shs.hasNext();){
                Object sh = shs.next();
                if (sh instanceof LayoutLine && !hits.contains(sh)) {
                    LayoutLine hit = (LayoutLine) sh;
                    if (hit.xpos() >= x && hit.xpos() <= x2
                            && BasePage.intervalDistance(ptu.ypos(), ptu.endypos(), 
                                hit.ypos(), hit.endypos()) > .75f) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        public boolean hasBlockerBehind(PositionedTextUnit ptu, 
                IntervalTree sis, IntervalTree sisY, Set hits){
            return false;
        }
        
        public float offsetAlong(PositionedTextUnit ptu, RotationLayer rl) {
            // Placed by its right edge, startX.
            return measureEndX(ptu);
        }
        
    }
    
    
    public int compareOrder(PositionedTextUnit to) {
        return orientation.compareOrder(this, to);
    }
    
    public float gapTo(PositionedTextUnit to) {
        return orientation.gapTo(this, to);
    }
    
    public float offsetAlong(RotationLayer rl) {
        return orientation.offsetAlong(this, rl);
    }

    public Region bounds() {
        return this;
    }

    /**
     * These Region methods read the current orientation, so during a RotatedExtent rotation they
     * measure as horizontal text.
     */
    @Override public float width() {
        return orientation.measureWidth(this);
    }

    @Override public float endypos() {
        return orientation.measureEndY(this);
    }

    @Override public float xpos() {
        return orientation.measureX(this);
    }

    @Override public float endxpos() {
        return orientation.measureEndX(this);
    }

    @Override public float ypos() {
        return orientation.measureY(this);
    }
    
    /**
     * Aliases for xpos, endxpos, ypos and endypos.
     */
    public float lx() {
        return xpos();
    }
    
    public float rx() {
        return endxpos();
    }
    
    public float by() {
        return ypos();
    }
    
    public float ty() {
        return endypos();
    }
    
    @Override public float height() {
        return orientation.measureHeight(this);
    }
    
    public float getAscent() {
        return ascent;
    }
    
    public float getDescent() {
        return descent;
    }
    
    public float area() {
        // Before setMetrics the ascent is zero, so horizontal units have zero height and area.
        return width() * height();
    }
    
    public void setMetrics(float ascent, float descent, float lineHeight) {
        this.ascent = ascent;
        this.descent = descent;
        this.lineHeight = lineHeight;
        // Spacing is a quarter of the line height: 12 gives 3.
        this.spacing = this.lineHeight / 4;
    }
    
    public float getFontSize() {
        return fontSize;
    }
    
    /**
     * Returns the direction from (x1, y1) to (x2, y2) in degrees, where a larger y2 turns the
     * angle negative or past 270; differences under .5 snap to 0, 180, -90 or 90.
     */
    public static float angleBetween(float x1, float y1, float x2, float y2) { 
        if (Math.abs(y1 - y2) < .5f) {
            return x2 >= x1 ? 0 : 180;
        }
        else if (Math.abs(x1 - x2) < .5f) {
            return y2 > y1 ? -90 : 90;
        }
        double dx = x2 - x1;
        double dy = y2 - y1;
        double adx = Math.abs(dx);
        // adx cancels out, so this is acos(dx / length), between 0 and 180; the earlier tests
        // leave |dx| at least .5, so nothing divides by zero.
        double az = Math.acos(adx * dx / 
                (Math.sqrt(adx * adx) * Math.sqrt(dx * dx + dy * dy))); 
        float deg = (float) Math.toDegrees(az); 
        // Example: (0, 0) to (10, 10) gives acos(.7071) = 45, and since dy > 0 it becomes 315.
        if (dy > 0) deg = 360 - deg; 
        // Values less than .5 past a multiple of 90 snap to it: 90.3 becomes 90.
        if (Math.abs(deg % 90) < .5f) return Math.round(deg / 90) * 90; 
        return deg; 
    }
    
    public boolean isUnderlined() {
        // Computed on first call from decorations.acceptsText and kept.
        if (underlined == null) {
            underlined = decorations.acceptsText(this) 
                    ? Boolean.TRUE : Boolean.FALSE;
        }
        return underlined;
    }
    
    /**
     * True when a line from sis over the unit's x range, not in hits, has ypos in [b2, b1] and
     * BasePage.intervalDistance above .75 with the unit's x range.
     */
    protected boolean hasOverlapInBand(IntervalTree sis, float b1,
            float b2, Set hits){
        for (IntervalTree.SearchIterator shs = sis.search(xpos(), endxpos()); shs.hasNext();){
            Object o = shs.next();
            if (o instanceof LayoutLine && !hits.contains(o)) {
                LayoutLine hit = (LayoutLine) o;
                if (hit.ypos() >= b2 && hit.ypos() <= b1
                        && BasePage.intervalDistance(xpos(), endxpos(), hit
                        .xpos(), hit.endxpos()) > .75f) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isStruckThrough() {
        if (struckThrough == null) {
            // Same lazy caching as isUnderlined, using acceptsTextRun.
            struckThrough = decorations.acceptsTextRun(this) 
                    ? Boolean.TRUE : Boolean.FALSE;
        }
        return struckThrough;
    }

    public float getTheta() {
        return orientation.measureTheta(this);
    }
    
    public String toString() {
        return String.format("TextUnit '%s' (%s) lx%s rx%s by%s ty%s spcT%s", 
                text, charCode, lx(), rx(), by(), ty(), getSpacing()) ;
    }
    
    /**
     * A reusable Point view over a unit's start point; setUnit must be called before any other
     * method, and writes go straight into the extent.
     */
    public static class StartPointAccessor implements Point {
        private PositionedTextUnit unit;
        public void setUnit(PositionedTextUnit u) { this.unit = u; }
        public void set(float x, float y) {
            unit.extent.startX = x;
            unit.extent.startY = y;
        }
        public void setxpos(float x) {
            unit.extent.startX = x;
        }
        public void setypos(float y) {
            unit.extent.startY = y;
        }
        public float xpos() {
            return unit.extent.startX;
        }
        public float ypos() {
            return unit.extent.startY;
        }
        
    }
    
    /**
     * Same as StartPointAccessor, for the end point.
     */
    public static class EndPointAccessor implements Point {
        private PositionedTextUnit unit;
        public void setUnit(PositionedTextUnit u) { this.unit = u; }
        public void set(float x, float y) {
            unit.extent.endX = x;
            unit.extent.endY = y;
        }
        public void setxpos(float x) {
            unit.extent.endX = x;
        }
        public void setypos(float y) {
            unit.extent.endY = y;
        }
        public float xpos() {
            return unit.extent.endX;
        }
        public float ypos() {
            return unit.extent.endY;
        }

        
    }
    
    /**
     * Sorts by ascending getTheta, which reads 0 for a unit whose RotatedExtent is mid-rotation.
     */
    public static final Comparator<PositionedTextUnit> BY_THETA = new Comparator() {
        public int compareByTheta(PositionedTextUnit a, PositionedTextUnit b) { 
            return Float.compare(a.getTheta(), b.getTheta());
        }
        @Override
        public int compare(Object o1, Object o2) {
            return compareByTheta((PositionedTextUnit) o1, (PositionedTextUnit) o2);
        }
    };
    
    /**
     * Compares without subtraction, which could overflow for far-apart ints.
     */
    private static int compareInts(int a, int b) { 
        return a < b ? -1 : a == b ? 0 : 1; 
    }
    
    public static final Comparator<PositionedTextUnit> BY_INDEX = new Comparator(){
        public int compareByIndex(PositionedTextUnit a, PositionedTextUnit b) { 
            return compareInts(a.index, b.index);
        }
        public int compare(Object o1, Object o2) {
            return compareByIndex((PositionedTextUnit) o1, (PositionedTextUnit) o2);
        }
    };

    public boolean hasBlockerAhead(IntervalTree sis, IntervalTree sisY, Set hits) {
        return orientation.hasBlockerAhead(this, sis, sisY, hits);
    }
    
    public boolean hasBlockerBehind(IntervalTree sis, IntervalTree sisY, Set hits) {
        return orientation.hasBlockerBehind(this, sis, sisY, hits);
    }

    public boolean isFlagged() {
        return flagged;
    }

    
    /**
     * Start and end coordinates of a text unit on the page.
     */
    public static class Extent {
        /**
         * Mutable, so the point accessors and RotatedExtent can move the points in place.
         */
        protected float startX, startY, endX, endY;
        public Extent(float sx, float sy, float ex, float ey) {
            startX = sx;
            startY = sy;
            endX = ex;
            endY = ey;
        }
        /**
         * No-ops for a plain extent, so offsetAlong measures unrotated coordinates.
         */
        public void beginRotation(PositionedTextUnit ptu, int w, int h) { }
        public void endRotation(PositionedTextUnit ptu) { }
        public boolean isActive() {
            return true;
        }
        public float getStartX() {
            return startX;
        }
        public float getStartY() {
            return startY;
        }
        public float getEndY() {
            return endY;
        }
        
    }
    
    /**
     * An extent that can be temporarily rotated so that text of a non-horizontal 
     * theta is measured as horizontal text, and later restored.
     */
    public static class RotatedExtent extends Extent implements Point {
        
        /**
         * Original coordinates and orientation, saved by beginRotation for endRotation to restore.
         */
        private float savedStartX, savedStartY;
        private float savedEndX, savedEndY;
        private boolean active = false;
        /**
         * Chooses which point the Point methods address: true means the start point, false the end
         * point.
         */
        private boolean inRotatedFrame;
        private Orientation savedOrientation;
        
        public RotatedExtent(float sx, float sy, float ex, float ey) {
            super(sx, sy, ex, ey);
        }
        
        public boolean isActive() {
            return active;
        }
        
        public void beginRotation(PositionedTextUnit ptu, int w, int h) {
            // A second begin while active returns early, so the saved originals are not
            // overwritten with rotated values; horizontal text needs no rotation.
            if (active || ptu.getTheta() == 0) return;
            savedStartX = startX;
            savedStartY = startY;
            savedEndX = endX;
            savedEndY = endY;
            VariableRotator r = VariableRotator.getThreadLocalInstance();
            // The angle is read before the orientation is swapped, because afterwards getTheta
            // would return 0.
            r.setTheta(-ptu.getTheta());
            savedOrientation = ptu.orientation;
            ptu.orientation = HorizontalOrientation.INSTANCE;
            // The same rotator turns both points through this Point view: first the start point
            // with inRotatedFrame true, then the end point.
            inRotatedFrame = true;
            r.rotate(this, w, h);
            inRotatedFrame = false;
            r.rotate(this, w, h);
            // While active, the unit measures as horizontal text in rotated coordinates.
            active = true;
        }
        
        public void endRotation(PositionedTextUnit ptu) {
            // Does nothing unless a rotation is active and the saved orientation is
            // non-horizontal.
            if (!active || savedOrientation == null || savedOrientation.measureTheta(ptu) == 0) return;
            startX = savedStartX;
            startY = savedStartY;
            endX = savedEndX;
            endY = savedEndY;
            active = false;
            ptu.orientation = savedOrientation;
        }

        public void set(float x, float y) {
            if (inRotatedFrame) {
                startX = x;
                startY = y;
            } else {
                endX = x;
                endY = y;
            }
        }

        public void setxpos(float x) {
            if (inRotatedFrame) {
                startX = x;
            } else {
                endX = x;
            }
        }

        public void setypos(float y) {
            if (inRotatedFrame) {
                startY = y;
            } else {
                endY = y;
            }
        }

        public float xpos() {
            return inRotatedFrame ? startX : endX;
        }

        public float ypos() {
            return inRotatedFrame ? startY : endY;
        }
        
    }

}
