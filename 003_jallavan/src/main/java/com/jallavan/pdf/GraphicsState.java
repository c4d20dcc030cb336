/*
 * Simulates the PDF graphics state while content is parsed. It tracks stroking and nonstroking
 * color spaces and colors, a text state, and the path being built, which is handed to the
 * TextState as line and rectangle objects when painted. Saving and restoring form a linked stack:
 * store returns a copy whose savedState points at the current object, and restore returns that
 * saved object. Path operators (line, rect and the three bezier forms) fill currentLine,
 * currentPath and pathObjects. strokePaths, fillPaths and fillAndStrokePaths paint these only if
 * the relevant color is dark enough, then clear them. Each color reduces to a pctBlack darkness
 * value that decides visibility.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.layout.GLine;
import com.jallavan.pdf.layout.RectImpl;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;

/**
 * <p>The state of the graphics engine being simulated.</p>
 * <p>Text-specific state is delegated to the TextState instance. Stack-based state
 * is handled in this object through store and restore.</p>
 */
public class GraphicsState {

	private static final Log log = LoggingRegistry.getLog(GraphicsState.class);

    private static final boolean debugEnabled = log.isDebugEnabled();

	public static final int COLOR_STROKING = 0;
	public static final int COLOR_NONSTROKING = 1;
	
	/**
	 * Gray 0 has pctBlack 1 - 0 = 1, so both colors start as full black; setColorSpaceInd also
	 * reverts to this value.
	 */
	private static final BaseColor defaultColor = new Grayscale(0);
	/** The default paint, gray 0 (black). */
	public static final BaseColor BLACK = defaultColor;
    public static final boolean TRACK_COMPLEX_PATHS = false;
	/**
	 * A single static GeneralPath shared by every instance; currentPath is only ever null or this
	 * object, so it flags that a curve has begun rather than holding one state's geometry.
	 */
	private static final GeneralPath sharedPath = new GeneralPath();
	
    /**
     * Colors with pctBlack below 0.03 are treated as invisible and their paths are cleared
     * unpainted; e.g. RGB(0.98, 0.98, 0.98) has pctBlack about 0.02.
     */
    public static final float MIN_BLACK_PCT = 0.03f;
	
    private final String name;
	/**
	 * The state that was current when store made this copy; null for a state from the public
	 * constructor, which makes restore return the state itself.
	 */
	private GraphicsState savedState;
	private TextState textState;
	private String nonstrokingColorSpace = "/DeviceGray";
	private String strokingColorSpace = "/DeviceGray";
    private BaseColor strokeColor = defaultColor;
    private BaseColor fillColor = defaultColor;
    private GeneralPath currentPath;
    private GLine currentLine;
	/**
	 * Pending GLine and RectImpl objects from line, rect and closePath, painted in insertion order
	 * by paintPaths and emptied by resetPaths.
	 */
	private final ArrayList pathObjects = new ArrayList();
	/**
	 * originX and originY are the current point, where the next line starts and where a new curve
	 * is moved to.
	 */
	private float originX;
	private float originY;
	/**
	 * Scratch point reused by the bezier methods to transform coordinates without allocating; its
	 * value matters only within one call.
	 */
	private final FloatPoint point = new FloatPoint();
	
	public GraphicsState(String name) {
		this.name = name;
	}
	
	/**
	 * Copies fields by reference but gives the copy its own TextState through the TextState copy
	 * constructor, so text changes after store do not reach the saved state; the copy starts with
	 * an empty pathObjects list while sharing currentLine and currentPath.
	 */
	private GraphicsState(GraphicsState orig) {
		name = orig.name;
		savedState = orig.savedState;
		textState = orig.textState;
		strokingColorSpace = orig.strokingColorSpace;
		nonstrokingColorSpace = orig.nonstrokingColorSpace;
		strokeColor = orig.strokeColor; // immutable
		fillColor = orig.fillColor; // immutable
		currentPath = orig.currentPath;
		currentLine = orig.currentLine;
		originX = orig.originX;
		originY = orig.originY;
		textState = new TextState(textState);
	}
	
	/**
	 * The caller must switch to the returned copy: s2 = s1.store() gives s2.savedState == s1, and
	 * s2.restore() returns s1 untouched, discarding everything changed on s2.
	 */
	public GraphicsState store() {
		GraphicsState copy = new GraphicsState(this);
		copy.savedState = this;
		return copy;
	}
	
	/**
	 * An unmatched restore logs at debug level and returns this, so the current state simply
	 * continues.
	 */
	public GraphicsState restore() {
		if(savedState == null) {
			if (debugEnabled) {
			    log.debug("Graphics state restore requested -- no graphics state stored (" + name + ')');
			}
			return this;
		}
		return savedState;
	}
	
