/*
 * Radio-button group whose allowed values are the union of the appearance names of all its child
 * widgets. setValue accepts only those names or null, and stores through the base class.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFObjRef;
import com.jallavan.pdf.PDFTextStreamCallback;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AcroRadioButtonGroupField extends AcroButtonField  {

	private HashSet possibleValues = new HashSet();
	
	AcroRadioButtonGroupField(PDFObj dict, FormFieldBase parent,
			PDFTextStreamCallback callback, String fieldType)
			throws IOException {
		super(dict, parent, callback, fieldType);
		// Needs a /Kids list whose entries are object references; each one is loaded to read its
		// appearance names.
		List kids = (List) callback.resolveObject(dict.getDictEntry("/Kids"));
		for (int i = 0, c = kids.size(); i < c; i++) {
			PDFObj kid = callback.getObj((PDFObjRef) kids.get(i), false);
			possibleValues.addAll(getAppearanceNames(kid, callback));
		}
	}
	
	public Set getPossibleValues() {
		return possibleValues;
	}
	
	public boolean setValue(String v) throws IllegalArgumentException {
		if (v == null || possibleValues.contains(v)) {
			// Compared as strings, so null against an unset value counts as unchanged.
			if (String.valueOf(getValue()).equals(String.valueOf(v))) {
				return false;
			}
			storeValue(v);
			return true;
		} else {
			throw new IllegalArgumentException("Value ["+v+"] is not a possible value for the AcroRadioButtonGroupField named ["+
					getName()+"]");
		}
	}
	
	public boolean canChangeValue() {
		return true;
	}

}
