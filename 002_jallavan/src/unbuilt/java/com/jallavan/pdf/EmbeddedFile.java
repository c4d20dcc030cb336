/*
 * Wraps one file-specification dictionary from a PDF and reads its location, description,
 * volatility flag and embedded-stream dictionary once, through the owning document's resolver.
 * getContent() fetches the bytes later, through the same resolver.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class EmbeddedFile {
	private static final Log log = LoggingRegistry.getLog(EmbeddedFile.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	private String fileLocation, description;
	private Map embeddedStreams;
	private boolean contentVolatile;
	private PdfDocumentImpl resolver;
	
	@SuppressWarnings("unchecked")
	EmbeddedFile(Map fileSpecEntry, PdfDocumentImpl res) throws IOException {
		resolver = res;
		// The nested fallbacks give the precedence /F, /UF, /DOS, /Unix, /Mac, then null. Java
		// evaluates arguments first, so all five lookups run every time.
		fileLocation = resolver.getStringEntry(fileSpecEntry, "/F", resolver.getStringEntry(fileSpecEntry, "/UF", resolver.getStringEntry(fileSpecEntry, "/DOS", 
				resolver.getStringEntry(fileSpecEntry, "/Unix", resolver.getStringEntry(fileSpecEntry, "/Mac", (String)null)))));
		contentVolatile = resolver.getBooleanEntry(fileSpecEntry, "/V", false);
		description = resolver.getStringEntry(fileSpecEntry, "/Desc", (String)null);
		// When there is no /EF entry this is expected to be null, and getContent() then returns
		// null.
		embeddedStreams = resolver.resolveDictionary(fileSpecEntry.get("/EF"));
	}
	public String getDescription() {
		return description;
	}
	public boolean isContentVolatile() {
		return contentVolatile;
	}
	public String getFileLocation() {
		return fileLocation;
	}
	public byte[] getContent() throws IOException {
		// The same key precedence as the file location is used, here applied to the embedded
		// stream bytes.
		return embeddedStreams ==  null ? null : resolver.getBytesEntry(embeddedStreams, "/F", resolver.getBytesEntry(embeddedStreams, "/UF",
				resolver.getBytesEntry(embeddedStreams, "/DOS", resolver.getBytesEntry(embeddedStreams, "/Unix", resolver.getBytesEntry(embeddedStreams, "/Mac", (byte[])null)))));
	}
}
