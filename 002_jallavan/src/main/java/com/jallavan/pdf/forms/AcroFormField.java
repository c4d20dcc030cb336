package com.jallavan.pdf.forms;

import com.jallavan.pdf.DocumentLocation;

public interface AcroFormField extends DocumentLocation, FormField {

	/**
	 * Type constants are the /FT name strings, leading slash included, as they appear in the field
	 * dictionary. FIELD_TYPE_OTHER is not a PDF name; it stands for any other type.
	 */
	public static final Object FIELD_TYPE_BUTTON = "/Btn";
	public static final Object FIELD_TYPE_TEXT = "/Tx";
	public static final Object FIELD_TYPE_CHOICE = "/Ch";
	public static final Object FIELD_TYPE_SIGNATURE = "/Sig";
	public static final Object FIELD_TYPE_OTHER = "FIELD_TYPE_OTHER";

	Object getType();
	
	String getLocalName();
	String getFullName();
	String getUIName();
	String getMappingName();

	Object getValue();
	Object getDefaultValue();
	boolean hasValueChanged();

	/**
	 * Indicates whether this form field supports changing its value.
	 * @return true if this this field allows its value to change, false otherwise
	 */
	boolean canChangeValue();

	/**
	 * Sets the value of this field. The value type and contents must conform to the format
	 * as specified in the PDF specification and must conform the expectations of any additional
	 * field constraints specified by the document.
	 * @param value the new value of the field
	 * @return true if the field's value was actually changed as a result of this method call,
	 * false otherwise.
	 */
	boolean setValue(String value);

	/**
	 * Indicates whether this form field is allowed to be edited (whether its value can be set).
	 * @return <code>true</code> if the field's value cannot be changed, <code>false</code> if changes are permitted
	 */
	boolean isReadOnly();

}
