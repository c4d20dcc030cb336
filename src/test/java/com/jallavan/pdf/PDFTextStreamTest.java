package com.jallavan.pdf;

import static com.jallavan.pdf.TestPdfs.unlicensedShape;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.jallavan.PDF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The PDFTextStream program: text of every page of a PDF, unlicensed. */
public class PDFTextStreamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String extract(File pdf) throws IOException {
		File out = new File(tmp.getRoot(), "out.txt");
		PDFTextStream.main(new String[] { pdf.getPath(), out.getPath() });
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	private static void assertHasText(String text, String expected) {
		assertTrue(text, unlicensedShape(text).contains(unlicensedShape(expected)));
	}

	@Test
	public void helveticaLine() throws IOException {
		String text = extract(TestPdfs.helveticaPage(tmp.getRoot(), "Quick brown fox 1234"));
		assertHasText(text, "Quick brown fox 1234");
		assertTrue("unlicensed notice after the page", text.contains("unlicensed copy of PDFTextStream"));
	}

	/** A backslash before 8 or 9 is no octal escape: the string and the rest of the page are read. */
	@Test
	public void literalStringWithBackslashBeforeDigit9() throws IOException {
		String text = extract(TestPdfs.rawContentPage(tmp.getRoot(),
				"BT /F1 12 Tf 72 700 Td (Brown fox\\9 jumps) Tj 0 -20 Td (Lazy dogs sleep) Tj ET"));
		assertHasText(text, "Brown fox");
		assertHasText(text, "jumps");
		assertHasText(text, "Lazy dogs sleep");
	}

	/** A hex string with an odd number of digits: the last digit before '>' counts as followed by 0 (5 is 50, P). */
	@Test
	public void hexStringWithOddDigitCountKeepsItsLastDigit() throws IOException {
		assertHasText(extract(TestPdfs.rawContentPage(tmp.getRoot(), "BT /F1 12 Tf 72 700 Td <48657820737472696E67205> Tj ET")),
				"Hex string P");
	}