	public TextState getTextState() {return textState;}
	
	public BaseColor getStrokeColor() {return strokeColor;}
	
	/** The nonstroking color, with which PdfImage paints image masks. */
	public BaseColor getFillColor() {return fillColor;}
	
	public void setTextState(TextState textState) {this.textState = textState;}
	
	/**
	 * Any index other than COLOR_STROKING, not only COLOR_NONSTROKING, selects the nonstroking
	 * side; setColorSpaceInd and setColor follow the same rule.
	 */
	public String getColorSpaceInd(int index) {
		return index == COLOR_STROKING ? strokingColorSpace : nonstrokingColorSpace;
	}
	
	/**
	 * Changing a color space resets that side's color to black, so a color chosen in the old space
	 * never carries over.
	 */
	public void setColorSpaceInd(String id, int index) {
		if(index == COLOR_STROKING) {
		    strokeColor = defaultColor;
		    strokingColorSpace = id;
		} else {
		    fillColor = defaultColor;
			nonstrokingColorSpace = id;
		}
	}
	

	/**
	 * The percent by which the stroking or non-stroking color (whichever is darker) is black
	 * in a grayscale conversion. 0.0 means it's not identifiable as black, 0.5 means it's as
	 * much black as white, 1.0 means it's full black.
	 */
	public float getPctBlack() {
	    // E.g. a white RGB(1, 1, 1) stroke has pctBlack 0 and a gray 0 fill has 1, so the result
	    // is 1.
	    return Math.max(strokeColor.getPctBlack(), fillColor.getPctBlack());
	}
	
	public void setColorGray(float g, int index) {setColor(new Grayscale(g), index);}
	
	public void setColorRGB(float r, float g, float b, int index) {setColor(new RGB(r, g, b), index);}
	
	public void setColorCMYK(float c, float m, float y, float k, int index) {setColor(new CMYK(c, m, y, k), index);}
	
	private final void setColor(BaseColor color, int index) {
	    if (index == COLOR_STROKING) {
	        strokeColor = color;
	    } else {
	        fillColor = color;
	    }
	}
	
	/**
	 * Free up path drawing Objects that may be cached, but leave the shared
	 * GeneralPath alone
	 */
	public void clearPathObjs() {
		pathObjects.clear();
	}

	/**
	 * Only the three device spaces are recognized; a null name throws NullPointerException.
	 */
	public static boolean isColorspaceSupported(String name) {
		return name.equals("/DeviceGray") ||
				name.equals("/DeviceRGB") ||
				name.equals("/DeviceCMYK");
	}
	
	/**
	 * The text state is ignored; the point is stored exactly as given, with no transform.
	 */
	public void setOrigin(TextState tstate, float x, float y) {setOriginPoint(x, y);}

	private void setOriginPoint(float x, float y) {
		originX = x;
		originY = y;
	}
	
	public void resetPaths() {
		currentLine = null;
		currentPath = null;
		pathObjects.clear();
	}
	
	/**
	 * A pending single line is queued so it still gets painted; an open curve is only dropped,
	 * since its geometry was never kept.
	 */
	public void closePath() {
		if(currentLine != null) {
			pathObjects.add(currentLine);
			currentLine = null;
		} else if(currentPath != null) {
			currentPath = null;
		}
	}
	
	/**
	 * The paths are cleared even when the stroke color is invisible, so nothing carries over into
	 * the next painting operator.
	 */
	public void strokePaths(TextState tstate) {
		if (this.strokeColor.isVisible()) {
		    paintPaths(tstate, true, false);
		}
		resetPaths();
	}
	
	/**
	 * currentLine goes first, then pathObjects in order. Lines reach OpLine without any color.
	 * Rectangles take the stroke color, the fill color or both, according to the two flags, before
	 * Opre. Any other entry is cast to GeneralPath.
	 */
	private void paintPaths(TextState tstate, boolean stroke, boolean fill) {
		if(currentLine != null) {
			tstate.OpLine(currentLine);
		}
		if(currentPath != null) {
			// complex paths are not painted
		}

		int l = pathObjects.size();
		Object o;
		for(int i=0; i<l; i++){
			o = pathObjects.get(i);
			if(o instanceof GLine) {
				tstate.OpLine((GLine)o);
			} else if(o instanceof RectImpl) { 
				RectImpl r = (RectImpl)o;
				if (stroke) {
				    r.setStrokeColor(strokeColor);
				}
				if (fill) {
				    r.setNonstrokingColor(fillColor);
				}
				tstate.Opre(r);
			} else {
				tstate.paintPath((GeneralPath)o);
			}
		}
	}

