/*
 * Reads a free-text annotation's justification (/Q), style string (/DS) and rich content (/RC)
 * from the merged dictionary, then defers to the base class's initialize. Values of the wrong type
 * leave the field at its default of 0 or null and are logged only when debug logging is on.
 */
package com.jallavan.pdf.annot;

import com.jallavan.io.ByteArrayBuffer;
import com.jallavan.pdf.ObjectReference;
import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

public class FreeTextAnnotation extends BaseAnnotation{
	private static final Log log = LoggingRegistry.getLog(FreeTextAnnotation.class);
	private static final boolean debugEnabled3 = log.isDebugEnabled();
	private static final Random random = new Random();

	private int justification = 0;
	private String richContent;
	private String richContentStyle;
	
	public int getJustificationInd() {
		return justification;
	}

	public String getRichContent() {
		return richContent;
	}

	public String getRichContentStyle() {
		return richContentStyle;
	}

	@Override
	boolean initialize(Map merged, PdfObject obj, PdfDocumentImpl doc) throws IOException {
		Object q = doc.dereferenceValue(merged.get("/Q"));
		if (q != null) {
			// Any Number is narrowed with intValue, so a stored 1.7 becomes 1.
			if (q instanceof Number) justification = ((Number) q).intValue();
			else if (debugEnabled3) log.debug("Invalid data [" + q.getClass() + "] for " + 
					"/Q" + " for annotation on page " + pageNumber + " (" +
					doc.getName() + ')');
		}
		Object ds = doc.dereferenceValue(merged.get("/DS"));
		if (ds != null) {
			if (ds instanceof String) richContentStyle = (String) ds;
			else if (debugEnabled3) log.debug("Invalid data [" + ds.getClass() + "] for " + 
					"/DS" + " for annotation on page " + pageNumber + " (" +
					doc.getName() + ')');
		}
		// The raw value is kept so that a reference can be followed to its object's content, which
		// is accepted either as a String or as a ByteArrayBuffer.
		Object rc = merged.get("/RC"); // Don't dereference yet
		if (rc != null) {
			if (rc instanceof String) richContent = (String) rc;
			else if (rc instanceof ObjectReference) {
				Object b = doc.getObject((ObjectReference) rc).getContent();
				if (b instanceof String) richContent = (String) b;
				else if (b instanceof ByteArrayBuffer) { 
					ByteArrayBuffer buf = (ByteArrayBuffer) b;
					// Only the first size() bytes of the buffer are used, decoded with the
					// platform default charset.
					richContent = new String(buf.getBuffer(), 0, buf.size());
				}
				else if (debugEnabled3) log.debug("Invalid data [" + b.getClass() + "] for indirect value of " + 
						"/RC" + " for annotation on page " + pageNumber + " (" +
						doc.getName() + ')');
			} else if (debugEnabled3) log.debug("Invalid data [" + rc.getClass() + "] for " + 
					"/RC" + " for annotation on page " + pageNumber + " (" +
					doc.getName() + ')');
		}
		
		// None of the checks above stop initialization; the base result is returned as is.
		return super.initialize(merged, obj, doc);
	}
}
