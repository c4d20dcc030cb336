/*
 * Keeps the paint state of a content stream and collects path operators into segments until fill,
 * stroke or fill-and-stroke hands them to a TextContentProcessor. The state tracks fill and stroke
 * colors and color spaces, line width and the current point. save makes a child copy that links
 * back to its saver, and restore returns that parent, so saved states form a stack through parent
 * links. A first lineTo is held as a pending segment; a second line or a curve commits it to the
 * segment list and marks a path as started. Color methods treat index 0 as fill and any other
 * index as stroke.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.layout.LayoutLine;
import com.jallavan.pdf.layout.PathSegment;
import com.jallavan.pdf.layout.RectSegment;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Tracks colors, color spaces, line width, the current point and the pending
 * path segments of a content stream, and hands painted segments to its renderer.
 */
public class GraphicsState {
    private static final Log LOG = LoggingRegistry.getLog(GraphicsState.class);
    /**
     * Read once when the class loads, so a later change of log level does not affect restore's
     * message.
     */
    private static final boolean DEBUG = LOG.isDebugEnabled();

    /**
     * Gray 0 has level 1 and paints bytes 0, 0, 0; it is the starting color on both sides and the
     * color a side falls back to when its color space changes.
     */
    public static final PaintColor BLACK = new GrayColor(0.0f);
    /**
     * A single static path returned by getSharedPath, so every state that starts a path points
     * currentPath at this same object.
     */
    private static final GeneralPath SHARED_PATH = new GeneralPath();

    private final String name;
    /**
     * The state this one was saved from; null for a root state, which restore then returns
     * unchanged.
     */
    private GraphicsState parent;
    /**
     * Each state owns its own processor; the copy constructor builds a new one from the source
     * state's processor.
     */
    private final TextContentProcessor renderer;

    private ColorSpace2 strokeSpace = ColorSpace2.DEFAULT;
    private ColorSpace2 fillSpace = ColorSpace2.DEFAULT;
    private PaintColor fillColor = GraphicsState.BLACK;
    private PaintColor strokeColor = GraphicsState.BLACK;

    /**
     * Non-null once a path holds more than one piece; lineTo and appendCurve test it to decide
     * whether a path is already in progress.
     */
    private GeneralPath currentPath;
    /**
     * A first line that is not yet committed to segments; startPath or flushPending moves it
     * there.
     */
    private LayoutLine pendingSegment;
    /**
     * Lines and rectangles waiting to be painted, kept in the order they were added.
     */
    private final ArrayList<PathSegment> segments = new ArrayList<PathSegment>();

    private float currentX;
    private float currentY;
    /**
     * Scratch point reused by every curve method, so each adjusted coordinate pair is read out
     * before the next set call.
     */
    private final MutablePoint point = new MutablePoint();
    private float lineWidth = 1.0f;

    public GraphicsState(String s) {
        this.name = s;
        this.renderer = new TextContentProcessor(s);
    }

    /**
     * Copies references field by field but not the segment list, so a saved state starts with no
     * committed segments of its own.
     */
    private GraphicsState(final GraphicsState other) {
        this.name = other.name;
        this.parent = other.parent;
        this.fillSpace = other.fillSpace;
        this.strokeSpace = other.strokeSpace;
        this.fillColor = other.fillColor;
        this.strokeColor = other.strokeColor;
        this.currentPath = other.currentPath;
        this.lineWidth = other.lineWidth;
        this.pendingSegment = other.pendingSegment;
        this.currentX = other.currentX;
        this.currentY = other.currentY;
        this.renderer = new TextContentProcessor(other.renderer);
    }

    public PaintColor getStrokeColor() {
        return this.strokeColor;
    }

    /**
     * The caller keeps drawing on the returned child; restore on it gives back this state with its
     * own segments untouched.
     */
    public GraphicsState save() {
        GraphicsState state = new GraphicsState(this);
        state.parent = this;
        return state;
    }

