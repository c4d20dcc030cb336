/*
 * Draws a 37 by 23 one-bit image, encodes it as CCITT Group 4 with PDFBox, and decodes the raw
 * stream with FaxImageFilter.decode. Every decoded bit is checked against the source pixel, once
 * with /BlackIs1 absent and once with it true.
 */
package com.jallavan.pdf.image;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Test;

public class FaxImageFilterTest {

    @Test
    public void group4DataDecodesToTheImagesSamples() throws Exception {
        // A width of 37 is not a multiple of 8, so each row is padded to ceil(37/8) = 5 bytes.
        BufferedImage img = new BufferedImage(37, 23, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 37, 23);
        g.setColor(Color.BLACK);
        g.fillOval(3, 2, 30, 18);
        g.drawLine(0, 22, 36, 0);
        g.dispose();

        PDDocument doc = new PDDocument();
        try {
            PDImageXObject x = CCITTFactory.createFromImage(doc, img);
            COSDictionary parms = x.getCOSObject().getCOSDictionary(COSName.DECODE_PARMS);
            // /K of -1 marks pure two-dimensional Group 4 coding.
            assertEquals(-1, parms.getInt(COSName.K));
            Map<String, Object> imgDict = new HashMap<String, Object>();
            imgDict.put("/Width", 37);
            imgDict.put("/Height", 23);
            Map<String, Object> decParms = new HashMap<String, Object>();
            decParms.put("/K", -1);
            decParms.put("/Columns", parms.getInt(COSName.COLUMNS));
            decParms.put("/Rows", parms.getInt(COSName.ROWS));
            // the samples have 0 for black with /BlackIs1 absent (false), 1 for black with /BlackIs1 true
            for (int blackBit = 0; blackBit < 2; blackBit++) {
                if (blackBit == 1) {
                    decParms.put("/BlackIs1", Boolean.TRUE);
                }
                // A fresh raw stream is opened on each pass, since the previous one was read and
                // closed.
                InputStream raw = x.getCOSObject().createRawInputStream();
                // 23 rows of 5 bytes give 115 bytes.
                byte[] bits = new byte[23 * 5];
                assertEquals(bits.length, FaxImageFilter.decode(raw, imgDict, 1, decParms).read(bits));
                raw.close();
                for (int y = 0; y < 23; y++) {
                    for (int xx = 0; xx < 37; xx++) {
                        // Bits are taken most significant first: for xx = 10 this is byte 1 of the
                        // row, shifted right by 7 - 2 = 5.
                        int bit = (bits[y * 5 + xx / 8] >> (7 - xx % 8)) & 1;
                        // A pixel is black when its low 24 RGB bits are all zero.
                        boolean black = (img.getRGB(xx, y) & 0xFFFFFF) == 0;
                        assertEquals("pixel " + xx + "," + y, black ? blackBit : 1 - blackBit, bit);
                    }
                }
            }
        } finally {
            doc.close();
        }
    }
}