	/**
	 * Paints if either color is visible, and then colors rectangles with both, even when one of
	 * the two is below MIN_BLACK_PCT.
	 */
	public void fillAndStrokePaths(TextState tstate) {
	    if (strokeColor.isVisible() || fillColor.isVisible())
	        paintPaths(tstate, true, true);
		resetPaths();
	}
	
	public void fillPaths(TextState tstate) {
	    if (fillColor.isVisible()) {
	        paintPaths(tstate, false, true);
	    }
		resetPaths();
	}

	/**
	 * closePath runs first so a pending line is queued ahead of the rectangle, and the current
	 * point moves to the rectangle's (x, y) corner.
	 */
	public void rect(TextState tstate, float x, float y, float width, float height) {
		closePath();
		pathObjects.add(new RectImpl(x, y, width, height));
		setOrigin(tstate, x, y);
	}

	/**
	 * From origin (0,0): line(10,0) becomes currentLine; line(10,10) makes flushLine queue the
	 * first line and set currentPath, then queues the second; any later line is queued directly
	 * because currentPath is now set.
	 */
	public void line(TextState tstate, float newx, float newy) {
		GLine nLine = newLine(tstate, newx, newy);
		if(currentPath != null) {
		    pathObjects.add(nLine);
		} else if (currentLine != null) {
		    flushLine();
		    pathObjects.add(nLine);
		} else {
		    currentLine = nLine;
		}
		setOrigin(tstate, newx, newy);
	}
	
	private GLine newLine(TextState tstate, float newx, float newy) {
		GLine newLine = new GLine();
		newLine.setx1(originX);
		newLine.sety1(originY);
		newLine.setx2(newx);
		newLine.sety2(newy);
		return newLine;
	}
	
	/**
	 * Setting currentPath here is what switches later segments in line to direct queueing.
	 */
	private void flushLine() {
		pathObjects.add(currentLine);
		currentPath = getSharedPath();
		currentLine = null;
	}
	
	/**
	 * The current point serves as the first control point; the two given points are mapped through
	 * applyCtm and rotatePageCoords and become the second control point and the end point.
	 */
	public void bezier_start_ctrl(TextState tstate, float ax, float ay, float bx, float by) {
		point.set(ax, ay);
		tstate.applyCtm(point);
		tstate.rotatePageCoords(point);
		ax = point.xpos();
		ay = point.ypos();
		point.set(bx, by);
		tstate.applyCtm(point);
		tstate.rotatePageCoords(point);
		bezierTo(originX, originY, ax, ay, point.xpos(), point.ypos());
	}
	
	/**
	 * The transformed end point is passed as both the second control point and the end point.
	 */
	public void bezier_end_ctrl(TextState tstate, float ax, float ay, float bx, float by) {
		point.set(ax, ay);
		tstate.applyCtm(point);
		tstate.rotatePageCoords(point);
		ax = point.xpos();
		ay = point.ypos();
		point.set(bx, by);
		tstate.applyCtm(point);
		tstate.rotatePageCoords(point);
		bezierTo(ax, ay, point.xpos(), point.ypos(), point.xpos(), point.ypos());
	}
	
	public void bezier_dual_ctrl(TextState tstate, float ax, float ay, float bx, float by, float cx, float cy) {
		point.set(ax, ay);
		tstate.applyCtm(point);
		tstate.rotatePageCoords(point);
		ax = point.xpos();
		ay = point.ypos();
		point.set(bx, by);
		tstate.applyCtm(point);
		tstate.rotatePageCoords(point);
		bx = point.xpos();
		by = point.ypos();
		point.set(cx, cy);
		tstate.applyCtm(point);
		tstate.rotatePageCoords(point);
		bezierTo(ax, ay, bx, by, point.xpos(), point.ypos());
	}
	
	/**
	 * Only the end point is kept, as the new current point, so later lines start where the curve
	 * ended. A pending line is queued first; otherwise, if no curve is open, the shared path is
	 * started at the old current point.
	 */
	private void bezierTo(float ax, float ay, float bx, float by, float cx, float cy) {
		if(currentLine != null) {
			flushLine();
		} else if (currentPath == null) {
			currentPath = getSharedPath();
			currentPath.moveTo(originX, originY);
		}
		setOriginPoint(cx, cy);
	}
	
	private static GeneralPath getSharedPath() {
		return sharedPath;
	}
	
	/**
	 * pctBlack is 1 - gray. toRgbBytes gives gray * 255 truncated, e.g. gray 0.5 gives 127 in all
	 * three bytes; values above 127 wrap to negative Java bytes but keep their unsigned bit
	 * pattern. Equality and hash use only gray.
	 */
	private static class Grayscale extends BaseColor {
	    
