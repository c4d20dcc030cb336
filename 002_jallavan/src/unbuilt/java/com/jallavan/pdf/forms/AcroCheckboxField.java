/*
 * Checkbox field that learns its checked state name from its appearance states and accepts only
 * that name, "/Off" or null as a value.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.Set;

public class AcroCheckboxField extends AcroButtonField {
	
	private static final Log log = LoggingRegistry.getLog(AcroCheckboxField.class);
	private static final boolean debugEnabled = log.isDebugEnabled();

	private String checkedValue = null;
	private boolean offSelected;
	
	AcroCheckboxField(PdfObject f, AcroField p, PdfDocumentImpl doc, String n) throws IOException {
		super(f, p, doc, n);
		// "/Off" records that an off state exists; any other string becomes checkedValue, so with
		// several such names the last one the set yields wins.
		Set as = getAppearanceStates(f, doc);
		for(Object o : as) {
			if(!(o instanceof String)) {
				if(debugEnabled) {
					log.debug("Non-string value found in appearance names list for form field " + f.getReference() + " (" + doc.getName() + ").");
				}
				continue;
			} else if(o.equals(DEFAULT_UNSELECTED_VALUE)) {
				offSelected = true;
			} else {
				checkedValue = (String)o;
			}
		}
		// When the field dictionary is also its widget annotation and has no value, the current
		// appearance state /AS stands in for it.
		if(value == null && String.valueOf(f.getAttribute("/Type")).equals("/Annot")) {
			Object as2 = f.getAttribute("/AS");
			if(as2 instanceof String) value = (String)as2;
		}
	}
	
	public String getCheckedValue() { return checkedValue; }
	
	/**
	 * Returns false when nothing changes, including checking a box whose checked name is unknown;
	 * unchecking writes "/Off" only if that state exists, otherwise null.
	 */
	public boolean setValue(boolean checked) {
		if(checked) {
			if(checkedValue != null && !String.valueOf(getValue()).equals(checkedValue)) {
				updateValue(checkedValue);
				return true;
			}
		} else {
			if(getValue() != null && !getValue().equals(DEFAULT_UNSELECTED_VALUE)) {
				updateValue(offSelected ? DEFAULT_UNSELECTED_VALUE : null);
				return true;
			}
		}
		return false;
	}

	public boolean isChecked() {
		return checkedValue != null && String.valueOf(getValue()).equals(checkedValue);
	}

	@Override
	public boolean setValue(String val) {
		if(String.valueOf(val).equals(String.valueOf(getValue()))) return false;
		if(val != null && !val.equals(DEFAULT_UNSELECTED_VALUE) && checkedValue != null && !val.equals(checkedValue)) {
			throw new IllegalArgumentException("Invalid value string [" + val + "] for checkbox [" + getFullName() + "]; must either be null, " + DEFAULT_UNSELECTED_VALUE + ", or " + checkedValue);
		}
		updateValue(val);
		return true;
	}
	
	@Override
	public boolean canChangeValue() { return true; }

}
