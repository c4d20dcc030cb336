/*
 * Reads three fields from a file-attachment annotation's dictionary, then hands the rest to the
 * base class's parseAttributes. The fields are the icon name, the title and an EmbeddedFile built
 * from the /FS file specification.
 */
package com.jallavan.pdf.annot;

import com.jallavan.pdf.EmbeddedFile;
import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFTextStreamCallback;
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

	@Override
	boolean parseAttributes(Map dict, PDFObj merged, PDFTextStreamCallback doc) 
	throws IOException {
		// A missing /Name gives the default icon name PushPin, while a missing /T leaves the title
		// null.
		iconName = doc.getString(dict, "/Name", "PushPin");
		title = doc.getString(dict, "/T", null);
		// When /FS does not resolve to a map, the attachment stays null and only a debug message
		// is logged, so parsing continues.
		Map fsDict = doc.resolveMap(dict.get("/FS"));
		if (fsDict == null) {
			log.debug("No usable /FS found in " + 
					merged.getKeyedString() + " (" + doc.getName() + ')');
		} else {
			attachment = doc.createEmbeddedFile(fsDict);
		}
		
		// The base class's result is returned unchanged, so a missing attachment does not by
		// itself make this method report failure.
		return super.parseAttributes(dict, merged, doc);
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
