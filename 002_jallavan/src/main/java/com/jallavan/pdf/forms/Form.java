package com.jallavan.pdf.forms;

import com.jallavan.pdf.Document;

import java.util.Collection;
import java.util.Iterator;

/**
 * Represents a PDF form and its contents.
 * @param <T> the type of {@link FormField} that can be contained in the form
 */
public interface Form<T extends FormField> extends Iterable<T> {

	/**
	 * Retrieves the {@link Document} to which this {@link Form} is associated.
	 * @return the containing document
	 */
	Document getDocument();
	
	/**
	 * Retrieves the {@link FormField} with the specified name.
	 * @param fieldName the name of the form field
	 * @return the form field being sought
	 * @see FormField#getName()
	 */
	T getField(String fieldName);
	
	/**
	 * Retrieves the names of all form fields contained in this form.
	 * @return a collection of all form field names (will not be null)
	 * @see FormField#getName()
	 */
	Collection<String> getFieldNames();

	/**
	 * {@inheritDoc}
	 */
	Iterator<T> iterator();

}
