/*
 * Builds one interactive-form field from its field dictionary, reading bounds, page, flags, names,
 * value, default value and options once in the constructor. Flags, value, default value, options
 * and a missing local name fall back to the parent field passed in, so a parent has to be fully
 * constructed before any of its children. The type queries pick a label from the runtime subclass.
 * At this level setValue always throws and canChangeValue is false, while assignValue writes /V
 * back into the dictionary and marks the field as changed.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PdfDocument;
import com.jallavan.pdf.PdfObject;
import com.jallavan.pdf.ObjectRef;
import com.jallavan.pdf.annot.AnnotationBounds;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;

import java.io.IOException;
import java.util.List;

class FormFieldBase implements AcroFormField {

	private final FormFieldBase parent;
	private final PdfObject dictionary;
	private final String subtype;
	final int flags;

	private String localName;
	private String fullName;
	private String uiName;
	private String mappingName;
	Object value;
	private Object defaultValue;
	/**
	 * Holds -1 when the dictionary has no /P entry, otherwise the number the document resolves for
	 * that page reference.
	 */
	int pageIndex;
	Rectangle bounds;
	/**
	 * Only assignValue sets this, so it stays false for fields that were never written to.
	 */
	boolean valueChanged = false;
	final PdfDocument resolver;
	List options;

	FormFieldBase(final PdfObject dictionary, final FormFieldBase parent,
			final PdfDocument resolver, final String subtype) throws IOException {
		this.resolver = resolver;
		this.dictionary = dictionary;
		this.parent = parent;
		this.subtype = subtype;

		this.bounds = AnnotationBounds.read(dictionary.getValue(), resolver);
		// A present /P is cast straight to ObjectRef, so it is expected to be an indirect
		// reference rather than a direct dictionary.
		final ObjectRef pageRef = (ObjectRef)dictionary.get("/P");
		if (pageRef == null) {
			this.pageIndex = -1;
		} else {
			this.pageIndex = resolver.findPageNumber(pageRef);
		}

		flags = readFlags(dictionary, parent, resolver);
		localName = (String)resolver.resolveObject(dictionary.get("/T"));
		// The full name is computed before localName falls back to the parent's, so a child
		// without /T gets the parent's full name unchanged. For example, parent "form.address"
		// with child "street" gives "form.address.street", and a nameless child gives
		// "form.address".
		this.fullName = joinName(parent, localName);

		if (localName == null && parent != null) {
			localName = parent.getLocalName();
		}

		this.uiName = (String)resolver.resolveObject(dictionary.get("/TU"));
		this.mappingName = (String)resolver.resolveObject(dictionary.get("/TM"));

		final Object rawValue = dictionary.get("/V");
		this.value = resolver.resolveObject(rawValue);

		// An absent or unresolvable /V is inherited from the parent, which has already applied the
		// same fallback up its own chain.
		if (this.value == null && parent != null) {
			this.value = parent.getValue();
		}

		// For signature fields only, a /V reference that resolved to null is loaded directly, and
		// the loaded object's raw value is used instead.
		if (this.value == null && this instanceof AcroSignatureField) {
			if (rawValue instanceof ObjectRef) {
				final PdfObject obj = resolver.loadObject((ObjectRef)rawValue, false);
				if (obj != null) {
					this.value = obj.getValue();
				}
			}
		}

		// Array-valued entries, such as several selected options, are handed out as Object[]
		// instead of a List.
		if (this.value != null) if (this.value instanceof List) {
			final List list = (List)this.value;
			this.value = list.toArray(new Object[list.size()]);
		}

		this.defaultValue = resolver.resolveObject(dictionary.get("/DV"));

		if (defaultValue == null && parent != null) {
			this.defaultValue = parent.getDefaultValue();
		}

		this.options = (List)resolver.resolveObject(dictionary.get("/Opt"));
		if (options == null && parent != null) {
			// The child shares the parent's List instance rather than a copy, so a change made
			// through either field is seen by both.
			options = parent.options;
		}
	}

	/**
	 * Returns the /Ff bits of this dictionary. When /Ff is absent, returns the parent's flags, or 0
	 * if there is no parent.
	 */
	static int readFlags(final PdfObject dict, final FormFieldBase parent,
			final PdfDocument resolver) throws IOException {
		// An /Ff entry that is not a number fails this cast with ClassCastException, while an
		// absent entry resolves to null and takes the fallback.
		final Number f = (Number)resolver.resolveObject(dict.get("/Ff"));
		if (f == null) {
			if (parent != null) {
				return parent.getFlags();
			}
			return 0;
		}

		return f.intValue();
	}

	PdfObject getDictionary() {
		return dictionary;
	}

	/**
	 * Walks up the ancestor chain until some dictionary has the key, returning the raw unresolved
	 * entry, or null if no ancestor has it.
	 */
	Object lookupAttribute(final String key) {
		Object v = dictionary.get(key);
		if (v == null && parent != null) {
			v = parent.lookupAttribute(key);
		}
		return v;
	}

	private static String joinName(final FormFieldBase parent, final String name) {
		if (parent == null) {
			return name;
		}
		if (name == null) {
			return parent.getFullName();
		} else {
			return parent.getFullName() + '.' + name;
		}
	}


	public Region bounds() {
		return bounds;
	}

	public int pageNumber() {
		return pageIndex;
	}

	public boolean isReadOnly() {
		// Tests bit 1 of the /Ff value through FieldFlags, using the inherited flags when this
		// dictionary has none.
		return FieldFlags.isBitSet(flags, 1);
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
		if (this instanceof AcroButtonField) {
			return FIELD_TYPE_BUTTON;
		} else if (this instanceof AcroTextField) {
			return FIELD_TYPE_TEXT;
		} else if (this instanceof AcroChoiceField) {
			return FIELD_TYPE_CHOICE;
		} else if (this instanceof AcroSignatureField) {
			return FIELD_TYPE_SIGNATURE;
		}
		return FIELD_TYPE_OTHER;
	}

	String describeType() {
		if (this instanceof AcroButtonField) {
			// Checkbox and radio group are only reported for fields that also pass the button test
			// above, and anything else is reported as a plain button.
			if (this instanceof AcroCheckboxField) {
				return "Checkbox";
			}
			if (this instanceof AcroRadioButtonGroupField) {
				return "Radio Group";
			}
			return "Button";
		}
		if (this instanceof AcroTextField) {
			return "Text";
		}
		if (this instanceof AcroChoiceField) {
			return "Choice";
		}
		if (this instanceof AcroSignatureField) {
			return "Signature";
		}
		return "Other (" + subtype + ")";
	}

	public boolean setValue(final String value) {
		throw new UnsupportedOperationException(
				"PDFxStream does not support updating "
						+ describeType() + " form fields.");
	}

	void assignValue(final Object value) {
		// The same object becomes both the cached value and the dictionary's /V, so getValue and
		// the dictionary stay in step.
		dictionary.put("/V", this.value = value);
		this.valueChanged = true;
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
