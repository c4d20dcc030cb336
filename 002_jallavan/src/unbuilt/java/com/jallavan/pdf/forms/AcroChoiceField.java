/*
 * Choice field (combo box or list) that indexes its /Opt entries so values can be checked and
 * translated between export and display forms. Both setValue overloads funnel into applyValue,
 * which skips unchanged values, validates against the option table and the field flags, and hands
 * the result to updateValue.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;
import com.jallavan.util.MiscUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcroChoiceField extends AcroField {

	public static final int CHOICE_TYPE_COMBO = 1;
	public static final int CHOICE_TYPE_LIST = 1<<1;

	/**
	 * displayValues maps the first element of each two-element /Opt entry to the second,
	 * exportValues maps the second back to the first, and indices maps the first to its position
	 * in /Opt.
	 */
	private final HashMap displayValues;
	private final HashMap exportValues;
	private final HashMap indices;

	AcroChoiceField(PdfObject f, AcroField p, PdfDocumentImpl doc, String n) throws IOException {
		super(f, p, doc, n);
		displayValues = new HashMap();
		exportValues = new HashMap();
		indices = new HashMap();

		List opts = (List)f.getAttribute("/Opt");
		if(opts != null) {
			int sz = opts.size();
			for(int i = 0; i < sz; i++) {
				// An entry ["US", "United States"] at position 0 yields displayValues US to United
				// States, exportValues United States to US and indices US to 0; a plain string
				// entry maps to itself in all three.
				if(opts.get(i) instanceof List) {
					List cur = (List)opts.get(i);
					displayValues.put(cur.get(0), cur.get(1));
					exportValues.put(cur.get(1), cur.get(0));
					indices.put(cur.get(0), new Integer(i));
				} else {
					displayValues.put(opts.get(i), opts.get(i));
					exportValues.put(opts.get(i), opts.get(i));
					indices.put(opts.get(i), new Integer(i));
				}
			}
		}
	}

	Integer optionIndex(String optStr) {
		return (Integer)indices.get(optStr);
	}

	@Override
	public boolean setValue(String val) {
		return applyValue(val);
	}

	public boolean setValue(String[] val) {
		return applyValue(val);
	}

	private boolean applyValue(Object val) {
		Object cfx = getValue();

		// Both null, equal strings, or two multi-value forms that MiscUtilities.setsEqual reports
		// as equal count as no change and return false; mixed forms, such as a String against a
		// List, always go on to update.
		if(val == null && val == cfx) return false;
		if(val instanceof String && cfx instanceof String) {
			if(val.equals(cfx)) return false;
		} else if((val instanceof List || val instanceof Object[]) && (cfx instanceof List || cfx instanceof Object[])) {
			if(MiscUtilities.setsEqual(val, cfx)) return false;
		}
		if(val != null) {
			if(val instanceof List || val instanceof Object[]) {
				if(!allowsMultipleChoices()) {
					throw new IllegalArgumentException("Array or List argument provided to AcroChoiceField.setValue(); field [" + getName() + "] does not allow multiple values.");
				}
				List vl;
				if(val instanceof Object[]) {
					// Arrays are copied into an ArrayList, so updateValue receives a List for
					// every multi-value call.
					vl = new ArrayList(Arrays.asList((Object[])val));
					val = vl;
				} else {
					vl = (List)val;
				}
				for(Object o : vl) {
					if(o == null) {
						throw new IllegalArgumentException("Array or list provided to AcroChoiceField.setValue() contains null value.");
					}
					if(!(o instanceof String)) {
						throw new IllegalArgumentException("Array or list provided to AcroChoiceField.setValue() contains non-String [" + o.getClass().getName() + "].");
					}
					// Each chosen value must be a key of displayValues, that is, the first element
					// of an /Opt entry.
					if(!displayValues.containsKey(o)) {
						throw new IllegalArgumentException("Array or List argument provided to AcroChoiceField.setValue() contains value not found in available options; field [" + getName() + "].");
					}
				}
			} else if(val instanceof String) {
				// A single string outside the options is allowed only when the editable flag at
				// position 19 is set.
				if(!(isEditable() || displayValues.containsKey(val))) {
					throw new IllegalArgumentException("String argument provided to AcroChoiceField.setValue() is not in available options; field [" + getName() + "] is not editable, does not allow custom values.");
				}
			} else {
				throw new IllegalArgumentException("Argument provided to AcroChoiceField.setValue() is not a String, list, or array.");
			}
		}
		updateValue(val);
		return true;
	}

	@Override
	public boolean canChangeValue() { return true; }

	public String getDisplayValue(String exportedValue) {
		return (String)displayValues.get(exportedValue);
	}

	public String getExportValue(String displayValue) {
		return (String)exportValues.get(displayValue);
	}

	/**
	 * Returns a copy, so callers cannot alter the option table.
	 */
	public java.util.Map getOptions() {
		return new HashMap(displayValues);
	}

	public boolean isEditable() { return FieldFlags.isSet(flags, 19); }
	public int getWidgetType() { return FieldFlags.isSet(flags, 18) ? CHOICE_TYPE_COMBO : CHOICE_TYPE_LIST; }
	public boolean allowsMultipleChoices() { return FieldFlags.isSet(flags, 22); }

}
