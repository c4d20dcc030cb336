/*
 * Checks that Configuration picks up system properties each time a new instance is built. The
 * @After method clears every property the test sets, so the next test starts from the defaults
 * again.
 */
package com.jallavan.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Configuration read from system properties: the pdfxs.* name first, then pdfts.*, else the default. */
public class ConfigurationTest {

	@After
	public void clear() {
		for (String p : new String[] { "pdfxs.layout.minTblCellCnt", "pdfts.layout.minTblCellCnt", "pdfts.layout.detectTables",
				"pdfts.mmap.enable" })
			System.clearProperty(p);
	}

	@Test
	public void settingsComeFromSystemProperties() {
		assertEquals(4, new Configuration().getMinTableCellCount());
		System.setProperty("pdfts.layout.minTblCellCnt", "5");
		assertEquals(5, new Configuration().getMinTableCellCount());
		// Both names are now set, and 9 wins over 5.
		System.setProperty("pdfxs.layout.minTblCellCnt", "9");
		assertEquals(9, new Configuration().getMinTableCellCount());

		assertTrue(new Configuration().isTableDetectionEnabled());
		// "N" turns table detection off, though it is on by default.
		System.setProperty("pdfts.layout.detectTables", "N");
		assertFalse(new Configuration().isTableDetectionEnabled());
		System.setProperty("pdfts.mmap.enable", "false");
		assertFalse(new Configuration().isMemoryMappingEnabled());
	}
}
