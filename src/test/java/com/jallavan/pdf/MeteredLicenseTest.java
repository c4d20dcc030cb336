package com.jallavan.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.jallavan.stubs.RefusingLicenseServer;

/**
 * A metered licence reports to the licence server stand-in (stubs/), which refuses: the check-in and the usage
 * report of every tenth use are not accepted, no more so with no server at all, and the licence stays unlicensed.
 * (The licence file has no valid key: none is made.)
 */
public class MeteredLicenseTest {

	@Test
	public void meteredLicenseRefusedByStandInStaysUnlicensed() throws Exception {
		String file = "product=PDFTextStream v2\ntype=Metered Usage\nname=Test\norder_number=1\nkey=none\n";
		LicenseInfo license = LicenseInfo.load(new ByteArrayInputStream(file.getBytes(StandardCharsets.US_ASCII)));
		assertTrue(license instanceof MeteredLicenseInfo);
		MeteredLicenseInfo metered = (MeteredLicenseInfo) license;

		RefusingLicenseServer server = new RefusingLicenseServer(0);
		String setting = System.getProperty("pdfts_license_server");
		System.setProperty("pdfts_license_server", server.getUrl());
		try {
			try {
				assertFalse(metered.report(0));
				assertEquals(1, server.getRequests());
				for (int i = 1; i < 10; i++) metered.countUsage();
				assertEquals(1, server.getRequests());
				assertFalse(metered.countUsage());
				assertEquals(2, server.getRequests());
			} finally {
				server.stop();
			}
			// nothing listens there now
			assertFalse(metered.report(0));
		} finally {
			if (setting == null) System.clearProperty("pdfts_license_server");
			else System.setProperty("pdfts_license_server", setting);
		}
		assertFalse(license.isValid() && !license.isEvaluation());
	}
}
