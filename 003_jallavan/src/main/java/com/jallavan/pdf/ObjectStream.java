/*
 * Holds the objects packed into one compressed PDF object stream. The constructor takes the object
 * count from the holder's /N entry. parse then reads the header numbers and the object bodies into
 * a list and an id map. getObject only finds objects after parse has run.
 */
package com.jallavan.pdf;

import com.jallavan.io.BackupInputStream;
import com.jallavan.pdf.parser.PDFParser;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ObjectStream {
	
	private PDFObj holder;
	/**
	 * Number of header pairs parse reads. A missing or negative /N is rejected, and zero yields an
	 * empty stream.
	 */
	private final int count;
	/**
	 * Objects in stream order. objectsById maps each object number to the same PDFObj; a repeated
	 * number keeps both list entries, but the map holds the later one.
	 */
	private final ArrayList objects;
	private final HashMap objectsById = new HashMap();
	private final String source;
	
	public ObjectStream(final PDFObj holder, final String source) throws IOException {
		final Number n = (Number)holder.getDictEntry("/N");
		if (n == null) {
			throw new IOException(new StringBuffer().append("No object count specified for object stream [").append(holder.getKeyedString()).append("] (").append(source).append(')').toString());
		}
		if (n.intValue() < 0) {
			throw new IOException(new StringBuffer().append("Invalid object count [").append(n).append("] specified for object stream [").append(holder.getKeyedString()).append("] (").append(source).append(')').toString());
		}
		this.count = n.intValue();
		objects = new ArrayList();
		this.source = source;
		this.holder = holder;
	}
	
	/**
	 * Tries list position offset first and accepts it only when its id matches. Otherwise, or when
	 * offset is out of range, it falls back to the id map and returns null for an id that was
	 * never parsed.
	 */
	public PDFObj getObject(final int id, final int offset) {
		if (offset >= 0 && offset < objects.size()) {
			final PDFObj obj = (PDFObj)objects.get(offset);
			if (obj.getId() == id) {
				return obj;
			}
		}
		
		return (PDFObj)objectsById.get(new Integer(id));
	}
	
	public String toString() {
		return new StringBuffer().append("ObjectStream[").append(count).append(", ").append(this.holder).append(']').toString();
	}
	
	/**
	 * The header holds count pairs of object number and position, and only the numbers are kept.
	 * One body value is then read per number in header order: a Map becomes the object's
	 * dictionary and anything else its content.
	 */
	public void parse(final BackupInputStream in, final PDFParser parser) throws IOException, ParseException {
		parser.reset(in, null, true);
		final ArrayList ids = new ArrayList();
		for (int i = 0; i < count; ++i) {
			final Object o = parser.value();
			if (!(o instanceof Number)) {
				throw new ParseException(new StringBuffer().append("Invalid value type [").append(o).append("] in object stream [").append(holder.getKeyedString()).append("] (").append(source).append(')').toString(), 0);
			}
			ids.add(o);
			// skip the offset that follows each object number
			parser.value();
		}
		for (int i = 0; i < ids.size(); ++i) {
			final Object o = parser.dictOrValue();
			final Number id = (Number)ids.get(i);
			final PDFObj obj = new PDFObj(id.intValue(), 0);
			if (o instanceof Map) {
				obj.setDictionary((Map)o);
			}
			else {
				obj.setContent(o);
			}
			objects.add(obj);
			objectsById.put(id, obj);
		}
	}
}
