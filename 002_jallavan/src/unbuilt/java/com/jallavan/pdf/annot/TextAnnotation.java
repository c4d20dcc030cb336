/*
 * Reads a text annotation's icon name from /Name, then defers to the base class's initialize. The
 * default Note is kept when the entry is absent or is not a string, and the non-string case is
 * logged only at debug level.
 */
package com.jallavan.pdf.annot;

import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.Map;

public class TextAnnotation extends BaseAnnotation {
	private static final Log log = LoggingRegistry.getLog(TextAnnotation.class);
	private static final boolean debugEnabled5 = log.isDebugEnabled();

	private String iconName = "Note";
	
	public String getIconName() {
		return iconName;
	}

	@Override
	boolean initialize(Map merged, PdfObject obj, PdfDocumentImpl doc) throws IOException {
		Object n = doc.dereferenceValue(merged.get("/Name"));
		if (n != null) {
			if (n instanceof String) iconName = (String) n;
			else if (debugEnabled5) log.debug("Invalid data [" + n.getClass() + "] for " + 
					"/Name" + " for annotation on page " + pageNumber + " (" +
					doc.getName() + ')');
		}
		
		return super.initialize(merged, obj, doc);
	}
}
