/*
 * Button form field. When an options list exists, it turns a stored value such as "/2" into an
 * export value by indexing into that list. The button kind comes from the field flags.
 * getAppearanceNames reads the names in a widget's normal appearance dictionary, which the
 * checkbox and radio-group subclasses use to learn their states.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFTextStreamCallback;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AcroButtonField extends FormFieldBase {
	private static final Log log = LoggingRegistry.getLog(AcroButtonField.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	
	public static final String DEFAULT_UNSELECTED_VALUE = "/Off";
	
	public static final int BUTTON_TYPE_PUSHBUTTON = 1;
	public static final int BUTTON_TYPE_CHECKBOX = 2;
	public static final int BUTTON_TYPE_RADIO_GROUP = 4;
	
	/**
	 * Field initializers run after the superclass constructor, so this holds the options list that
	 * constructor found, its own or the parent's.
	 */
	final List exportValues = options;
	String exportValue;

	AcroButtonField(PDFObj dict, FormFieldBase parent,
			PDFTextStreamCallback callback, String fieldType) throws IOException {
		super(dict, parent, callback, fieldType);
		if (exportValues == null) {
			exportValue = null;
		} else {
			// With options ["Yes","No"], value "/1" parses to 1 and gives exportValue "No". "/5"
			// is out of range and is logged at info level. "/On" fails to parse and is logged at
			// debug level. A value without a leading slash is logged at info level. In each
			// failing case exportValue stays null.
			Object v = getValue();
			if (v != null) {
				String val = String.valueOf(v);
				if (val.length() > 1 && val.charAt(0) == '/') {
					try {
						int i = Integer.parseInt(val.substring(1));
						if (i < exportValues.size()) {
							exportValue = String.valueOf(exportValues.get(i));
						} else {
							log.info("Out-of-range value for button field at "+dict.getKeyedString()+": ["+val+"] ("+callback.getName()+')');
						}
					} catch (final NumberFormatException e) {
						if (debugEnabled) log.debug("Invalid value for button field at "+dict.getKeyedString()+": ["+val+"] ("+callback.getName()+')');
					}
				} else {
					log.info("Cannot determine export value for button field at "+dict.getKeyedString()+": ["+val+"] ("+callback.getName()+')');
				}
			}
		}
	}
	
	/**
	 * Follows /AP then /N through the callback and returns that map's key set. If either entry is
	 * missing or not a map, it returns a new empty set.
	 */
	static Set getAppearanceNames(PDFObj dict, PDFTextStreamCallback callback) throws IOException {
		Object appearance = callback.resolveMap(dict.getDictEntry("/AP"));
		if (appearance != null && appearance instanceof Map) {
			appearance = callback.resolveMap(((Map) appearance).get("/N"));
			if (appearance != null && appearance instanceof Map) {
				return ((Map) appearance).keySet();
			}
		}
		return new HashSet();
	}
	
	public List getExportValues() {
		return exportValues;
	}
	
	public String getExportValue() {
		return exportValue;
	}
	
	public int getButtonType() {
		return flagsToButtonType(flags);
	}

	/**
	 * Flag 16 is tested first, so flags with both 16 and 17 set give a radio group. If neither
	 * flag is set, the result is checkbox.
	 */
	static int flagsToButtonType(int flags) {
		if (AcroFormImpl.hasFlag(flags, 16)) {
			return BUTTON_TYPE_RADIO_GROUP;
		} else if (AcroFormImpl.hasFlag(flags, 17)) {
			return BUTTON_TYPE_PUSHBUTTON;
		} else {
			return BUTTON_TYPE_CHECKBOX;
		}
	}
	
	public Object getValue() {
		return super.getValue();
	}
}