    /**
     * An unmatched restore only logs at debug level and keeps using the current state.
     */
    public GraphicsState restore() {
        if (this.parent == null) {
            if (DEBUG)
                LOG.debug((new StringBuilder())
                        .append("Graphics state restore requested -- no graphics state stored (")
                        .append(this.name).append(')').toString());
            return this;
        } else {
            return this.parent;
        }
    }

    public TextContentProcessor getPathRenderer() {
        return renderer;
    }

    public ColorSpace2 getColorSpace(int i) {
        return ((i == 0) ? this.fillSpace : this.strokeSpace);
    }

    /**
     * Setting a color space resets that side's color to BLACK, so a color from the previous space
     * is not carried into the new one.
     */
    public void setColorSpace(ColorSpace2 space, int i) {
        if (i == 0) {
            this.fillColor = GraphicsState.BLACK;
            this.fillSpace = space;
        } else {
            this.strokeColor = GraphicsState.BLACK;
            this.strokeSpace = space;
        }
    }

    public void setGray(float gray, int i) {
        setColor(new GrayColor(gray), i);
    }

    public void setRgb(float r, float g, float b, int i) {
        setColor(new RgbColor(r, g, b), i);
    }

    public void setCmyk(float c, float m, float y, float k, int i) {
        setColor(new CmykColor(c, m, y, k), i);
    }

    public void setLineWidth(float f) {
        this.lineWidth = f;
    }

    public final void setColor(final PaintColor color, final int i) {
        if (i == 0) {
            this.fillColor = color;
        } else {
            this.strokeColor = color;
        }
    }

    /**
     * Names keep their leading slash as PDF names carry it; the set is filled by an instance
     * initializer of an anonymous subclass.
     */
    public static final HashSet<String> DEVICE_COLOR_SPACES = new HashSet<String>() {
        {
            add("/DeviceCMYK");
            add("/DeviceGray");
            add("/DeviceRGB");
        }
    };

    public void setCurrentPoint(float x, float y) {
        currentX = x;
        currentY = y;
    }

    /**
     * Drops the pending line, the path marker and all committed segments without painting
     * anything.
     */
    public void clearPending() {
        pendingSegment = null;
        currentPath = null;
        segments.clear();
    }

    /**
     * Commits a lone pending line so the next piece starts fresh; with no pending line it only
     * ends the current path. Example: lineTo then appendRect leaves the line and then the
     * rectangle in segments.
     */
    public void flushPending() {
        if (pendingSegment != null) {
            segments.add(pendingSegment);
            pendingSegment = null;
        } else if (currentPath != null) {
            currentPath = null;
        }
    }

    public void fill() {
        paintSegments(true, false);
        clearPending();
    }

    public void fillAndStroke() {
        paintSegments(true, true);
        clearPending();
    }

    public void stroke() {
        paintSegments(false, true);
        clearPending();
    }

    /**
     * The pending line is drawn first, then segments in order. Lines keep the stroke color they
     * captured at lineTo; rectangles take the current fill and/or stroke color according to the
     * two flags, so fillAndStroke sets both.
     */
    private void paintSegments(boolean isFill, boolean isStoke) {
        if (pendingSegment != null) {
            renderer.drawLine(pendingSegment);
        }
        if (currentPath != null) {
            // curved paths are not rendered
        }

        Object ps;
        RectSegment rs;
        final int size = segments.size();
        for (int i = 0; i < size; i++) {
            ps = segments.get(i);
            if (ps instanceof LayoutLine) {
                renderer.drawLine((LayoutLine) ps);
            } else if (ps instanceof RectSegment) {
                rs = (RectSegment) ps;
                if (isFill) rs.setFillColor(fillColor);
                if (isStoke) rs.setStrokeColor(strokeColor);
                renderer.drawRectangle(rs);
            } else {
            	renderer.drawPath((GeneralPath) ps);
            }
        }
        clearPending();
    }

