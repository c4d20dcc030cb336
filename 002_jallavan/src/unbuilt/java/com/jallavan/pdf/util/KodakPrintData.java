/*
 * Follows a chain of three linked entries from the document catalog down to a stream and returns
 * that stream's bytes. extract casts the document and hands it to extractFrom. That method
 * resolves the first two links either as inline dictionaries or by loading the referenced object.
 * It then requires the third link to be a reference to an object whose content is a
 * ByteArrayBuffer. A missing or mistyped link ends the walk with a null return and a log message
 * rather than an exception, while errors from loading objects reach the caller as IOException.
 */
package com.jallavan.pdf.util;

import com.jallavan.io.ByteArrayBuffer;
import com.jallavan.pdf.Document;
import com.jallavan.pdf.PdfObject;
import com.jallavan.pdf.ObjectReference;
import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.Map;

/**A utility class for extracting Kodak print job data embedded in a PDF document.
 */
public class KodakPrintData
{
	private static final Log log = LoggingRegistry.getLog(KodakPrintData.class);
	/**
	 * Read once when the class loads, so later changes to the log level do not affect whether
	 * these debug messages are built.
	 */
	private static final boolean debugEnabled = log.isDebugEnabled();
	
	private final byte[] data;
	
	private KodakPrintData(byte[] data) {
		this.data = data;
	}
	
	public byte[] getData() {
		return data;
	}
	
	/**Attempt to extract Kodak print job data from the PDF file.
	 * 
	 * @param doc a PDF document
	 * @return a new KodakPrintData object, or <code>null</code> if no Kodak print data was found
	 * @throws IOException if an error occurs loading the document's objects
	 */
	public static KodakPrintData extract(Document doc) throws IOException {
		// Throws ClassCastException if doc is any other Document implementation.
		return extractFrom((PdfDocumentImpl) doc);
	}
	
	@SuppressWarnings("unchecked")
	private static KodakPrintData extractFrom(PdfDocumentImpl doc) throws IOException {
		Object kodakDataRef = doc.getCatalog().getAttribute("/HDIG_ImageSmartDM");
		if (kodakDataRef == null) {
			if (debugEnabled) log.debug("No Kodak data object found in document catalog (" + doc.getName() + ")");
			return null;
		}
		Map dataRoot;
		// The entry may be a dictionary written inline or a reference to one stored elsewhere;
		// both cases end as an attribute map.
		if (kodakDataRef instanceof Map) {
			dataRoot = (Map) kodakDataRef;
		} else if (kodakDataRef instanceof ObjectReference) {
			// Resolves the reference through the document; a null result is treated the same as
			// absent data.
			PdfObject obj = doc.loadObject((ObjectReference) kodakDataRef, false);
			if (obj == null) {
				if (debugEnabled) log.debug("Kodak root object could not be loaded [" + 
						((ObjectReference) kodakDataRef).describe() + "] (" + doc.getName() + ")");
				return null;
			}
			dataRoot = obj.getAttributes();
		} else {
			if (debugEnabled) log.debug("Kodak root object reference of unexpected type [" + 
					kodakDataRef.getClass().getName() + "] (" + doc.getName() + ")");
			return null;
		}
		
		//get the print ticket
		Object printTicketRef = dataRoot.get("/HDIG_PrintTicket");
		if (printTicketRef == null) {
			if (debugEnabled) log.debug("No print ticket found in Kodak data root object (" + doc.getName() + ")");
			return null;
		}
		Map printTicket;
		if (printTicketRef instanceof Map) {
			printTicket = (Map) printTicketRef;
		} else if (printTicketRef instanceof ObjectReference) {
			PdfObject obj = doc.loadObject((ObjectReference) printTicketRef, false);
			if (obj == null) {
				if (debugEnabled) log.debug("Print ticket object could not be loaded [" + 
						((ObjectReference) printTicketRef).describe() + "] (" + doc.getName() + ")");
				return null;
			}
			printTicket = obj.getAttributes();
		} else {
			if (debugEnabled) log.debug("Kodak print ticket object reference of unexpected type [" + 
					printTicketRef.getClass().getName() + "] (" + doc.getName() + ")");
			return null;			
		}

		//get the data stream
		Object kdkDSCRef = printTicket.get("/HDIG_KDKDSC");
		if (kdkDSCRef == null) {
			if (debugEnabled) log.debug("Kodak data does not contain reference to KDK_DSC stream (" + doc.getName() + ")");
			return null;
		}
		// Unlike the two earlier links, an inline value is not accepted here: the stream must be
		// an indirect object.
		if (kdkDSCRef instanceof ObjectReference == false) {
			if (debugEnabled) log.debug("Kodak KDK_DSC reference of unexpected type [" + 
					kdkDSCRef.getClass().getName() + "] (" + doc.getName() + ")");
			return null;
		}
		// Fetched with getObject rather than the loadObject call used for the two dictionary links
		// above.
		PdfObject kdkDSCObj = doc.getObject((ObjectReference) kdkDSCRef);
		if (kdkDSCObj == null) {
			if (debugEnabled) log.debug("KDK_DSC object could not be loaded [" + 
					((ObjectReference) kdkDSCRef).describe() + "] (" + doc.getName() + ")");
			return null;
		}
		//read the data out of the stream object
		Object content = kdkDSCObj.getContent();
		// From here on, failures are logged at error level rather than debug, because the stream
		// object was found but holds no usable bytes.
		if (content == null) {
			log.error("No content found in KDK_DSC object [" + 
					((ObjectReference) kdkDSCRef).describe() + "] (" + doc.getName() + ")");
			return null;
		}
		if (content instanceof ByteArrayBuffer) {
			return new KodakPrintData(((ByteArrayBuffer) content).toByteArray());
		} else {
			log.error("Content found in KDK_DSC object [" + 
					((ObjectReference) kdkDSCRef).describe() + "] of unexpected type [" +
					content.getClass().getName() + "] (" + doc.getName() + ")");
			return null;
		}
	}
}
