package com.jallavan.pdf.forms;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;

/**
 * A PDF form whose fields are AcroFormField instances. getField and iterator return that type
 * without casts.
 */
public interface AcroForm extends Form<AcroFormField> {

	/**
	 * Same contract as Form.getField, with the field type fixed to AcroFormField.
	 */
	AcroFormField getField(String fieldName);
	/**
	 * Iterates the form's fields as AcroFormField instances.
	 */
	Iterator<AcroFormField> iterator();
	
	/**
	 * Writes an updated version of the document to the specified file. The updated version
	 * of the document contents reflects the latest values of all form fields when the
	 * write occurs.
	 * @param file the output file
	 * @return true if the operation was successful, false if it was not
	 */
	boolean writeUpdatedDocument(File file) throws IOException;
	
	/**
	 * Writes an updated version of the document to the specified file path. The updated
	 * version of the document contents reflects the latest values of all form fields when the
	 * write occurs.
	 * @param filePath the output file path
	 * @return true if the operation was successful, false if it was not
	 */
	boolean writeUpdatedDocument(String filePath) throws IOException;
	
	/**
	 * Writes an updated version of the document to the specified output stream. The updated
	 * version of the document contents reflects the latest values of all form fields when the
	 * write occurs.
	 * @param out the output stream
	 * @return true if the operation was successful, false if it was not
	 */
	boolean writeUpdatedDocument(OutputStream out) throws IOException;

	/**
	 * Retrieves the set of XFA packet names entailed by the structure of this document. In most
	 * cases, this list will be empty. XML Form Architecture is a little-used PDF technology
	 * that allows a form's contents to be specified with a UI-toolkit-like hierarchy. In cases
	 * where XFA data is present in documents, the field data is typically also - redundantly -
	 * present as standard form field data expressed according to the AcroForm specification.
	 * PDFxStream does not currently support retrieving data or writing data for elements of XFA
	 * forms, but certain packets can be retrieved via {@link #getXFAPacketContents(String)}.
	 * @return the packet names entailed by the structure of this document (will not be null)
	 */
	Set getXFAPacketNames();

	/**
	 * Retrieves the XML contents of a specific named XFA packet. Packet names can only be
	 * retrieved for a pre-defined set of packets which the PDFxStream library recognizes (see
	 * {@link #getXFAPacketNames()}). Knowledge of the structure of the XFA packet is required
	 * in order to extract useful information from the data retrieved via this method. The data
	 * of the packet is the raw data in the packet, as contained in the document, with any
	 * stream filters applied.
	 * @param packetName the name of the packet
	 * @return the raw contents of the specified XFA packet, or null if the packet is not present in the document
	 * @throws IllegalArgumentException if the provided <code>packetName</code> is not recognized
	 */
	byte[] getXFAPacketContents(String packetName) throws IOException;

	/**
	 * Retrieves the XML contents of the complete set of XFA packets contained in the document.
	 * PDFxStream does not currently support retrieving data or writing data for elements of XFA
	 * forms, but certain packets can be retrieved via {@link #getXFAPacketContents(String)}.
	 * The contents of XFA packets is typically string-based (XML), and is assumed to be UTF-8
	 * encoded.
	 * @return the raw contents of the set of XFA packets contained within the document,
	 *  with any stream filters applied
	 */
	byte[] getXFAContents() throws IOException;

}
