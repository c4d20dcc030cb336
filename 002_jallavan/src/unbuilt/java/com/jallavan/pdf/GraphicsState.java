/*
 * Holds one level of PDF graphics state: fill and stroke colors and color spaces, line width,
 * current point and the path being built. Finished geometry is forwarded to this state's
 * ContentInterpreter. Path operators collect lines and rectangles into a segment list, and fill,
 * stroke and fillAndStroke flush that list to the renderer and clear it. save() returns a child
 * copy whose parent is the saving state, and restore() hands that parent back, so callers must
 * keep using whichever state these methods return. Nested color classes turn device colors into a
 * coverage scale and three output bytes.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.layout.GLine;
import com.jallavan.pdf.layout.PathSegment;
import com.jallavan.pdf.layout.RectShape;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashSet;

public class GraphicsState 
{
    private static final Log log = LoggingRegistry.getLog( GraphicsState.class );
    private static final boolean debugEnabled = log.isDebugEnabled();
	
    /**
     * GrayColor(0) has scale 1 and yields bytes 0,0,0. It is also the color that setColorSpace
     * resets to.
     */
    public static final ScaledFilter BLACK = new GrayColor(0);

    private final String label;
	/**
	 * Null for a root state. save() sets it to the state that was saved, and restore() returns it.
	 */
	private GraphicsState parent;
    private final ContentInterpreter renderer;
	
	private ColorSpace strokeColorSpace = ColorSpace.DEFAULT;
	private ColorSpace fillColorSpace = ColorSpace.DEFAULT;
	private ScaledFilter fillColor = BLACK;
	private ScaledFilter strokeColor = BLACK;

	/**
	 * When non-null it marks an open subpath, so later lines go straight into segments. Whenever
	 * set, it is the shared emptyPath instance.
	 */
	private GeneralPath path;
	/**
	 * Holds the first line of a run instead of segments. A second line or a curve moves it into
	 * segments, and flushing also draws it when it is still here.
	 */
	private GLine pendingSegment;
	private final ArrayList<PathSegment> segments;
	private float currentX, currentY;
	/**
	 * Scratch point reused by the curve methods; each transform overwrites it, so its value is
	 * only meaningful right after a transform.
	 */
	private final FloatPoint point;
	/**
	 * Starts at 1. It is copied into each new line's scale when the line is created, so later
	 * changes leave existing lines as they are.
	 */
	private float lineWidth;
	
	/**
	 * Creates a root state with no parent, default color spaces, black fill and stroke, line width
	 * 1, and a fresh renderer bound to this state.
	 */
	public GraphicsState(String label) {
        segments = new ArrayList<PathSegment>();
        point = new FloatPoint();
        this.lineWidth = 1f;
        this.label = label;
        renderer = new ContentInterpreter(label, this);
    }
    
    /**
     * Copies colors, color spaces, line width, current point, pending line and path marker, but
     * starts with an empty segment list, so segments collected before save() do not appear in the
     * child. The renderer is derived from the source's renderer and bound to the new state. The
     * parent copied here is then replaced by save().
     */
    private GraphicsState(GraphicsState that) {
        segments = new ArrayList<PathSegment>();
        point = new FloatPoint();
        label = that.label;
        parent = that.parent;
        fillColorSpace = that.fillColorSpace;
        strokeColorSpace = that.strokeColorSpace;
        fillColor = that.fillColor;
        strokeColor = that.strokeColor;
        path = that.path;
        lineWidth = that.lineWidth;
        pendingSegment = that.pendingSegment;
        currentX = that.currentX;
        currentY = that.currentY;
        renderer = new ContentInterpreter(that.renderer, this);
    }
	
	public ScaledFilter getStrokeColor() {
		return strokeColor;
	}
	
	/**
	 * Example: s = root.save() gives s.parent == root. s.restore() returns root, while
	 * root.restore() logs at debug level and returns root itself.
	 */
	public GraphicsState save() {
		GraphicsState s = new GraphicsState(this);
        s.parent = this;
		return s;
	}

	public GraphicsState restore() {
		if (parent == null) {
			if (debugEnabled) log.debug("Graphics state restore requested -- no graphics state stored (" + label + ')');
			return this;
		} else {	
			return parent;
		}
	}

	public ContentInterpreter getRenderer() {
		return renderer;
	}

	// type 0 selects the fill state, any other value the stroke state
	public ColorSpace getColorSpace(int type) {
		return type == 0 ? fillColorSpace : strokeColorSpace;
	}
	
	/**
	 * Switching color space resets that role's color to BLACK, so a later setGray, setRgb or
	 * setCmyk call is needed to choose a color in the new space.
	 */
	public void setColorSpace(ColorSpace cs, int type) {
		if (type == 0) {
			fillColor = BLACK;
			fillColorSpace = cs;
		} else {
			strokeColor = BLACK;
			strokeColorSpace = cs;
		}
	}

	public void setGray(float g, int type) {
		this.setColor(new GrayColor(g), type);
	}

	public void setRgb(float r, float g, float b, int type) {
		this.setColor(new RgbColor(r, g, b), type);
	}

	public void setCmyk(float c, float m, float y, float k, int type) {
		this.setColor(new CmykColor(c, m, y, k), type);
	}
	
	public void setLineWidth(float width) {
		lineWidth = width;
	}

	/**
	 * Lines already created keep the stroke color they captured, whereas rectangles receive the
	 * colors in effect at the moment they are flushed.
	 */
	public final void setColor(ScaledFilter c, int type) {
		if (type == 0) {
			fillColor = c;
		} else {
			strokeColor = c;
		}
	}

	/**
	 * Names of the three device color spaces, written with the leading slash as PDF name tokens.
	 */
	public static final HashSet<String> deviceColorSpaces = new HashSet<String>() {
		{
			add("/DeviceCMYK");
			add("/DeviceGray");
			add("/DeviceRGB");
		}
	};
	
	// path manipulation
	public void moveTo(float x, float y) {
		// Only sets the current point. No segment is created, and a pending line is left as it is.
		currentX = x;
		currentY = y;
	}
	/**
	 * Drops the pending line, the subpath marker and all collected segments without drawing any of
	 * them.
	 */
	public void clearPath() {
		pendingSegment = null;
		path = null;
        segments.clear();
	}
    /**
     * A pending line moves into segments; otherwise an open subpath marker is cleared. Either way
     * the next lineTo starts a fresh pending line.
     */
    public void commitSegment() {
        if (pendingSegment != null) {
            segments.add(pendingSegment);
            pendingSegment = null;
        } else if (path != null) {
            path = null;
        }
    }
	public void fill() {
		flushPending(true, false);
	}

	/**
	 * The pending line is drawn first, then segments in insertion order, and clearPath runs last
	 * so nothing is drawn twice. Lines are drawn whatever the flags say; only rectangles take
	 * colors from them. Elements that are neither GLine nor RectShape are passed to drawPath as
	 * GeneralPath.
	 */
	private void flushPending(boolean fill, boolean stroke) {
		if (pendingSegment != null) {
			renderer.addLine(pendingSegment);
		}
		if (path != null) {
		}
        for (int i = 0, len = segments.size(); i < len; i++) {
            Object seg = segments.get(i);
            if (seg instanceof GLine) {
                renderer.addLine((GLine) seg);
            } else if (seg instanceof RectShape) {
                RectShape r = (RectShape) seg;
                if (fill) r.setFillColor(fillColor);
                if (stroke) r.setStrokeColor(strokeColor);
                renderer.addRectangle(r);
            }
            else renderer.drawPath((GeneralPath) seg);
        }
		clearPath();
	}
	public void fillAndStroke() {
		flushPending(true, true);
	}
	public void stroke() {
		flushPending(false, true);
	}
	/**
	 * The pending line is committed first so it stays ahead of the rectangle. The current point
	 * becomes the rectangle's origin, not its far corner.
	 */
	public void addRect(float x, float y, float width, float height) {
        commitSegment();
        segments.add(new RectShape(x, y, width, height));
		moveTo(x, y);
	}
	/**
	 * Trace from an empty path: the first lineTo becomes pendingSegment. The second commits it,
	 * sets the subpath marker and appends itself. Later lines append directly until clearPath or
	 * commitSegment.
	 */
	public void lineTo(float x, float y) {
		GLine ln = newSegment(x, y);
		ln.setScale(lineWidth);
		if (path != null) {
			segments.add(ln);
		} else if (pendingSegment != null) {
			commitPending();
			segments.add(ln);
		} else {
			pendingSegment = ln;
		}
		moveTo(x, y);
	}

	/**
	 * Starts at the current point and takes the stroke color in effect now, not at paint time.
	 */
	private GLine newSegment(float x, float y) {
		return new GLine(currentX, currentY, x, y, strokeColor);
	}

	/**
	 * Turning a pending line into a segment also marks an open subpath, which sends later lineTo
	 * calls straight to segments.
	 */
	private void commitPending() {
		segments.add(pendingSegment);
		path = newPath();
		pendingSegment = null;
	}
	/**
	 * The control point and end point each go through the CTM and then the renderer's rotation.
	 * The current point becomes the transformed end point, whereas moveTo and lineTo store
	 * coordinates as given.
	 */
	public void quadTo(float cx, float cy, float x, float y) {
		point.setLocation(cx, cy);
		renderer.transformByCtm(point);
        renderer.rotatePoint(point);
		float cX = point.getX(), cY = point.getY();
		point.setLocation(x, y);
		renderer.transformByCtm(point);
        renderer.rotatePoint(point);
		ensureSubpath(currentX, currentY, cX, cY, point.getX(), point.getY());
	}
	/**
	 * The transformed control point is passed as the first point, and the transformed end point
	 * fills both remaining positions.
	 */
	public void smoothCurveTo(float cx2, float cy2, float x3, float y3) {
		point.setLocation(cx2, cy2);
		renderer.transformByCtm(point);
        renderer.rotatePoint(point);
		float currX = point.getX(), currY = point.getY();
		point.setLocation(x3, y3);
		renderer.transformByCtm(point);
        renderer.rotatePoint(point);
		ensureSubpath(currX, currY, point.getX(), point.getY(), point.getX(), point.getY());
	}
	/**
	 * Each of the three points is transformed in turn through the shared scratch point, and the
	 * parameters are reused to hold the transformed values before ensureSubpath is called.
	 */
	public void curveTo(float x1, float y1, float cx2, float cy2, float x3, float y3) {
		point.setLocation(x1, y1);
		renderer.transformByCtm(point);
        renderer.rotatePoint(point);
		x1 = point.getX();
		y1 = point.getY();
		point.setLocation(cx2, cy2);
		renderer.transformByCtm(point);
        renderer.rotatePoint(point);
		cx2 = point.getX();
		cy2 = point.getY();
		point.setLocation(x3, y3);
		renderer.transformByCtm(point);
        renderer.rotatePoint(point);
		x3 = point.getX();
		y3 = point.getY();
		ensureSubpath(x1, y1, cx2, cy2, x3, y3);
	}

	/**
	 * A pending line is committed, which also marks the subpath. With neither a pending line nor a
	 * subpath, a new subpath is opened at the current point. Either way the current point then
	 * moves to (x3, y3).
	 */
	private void ensureSubpath(float x1, float y1, float cx2, float cy2, float x3, float y3) {
		if (pendingSegment != null) {
			commitPending();
			
		} else if (path == null) {
			path = newPath();
			path.moveTo(currentX, currentY);
		}
		moveTo(x3, y3);
	}

	// every subpath shares one placeholder path instance
	private static GeneralPath newPath() {
		return emptyPath;
	}

    private static final GeneralPath emptyPath = new GeneralPath();
	/**
	 * Delegates to the renderer, passing this state along with the object and the document.
	 */
	public void render(PdfObject x, PdfDocumentImpl dsd) {
		renderer.emitGraphic(x, this, dsd);
	}
    
    public static class RgbColor extends ScaledFilter {
        private float r, g, b;
        
        /**
         * Scale is one minus the mean channel: r=1, g=0.5, b=0 gives mean 0.5 and scale 0.5.
         */
        public RgbColor(float r, float g, float b) {
            super(1 - (r + g + b) / 3);
            this.r = r;
            this.g = g;
            this.b = b;
        }

        @Override
        public final byte[] toBytes() {
            // Equals 255 * (1 - scale) before narrowing. Scale 0.2 gives 204, which as a signed byte is
            // -52 (bit pattern 0xCC).
            byte c = (byte) (255 - (255 * scale));
            return new byte[] { c, c, c };
        }
        
        @Override
        public String toString() {
            return super.toString() + " (r" + r + " g" + g + " b" + b + ")";
        }

        /**
         * Built from floatToIntBits, like equals, so 0.0f and -0.0f differ and NaN channels match.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(b);
            result = prime * result + Float.floatToIntBits(g);
            result = prime * result + Float.floatToIntBits(r);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Requiring an exact class match means an instance of a subclass never equals an
            // RgbColor.
            if (getClass() != obj.getClass())
                return false;
            RgbColor other = (RgbColor) obj;
            if (Float.floatToIntBits(b) != Float.floatToIntBits(other.b))
                return false;
            if (Float.floatToIntBits(g) != Float.floatToIntBits(other.g))
                return false;
            if (Float.floatToIntBits(r) != Float.floatToIntBits(other.r))
                return false;
            return true;
        }
    }
    
    private static class CmykColor extends ScaledFilter {
        private float c, m, y, k;
        
        public CmykColor(float c, float m, float y, float k) {
            // Each channel plus black is capped at 1 before averaging: c=0.2, m=0.4, y=0, k=0.5
            // gives (0.7 + 0.9 + 0.5) / 3 = 0.7.
            super((Math.min(1, (c + k)) + Math.min(1, (m + k)) + Math.min(1, (y + k))) / 3);
            this.c = c;
            this.m = m;
            this.y = y;
            this.k = k;
        }

        @Override
        public final byte[] toBytes() {
            // Same example: gw = 127.5, so the bytes are 102, 76 and 127 after truncation. Any
            // result above 127 wraps to a negative byte.
            float gw = 255 * (1 - k);
            return new byte[] {
                (byte) (gw * (1 - c)),
                (byte) (gw * (1 - m)),
                (byte) (gw * (1 - y))
            };
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(c);
            result = prime * result + Float.floatToIntBits(k);
            result = prime * result + Float.floatToIntBits(m);
            result = prime * result + Float.floatToIntBits(y);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CmykColor other = (CmykColor) obj;
            if (Float.floatToIntBits(c) != Float.floatToIntBits(other.c))
                return false;
            if (Float.floatToIntBits(k) != Float.floatToIntBits(other.k))
                return false;
            if (Float.floatToIntBits(m) != Float.floatToIntBits(other.m))
                return false;
            if (Float.floatToIntBits(y) != Float.floatToIntBits(other.y))
                return false;
            return true;
        }
    }
    
    private static class GrayColor extends ScaledFilter {
        private float g;
        
        /**
         * Scale is 1 - g, so g=0 (black) has full scale 1 and g=1 has scale 0.
         */
        public GrayColor(float g) {
            super(1 - g);
            this.g = g;
        }
    
        @Override
        public final byte[] toBytes() {
            // Reduces to 255 * g: g=0.5 gives 127 after truncation, and g=1 gives 255, stored as
            // byte -1.
            byte c = (byte) (255 - (255 * (1 - g)));
            return new byte[] { c, c, c };
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(g);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            GrayColor other = (GrayColor) obj;
            if (Float.floatToIntBits(g) != Float.floatToIntBits(other.g))
                return false;
            return true;
        }
    }
}
