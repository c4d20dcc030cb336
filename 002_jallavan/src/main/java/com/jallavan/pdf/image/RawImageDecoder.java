/*
 * Reads the image with ImageIO, then writes each pixel's packed ARGB value as one byte per band of
 * the sample model, row by row and left to right.
 */
package com.jallavan.pdf.image;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Decodes an image stream via ImageIO into an uncompressed
 * byte stream with one byte per band for each pixel.
 *
 */
public class RawImageDecoder
{
	private static final Log log = LoggingRegistry.getLog(RawImageDecoder.class);

	public static InputStream toRawBytes(InputStream dctImage) throws IOException
	{
		BufferedImage bimg = ImageIO.read(dctImage);
		if (bimg == null)
		{
			throw new IOException("No suitable image reader found for stream");
		}
		int bands = bimg.getSampleModel().getNumBands();
		byte[] bimgBits = new byte[bimg.getHeight() * bimg.getWidth() * bands];

		int rgb;
		for (int y = 0; y < bimg.getHeight(); y++)
		{
			for (int x = 0; x < bimg.getWidth(); x++)
			{
				rgb = bimg.getRGB(x,y);
				for(int b = 0; b < bands; b++)
				{
					// Bytes come from the low end of the ARGB int, highest first. With 3 bands,
					// 0xFF112233 gives 0x11, 0x22, 0x33; with 1 band only 0x33 is kept.
					bimgBits[bands * (y * bimg.getWidth() + x) + b] = (byte)((rgb >> (8*(bands-b-1))) & 0xFF);
				}
			}
		}
		return new ByteArrayInputStream(bimgBits);
	}
}
