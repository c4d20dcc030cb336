package com.jallavan.pdf.forms;

/** A field of a {@link Form}, found there by its name. */
public interface FormField {

	String getName();

}
