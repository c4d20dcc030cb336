/*
 * Checkbox field whose "on" state name comes from its widget appearance names. "/Off" only records
 * that an off appearance exists. Any other string name becomes checkedValue. Both setValue forms
 * store through storeValue and report whether the value changed.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFTextStreamCallback;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.Iterator;

public class AcroCheckboxField extends AcroButtonField {
	private static final Log log = LoggingRegistry.getLog(AcroCheckboxField.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	
	private String checkedValue = null;
	private boolean hasOffState;
	
	AcroCheckboxField(PDFObj dict, FormFieldBase parent,
			PDFTextStreamCallback callback, String fieldType)
			throws IOException {
		super(dict, parent, callback, fieldType);
		for (Iterator iter = getAppearanceNames(dict, callback).iterator(); iter.hasNext();) {
			Object o = iter.next();
			if (o instanceof String) {
				if (o.equals(AcroButtonField.DEFAULT_UNSELECTED_VALUE)) {
					hasOffState = true;
				} else {
					// If several non-Off names exist, the last one in the set's iteration order
					// wins.
					checkedValue = (String) o;
				}
			} else if (debugEnabled) {
				log.debug("Non-string value found in appearance names list for form field "+dict.getKeyedString()+" ("+callback.getName()+").");
			}
		}
	}


	public String getCheckedValue() {
		return checkedValue;
	}
	
	/**
	 * Checking stores checkedValue unless there is none or it is already the value. Unchecking
	 * stores "/Off" when that appearance exists, otherwise null. For example, an already-null
	 * value with chk false returns false and stores nothing.
	 */
	public boolean setValue(boolean chk) {
		if (chk) {
			if (checkedValue != null && !String.valueOf(getValue()).equals(checkedValue)) {
				storeValue(checkedValue);
				return true;
			}
		} else if (getValue() != null && !getValue().equals(DEFAULT_UNSELECTED_VALUE)) {
			storeValue(hasOffState ? DEFAULT_UNSELECTED_VALUE : null);
			return true;
		}
		return false;
	}
	
	public boolean isChecked() {
		return checkedValue != null && String.valueOf(getValue()).equals(checkedValue);
	}
	
	public boolean setValue(String value) throws IllegalArgumentException {
		// String.valueOf makes null compare equal to null, so setting null on an unset box returns
		// false.
		if (String.valueOf(value).equals(String.valueOf(getValue()))) {
			return false;
		} else if (value == null || value.equals(DEFAULT_UNSELECTED_VALUE) || checkedValue == null || value.equals(checkedValue)) {
			storeValue(value);
			return true;
		} else {
			throw new IllegalArgumentException("Invalid value string ["+value+"] for checkbox ["+getFullName()+"]; must either be null, "+DEFAULT_UNSELECTED_VALUE+", or "+checkedValue);
		}
	}
	
	public boolean canChangeValue() {
		return true;
	}
		
}