	    private float gray;
	    
	    public Grayscale(float val) {
	        super(1-val);
	        gray = val;
	    }
	    
	    public final byte[] toRgbBytes() {
	        final byte b = (byte) (255f - (1.0f - gray) * 255f);
	        return new byte[]{b, b, b};
	    }
	    
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(gray);
            return result;
        }
        
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Grayscale other = (Grayscale) obj;
            if (Float.floatToIntBits(gray) != Float.floatToIntBits(other.gray))
                return false;
            return true;
        }

	}
	
	/**
	 * pctBlack averages min(1, c + k), min(1, m + k) and min(1, y + k): (1, 0, 0, 0) gives 1/3 and
	 * (0, 0, 0, 0.5) gives 0.5. toRgbBytes scales each of 1 - c, 1 - m and 1 - y by 1 - k, so (0,
	 * 0, 0, 0.5) yields 127 in each byte.
	 */
	private static class CMYK extends BaseColor {
	    private float cyan;
	    private float magenta;
	    private float yellow;
	    private float black;
	    
	    public CMYK(float cnt, float mnt, float ylw, float blk) {
	        super(((Math.min(1, cnt+blk) + Math.min(1, mnt+blk) + Math.min(1, ylw+blk))/3));
	        cyan = cnt;
	        magenta = mnt;
	        yellow = ylw;
	        black = blk;
	    }
	    
	    public final byte[] toRgbBytes() {
	        final float bk = 1f - black;
	        return new byte[]{
	                ((byte) (bk * (1f - cyan) * 255f)),
	                ((byte) (bk * (1f - magenta) * 255f)),
	                ((byte) (bk * (1f - yellow) * 255f))
	        };
	    }
	    
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(cyan);
            result = prime * result + Float.floatToIntBits(black);
            result = prime * result + Float.floatToIntBits(magenta);
            result = prime * result + Float.floatToIntBits(yellow);
            return result;
        }
        
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CMYK other = (CMYK) obj;
            if (Float.floatToIntBits(cyan) != Float.floatToIntBits(other.cyan))
                return false;
            if (Float.floatToIntBits(black) != Float.floatToIntBits(other.black))
                return false;
            if (Float.floatToIntBits(magenta) != Float.floatToIntBits(other.magenta))
                return false;
            if (Float.floatToIntBits(yellow) != Float.floatToIntBits(other.yellow))
                return false;
            return true;
        }
	}

	private static class RGB extends BaseColor {
	    private float red;
	    private float green;
	    private float blue;
	    
	    public RGB(float r, float g, float b) {
	        // pctBlack is one minus the channel mean, so white (1, 1, 1) gives 0 and counts as
	        // invisible, and black (0, 0, 0) gives 1.
	        super(1f - ((r+g+b)/3));
	        red = r;
	        green = g;
	        blue = b;
	    }
	    
	    public final byte[] toRgbBytes() {
	        // All three bytes are equal, (1 - pctBlack) * 255: (1, 0, 0) has pctBlack 2/3 and yields 85 in
	        // each byte.
	        final byte v = (byte) ((1.0f - getPctBlack()) * 255f);
	        return new byte[]{v, v, v};
	    }
	    
	    public String toString() {
	        return super.toString() + " (r" + red + " g" + green + " b" + blue + ')';
	    }
	    
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(blue);
            result = prime * result + Float.floatToIntBits(green);
            result = prime * result + Float.floatToIntBits(red);
            return result;
        }
        
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RGB other = (RGB) obj;
            if (Float.floatToIntBits(blue) != Float.floatToIntBits(other.blue))
                return false;
            if (Float.floatToIntBits(green) != Float.floatToIntBits(other.green))
                return false;
            if (Float.floatToIntBits(red) != Float.floatToIntBits(other.red))
                return false;
            return true;
        }

	}
	
	/**
	 * A special Color subclass to handle the necessary state management that occurs in
	 * a PDF (colors may be represented differently and colors are oftentimes separate
	 * for stroking and non-stroking operations)
	 */
	public static abstract class BaseColor extends Color {
	    /**
	     * Fixed at construction and not clamped, so an out-of-range input such as gray 1.5 gives
	     * -0.5.
	     */
	    private final float pctBlack;

        public BaseColor(float blk) {
            super();
	        pctBlack = blk;
	    }
	    
	    public final float getPctBlack() {
	        return pctBlack;
	    }
	    
	    public final boolean isVisible() {
	        return pctBlack >= MIN_BLACK_PCT;
	    }
	    
	    /** The color as three RGB bytes, the paint of an image mask. */
	    public abstract byte[] toRgbBytes();
	}

}
