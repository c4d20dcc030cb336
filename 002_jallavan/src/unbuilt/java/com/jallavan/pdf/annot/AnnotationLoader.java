/*
 * Builds annotation objects for one page from its /Annots value. loadPageAnnotations dereferences
 * that value, passes each entry to loadAnnotation, appends the ones that load to the caller's list
 * and returns how many were added. loadAnnotation resolves an entry to its attribute dictionary
 * and picks a class by /Subtype through the static type table. It then copies the common fields
 * into the new object and lets its initialize method accept or reject it. Bad or missing data is
 * logged and the entry skipped rather than thrown, so one broken annotation does not stop the rest
 * of the page.
 */
package com.jallavan.pdf.annot;

import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;
import com.jallavan.pdf.ObjectReference;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AnnotationLoader {

	private static final Log log = LoggingRegistry.getLog(AnnotationLoader.class);
	/**
	 * Log levels are read once when the class loads, so a level changed later does not affect
	 * which debug messages are built.
	 */
	private static final boolean infoEnabled = log.isInfoEnabled();
	private static final boolean debugEnabled = log.isDebugEnabled();
	private static final Random random = new Random();

	/**
	 * Maps /Subtype names to the classes that createAnnotation instantiates reflectively, so each
	 * class needs an accessible no-argument constructor.
	 */
	private static final HashMap<String,Class> annotationTypes = new HashMap<String,Class>();

	static {
		annotationTypes.put("/Text",TextAnnotation.class);
		annotationTypes.put("/FreeText",FreeTextAnnotation.class);
		annotationTypes.put("/Link",LinkAnnotation.class);
		annotationTypes.put("/FileAttachment",FileAttachmentAnnotation.class);
	}

	/**
	 * Returns null unless /Rect resolves to a list of exactly four numbers; the values go to
	 * Rectangle in list order as floats, so [0, 0, 612.5, 792] becomes Rectangle(0f, 0f, 612.5f,
	 * 792f).
	 */
	public static Rectangle readBoundingRect(Map attributes, PdfDocumentImpl doc) throws IOException {
		Object val = doc.dereferenceValue(attributes.get("/Rect"));
		if(val != null && val instanceof List) {
			List valList = (List)val;
			if(valList.size() == 4) {
				for(int i = 0; i < 4; i++) {
					if(!(valList.get(i) instanceof Number)) return null;
				}
				return new Rectangle(
						((Number)valList.get(0)).floatValue(),
						((Number)valList.get(1)).floatValue(),
						((Number)valList.get(2)).floatValue(),
						((Number)valList.get(3)).floatValue()
				);
			}
		}
		return null;
	}

	/**
	 * Returns the number of annotations appended to into, which is 0 when the value is not a list;
	 * an entry that fails to load is logged and left out without stopping the loop.
	 */
	public static int loadPageAnnotations(Object annotsValue, int pgNum, PdfDocumentImpl pdf, List<Annotation> into) throws IOException {
		Object _val = pdf.dereferenceValue(annotsValue);
		if(_val == null || !(_val instanceof List)) {
			if(debugEnabled) {
				log.debug("Invalid value provided to readPageAnnotations [" + _val + "] for annotations on page " + pgNum + " (" + pdf.getName() + ')');
			}
			return 0;
		}
		List<Object> val = (List<Object>)_val;
		Annotation anno;
		int added = 0;
		int sz = val.size();
		for(int i = 0; i < sz; i++) {
			if((anno = loadAnnotation(val.get(i), pgNum, pdf)) != null) {
				added++;
				into.add(anno);
			} else if(debugEnabled) {
				log.debug("Could not load annotation #" + i + " for page " + pgNum + " (" + pdf.getName() + ')');
			}
		}
		return added;
	}

	/**
	 * Accepts an inline dictionary or an indirect reference; only the reference case keeps a
	 * PdfObject, so initialize receives null as its object for inline annotations.
	 */
	private static Annotation loadAnnotation(Object val, int pgNum, PdfDocumentImpl pdf) throws IOException {
		//Potential vals at this stage: Map (independent), or ObjectReference (dependent)
		Map attributes;
		PdfObject pdfobj = null;
		if(val instanceof Map) {
			attributes = (Map)val;
		} else if(val instanceof ObjectReference) {
			pdfobj = pdf.loadObject((ObjectReference)val, false);
			if(pdfobj == null) return null;
			attributes = pdfobj.getAttributes();
		} else {
			if(debugEnabled) {
				log.debug("Invalid annotation object type [" + classOf(val) + "] found on page " + pgNum + " (" + pdf.getName() + ')');
			}
			return null;
		}
		Object subType = attributes.get("/Subtype");
		if(subType == null) {
			log.warn("Could not load annotation on page " + pgNum + "; no /Subtype specified (" + pdf.getName() + ')');
			return null;
		}
		// The subtype may itself be indirect, so it is dereferenced before the String check and
		// stored back for the casts below.
		Object _subType = pdf.dereferenceValue(subType);
		if(!(_subType instanceof String)) {
			if(debugEnabled) {
				log.debug("Invalid /Subtype value type [" + classOf(_subType) + "] specified for annotation on page " + pgNum + "; no /Subtype specified (" + pdf.getName() + ')');
			}
			return null;
		}
		subType = _subType;
		BaseAnnotation anno = createAnnotation((String)subType);
		if(anno == null) {
			if(debugEnabled) {
				log.debug("PDFxStream does not support the retrieval of annotations with subtype [" + subType + "] found on page " + pgNum + " (" + pdf.getName() + ')');
			}
			return null;
		}

		// These package-private fields are filled here rather than through a constructor, so they
		// are already set when initialize runs.
		anno.document = pdf;
		anno.pageNumber = pgNum;
		anno.typeCd = (String)subType;

		// /Contents, /M and /NM are optional: a missing or non-string value leaves the field null
		// and is only logged.
		Object _val = pdf.dereferenceValue(attributes.get("/Contents"));
		if(_val instanceof String) {
			anno.contents = (String)_val;
		} else if(debugEnabled) {
			log.debug(new StringBuilder()
					.append("Invalid data [").append(classOf(_val)).append("] for ")
					.append("/Contents").append(" for annotation on page ")
					.append(pgNum).append(" (").append(pdf.getName())
					.append(')')
					.toString()
			);
		}

		_val = pdf.dereferenceValue(attributes.get("/M"));
		if(_val instanceof String) {
			anno.modificationDate = (String)_val;
		} else if(debugEnabled) {
			log.debug(new StringBuilder()
					.append("Invalid data [").append(classOf(_val)).append("]  for ")
					.append("/M").append(" for annotation on page ")
					.append(pgNum).append(" (").append(pdf.getName())
					.append(')')
					.toString()
			);
		}

		_val = pdf.dereferenceValue(attributes.get("/NM"));
		if(_val instanceof String) {
			anno.name = (String)_val;
		} else if(debugEnabled) {
			log.debug(new StringBuilder()
					.append("Invalid data  [").append(classOf(_val)).append("] for ")
					.append("/NM").append(" for annotation on page ")
					.append(pgNum).append(" (").append(pdf.getName())
					.append(')')
					.toString()
			);
		}

		// A missing rectangle is only warned about; the annotation is still kept with null bounds.
		anno.bounds = readBoundingRect(attributes, pdf);
		if(anno.bounds == null) {
			log.warn("Could not load bounding rectangle data [" + _val + "] for annotation on page " + pgNum + " (" + pdf.getName() + ')');
		}

		if(anno.initialize(attributes, pdfobj, pdf)) {
			return anno;
		}
		log.warn("Annotation skipped due to invalid data on page " + pgNum + " for annotation at [" + (pdfobj == null ? null : pdfobj.getReference()) + "] (" + pdf.getName() + ')');
		return null;
	}

	/**
	 * Subtypes absent from the table, and classes that fail to instantiate, both yield a plain
	 * BaseAnnotation, so this never returns null.
	 */
	private static BaseAnnotation createAnnotation(String subType) {
		Class cls = annotationTypes.get(subType);
		if(cls != null) {
			try {
				return (BaseAnnotation)cls.newInstance();
			} catch(Exception e) {
				log.error("Could not instantiate class " + cls.getName() + "; falling back to using base annotation implementation class.", e);
			}
		}
		return new BaseAnnotation();
	}

	private static Class<? extends Object> classOf(Object o) {
		return o == null ? null : o.getClass();
	}

}
