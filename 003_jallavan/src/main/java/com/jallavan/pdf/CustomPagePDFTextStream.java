package com.jallavan.pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** A PDFTextStream whose Page implementation class can be set. */
public class CustomPagePDFTextStream extends PDFTextStream {

	/** Create a PDFTextStream for the provided InputStream.
	  * 
	  *  @param in InputStream to the PDF file contents
	  *  @param pdfName PDF File name */
	public CustomPagePDFTextStream(InputStream in, String pdfName) throws IOException {
		super(in, pdfName);
	}

	/** Create a PDFTextStream for the provided File.
	  * 
	  *  @param pdf PDF file */
	public CustomPagePDFTextStream(File pdf) throws IOException {
		super(pdf);
	}

	public CustomPagePDFTextStream(InputStream in, String pdfName, byte[] pwd) throws IOException{
		super(in, pdfName, pwd);
	}

	public CustomPagePDFTextStream(File pdf, byte[] pwd) throws IOException{
		super(pdf, pwd);
	}

	
	/**
	 * key is passed unchanged to the PDFTextStream constructor.
	 */
	public CustomPagePDFTextStream(ByteBuffer buf, String name, byte[] key) throws IOException {
		super(buf, name, key);
	}

	public CustomPagePDFTextStream(ByteBuffer buf, String name) throws IOException {
		super(buf, name);
	}

	
	/** Override the Page class to be used for documents that are streamed 
	  * with this PDFTextStream. */
	public void setPageClass(Class pageImplClass) throws IllegalArgumentException {
		// The check runs first, so a rejected class leaves the current page class in place.
		checkPageClass(pageImplClass);
		this.pageClassRef = pageImplClass;
	}
	
	/** Retrieve the Class to be instantiated for Pages in this Document.
	 * @see CustomPagePDFTextStream#setPageClass(Class)
	 * @return The Class of Pages to be read from this Document */
	public Class getPageClass(){
		return pageClassRef;
	}

}
