/*
 * Checks text extraction through each output handler a caller can pass to pipe: named and unnamed
 * rectangular regions, a selection between two points, the visual column grid, the document read
 * as a java.io.Reader, and a page class of the caller's own. Each test builds a small PDF in the
 * temporary folder with TestPdfs, opens it with try-with-resources and pipes it. Results are
 * compared through unlicensedShape because the run is unlicensed. The two-column fixture built by
 * columns() and its LEFT and RIGHT rows are shared by the region test and the first grid test.
 */
package com.jallavan.pdf;

import static com.jallavan.pdf.TestPdfs.unlicensedShape;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jallavan.pdf.layout.BlockLayout;
import com.jallavan.pdf.layout.Line;
import com.jallavan.pdf.layout.TextUnit;

/** Text out through the handlers a caller uses: regions, a selection, the visual grid, a Reader, a custom page class. */
public class OutputHandlersTest {

	/**
	 * Gives each test a fresh directory for the PDFs it generates, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Row i here and row i of RIGHT share a baseline in the fixture: y 700, 686 and 672, as the
	 * region test notes.
	 */
	private static final String[] LEFT = { "Alpha left one", "Beta left two", "Gamma left three" };
	private static final String[] RIGHT = { "Delta right one", "Epsilon right two", "Zeta right three" };

	private File columns() throws IOException {
		return TestPdfs.twoColumnsWithInfo(tmp.getRoot(), LEFT, RIGHT);
	}

	/** Compared on the letters an unlicensed run keeps; the visual grid may widen a word gap. */
	private static boolean has(String text, String expected) {
		// Runs of spaces collapse to one so that a gap widened by the visual grid still matches,
		// and both sides go through unlicensedShape so they are compared in the same form.
		return unlicensedShape(text).replaceAll(" +", " ").contains(unlicensedShape(expected));
	}

