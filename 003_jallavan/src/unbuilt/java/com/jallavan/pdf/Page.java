package com.jallavan.pdf;

import com.jallavan.pdf.layout.BlockParent;
import com.jallavan.pdf.layout.Region;

import java.io.IOException;

/**
 * One page of a document read through a PDFTextStream, exposing its size, rotation and text, both
 * as piped output and as text blocks.
 */
public interface Page {
	public PDFTextStream getStream();
	public String getPdfName();
	public int getPageNumber();
	// Returns the width of the page.
	public int getPageWidth();
	// Returns the height of the page.
	public int getPageHeight();
	// returns the number of degrees the page has been rotated
	public int getRotationTheta();
	// Write the page content to the target.
	public void pipe(OutputHandler target) throws IOException;
	// Access to the textblocks on this page
	public BlockParent getTextContent();
	/* Accessor for the PDFTextStreamConfig instance used to read this PDF*/
	public PDFTextStreamConfig getConfig();
	
	/* Crops the page to the given area */
	public Page crop(Region r);
}