	/** Catalog, pages and one page of the given content objects (numbered from 4), Helvetica in the given encoding. */
	private File pageOf(String name, String encoding, String... contents) throws IOException {
		String[] objs = new String[4 + contents.length];
		StringBuilder refs = new StringBuilder();
		for (int i = 0; i < contents.length; i++) {
			objs[3 + i] = contents[i];
			refs.append(4 + i).append(" 0 R ");
		}
		objs[0] = "<< /Type /Catalog /Pages 2 0 R >>";
		objs[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
		objs[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 " + (4 + contents.length)
				+ " 0 R >> >> /Contents [" + refs + "] >>";
		objs[3 + contents.length] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding " + encoding + " >>";
		return TestPdfs.rawObjects(tmp.getRoot(), name, objs);
	}

	/**
	 * A content stream after the first, whose filters are read from its dictionary's text: ASCIIHex, then Flate,
	 * in the listed order.
	 */
	@Test
	public void laterContentStreamDecodesItsFiltersInListedOrder() throws IOException {
		StringBuilder hex = new StringBuilder();
		for (char c : TestPdfs.deflated("BT /F1 12 Tf 72 680 Td (Second part) Tj ET", true).toCharArray())
			hex.append(String.format("%02X", (int) c));
		String text = extract(pageOf("filters.pdf", "/WinAnsiEncoding", "<< >>\nstream\nBT /F1 12 Tf 72 700 Td (First part) Tj ET\nendstream",
				"<< /Filter [/ASCIIHexDecode /FlateDecode] >>\nstream\n" + hex + ">\nendstream"));
		assertHasText(text, "First part");
		assertHasText(text, "Second part");
	}

	/** A Flate stream that does not end and whose /Length runs past endstream: the retry cut at endstream reads it. */
	@Test
	public void unterminatedFlateStreamWithTooLongLengthIsCutAtEndstream() throws IOException {
		String data = TestPdfs.deflated("BT /F1 12 Tf 72 700 Td (Cut short) Tj ET\n", false);
		String text = extract(pageOf("cut.pdf", "/WinAnsiEncoding", "<< /Filter /FlateDecode /Length " + (data.length() + 30)
				+ " >>\nstream\n" + data + "\nendstream", "<< /Length 1 >>\nstream\n \nendstream"));
		assertHasText(text, "Cut short");
	}

	/** An XObject whose object is in no xref entry and nowhere in the file is skipped; the page's text is read. */
	@Test
	public void xObjectThatCannotBeFoundIsSkipped() throws IOException {
		String text = extract(TestPdfs.rawObjects(tmp.getRoot(), "lost.pdf", "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources"
						+ " << /Font << /F1 5 0 R >> /XObject << /X1 9 0 R >> >> /Contents 4 0 R >>",
				"<< >>\nstream\nBT /F1 12 Tf 72 700 Td (Still read) Tj ET /X1 Do\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
		assertHasText(text, "Still read");
	}

	/** MacExpertEncoding: code 241 (octal) is /eightsuperior, code 242 /fourinferior, read as 8 and 4. */
	@Test
	public void macExpertEncodingIsUsed() throws IOException {
		String text = extract(pageOf("expert.pdf", "/MacExpertEncoding", "<< >>\nstream\nBT /F1 12 Tf 72 700 Td (\\241\\242) Tj ET\nendstream"));
		assertHasText(text, "84");
	}

	@Test
	public void type0FontWithToUnicode() throws IOException {
		assertHasText(extract(TestPdfs.type0Page(tmp.getRoot(), "Zebra stripes cross")), "Zebra stripes cross");
	}

	/**
	 * One Helvetica page behind an uncompressed xref stream with /W [w[0] 2 0]; typeOf3 is the type of the
	 * entry of object 3 (an unused null), written only where w[0] is not 0.
	 */
	private File xrefStreamPdf(String name, int[] w, int typeOf3) throws IOException {
		String content = "BT /F1 12 Tf 72 700 Td (Xref stream page) Tj ET";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [4 0 R] /Count 1 >>", "null",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 6 0 R >> >> /Contents 5 0 R >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.5\n");
		java.io.ByteArrayOutputStream rows = new java.io.ByteArrayOutputStream();
		int first = w[0] == 0 ? 1 : 0;
		for (int id = first; id <= 7; id++) {
			int type = id == 0 ? 0 : id == 3 ? typeOf3 : 1, offset = pdf.length();
			if (id > 0 && id < 7) pdf.append(id).append(" 0 obj\n").append(objs[id - 1]).append("\nendobj\n");
			if (w[0] > 0) rows.write(type);
			rows.write(offset >> 8);
			rows.write(offset);
		}
		String data = new String(rows.toByteArray(), StandardCharsets.ISO_8859_1);
		int xref = pdf.length();
		pdf.append("7 0 obj\n<< /Type /XRef /Size 8 /Index [" + first + " " + (8 - first) + "] /W [" + w[0] + " 2 0] /Root 1 0 R /Length "
				+ data.length() + " >>\nstream\n" + data + "\nendstream\nendobj\nstartxref\n" + xref + "\n%%EOF\n");
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** Xref streams as the PDF specification allows them: no type field (/W [0 ...]), or an entry of an unknown type. */
	@Test
	public void xrefStreamWithoutTypeFieldOrWithUnknownType() throws IOException {
		for (File pdf : new File[] { xrefStreamPdf("notype.pdf", new int[] { 0 }, 1), xrefStreamPdf("type9.pdf", new int[] { 1 }, 9) }) {
			StringBuffer sb = new StringBuffer();
			try (Document doc = PDF.open(pdf)) {
				doc.pipe(new OutputTarget(sb));
			}
			assertHasText(sb.toString(), "Xref stream page");
		}
	}
}
