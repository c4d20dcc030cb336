/*
 * Radio group whose allowed values are the union of the appearance state names of all its /Kids
 * widgets; setValue accepts only those names or null.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;
import com.jallavan.pdf.ObjectReference;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AcroRadioButtonGroupField extends AcroButtonField {

	private HashSet possibleValues = new HashSet();

	AcroRadioButtonGroupField(PdfObject f, AcroField p, PdfDocumentImpl doc, String n) throws IOException {
		super(f, p, doc, n);

		List kids = (List)doc.dereferenceValue(f.getAttribute("/Kids"));
		PdfObject _f;
		for(Object kid : kids) {
			_f = doc.loadObject((ObjectReference)kid, false);
			possibleValues.addAll(getAppearanceStates(_f, doc));
		}
	}

	public Set getPossibleValues() { return possibleValues; }

	@Override
	public boolean setValue(String obj) {
		// An unknown value throws before the equality check; a value equal to the current one
		// returns false without calling updateValue.
		if(obj != null && !possibleValues.contains(obj)) {
			throw new IllegalArgumentException("Value [" + obj + "] is not a possible value for the AcroRadioButtonGroupField named [" + getName() + "]");
		} else if(String.valueOf(getValue()).equals(String.valueOf(obj))) {
			return false;
		}
		updateValue(obj);
		return true;
	}

	@Override
	public boolean canChangeValue() { return true; }

}
