/*
 * Decompresses a CCITT fax image stream into a packed one-bit-per-pixel buffer sized from the
 * image dictionary, inverts every bit, and hands the result back as an in-memory stream.
 */
package com.jallavan.pdf.image;

import com.jallavan.pdf.fax.CcittFaxDecoder;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class FaxImageFilter
{
	private static final Log log = LoggingRegistry.getLog(FaxImageFilter.class);

	public static InputStream decode(InputStream in, Map imgDict, int imgDepth, Map decParms) throws IOException
	{
		// A missing /Height or /Width fails here with a NullPointerException, and a non-numeric
		// one with a ClassCastException.
		int height = ((Number)imgDict.get("/Height")).intValue();
		int width = ((Number)imgDict.get("/Width")).intValue();

		if (height < 0 || width < 0)
		{
			throw new IOException("Invalid fax image dimensions: " + width + "x" + height);
		}
		// Rows round up to whole bytes, in long arithmetic so that no width can wrap; for example,
		// width 10 gives 2 bytes per row.
		int rowBytes = (int)((width + 7L) / 8);
		long size = (long)height * rowBytes;
		if (size > Integer.MAX_VALUE)
		{
			throw new IOException("Fax image too large: " + width + "x" + height);
		}

		byte[] data = new byte[(int)size];

		CcittFaxDecoder dec = new CcittFaxDecoder();
		dec.init(in, imgDict, imgDepth, decParms);
		dec.decode(data, 0, 1, rowBytes);
		for (int i = 0; i < data.length; i++)
		{
			// Flips all eight bits, so 0x0F becomes 0xF0.
			data[i] ^= 0xFF;
		}
		return new ByteArrayInputStream(data);
	}
}
