/*
 * Two stateless image helpers: one tells whether an image dictionary's filter, or the last one in
 * a filter list, is DCT; the other paints a red watermark onto a BufferedImage in place.
 */
package com.jallavan.pdf.image;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

public class ImageUtils
{
	private static final Log log = LoggingRegistry.getLog(ImageUtils.class);

	public static boolean isDctEncoded(Map imgDict)
	{
		Object f = imgDict.get("/Filter");
		if (f instanceof String)
		{
			return "/DCTDecode".equals(f) || "/DCT".equals(f);
		}
		// Only the last entry of a filter list counts, and an empty list throws
		// IndexOutOfBoundsException.
		if (f instanceof List)
		{
			f = ((List)f).get(((List)f).size()-1);
			return "/DCTDecode".equals(f) || "/DCT".equals(f);
		}
		return false;
	}

	public static BufferedImage drawWatermark(BufferedImage bimg, String wmark)
	{
		Graphics2D g = bimg.createGraphics();
		g.setColor(Color.red);
		// translucent only when the image has more than one component
		// and more than one data element per pixel
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				bimg.getColorModel().getNumComponents() != 1 && bimg.getRaster().getNumDataElements() != 1 ?
						0.5f : 1.0F));
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (bimg.getWidth() > 50 && bimg.getHeight() > 50)
		{
			// For a 400x300 image, the font size is (int)sqrt(120000)/7 = 346/7 = 49. The text is
			// turned by atan(0.75), about 36.9 degrees, along the diagonal, and it starts 80
			// pixels along the turned baseline.
			g.setFont(new Font("Arial", Font.BOLD, (int)Math.sqrt((float)bimg.getWidth() * bimg.getHeight()) / 7));
			g.rotate(Math.atan((float)bimg.getHeight() / bimg.getWidth()), 0, 0);
			g.translate(bimg.getWidth() / 5, 0);
			g.drawString(wmark, 0, 0);
		}
		else
		{
			// Images of 50 pixels or less on a side get a cross from corner to corner instead of
			// text.
			g.drawLine(0, 0, bimg.getWidth(), bimg.getHeight());
			g.drawLine(0, bimg.getHeight(), bimg.getWidth(), 0);
		}
		g.dispose();
		return bimg;
	}
}