    /**
     * The current point moves to the rectangle's corner (x, y), so a following lineTo starts
     * there.
     */
    public void appendRect(float x, float y, float width, float height) {
        flushPending();
        segments.add(new RectSegment(x, y, width, height));
        setCurrentPoint(x, y);
    }

    /**
     * Each line takes the line width in force at this call. Trace from (0,0): lineTo(10,0) becomes
     * pending; lineTo(10,5) commits it via startPath and adds the new line; lineTo(0,5) is added
     * directly because currentPath is now set.
     */
    public void lineTo(float x, float y) {
        final LayoutLine segment = newSegment(x, y);
        segment.setWeight(lineWidth);
        if (currentPath != null) {
            segments.add(segment);
        } else if (pendingSegment != null) {
            startPath();
            segments.add(segment);
        } else {
            pendingSegment = segment;
        }
        setCurrentPoint(x, y);
    }

    private LayoutLine newSegment(float x, float y) {
        // Lines take the stroke color and start at the current point.
        return new LayoutLine(currentX, currentY, x, y, strokeColor);
    }

    /**
     * The pending line goes in before the caller adds its segment, so drawing order matches call
     * order.
     */
    private void startPath() {
        segments.add(pendingSegment);
        currentPath = getSharedPath();
        pendingSegment = null;
    }

    /**
     * Each point is passed through ascentOffset then descentOffset and read back adjusted; the
     * curve runs from the current point, and the adjusted end becomes the new current point.
     */
    public void quadTo(float x0, float y0, float x1, float y1) {
        point.set(x0, y0);
        renderer.ascentOffset(point);
        renderer.descentOffset(point);
        float cv0x = point.getX();
        float cv0y = point.getY();
        point.set(x1, y1);
        renderer.ascentOffset(point);
        renderer.descentOffset(point);
        appendCurve(currentX, currentY, cv0x, cv0y, point.getX(), point.getY());
    }

    /**
     * The first adjusted point is passed as the start, and the second serves as both control point
     * and end.
     */
    public void smoothQuadTo(float x0, float y0, float x1, float y1) {
        point.set(x0, y0);
        renderer.ascentOffset(point);
        renderer.descentOffset(point);
        float cv0x = point.getX();
        float cv0y = point.getY();
        point.set(x1, y1);
        renderer.ascentOffset(point);
        renderer.descentOffset(point);
        appendCurve(cv0x, cv0y, point.getX(), point.getY(), point.getX(), point.getY());
    }

    public void cubicTo(float x0, float y0, float x1, float y1, float x2, float y2) {
        point.set(x0, y0);
        renderer.ascentOffset(point);
        renderer.descentOffset(point);
        float cv0x = point.getX();
        float cv0y = point.getY();
        point.set(x1, y1);
        renderer.ascentOffset(point);
        renderer.descentOffset(point);
        float cv1x = point.getX();
        float cv1y = point.getY();
        point.set(x2, y2);
        renderer.ascentOffset(point);
        renderer.descentOffset(point);
        appendCurve(cv0x, cv0y, cv1x, cv1y, point.getX(), point.getY());
    }

    /**
     * Only endx and endy are used: they become the current point. The other arguments reach no
     * segment; the method only moves a pending line into segments or, on a fresh path, starts the
     * shared path at the current point.
     */
    private void appendCurve(float cv0x, float cv0y, float cv1x, float cv1y, float endx, float endy) {
        if (pendingSegment != null) {
            startPath();
        } else if (currentPath == null) {
            currentPath = getSharedPath();
            currentPath.moveTo(currentX, currentY);
        } // else use the existing path
        setCurrentPoint(endx, endy);
    }

    private static GeneralPath getSharedPath() {
        return SHARED_PATH;
    }

    /**
     * The processor receives this state, so what it emits sees the colors and segments current at
     * this call.
     */
    public void render(final PdfObject o, final PdfDocument doc) {
        renderer.emitContent(o, this, doc);
    }

