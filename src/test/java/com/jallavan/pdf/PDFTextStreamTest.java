package com.jallavan.pdf;

import static com.jallavan.pdf.TestPdfs.unlicensedShape;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

	@Test
	public void type0FontWithToUnicode() throws IOException {
		assertHasText(extract(TestPdfs.type0Page(tmp.getRoot(), "Zebra stripes cross")), "Zebra stripes cross");
	}
}
