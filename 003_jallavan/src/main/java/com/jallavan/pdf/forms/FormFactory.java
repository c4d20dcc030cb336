/*
 * Static entry point that builds an AcroFormImpl from a form dictionary; the private constructor
 * blocks instances.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PDFTextStreamCallback;

import java.io.IOException;
import java.util.Map;

public class FormFactory {

	private FormFactory() {
		super();
	}
	
	public static AcroForm buildInteractiveForm(Map formDict, PDFTextStreamCallback callback) throws IOException {
		return new AcroFormImpl(formDict, callback);
	}

}
