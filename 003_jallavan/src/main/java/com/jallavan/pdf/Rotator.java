package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

/**
 * The Rotator class translates text objects positioned in a PDF rendering 
 * context in which the root model transform matrix indicates a page rotation 
 * into an un-rotated metric context.
 */
public abstract class Rotator {
	
	private static final Log log = LoggingRegistry.getLog(Rotator.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	
    private static final Rotator ZERO_ROTATOR = new Rotator.ROTATE_ZERO();
    private static final Rotator HALF_TURN_ROTATOR = new Rotator.ROTATE_180();
    
    private final String description;
    
    /**
     * No public or default constructors
     */
    protected Rotator(String description) {
    	this.description = description;
    }
    
	/**
	 * Rotate the text position metric provided
	 */
	public abstract void rotate(Point p, int maxX, int maxY);
	
    /**
     * Provides a matrix that reverses the rotation done by the application of
     * this transformation. A transformation matrix is returned in an array of size six.
     */
    public abstract Integer[] getDeRotationMatrix();
    
    /**
     * Immutable instances ignore this call and return false
     */
    public boolean setTheta(float theta) {
    	if (debugEnabled) {
    		log.debug("setTheta(float) called on an immutable Rotator instance.");
    	}
    	return false;
    }
    
    /**
     * Returns the rotation this instance emulates
     */
    public abstract int getTheta();
    
    public String toString() {
    	return super.toString() + " [ " + description + " ]";
    }

    /**
     * Creates and returns a Rotator based on the /Rotate value of the given page object.
     * @param obj The page object holding the /Rotate entry
     * @param stream The PDFTextStream the page belongs to, used in log messages
     * @return a Rotator, or null if the /Rotate value is not a number
     */
    public static final Rotator getRotator(PDFObj obj, PDFTextStream stream) {
        Object pgRot = obj.resolveDictEntry((Object) "/Rotate");
        if(pgRot==null) return ZERO_ROTATOR;

        if(pgRot instanceof Number){
        	int rotDegrees = ((Number)pgRot).intValue();
			if (debugEnabled) {
				log.debug(new StringBuffer("Page rooted at [")
						.append(obj.getKeyedString())
						.append("] being rotated by [").append(rotDegrees)
						.append("] degrees. (").append(stream.getName())
						.append(')').toString());
			}
			return getRotator(rotDegrees);
        	
        }
        log.warn(new StringBuffer("Invalid page rotation value [").append(pgRot).append(
    	"], text output may be compromised (").append(stream.getName()).append(')').toString());
        return null;
    }
    
    /**
     * Returns a Rotator initialized for the rotation of a (sub)context in degrees
     * @param degrees The rotation of the sub-context
     */
    public static final Rotator getRotator(int degrees) {
    	switch (degrees) {
	    	case 90: case -270:
	    		return new ROTATE_90();
	       	case 180: case -180:
	    		return HALF_TURN_ROTATOR;
	    	case -90: case 270:
	    		return new ROTATE_NEG_90();
	    	case 0:
	    		return ZERO_ROTATOR;
	    	default:
	    		if (debugEnabled) {
	    			log.debug("Degrees provided to getRotator(int) not multiple of 90: " + degrees);
	    		}
	    		return ZERO_ROTATOR;
    	}
    }
    
    
    private static class ROTATE_NEG_90 extends Rotator {

    	private static final Integer[] deRotationMatrix = 
	    	new Integer[] { 
    				new Integer(0), new Integer(-1), new Integer(1),
    				new Integer(0), new Integer(0), new Integer(0) };

    	public ROTATE_NEG_90() {
    		super("-90/270 deg.");
    	}
    	
		public void rotate(Point p, int maxX, int maxY) {
			p.set(maxY - p.ypos(), p.xpos());
		}

    	public int getTheta() {
    		return -90;
    	}
    	
		public Integer[] getDeRotationMatrix() {
			return deRotationMatrix;
		}
	 }
    
    private static class ROTATE_90 extends Rotator {
    	
    	private static final Integer[] deRotationMatrix = 
	    		new Integer[] { 
    					new Integer(0), new Integer(1), new Integer(-1),
    					new Integer(0), new Integer(0), new Integer(0) };
    	
    	public ROTATE_90() {
    		super("90/-270 deg.");
    	}
    	
    	public int getTheta() {
    		return 90;
    	}
    	
		public void rotate(Point p, int maxX, int maxY) {
			p.set(p.ypos(), maxX - p.xpos());
		}

		public Integer[] getDeRotationMatrix() {
			return deRotationMatrix;
		}
	 }
    
    
	private static class ROTATE_ZERO extends Rotator {

    	private static final Integer[] deRotationMatrix = 
	    	new Integer[] { 
    				new Integer(1), new Integer(0), new Integer(0),
    				new Integer(1), new Integer(0), new Integer(0) };
    	
    	public ROTATE_ZERO() {
    		super("No-op (0 deg.)");
    	}
    	
    	public int getTheta() {return 0;}
    	
		public void rotate(Point p, int maxX, int maxY) {
			// don't do anything
		}
		
		public Integer[] getDeRotationMatrix() {
			return deRotationMatrix;
		}
	 }
	
	private static class ROTATE_180 extends Rotator {
    	
    	private static final Integer[] deRotationMatrix = 
	    		new Integer[] { 
    					new Integer(-1), new Integer(0), new Integer(0),
    					new Integer(-1), new Integer(0), new Integer(0) };
    	
    	public ROTATE_180() {
    		super("180 deg.");
    	}
    	
    	public int getTheta() {
    		return 180;
    	}

		public void rotate(Point p, int maxX, int maxY) {
    		p.set(maxX - p.xpos(), maxY - p.ypos());
		}

		public Integer[] getDeRotationMatrix() {
			return deRotationMatrix;
		}
	 }
}
