package com.jallavan.pdf.fax;

import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.FilterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Decodes CCITT fax (group 3 and 4) image data into one bit per pixel: the inverse of the image's samples for
 * the given <code>/BlackIs1</code> (with the default false, 1 is black, the fax codes' own sense). The decoding
 * is handed to PDFBox's CCITTFaxDecode filter, told the opposite <code>/BlackIs1</code>.
 */
public class CcittFaxDecoder
{
	private static final String[] PARM_KEYS = { "/K", "/Columns", "/Rows", "/BlackIs1", "/EncodedByteAlign" };

	private InputStream in;
	private COSDictionary streamDict;

	/**
	 * @param imgDepth the image's bits per component (always 1 for fax data; not needed to decode)
	 */
	public void init(InputStream in, Map imgDict, int imgDepth, Map decParms)
	{
		this.in = in;
		COSDictionary parms = new COSDictionary();
		for (int i = 0; decParms != null && i < PARM_KEYS.length; i++)
		{
			Object v = decParms.get(PARM_KEYS[i]);
			if (v instanceof Number)
			{
				parms.setItem(PARM_KEYS[i].substring(1), COSInteger.get(((Number)v).intValue()));
			}
			else if (v instanceof Boolean)
			{
				parms.setItem(PARM_KEYS[i].substring(1), COSBoolean.getBoolean((Boolean)v));
			}
		}
		parms.setBoolean(COSName.BLACK_IS_1, !parms.getBoolean(COSName.BLACK_IS_1, false));
		streamDict = new COSDictionary();
		streamDict.setItem(COSName.FILTER, COSName.CCITTFAX_DECODE);
		streamDict.setItem(COSName.DECODE_PARMS, parms);
		streamDict.setInt(COSName.WIDTH, ((Number)imgDict.get("/Width")).intValue());
		streamDict.setInt(COSName.HEIGHT, ((Number)imgDict.get("/Height")).intValue());
	}

	/**
	 * Decodes the data given to {@link #init} into <code>buf</code>: row after row from <code>offset</code>, each
	 * row <code>scanlineStride</code> bytes after the one before.
	 * @param pixelBitStride bits a pixel takes; fax data has 1
	 */
	public void decode(byte[] buf, int offset, int pixelBitStride, int scanlineStride) throws IOException
	{
		if (pixelBitStride != 1)
		{
			throw new IOException("Fax data has one bit per pixel, not " + pixelBitStride);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FilterFactory.INSTANCE.getFilter(COSName.CCITTFAX_DECODE).decode(in, out, streamDict, 0);
		byte[] rows = out.toByteArray();
		int columns = streamDict.getCOSDictionary(COSName.DECODE_PARMS).getInt(COSName.COLUMNS, 1728);
		int rowBytes = (columns + 7) / 8;
		for (int src = 0, dst = offset; src + rowBytes <= rows.length && dst < buf.length; src += rowBytes, dst += scanlineStride)
		{
			System.arraycopy(rows, src, buf, dst, Math.min(rowBytes, buf.length - dst));
		}
	}
}
