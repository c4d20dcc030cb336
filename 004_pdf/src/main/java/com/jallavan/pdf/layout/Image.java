/*
 * Bounded image that supplies its encoded bytes with their format, an id, and a decoded bitmap
 * with that bitmap's bounds.
 */
package com.jallavan.pdf.layout;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface Image extends Bounded
{
	public static enum Format
	{
		JPEG, TIFF, GIF, PNG, JPX, BMP
	};

	public Format dataFormat();

	public byte[] data() throws IOException;

	public String id();

	public Region bitmapBounds();

	public BufferedImage bitmap() throws IOException;
}
