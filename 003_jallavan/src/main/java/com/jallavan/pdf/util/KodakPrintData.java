package com.jallavan.pdf.util;

import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFObjRef;
import com.jallavan.pdf.PDFTextStream;
import com.jallavan.pdf.PDFTextStreamCallback;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Holds the raw bytes of the KDK_DSC stream reached from the document catalog through the Kodak
 * print ticket.
 */
public class KodakPrintData {
	private static final Log log = LoggingRegistry.getLog(KodakPrintData.class);
	/**
	 * Read once when the class loads, so the guarded debug messages follow the log level in force
	 * at that time.
	 */
	private static final boolean debugEnabled = log.isDebugEnabled();

	
	private final byte[] data;
	
	
	private KodakPrintData(byte[] data) {
		this.data = data;
	}


	/**
	 * Returns the raw content of this Kodak print data object.
	 * 
	 * @return The raw content of this Kodak print data object.
	 */
	public byte[] getData() {
		return data;
	}


	/**
	 * If this {@code PDFTextStream} contains Kodak print data readable by this
	 * class, a {@code KodakPrintData} object will be returned, otherwise
	 * {@code null}.
	 *
	 * @param source The {@code PDFTextStream} from which you want to extract
	 *        Kodak print data.
	 * 
	 * @return If this {@code PDFTextStream} contains Kodak print data readable
	 *         by this class, a {@code KodakPrintData} object will be returned,
	 *         otherwise {@code null}.
	 */
	public static KodakPrintData extract(PDFTextStream source) throws IOException {
		return readKodakData(source);
	}

	
	/**
	 * Follows /HDIG_ImageSmartDM to /HDIG_PrintTicket to /HDIG_KDKDSC. Any missing link or
	 * unexpected type returns null. Those cases are logged at debug only, while missing or wrongly
	 * typed stream content is logged as an error.
	 */
	private static KodakPrintData readKodakData(PDFTextStream src) throws IOException {
		PDFTextStreamCallback cb = new PDFTextStreamCallback(src);
		
		// Grab the document catalog
		Object root = cb.getDocumentCatalog().getDictEntry("/HDIG_ImageSmartDM");
		if(root == null) {
			if(debugEnabled) log.debug("No Kodak data object found in document catalog (" + src.getName() + ")");
			return null;
		}
		
		// See whether Kodak data is immediate or in object reference
		Map kodakRoot;
		// The entry may be an inline dictionary or an indirect reference; both cases end in a Map.
		if(root instanceof Map) {
			kodakRoot = (Map) root;
		} else if(root instanceof PDFObjRef) {
			PDFObj kodakRootO = cb.getObj((PDFObjRef) root, false);
			if(kodakRootO == null) {
				if(debugEnabled) log.debug("Kodak root object could not be loaded [" +
						((PDFObjRef) root).getKeyedString() + "] (" + src.getName() + ")");
				return null;
			}
			kodakRoot = kodakRootO.getDictionary();
		} else {
			if(debugEnabled) log.debug("Kodak root object reference of unexpected type [" + root.getClass().getName() + "] (" + src.getName() + ")");
			return null;
		}
		
		// Grab the print ticket
		Object ticket = kodakRoot.get("/HDIG_PrintTicket");
		if(ticket == null) {
			if(debugEnabled) log.debug("No print ticket found in Kodak data root object (" + src.getName() + ")");
			return null;
		}
		
		// See whether the print ticket is immediate or in object reference
		Map printTicket;
		if(ticket instanceof Map) {
			printTicket = (Map) ticket;
		} else if(ticket instanceof PDFObjRef) {
			PDFObj printTicketO = cb.getObj((PDFObjRef) ticket, false);
			if(printTicketO == null) {
				if(debugEnabled) log.debug("Print ticket object could not be loaded [" +
						((PDFObjRef) ticket).getKeyedString() + "] (" + src.getName() + ")");
				return null;
			}
			printTicket = printTicketO.getDictionary();
		} else {
			if(debugEnabled) log.debug("Kodak print ticket object reference" +
					" of unexpected type [" + ticket.getClass().getName() + "] (" + src.getName() + ")");
			return null;
		}
		
		// Grab the reference to the KDK_DSC stream
		Object kdkRef = printTicket.get("/HDIG_KDKDSC");
		if(kdkRef == null) {
			if(debugEnabled) log.debug("Kodak data does not contain reference to KDK_DSC stream (" + src.getName() + ")");
			return null;
		}
		// Only a reference is accepted, since a PDF stream is always an indirect object.
		if(!(kdkRef instanceof PDFObjRef)) {
			if(debugEnabled) log.debug("Kodak KDK_DSC reference of unexpected type [" + kdkRef.getClass().getName() + "] (" + src.getName() + ")");
			return null;
		}
		
		// Get the KDK_DSC object stream
		PDFObj kdkStreamO = cb.getObjStream((PDFObjRef) kdkRef);
		if(kdkStreamO == null) {
			if(debugEnabled) log.debug("KDK_DSC object could not be loaded [" +
					((PDFObjRef) kdkRef).getKeyedString() + "] (" + src.getName() + ")");
			return null;
		}
		
		// Grab the KDK_DSC content
		Object content = kdkStreamO.getContent();
		if(content == null) {
			log.error("No content found in KDK_DSC object [" +
					((PDFObjRef) kdkRef).getKeyedString() + "] (" + src.getName() + ")");
			return null;
		}
		if(!(content instanceof ExposedByteArrayOutputStream)) {
			log.error("Content found in KDK_DSC object [" +
					((PDFObjRef) kdkRef).getKeyedString() + "] of unexpected type [" +
					content.getClass().getName() + "] (" + src.getName() + ")");
			return null;
		}
		
		// Only the first size() bytes of getBytes() are treated as content.
		ExposedByteArrayOutputStream cont = (ExposedByteArrayOutputStream) content;
		
		// Fix string encoding if necessary
		if(cb.mungeStrings()) {
			// The bytes are decoded as ISO-8859-1, one char per byte, and each char of the munged
			// string is cut to its low 8 bits, so chars above 255 do not survive.
			String str = cb.mungeString(new String(cont.getBytes(), 0, cont.size(), StandardCharsets.ISO_8859_1));
			byte[] bt = new byte[str.length()];
			for(int i = 0, l = str.length(); i < l; i++)
				bt[i] = (byte) str.charAt(i);
			return new KodakPrintData(bt);
		}
		
		// Without munging, the stream bytes are returned without any decoding.
		return new KodakPrintData(cont.toByteArray());
	}
}
