/*
 * Takes a snapshot of one page as plain fields, namely width, height, number, rotation and full
 * text, so it can be held, compared and changed like a bean apart from the Page it came from. The
 * text is gathered by piping the page into an output handler that the given factory builds over a
 * StringBuffer. Equality and hash code cover all five fields and also require the same concrete
 * class.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;

public abstract class PageBeanWrapper {
	private static final Log log = LoggingRegistry.getLog(PageBeanWrapper.class);
	private static final boolean LOG_DEBUG = log.isDebugEnabled();
	
	private String text;
	private int pageWidth;
	private int pageHeight;
	private int pageNumber;
	private int rotationTheta;
	
	/**
	 * Leaves the text null and every number zero, to be filled through the setters.
	 */
	public PageBeanWrapper() {
	}
	
	public PageBeanWrapper(Page page, OutputHandlerFactory factory) {
		pageWidth = page.getPageWidth();
		pageHeight = page.getPageHeight();
		pageNumber = page.getPageNumber();
		rotationTheta = page.getRotationTheta();
		
		StringBuffer sb = new StringBuffer(256);
		
		try {
			// A failing pipe is logged with the page number and document name and rethrown as
			// IllegalStateException with the same message; the IOException itself appears only in
			// the log.
			page.pipe(factory.forBuffer(sb));
		}
		catch (IOException e) {
			String msg = new StringBuffer().append("Could not pipe contents of page #").append(page.getPageNumber()).append(" of ").append(page.getDocument().getName()).toString();
			log.error(msg, e);
			throw new IllegalStateException(msg);
		}
		text = sb.toString();
	}
	
	public int getPageWidth() {
		return pageWidth;
	}
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}
	public int getPageHeight() {
		return pageHeight;
	}
	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}
	public int getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	public int getRotationTheta() {
		return rotationTheta;
	}
	public void setRotationTheta(int rotationTheta) {
		this.rotationTheta = rotationTheta;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + pageHeight;
		result = PRIME * result + pageNumber;
		result = PRIME * result + pageWidth;
		result = PRIME * result + rotationTheta;
		result = PRIME * result + ((text == null) ? 0 : text.hashCode());
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares concrete classes, so two different subclasses with identical fields are never
		// equal.
		if (getClass() != obj.getClass())
			return false;
		final PageBeanWrapper other = (PageBeanWrapper) obj;
		if (pageHeight != other.pageHeight)
			return false;
		if (pageNumber != other.pageNumber)
			return false;
		if (pageWidth != other.pageWidth)
			return false;
		if (rotationTheta != other.rotationTheta)
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		}
		else if (!text.equals(other.text))
			return false;
		return true;
	}
}