	@Test
	public void regionOutputTargetGivesTheTextInsideEachRegion() throws IOException {
		// left column from x 60, right column from x 310; lines at y 700, 686, 672 (Helvetica 11)
		for (boolean visual : new boolean[] { true, false }) {
			// Both grid and plain modes run with the same three regions, read as x, y, width and
			// height: the first spans y 660 to 720 and holds all three left lines, and the third
			// spans y 680 to 696, which holds only the row at y 686.
			RegionOutputTarget regions = new RegionOutputTarget(visual);
			regions.addRegion(60, 660, 200, 60, "left");
			// This region has no name, so it is reached only by index: getRegionCnt counts three
			// while getRegionNames holds two.
			regions.addRegion(310, 660, 200, 60);
			regions.addRegion(60, 680, 450, 16, "middle row");
			try (PDFTextStream doc = new PDFTextStream(columns())) {
				doc.pipe(regions);
			}
			assertEquals(3, regions.getRegionCnt());
			assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("left", "middle row")), regions.getRegionNames());
			// Indices follow the order of the addRegion calls.
			String left = regions.getRegionText(0), right = regions.getRegionText(1), middle = regions.getRegionText(2);
			assertEquals(left, regions.getRegionText("left"));
			assertEquals(middle, regions.getRegionText("middle row"));
			for (int i = 0; i < 3; i++) {
				assertTrue(visual + left, has(left, LEFT[i]) && !has(left, RIGHT[i]));
				assertTrue(visual + right, has(right, RIGHT[i]) && !has(right, LEFT[i]));
				// Only row 1 lies in the middle strip, so the strip holds both columns' text for i
				// 1 and never both for rows 0 and 2.
				assertEquals(visual + middle, i == 1, has(middle, LEFT[i]) && has(middle, RIGHT[i]));
			}
		}
	}

	/** The unit at index i of the given line of the page's first block. */
	private static TextUnit unit(Page page, int line, int i) {
		// Takes the page's lines from its first block only.
		Line l = page.getTextContent().getChild(0).getLine(line);
		return l.getTextUnit(i);
	}

	@Test
	public void selectionOutputTargetKeepsTheTextBetweenTwoPoints() throws IOException {
		File pdf = TestPdfs.helveticaPage(tmp.getRoot(), "Quick brown fox", "second line here", "third row");
		try (PDFTextStream doc = new PDFTextStream(pdf)) {
			Page page = doc.getPage(0);
			// Spaces are no units, so index 5 of "Quick brown fox" is the b ("Quick" takes 0 to
			// 4), and index 5 of "second line here" is the d.
			TextUnit from = unit(page, 0, 5), to = unit(page, 1, 5); // the b of brown, the d of second
			assertEquals('b', from.getCharCode());
			assertEquals('d', to.getCharCode());
			// The buffer already holds text, so the match on "before|" shows the selection is
			// appended after it.
			StringBuffer sb = new StringBuffer("before|");
			// Each point is the centre of a unit's box, and the expected text keeps both end
			// characters: from the b through "second", ending at its d.
			page.pipe(new SelectionOutputTarget(sb, (from.xpos() + from.endxpos()) / 2, (from.ypos() + from.endypos()) / 2,
					(to.xpos() + to.endxpos()) / 2, (to.ypos() + to.endypos()) / 2));
			// \R+ accepts one or more line breaks of any kind between the two lines; Pattern.quote
			// keeps the | literal.
			assertTrue(sb.toString(), unlicensedShape(sb.toString()).matches(Pattern.quote(unlicensedShape("before|brown fox")) + "\\R+" + unlicensedShape("second")));
		}
	}

	@Test
	public void visualOutputTargetUsedDirectlyKeepsColumnsAligned() throws IOException {
		StringWriter out = new StringWriter();
		try (PDFTextStream doc = new PDFTextStream(columns())) {
			// The grid target is handed to pipe directly, writing into the StringWriter.
			doc.pipe(new VisualOutputTarget(out));
		}
		// each row holds a left and a right line, the right column starting at one character column on every row
		List<Integer> rightStarts = new ArrayList<>();
		// For each row, the regex needs the left words, at least three spaces, then the right
		// words. m.end(1) - m.start() is the character column where the right text begins, because
		// the match starts at the start of the line.
		for (int i = 0; i < LEFT.length; i++) {
			Matcher m = Pattern.compile("(?m)^ *(" + words(LEFT[i]) + " {3,})" + words(RIGHT[i]) + " *$").matcher(unlicensedShape(out.toString()));
			assertTrue(out.toString(), m.find());
			rightStarts.add(m.end(1) - m.start());
		}
		// A single distinct start column across all rows means the right column lines up.
		assertEquals(out.toString(), 1, new java.util.HashSet<>(rightStarts).size());
		assertTrue(out.toString(), out.toString().contains("unlicensed copy of PDFTextStream"));
	}

	/** Rotated characters that overlap a line join it once; the one that overlaps none gets its own row. */
	@Test
	public void visualOutputTargetPrintsEachRotatedCharacterOnce() throws IOException {
		// The 0 1 -1 0 matrix turns the text 90 degrees, so XYZ runs upward from x 300, y 697,
		// just under the heading's baseline at 700.
		File pdf = TestPdfs.rawContentPage(tmp.getRoot(),
				"BT /F1 12 Tf 72 700 Td (Heading line) Tj ET BT /F1 12 Tf 0 1 -1 0 300 697 Tm (XYZ) Tj ET");
		StringWriter out = new StringWriter();
		try (PDFTextStream doc = new PDFTextStream(pdf)) {
			doc.pipe(new VisualOutputTarget(out));
		}
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// exact number of occurrences, even when a letter ends the text.
		String text = out.toString();
		for (String c : new String[] { "X", "Y", "Z" })
			assertEquals(text, 1, text.split(c, -1).length - 1);
		assertTrue(text, has(text, "Heading line XY"));
	}

	private static String words(String s) {
		// Pattern.quote wraps the text in \Q...\E; each space becomes \E {1,2}\Q, closing the
		// literal, allowing one or two spaces, then reopening it. "Alpha left one" becomes
		// \QAlpha\E {1,2}\Qleft\E {1,2}\Qone\E.
		return Pattern.quote(unlicensedShape(s)).replace(" ", "\\E {1,2}\\Q");
	}

	@Test
	public void documentReadAsReader() throws IOException {
		File pdf = TestPdfs.compressedPages(tmp.getRoot(), "First page text", "Second page text");
		List<String> lines = new ArrayList<>();
		// PDFTextStream is itself a Reader; both resources are listed, so each is closed.
		try (Reader reader = new PDFTextStream(pdf); BufferedReader in = new BufferedReader(reader)) {
			for (String line; (line = in.readLine()) != null;) lines.add(unlicensedShape(line));
		}
		int first = lines.indexOf(unlicensedShape("First page text"));
		int second = lines.indexOf(unlicensedShape("Second page text"));
		assertTrue(lines.toString(), first >= 0 && second > first);
		List<Integer> notices = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).startsWith(unlicensedShape("This text was extracted"))) notices.add(i);
		// One notice per page of the two-page file, each after its page's text, as the next
		// assertion orders them.
		assertEquals(lines.toString(), 2, notices.size());
		assertTrue(lines.toString(), first < notices.get(0) && notices.get(0) < second && second < notices.get(1));
	}

	/** A page class of the caller's: records the pages it lays out. */
	public static class RecordingLayout extends BlockLayout {
		/**
		 * Static and synchronized because the document, not the test, makes the instances; the
		 * test clears it before it counts.
		 */
		static final List<Integer> laidOut = Collections.synchronizedList(new ArrayList<Integer>());

		public void prepareLayout() {
			// Records the page number, then lays the page out as BlockLayout does.
			laidOut.add(getPageNumber());
			super.prepareLayout();
		}
	}

	@Test
	public void customPageClass() throws IOException {
		File pdf = TestPdfs.compressedPages(tmp.getRoot(), "First page text", "Second page text");
		try (CustomPagePDFTextStream doc = new CustomPagePDFTextStream(pdf)) {
			// BlockLayout is the page class before any is set.
			assertSame(BlockLayout.class, doc.getPageClass());
			doc.setPageClass(RecordingLayout.class);
			// Cleared after the class is set, so that only the layouts below are counted.
			RecordingLayout.laidOut.clear();
			Page page = doc.getPage(1);
			assertSame(RecordingLayout.class, page.getClass());
			StringBuffer sb = new StringBuffer();
			doc.pipe(new OutputTarget(sb));
			// getPage(1) lays out page 1, then pipe lays out pages 0 and 1 again, giving 1, 0, 1.
			assertEquals(java.util.Arrays.asList(1, 0, 1), RecordingLayout.laidOut);
			assertTrue(sb.toString(), has(sb.toString(), "First page text") && has(sb.toString(), "Second page text"));

			// a class that is no page, or a Page that the document cannot fill (not an AbstractPage), is refused at once
			Class<?> foreignPage = Proxy.newProxyInstance(Page.class.getClassLoader(), new Class<?>[] { Page.class },
					(proxy, method, args) -> null).getClass();
			// String is no Page, and the proxy class implements Page but does not extend
			// AbstractPage; each must raise IllegalArgumentException with a message naming
			// AbstractPage.
			for (Class<?> c : new Class<?>[] { String.class, foreignPage }) {
				try {
					doc.setPageClass(c);
					fail(c.getName());
				} catch (IllegalArgumentException expected) {
					assertTrue(expected.getMessage(), expected.getMessage().contains("AbstractPage"));
				}
			}
			// A refused class leaves the page class set earlier in place.
			assertSame(RecordingLayout.class, doc.getPageClass());
		}
	}
}