    private static class CmykColor extends PaintColor {
        private float cyan;
        private float black;
        private float magenta;
        private float yellow;

        /**
         * Level is the mean of min(1, channel + black): c=0.5, m=0, y=0, k=0.2 gives (0.7 + 0.2 +
         * 0.2) / 3 ≈ 0.367.
         */
        public CmykColor(float c, float m, float y, float b) {
            super(
                    ((Math.min(1.0f, c + b)) +
                            (Math.min(1.0f, m + b)) +
                            (Math.min(1.0f, y + b)))
                            / 3.0f);
            cyan = c;
            magenta = m;
            yellow = y;
            black = b;
        }

        @Override
        public final byte[] toBytes() {
            // Each byte is (1 - k)(1 - channel) * 255; for the example above that is 102, 204,
            // 204. Java bytes are signed, so 204 is stored as -52 with the same bits.
            final float bk = 1f - black;
            return new byte[]{
                    ((byte) (bk * (1f - cyan) * 255f)),
                    ((byte) (bk * (1f - magenta) * 255f)),
                    ((byte) (bk * (1f - yellow) * 255f))
            };
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(cyan);
            result = prime * result + Float.floatToIntBits(black);
            result = prime * result + Float.floatToIntBits(magenta);
            result = prime * result + Float.floatToIntBits(yellow);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            CmykColor other = (CmykColor) obj;
            if (Float.floatToIntBits(cyan) != Float.floatToIntBits(other.cyan)) return false;
            if (Float.floatToIntBits(black) != Float.floatToIntBits(other.black)) return false;
            if (Float.floatToIntBits(magenta) != Float.floatToIntBits(other.magenta)) return false;
            if (Float.floatToIntBits(yellow) != Float.floatToIntBits(other.yellow)) return false;
            return true;
        }
    }

    private static class GrayColor extends PaintColor {
        private float gray;

        /**
         * Level is the inverse of gray: g=0.25 gives 0.75.
         */
        public GrayColor(float g) {
            super(1.0f - g);
            gray = g;
        }

        @Override
        public final byte[] toBytes() {
            // Works out to gray * 255, truncated: g=0.5 gives 127.
            final byte b = (byte) (255f - (1.0f - gray) * 255f);
            return new byte[]{b, b, b};
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(gray);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            GrayColor other = (GrayColor) obj;
            if (Float.floatToIntBits(gray) != Float.floatToIntBits(other.gray)) return false;
            return true;
        }
    }

    public static class RgbColor extends PaintColor {
        private float red;
        private float green;
        private float blue;

        public RgbColor(float r, float g, float b) {
            // Level is one minus the channel mean: (1, 1, 1) gives 0 and (0, 0, 0) gives 1.
            super(1.0f - (r + g + b) / 3.0f);
            red = r;
            green = g;
            blue = b;
        }

        @Override
        public final byte[] toBytes() {
            // All three bytes are equal, (1 - level) * 255: (1, 0, 0) has level 2/3 and yields
            // about 85 in each byte.
            final byte v = (byte) ((1.0f - level) * 255f);
            return new byte[]{v, v, v};
        }

        @Override
        public String toString() {
            return (super.toString() + " (r" + red + " g" + green + " b" + blue + ')');
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(blue);
            result = prime * result + Float.floatToIntBits(green);
            result = prime * result + Float.floatToIntBits(red);
            return result;
        }

        /**
         * Channels are compared by their bit patterns, so 0.0 and -0.0 differ while NaN equals
         * NaN, which keeps this consistent with hashCode.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            RgbColor other = (RgbColor) obj;
            if (Float.floatToIntBits(blue) != Float.floatToIntBits(other.blue)) return false;
            if (Float.floatToIntBits(green) != Float.floatToIntBits(other.green)) return false;
            if (Float.floatToIntBits(red) != Float.floatToIntBits(other.red)) return false;
            return true;
        }
    }
}
