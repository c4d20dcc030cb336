/*
 * State shared by all form fields, read once from the field dictionary when the field is built.
 * Flags, value, default value and options fall back to the parent field when missing, so a parent
 * must be fully built before its kids. The full name joins ancestor names with dots. storeValue
 * writes /V back into the dictionary and marks the field changed. The base class refuses updates;
 * subclasses override setValue and canChangeValue.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.AbstractPage;
import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFObjRef;
import com.jallavan.pdf.PDFTextStreamCallback;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;

import java.io.IOException;
import java.util.List;

class FormFieldBase implements AcroFormField {

	private final FormFieldBase parent;
	private final PDFObj dictionary;
	private final String fieldType;

	final int flags;
	private String localName;
	private String fullName;
	private String uiName;
	private String mappingName;
	/**
	 * A List from /V is turned into an Object[] during construction.
	 */
	Object value;
	private Object defaultValue;

	boolean valueChanged = false;
	
	protected final PDFTextStreamCallback callback;

	/**
	 * Raw /Opt list, shared with the parent's list when inherited.
	 */
	List options;

	FormFieldBase(PDFObj fieldDict, FormFieldBase parent,
			PDFTextStreamCallback callback, String fieldType) throws IOException {
		this.callback = callback;
		this.dictionary = fieldDict;
		this.parent = parent;
		this.fieldType = fieldType;
		flags = readFlags(fieldDict, parent, callback);
		localName = (String) callback.resolveObject(fieldDict.getDictEntry("/T"));
		// Built before localName falls back to the parent's name. A kid named "zip" under "addr"
		// gets "addr.zip". A nameless kid gets "addr" as both full and local name, not
		// "addr.addr".
		fullName = buildFullName(parent, localName);
		if (localName == null && parent != null) {
			localName = parent.getLocalName();
		}
		uiName = (String) callback.resolveObject(fieldDict.getDictEntry("/TU"));
		mappingName = (String) callback.resolveObject(fieldDict.getDictEntry("/TM"));
		value = callback.resolveObject(fieldDict.getDictEntry("/V"));
		if (value == null && parent != null) {
			// The parent's value has already gone through the List-to-array step.
			value = parent.getValue();
		}
		// For example, /V [(A) (B)] becomes Object[]{"A","B"}.
		if (value != null && value instanceof List) {
			List value2 = (List) value;
			value = value2.toArray(new Object[value2.size()]);
		}
		defaultValue = callback.resolveObject(fieldDict.getDictEntry("/DV"));
		if (defaultValue == null && parent != null) {
			defaultValue = parent.getDefaultValue();
		}
		options = (List) callback.resolveObject(fieldDict.getDictEntry("/Opt"));
		if (options == null && parent != null) {
			options = parent.options;
		}
	}

	static int readFlags(PDFObj fieldDict, FormFieldBase parent,
			PDFTextStreamCallback callback) throws IOException {
		final Number f = (Number) callback.resolveObject(fieldDict.getDictEntry("/Ff"));
		if (f == null) {
			// A field without its own /Ff inherits its parent's flags, or gets 0 at the root.
			if (parent != null) return parent.getFlags();
			return 0;
		} else {
			return f.intValue();
		}
	}
	
	/**
	 * The number of the page whose /Annots holds this field's widget, or -1 if no page does.
	 */
	public int pageNumber() {
		// A read failure while searching the pages also gives -1.
		try {
			AbstractPage page = callback.findPageWithAnnotation(dictionary);
			return page == null ? -1 : page.getPageNumber();
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * The /Rect of this field's widget, or null if the field has none of its own.
	 */
	public Region bounds() {
		try {
			List r = (List) callback.resolveObject(dictionary.getDictEntry("/Rect"));
			// Only a four-element array builds a Rectangle; its numbers are passed in array order,
			// and each element must already be a Number.
			if (r == null || r.size() != 4) return null;
			return new Rectangle(((Number) r.get(0)).floatValue(), ((Number) r.get(1)).floatValue(),
					((Number) r.get(2)).floatValue(), ((Number) r.get(3)).floatValue());
		} catch (IOException e) {
			return null;
		}
	}

	PDFObj getDictionary() {
		return dictionary;
	}

	/**
	 * Walks up the parent chain and returns the raw entry; callers resolve it.
	 */
	Object getInheritedEntry(String key) {
		Object o = dictionary.getDictEntry(key);
		if (o == null && parent != null) {
			o = parent.getInheritedEntry(key);
		}
		return o;
	}

	private static String buildFullName(FormFieldBase parent, String localName) {
		if (parent == null) {
			// A root field without /T gets a null full name.
			return localName;
		} else if (localName == null) {
			return parent.getFullName();
		}
		return new StringBuffer().append(parent.getFullName()).append('.')
				.append(localName).toString();
	}

	public boolean isReadOnly() {
		return AcroFormImpl.hasFlag(flags, 1);
	}
		
	public Object getDefaultValue() {
		return defaultValue;
	}

	public String getFullName() {
		return fullName;
	}

	public String getLocalName() {
		return localName;
	}

	public String getMappingName() {
		return mappingName;
	}
	
	public String getName() {
		return getLocalName();
	}

	public Object getType() {
		// Checkbox and radio groups extend AcroButtonField, so they report the button type.
		if (this instanceof AcroButtonField) {
			return FIELD_TYPE_BUTTON;
		} else if (this instanceof AcroTextField) {
			return FIELD_TYPE_TEXT;
		} else if (this instanceof AcroChoiceField) {
			return FIELD_TYPE_CHOICE;
		} else if (this instanceof AcroSignatureField) {
			return FIELD_TYPE_SIGNATURE;
		} else {
			return FIELD_TYPE_OTHER;
		}
	}
	
	String describeType() {
		if (this instanceof AcroButtonField) {
			// The subclasses are tested inside the button branch so they get their own labels
			// before the generic "Button".
			if (this instanceof AcroCheckboxField) {
				return "Checkbox";
			} else if (this instanceof AcroRadioButtonGroupField) {
				return "Radio Group";
			} else {
				return "Button";
			}
		} else if (this instanceof AcroTextField) {
			return "Text";
		} else if (this instanceof AcroChoiceField) {
			return "Choice";
		} else if (this instanceof AcroSignatureField) {
			return "Signature";
		} else {
			return new StringBuffer().append("Other (").append(fieldType).append(")").toString();
		}
	}
	
	public boolean setValue(String value) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("PDFTextStream does not support updating "+describeType()+" form fields.");
	}
	
	void storeValue(Object value) {
		// Updates the cached value and the dictionary's /V together. valueChanged stays true even
		// if the original value is stored again later.
		dictionary.setDictEntry("/V", this.value = value);
		valueChanged = true;
	}
	
	public boolean hasValueChanged() {
		return valueChanged;
	}
	
	public boolean canChangeValue() {
		return false;
	}
	
	public String getUIName() {
		return uiName;
	}
	
	public Object getValue() {
		return value;
	}
	
	int getFlags() {
		return flags;
	}
	
}
