/*
 * Holds the objects packed inside one object stream, indexed both by position and by object
 * number. The constructor reads and checks the /N count from the stream dictionary. readObjects
 * must then run over the decoded content to fill the list and map before getObject can return
 * entries. Parsing stops early on an IOException, leaving only the objects read up to that point.
 */
package com.jallavan.pdf;

import com.jallavan.io.ByteSource;
import com.jallavan.pdf.content.ContentStreamProcessor;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ObjectStream {
	static final Log log = LoggingRegistry.getLog(ObjectStream.class);
	private static final boolean debugEnabled = log.isDebugEnabled();

	private final String location;
	private PdfObject dictionary;
	private final int objectCount;

	private final ArrayList objects;
	private final HashMap objectsByNumber = new HashMap();

	public ObjectStream (PdfObject dict, String loc) throws IOException {
		// The /N count must be present and non-negative; zero is accepted and yields a stream with
		// no objects.
		Number n = (Number)dict.getDictionaryValue("/N");
		if (n == null)
			throw new IOException("No object count specified for object stream [" + dict.getReference()
					+ "] (" + loc + ')');
		objectCount = n.intValue();
		if (objectCount < 0)
			throw new IOException("Invalid object count [" + objectCount + "] specified for object stream ["
					+ dict.getReference() + "] (" + loc + ')');
		objects = new ArrayList();
		location = loc;
		this.dictionary = dict;
	}

	public PdfObject getObject (int objNum, int streamIndex) {
		// Tries the given index first and accepts that entry only if its number matches objNum.
		// Otherwise it falls back to lookup by object number, which returns null when absent.
		if (streamIndex < objects.size()) {
			PdfObject tmp = (PdfObject)objects.get(streamIndex);
			if (tmp.getObjectNumber() == objNum)
				return tmp;
		}
		return (PdfObject)objectsByNumber.get(new Integer(objNum));
	}

	@Override
	public String toString () {
		return "ObjectStream[" + objectCount + ", " + dictionary + ']';
	}

	public void readObjects (ByteSource contentSource, ContentStreamProcessor cs) throws IOException {
		cs.startContent(contentSource, null, true);
		cs.attachSink((StreamDecryptor)null);
		ArrayList headers = new ArrayList();
		Object tmp;
		// the header holds an object number and an offset per object; the offset is skipped
		for (int i = 0; i < objectCount; i++) {
			tmp = cs.parseSimpleValue();
			if (!(tmp instanceof Number))
				throw new IOException("Invalid value type [" + tmp + "] in object stream ["
						+ dictionary.getReference() + "] " + "(" + location + ')');
			headers.add(tmp);
			// The second value of each pair is parsed only to advance the parser; it is neither
			// type-checked nor kept.
			tmp = cs.parseSimpleValue();
		}
		try {
			// Values follow the header in the same order, so the i-th parsed value belongs to the
			// i-th header number.
			for (int i = 0; i < objectCount; i++) {
				tmp = cs.parseValue();
				Number header = (Number)headers.get(i);
				PdfObject po = new PdfObject(header.intValue(), 0);
				if (tmp instanceof Map)
					po.setDictionary((Map)tmp);
				else
					po.setValue(tmp);
				objects.add(po);
				objectsByNumber.put(header, po);
			}
		} catch (IOException e) {
			if (debugEnabled)
				log.debug("Could not fully retrieve object stream [" + dictionary.getReference() + "] ("
						+ location + ')', e);
		}
	}

}
