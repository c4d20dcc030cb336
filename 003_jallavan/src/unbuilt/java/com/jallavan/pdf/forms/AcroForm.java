/*
 * Interactive form that finds fields by fully qualified name, lists those names, and writes the
 * updated document to a file or stream.
 */
package com.jallavan.pdf.forms;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

public interface AcroForm extends Form {
	
	public FormField getField(String fullyQualifiedName);
	public Enumeration getFieldNames();
	public boolean writeUpdatedDocument(File fileToWriteTo)	throws IOException;
	public boolean writeUpdatedDocument(OutputStream stream) throws IOException;
	
}
