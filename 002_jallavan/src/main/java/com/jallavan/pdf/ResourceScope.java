/*
 * Name tables for fonts, dictionaries and encodings, chained to an optional parent. A name missing
 * here is looked up outward until a scope with no parent is reached.
 */
package com.jallavan.pdf;

import java.util.HashMap;

public class ResourceScope {
	private HashMap<String, EmptyGlyph> fonts = new HashMap<>();
	private HashMap<String, PdfObject> dictionaries = new HashMap<>();
	private HashMap<String, ColorSpace> encodings = new HashMap<>();

	private final ResourceScope parent;

	public ResourceScope(ResourceScope parent) {
		this.parent = parent;
	}

	void putFont(String name, EmptyGlyph font) {
		// A null stored under a name counts as absent, so lookups fall through to the parent.
		fonts.put(name, font);
	}

	void putDictionary(String name, PdfObject dict) {
		dictionaries.put(name, dict);
	}

	void putEncoding(String name, ColorSpace encoding) {
		encodings.put(name, encoding);
	}

	public ColorSpace getEncoding(String name) {
		ColorSpace value = encodings.get(name);
		if (value == null) {
			if (parent != null) {
				value = parent.getEncoding(name);
			} else {
				// Only encodings have a final fallback, the shared ColorSpace.byName table; fonts
				// and dictionaries return null when no scope holds the name.
				value = ColorSpace.byName.get(name);
			}
		}
		return value;
	}

	public EmptyGlyph getFont(String name) {
		EmptyGlyph value = fonts.get(name);
		if ((value == null) && (parent != null)) {
			value = parent.getFont(name);
		}
		return value;
	}

	public PdfObject getDictionary(String name) {
		PdfObject value = dictionaries.get(name);
		if ((value == null) && (parent != null)) {
			value = parent.getDictionary(name);
		}
		return value;
	}
}
