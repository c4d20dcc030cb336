/*
 * Holds the data common to every annotation, which AnnotationLoader fills directly through
 * package-private fields, and turns the annotation's normal appearance stream into a renderable
 * page. Subclasses can override initialize to read subtype-specific attributes; returning false
 * makes the loader drop the annotation.
 */
package com.jallavan.pdf.annot;

import com.jallavan.pdf.AbstractPage;
import com.jallavan.pdf.ObjectReference;
import com.jallavan.pdf.Page;
import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;
import com.jallavan.pdf.ResourceScope;
import com.jallavan.pdf.Rotator;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class BaseAnnotation implements Annotation {

	private static final Log log = LoggingRegistry.getLog(BaseAnnotation.class);
	private static final boolean infoEnabled = log.isInfoEnabled();
	private static final boolean debugEnabled = log.isDebugEnabled();


	PdfDocumentImpl document;
	String contents;
	int pageNumber;
	Rectangle bounds;
	String name;
	String modificationDate;
	String typeCd;
	PdfObject annotationObject; //annotation elt

	public String getContents() { return contents; }
	public int pageNumber() { return pageNumber; }
	public Region bounds() { return bounds; }
	public String getName() { return name; }
	public String getModificationDate() { return modificationDate; }
	public String getTypeCd() { return typeCd; }

	/**
	 * The default accepts any attributes and only keeps the annotation's object, from which
	 * getAppearance later reads /AP and /AS.
	 */
	boolean initialize(Map attrs, PdfObject elt, PdfDocumentImpl doc) throws IOException {
		annotationObject = elt;
		return true;
	}

	/**
	 * /AP /N is either a direct reference to one appearance stream or a dictionary of named
	 * states; in the second case /AS selects the state, and null is returned when no state matches
	 * or the chosen entry is not a reference.
	 */
	public Page getAppearance() throws IOException {
		Map ap = document.resolveMap(annotationObject.getAttribute("/AP"));
		if(ap != null) {
			Object n = ap.get("/N");
			if(n != null && !(n instanceof ObjectReference)) {
				// /N holds appearance states; /AS names the one in use.
				Map states = document.resolveMap(n);
				Object as = annotationObject.getAttribute("/AS");
				if(as != null) as = document.dereferenceValue(as);
				n = (states != null && as != null) ? states.get(as) : null;
				if(!(n instanceof ObjectReference)) return null;
			}
			ObjectReference app = (ObjectReference)n;
			PdfObject apo;
			if((apo = document.loadObject(app, false)) != null) {
				// The stream's /BBox serves as both rectangles of the page entry built here, with
				// no rotation and page index -1.
				List bbox = (List)document.dereferenceValue(apo.getAttribute("/BBox"));
				Rectangle rect = new Rectangle(
					((Float)bbox.get(0)).floatValue(), ((Float)bbox.get(1)).floatValue(),
					((Float)bbox.get(2)).floatValue(), ((Float)bbox.get(3)).floatValue()
				);
				AbstractPage pg = document.buildPage(new PdfDocumentImpl.PageEntry(rect, -1, rect, Rotator.forDegrees(0), apo));
				// The stream gets its own resource scope and points /Contents at its own
				// reference; both are set before preparePage runs.
				apo.setOwner(new ResourceScope(null));
				apo.setAttribute("/Contents", app);
				document.preparePage(pg);
				return pg;
			}
		}
		return null;
	}

}
