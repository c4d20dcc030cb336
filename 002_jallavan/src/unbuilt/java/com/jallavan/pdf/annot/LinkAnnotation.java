/*
 * Resolves a link annotation's target from its /Dest entry and its /PA and /A action dictionaries.
 * It keeps a Destination for internal jumps, URI strings for URI actions, and the latest action's
 * name. initialize runs /Dest, then /PA, then /A, and each later step can overwrite the
 * destination and linkActionName set earlier. resolveAction accepts a reference or an inline
 * dictionary and acts on GoTo and URI actions, while resolveDestination looks up named
 * destinations and builds a Destination from an array. Malformed entries are logged and leave the
 * fields unchanged.
 */
package com.jallavan.pdf.annot;

import com.jallavan.pdf.Destination;
import com.jallavan.pdf.ObjectReference;
import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LinkAnnotation extends BaseAnnotation {
	private static final Log log = LoggingRegistry.getLog(LinkAnnotation.class);
	private static final boolean debugEnabled4 = log.isDebugEnabled();
	private static final Random random = new Random();

	// Only internal destinations and GoTo/URI actions are considered
	private Destination destination;
	/**
	 * Null unless /A is a URI action carrying a string /URI.
	 */
	private String uri;
	/**
	 * Filled the same way as uri, but from /PA.
	 */
	private String previousUri;
	/**
	 * Name of the most recently resolved action without its leading slash, e.g. /GoTo gives GoTo.
	 */
	private String linkActionName;

	public String getPreviousURI() {
		return previousUri;
	}

	public String getURI() {
		return uri;
	}
	
	public String getLinkActionName() {
		return linkActionName;
	}

	/**
	 * Returns -1 when no destination was resolved, otherwise the Destination's page index, which
	 * may itself be -1.
	 */
	public int getTargetPageNumber() {
		return destination == null ? -1 : destination.getPageIndex();
	}
	
	/**
	 * Reports the destination's vertical position, or -1 without a destination.
	 */
	public float getLeftBound() {
	    return destination == null ? -1 : destination.getVerticalPosition();
	}
	
	public float getRightBound() {
        return destination == null ? -1 : destination.getRightBound();
    }
    
    public float getTopBound() {
        // Reports the destination's horizontal position, or -1 without a destination.
        return destination == null ? -1 : destination.getHorizontalPosition();
    }
    
    public float getBottomBound() {
        return destination == null ? -1 : destination.getBottomBound();
    }

	@Override
	boolean initialize(Map merged, PdfObject obj, PdfDocumentImpl doc) throws IOException {
		// /Dest is dereferenced first, so direct and indirect names or arrays both reach
		// resolveDestination.
		Object dest = doc.dereferenceValue(merged.get("/Dest"));
		if (dest != null) resolveDestination(dest, obj, doc);
		
		Object o = merged.get("/PA"); // will have to dereference after we know we have the right type
		if (o != null) previousUri = resolveAction(o, obj, doc);
		
		o = merged.get("/A"); // will have to dereference after we know we have the right type
		// /A is resolved after /PA, so when both exist /A's action name is kept, and a successful
		// GoTo in /A replaces any destination found earlier.
		if (o != null) uri = resolveAction(o, obj, doc);
		
		if (debugEnabled4) log.debug("No action and no destination specified for link annotation on page " + 
				pageNumber + " [" + obj.getReference() + "] (" +
				doc.getName() + ')');
		
		return super.initialize(merged, obj, doc);
	}

	/**
	 * Returns the URI string for URI actions and null otherwise. A GoTo action sets destination
	 * through resolveDestination instead.
	 */
	private String resolveAction(Object o, PdfObject obj, PdfDocumentImpl doc) 
	throws IOException {
		Map d;
		if (o instanceof ObjectReference) {
			PdfObject po = doc.loadObject((ObjectReference) o, false);
			// When the referenced object cannot be loaded, null is returned without logging.
			if (po == null) return null;
			d = po.getAttributes();
		} else if (o instanceof Map) {
			d = (Map) o;
		} else {
			log.error("Invalid /A object type [" + o.getClass() + "] for link annotation on page " + 
					pageNumber + " (" + doc.getName() + ')');
			return null;
		}
		
		Object actionType = doc.dereferenceValue(d.get("/S")); 
		if (actionType == null) {
			log.error("No /S type defined for action for link annotation on page " + 
					pageNumber + " (" + doc.getName() + ')');
			return null;
		} else if (actionType instanceof String) {
			linkActionName = (String) actionType;
			// linkActionName is set before the type checks, so action types other than GoTo and
			// URI are still recorded by name.
			if (linkActionName.startsWith("/")) linkActionName = linkActionName.substring(1);
			// The comparison uses the original value with its slash, such as /URI, not the
			// stripped name.
			if (actionType.equals("/GoTo")) {
				resolveDestination(doc.dereferenceValue(d.get("/D")), obj, doc);
				return null;
			} else if (actionType.equals("/URI")) {
				Object u = doc.dereferenceValue(d.get("/URI"));
				if (u != null) {
					if (u instanceof String) return (String) u;
					else log.error("Invalid /URI type [" + u.getClass() + 
							"] for action referred to by link annotation on page " + 
							pageNumber + " (" + doc.getName() + ')');
				}
			}
		} else {
			log.error("Invalid /S type [" + actionType.getClass() + "] for action referred to by link annotation on page " + 
					pageNumber + " (" + doc.getName() + ')');
		}
		
		return null;
	}

	/**
	 * Returns true once a Destination is built, even if its page index is -1. A false result
	 * leaves any earlier destination untouched.
	 */
	private boolean resolveDestination(Object dest, PdfObject obj, PdfDocumentImpl doc) throws IOException {
		if (dest == null) {
			if (debugEnabled4) {
				log.info("No destination data specified for link annotation at [" + 
	                    obj + "] (" + doc.getName() + ')');
			}
			return false;
		}
		
		String destinationName = null;
		if (dest instanceof String) {
		    destinationName = (String) dest;
			// A name is looked up in the document and the found value replaces dest, while the
			// name itself is kept for the Destination.
			dest = doc.getDestination(destinationName);
			if (dest == null) {
				log.debug("No destination specified for link annotation at [" + 
		                    obj.getReference() + "] (" + doc.getName() + ')');
				return false;
			}
		}
		
		if (dest instanceof List) {
	        destination = new Destination(destinationName, (List) dest, obj, "link_annotation", doc);
		} else {
			log.error("Invalid destination object type [" + dest.getClass() + 
		    		"] for link annotation at [" + obj.getReference() + "] (" + 
		            doc.getName() + ')');
			return false;
		}
		
		if (destination.getPageIndex() == -1) {
			log.info("No destination specified for link annotation at [" + 
	                    obj.getReference() + "] (" + doc.getName() + ')');
		}
		
		return true;
	}
}
