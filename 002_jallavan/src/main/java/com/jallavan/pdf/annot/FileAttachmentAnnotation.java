package com.jallavan.pdf.annot;

import com.jallavan.pdf.EmbeddedFile;
import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.Map;

public class FileAttachmentAnnotation extends BaseAnnotation {
	private static final Log log = LoggingRegistry.getLog(FileAttachmentAnnotation.class);
    private static final boolean debugEnabled2 = log.isDebugEnabled();

	private String iconName;
	private String title;
	private EmbeddedFile attachment;

	/**
	 * /Name defaults to PushPin and /T to null. Without a usable /FS dictionary the attachment
	 * stays null, a debug message is logged, and initialization still continues into the base
	 * class.
	 */
	@Override
	boolean initialize(Map dict, PdfObject merged, PdfDocumentImpl doc) 
	throws IOException {
		iconName = doc.getStringEntry(merged, "/Name", "PushPin");
		title = doc.getStringEntry(merged, "/T", null);
		Map fsDict = doc.dereferenceDict(merged.getAttribute("/FS"));
		if (fsDict == null) {
			log.debug("No usable /FS found in " + 
					merged.getReference() + " (" + doc.getName() + ')');
		} else {
			attachment = doc.createEmbeddedFile(fsDict);
		}
		
		return super.initialize(dict, merged, doc);
	}

	public String getIconName() {
		return iconName;
	}
	public String getTitle() {
		return title;
	}

	public EmbeddedFile getAttachment() {
		return attachment;
	}
}
