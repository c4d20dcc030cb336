/*
 * Text field that also reads a rich-text value and a maximum length, each taken from the field or
 * the nearest ancestor that has it. Its flags report multiline, password, file-selection and
 * rich-text modes.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFTextStreamCallback;

import java.io.IOException;

public class AcroTextField extends FormFieldBase {

	private final String richTextValue;
	private final int maxLength;
	
	AcroTextField(PDFObj dict, FormFieldBase parent, PDFTextStreamCallback callback, String fieldType) throws IOException {
		super(dict, parent, callback, fieldType);
		richTextValue = (String) callback.resolveObject(getInheritedEntry("/RV"));
		Integer l = (Integer) callback.resolveObject(getInheritedEntry("/MaxLen"));
		// -1 when no /MaxLen exists on the field or any ancestor.
		maxLength = l == null ? -1 : l.intValue();
	}
	
	/**
	 * Null is rejected. maxLength is not enforced here. The comparison uses the raw value, but the
	 * stored value is munged first when the callback asks for that.
	 */
	public boolean setValue(String value) throws IllegalArgumentException {
		if (value != null) {
			if (String.valueOf(getValue()).equals(value)) {
				return false;
			} else {
				storeValue(callback.mungeStrings() ? (Object) callback.mungeString(value) : (Object) value);
				return true;
			}
		} else {
			throw new IllegalArgumentException("AcroTextField.setValue() cannot accept a null argument.");
		}
	}
	
	public boolean canChangeValue() {
		return true;
	}
	
	public int getMaxLength() {
		return maxLength;
	}
	
	public String getRichTextValue() {
		return richTextValue;
	}
	
	public boolean isMultiline() {
		return AcroFormImpl.hasFlag(flags, 13);
	}
	
	public boolean isPasswordEntry() {
		return AcroFormImpl.hasFlag(flags, 14);
	}
	
	public boolean isFileSelection() {
		return AcroFormImpl.hasFlag(flags, 21);
	}
	
	public boolean hasRichTextValue() {
		return AcroFormImpl.hasFlag(flags, 26);
	}

}
