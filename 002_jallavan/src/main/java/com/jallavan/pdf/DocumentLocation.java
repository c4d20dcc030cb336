package com.jallavan.pdf;

import com.jallavan.pdf.layout.Bounded;

public interface DocumentLocation extends Bounded {
	/**
	 * @return The page number of this location
	 */
	int pageNumber();
}
