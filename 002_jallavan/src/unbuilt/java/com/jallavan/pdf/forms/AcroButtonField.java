/*
 * Base for push buttons, checkboxes and radio groups. It takes the field's option list as export
 * values and, when the current value is a slash followed by an index, resolves that index to an
 * export value. Subclasses use getAppearanceStates to learn which state names a widget's normal
 * appearance defines.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AcroButtonField extends AcroField {

	private static final Log log = LoggingRegistry.getLog(AcroButtonField.class);
	private static final boolean debugEnabled = log.isDebugEnabled();

	public static final String DEFAULT_UNSELECTED_VALUE = "/Off";
	public static final int BUTTON_TYPE_PUSHBUTTON = 1;
	public static final int BUTTON_TYPE_CHECKBOX = 1<<1;
	public static final int BUTTON_TYPE_RADIO_GROUP = 1<<2;

	final List exportValues;
	String exportValue;

	AcroButtonField(PdfObject f, AcroField p, PdfDocumentImpl doc, String n) throws IOException {
		super(f, p, doc, n);
		// options comes from AcroField; when it is null, exportValue stays null and the value is
		// not examined.
		this.exportValues = options;
		if(exportValues == null) {
			exportValue = null;
		} else {
			Object val = getValue();
			if(val != null) {
				String _val = String.valueOf(val);
				// A value such as "/1" with export values ["Yes", "No"] gives "No"; "/5" is out of
				// range and "/On" fails to parse, and both only log, leaving exportValue null.
				if(_val.length() > 1 && _val.charAt(0) == '/') {
					try {
						int valIdx = Integer.parseInt(_val.substring(1));
						if(valIdx >= 0 && valIdx < exportValues.size()) {
							exportValue = String.valueOf(exportValues.get(valIdx));
						} else {
							log.info("Out-of-range value for button field at " + f.getReference() + ": [" + _val + "] (" + doc.getName() + ')');
						}
					} catch(NumberFormatException nfe) {
						if(debugEnabled) {
							log.debug("Invalid value for button field at " + f.getReference() + ": [" + _val + "] (" + doc.getName() + ')');
						}
					}
				} else {
					log.info("Cannot determine export value for button field at " + f.getReference() + ": [" + _val + "] (" + doc.getName() + ')');
				}
			}
		}
	}

	/**
	 * Returns the key set of the /AP /N dictionary, or a new empty set when either dictionary is
	 * missing.
	 */
	static Set getAppearanceStates(PdfObject fieldObj, PdfDocumentImpl doc) throws IOException {
		Map apDict = doc.resolveMap(fieldObj.getAttribute("/AP"));
		if(apDict == null || !(apDict instanceof Map)) return new HashSet();
		Map nv = doc.resolveMap(((Map)apDict).get("/N"));
		if(nv == null || !(nv instanceof Map)) return new HashSet();
		return ((Map)nv).keySet();
	}

	public List getExportValues() { return exportValues; }
	public String getExportValue() { return exportValue; }
	public int getButtonType() { return buttonTypeFromFlags(flags); }

	/**
	 * Position 16 is tested before 17, so a field with both set counts as a radio group; with
	 * neither set it is a checkbox.
	 */
	static int buttonTypeFromFlags(int flags) {
		if(FieldFlags.isSet(flags, 16)) return BUTTON_TYPE_RADIO_GROUP;
		if(FieldFlags.isSet(flags, 17)) return BUTTON_TYPE_PUSHBUTTON;
		return BUTTON_TYPE_CHECKBOX;
	}

	@Override
	public Object getValue() { return super.getValue(); }

}
