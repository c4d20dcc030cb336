/*
 * Choice field, as a list or combo box. It builds lookup maps from /Opt and checks new values
 * against them. Multiple values are allowed only with flag 22. A free-text single value is allowed
 * only when the field is editable.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFTextStreamCallback;
import com.jallavan.util.MiscUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AcroChoiceField extends FormFieldBase {
	
	public static final int CHOICE_TYPE_COMBO = 1;
	public static final int CHOICE_TYPE_LIST = 2;
	
	private final HashMap displayValues = new HashMap();
	private final HashMap exportValues = new HashMap();
	private final HashMap optionIndexes = new HashMap();
	
	AcroChoiceField(PDFObj dict, FormFieldBase parent,
			PDFTextStreamCallback callback, String fieldType)
			throws IOException {
		super(dict, parent, callback, fieldType);
		// Read straight from this field's dictionary, not through the callback and not from a
		// parent.
		List l = (List) dict.getDictEntry("/Opt");
		for (int i = 0, c = (l == null ? 0 : l.size()); i < c; i++) {
			// A pair entry such as ["CA","California"] at index 3 gives displayValues
			// CA→California, exportValues California→CA and optionIndexes CA→3. A plain entry maps
			// to itself. A repeated key keeps the later entry.
			if (l.get(i) instanceof List) {
				List l2 = (List) l.get(i);
				displayValues.put(l2.get(0), l2.get(1));
				exportValues.put(l2.get(1), l2.get(0));
				optionIndexes.put(l2.get(0), new Integer(i));
			} else {
				displayValues.put(l.get(i), l.get(i));
				exportValues.put(l.get(i), l.get(i));
				optionIndexes.put(l.get(i), new Integer(i));
			}
		}
	}
	
	/**
	 * Null when choice is not a first element of any option.
	 */
	Integer indexOf(String choice) {
		return (Integer) optionIndexes.get(choice);
	}
	
	public boolean setValue(String value) throws IllegalArgumentException {
		return applyValue(value);
	}
	
	public boolean setValue(String[] value) throws IllegalArgumentException {
		return applyValue(value);
	}
	
	private boolean applyValue(Object value) throws IllegalArgumentException {
		Object old = getValue();
		// Returns false only when both the new and the old value are null.
		if (value == null && value == old) return false;
		// Unchanged strings, or lists or arrays that MiscUtilities.setsEqual reports equal, return
		// false without storing.
		if (value instanceof String && old instanceof String) {
			if (value.equals(old)) {
				return false;
			}
		} else if ((value instanceof List || value instanceof Object[]) &&
				(old instanceof List || old instanceof Object[]) &&
				MiscUtilities.setsEqual(value, old)) {
			return false;
		}
		// A null value skips validation and clears /V.
		if (value != null) {
			List l = null;
			if (value instanceof List || value instanceof Object[]) {
				if (allowsMultipleChoices()) {
					if (value instanceof Object[]) {
						// An array is copied into an ArrayList, so a stored multi-value is always
						// a List.
						l = new ArrayList(Arrays.asList((Object[]) value));
						value = l;
					} else {
						l = (List) value;
					}
					for (Iterator iter = l.iterator(); iter.hasNext();) {
						Object o = iter.next();
						if (o == null) {
							throw new IllegalArgumentException("Array or list provided to AcroChoiceField.setValue() contains null value.");
						} else if (o instanceof String) {
							// Each item must be a key of displayValues, even in an editable field.
							if (!displayValues.containsKey(o)) {
								throw new IllegalArgumentException("Array or List argument provided to AcroChoiceField.setValue() contains value not found in available options; field [" +
										getName()+"].");
							}
						} else {
							throw new IllegalArgumentException("Array or list provided to AcroChoiceField.setValue() contains non-String ["+o.getClass().getName()+"].");
						}
					}
				} else {
					throw new IllegalArgumentException("Array or List argument provided to AcroChoiceField.setValue(); field ["+getName()+"] does not allow multiple values.");
				}
			} else if (value instanceof String) {
				// A single string passes if the field is editable or the string is a displayValues
				// key.
				if (!isEditable() && !displayValues.containsKey(value)) {
					throw new IllegalArgumentException("String argument provided to AcroChoiceField.setValue() is not in available options; field ["+
							getName()+"] is not editable, does not allow custom values.");
				}
			} else {
				throw new IllegalArgumentException("Argument provided to AcroChoiceField.setValue() is not a String, list, or array.");
			}
		}
		storeValue(value);
		return true;
	}
	
	public boolean canChangeValue() {
		return true;
	}
	
	/**
	 * Looks up by the first element of an option pair.
	 */
	public String getDisplayValue(String exportOrDisplayValue) {
		return (String) displayValues.get(exportOrDisplayValue);
	}
	

	/**
	 * Looks up by the second element of an option pair.
	 */
	public String getExportValue(String exportOrDisplayValue) {
		return (String) exportValues.get(exportOrDisplayValue);
	}
	
	public Map getOptions() {
		// A copy, so callers cannot change the option map.
		return new HashMap(displayValues);
	}
	
	public boolean isEditable() {
		return AcroFormImpl.hasFlag(flags, 19);
	}
	
	public int getWidgetType() {
		// Flag 18 set means combo box; otherwise list.
		return AcroFormImpl.hasFlag(flags, 18) ?
				CHOICE_TYPE_COMBO : CHOICE_TYPE_LIST;
	}
	
	public boolean allowsMultipleChoices() {
		return AcroFormImpl.hasFlag(flags, 22);
	}
}
