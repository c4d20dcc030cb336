/*
 * Signature field that adds nothing to the AcroField behaviour it inherits.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;

import java.io.IOException;

public class AcroSignatureField extends AcroField {

	AcroSignatureField(PdfObject f, AcroField p, PdfDocumentImpl doc, String n) throws IOException {
		super(f, p, doc, n);
	}

}
