/*
 * Text field that reads its rich-text value and maximum length once at construction and accepts
 * any non-null string as a new value.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;

import java.io.IOException;

public class AcroTextField extends AcroField {

	private final String richTextValue;
	private final int maxLength;

	AcroTextField(PdfObject f, AcroField p, PdfDocumentImpl doc, String n) throws IOException {
		super(f, p, doc, n);
		richTextValue = (String)doc.dereferenceValue(getAttribute("/RV"));
		Integer _maxLength = (Integer)doc.dereferenceValue(getAttribute("/MaxLen"));
		// getMaxLength returns -1 when the field sets no /MaxLen; setValue does not enforce this
		// length.
		maxLength = _maxLength == null ? -1 : _maxLength.intValue();
	}
	
	@Override
	public boolean setValue(String val) {
		// Null is rejected with IllegalArgumentException; a string equal to the current value
		// returns false without calling updateValue.
		if(val != null) {
			if(String.valueOf(getValue()).equals(val)) return false;
			updateValue(val);
			return true;
		} else throw new IllegalArgumentException("AcroTextField.setValue() cannot accept a null argument.");
	}
	
	@Override
	public boolean canChangeValue() { return true; }
	public int getMaxLength() { return maxLength; }
	public String getRichTextValue() { return richTextValue; }
	/**
	 * Flag positions: 13 multiline, 14 password, 21 file selection, 26 rich text.
	 */
	public boolean isMultiline() { return FieldFlags.isSet(flags, 13); }
	public boolean isPasswordEntry() { return FieldFlags.isSet(flags, 14); }
	public boolean isFileSelection() { return FieldFlags.isSet(flags, 21); }
	public boolean hasRichTextValue() { return FieldFlags.isSet(flags, 26); }

}
