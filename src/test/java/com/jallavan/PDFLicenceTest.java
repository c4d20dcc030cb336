package com.jallavan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jallavan.pdf.License;

/** Licence calls through the PDF facade: a licence file whose key does not verify leaves the library unlicensed. */
public class PDFLicenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void licenceThatDoesNotVerifyLeavesLibraryUnlicensed() throws IOException {
		File lic = tmp.newFile("pdftextstream.license");
		Files.write(lic.toPath(), ("product=PDFTextStream v2\nname=Someone\ntype=Full\norder_number=1\n"
				+ "features=All\nkey=0123456789abcdef0123456789abcdef\n").getBytes(StandardCharsets.ISO_8859_1));

		assertFalse(PDF.loadLicense(lic.getPath()));
		assertFalse(PDF.loadLicense(lic.toURI().toURL()));
		assertFalse(PDF.loadLicense(new File(tmp.getRoot(), "missing.license").getPath()));
		assertFalse(PDF.isLicensed());
		assertFalse(PDF.hasFeature(PDF.Feature.Text));
		// a licence whose features line was edited (its key does not verify) grants nothing, though it lists All
		FileInputStream in = new FileInputStream(lic);
		License.instance = License.load(in, lic.getPath());
		in.close();
		try {
			assertTrue(License.instance.hasFeature(PDF.Feature.Text));
			assertFalse(PDF.hasFeature(PDF.Feature.Text));
			assertFalse(PDF.hasFeature(PDF.Feature.Base));
		} finally {
			License.instance = License.unlicensed();
		}
		// unlicensed, a feature check lets the call go on (only a valid licence without the feature refuses)
		License.requireFeature(PDF.Feature.Forms);
	}
}
