/*
 * Signature field with no behaviour of its own; the base class makes its value unchangeable and
 * setValue throws.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFTextStreamCallback;

import java.io.IOException;

public class AcroSignatureField extends FormFieldBase {

	AcroSignatureField(PDFObj dict, FormFieldBase parent,
			PDFTextStreamCallback callback, String fieldType)
			throws IOException {
		super(dict, parent, callback, fieldType);
	}

}
