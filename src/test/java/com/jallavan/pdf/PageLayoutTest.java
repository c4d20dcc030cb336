/*
 * Checks a page's layout through the library's own model: the tree of blocks, lines and text units
 * with coordinates, the unlicensed order of characters, cropping, layout switches in
 * Configuration, column partitions and column detection, ruled tables and their CSV, bean
 * wrappers, and Kodak print data. Each test generates a PDF in the temporary folder with TestPdfs
 * or PDFBox, opens it, and asserts on the tree or on text piped through OutputTarget. No licence
 * is loaded, so text is compared through unlicensedShape. Two tests assert on the unlicensed
 * alteration itself: shuffled character chunks and padded print data.
 */
package com.jallavan.pdf;

import static com.jallavan.pdf.TestPdfs.unlicensedShape;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.util.Matrix;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jallavan.PDF;
import com.jallavan.pdf.layout.Block;
import com.jallavan.pdf.layout.BlockBeanWrapper;
import com.jallavan.pdf.layout.BlockLayout;
import com.jallavan.pdf.layout.BlockLayoutBeanWrapper;
import com.jallavan.pdf.layout.BlockParent;
import com.jallavan.pdf.layout.Line;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;
import com.jallavan.pdf.layout.Table;
import com.jallavan.pdf.layout.TextUnit;
import com.jallavan.pdf.util.KodakPrintData;
import com.jallavan.pdf.util.TableUtils;

/** A page's layout through the program's own classes: text tree, characters, crop, column partitions, tables, beans, Kodak data. */
public class PageLayoutTest {

	/**
	 * A fresh directory per test for the generated PDFs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** "Heading" at y 700, then a two-line body at y 620 and 600, all from x 72 (Helvetica 12). */
	private File headingAndBody() throws IOException {
		// The three empty lines keep their slots, so the body starts 80 points below the heading,
		// at 620, and forms a block of its own.
		return TestPdfs.helveticaPage(tmp.getRoot(), "Heading", "", "", "", "Body text one", "Body text two");
	}

	private static String text(Line line) {
		StringBuilder sb = new StringBuilder();
		// Spaces are no units, so this text has no gaps: "Body text one" reads as Bodytextone.
		for (int i = 0; i < line.getTextUnitCnt(); i++) sb.append((char) line.getTextUnit(i).getCharCode());
		return unlicensedShape(sb.toString());
	}

	private static String pipe(Page page) throws IOException {
		StringBuffer sb = new StringBuffer();
		page.pipe(new OutputTarget(sb));
		return sb.toString();
	}

	private static boolean inside(Region inner, Region outer) {
		// Containment is inclusive on all four edges; ypos and endypos are the lower and upper
		// bounds.
		return inner.xpos() >= outer.xpos() && inner.endxpos() <= outer.endxpos() && inner.ypos() >= outer.ypos()
				&& inner.endypos() <= outer.endypos();
	}

	@Test
	public void textContentIsATreeOfBlocksLinesAndTextUnitsWithCoordinates() throws IOException {
		try (PDFTextStream doc = new PDFTextStream(headingAndBody())) {
			BlockParent content = doc.getPage(0).getTextContent();
			// Two top-level blocks: the heading alone, and the two body lines together.
			assertEquals(2, content.getChildCnt());
			Block heading = content.getChild(0), body = content.getChild(1);
			// The heading block has no nested blocks, only its single line.
			assertEquals(0, heading.getChildCnt());
			assertEquals(1, heading.getLineCnt());
			assertEquals(2, body.getLineCnt());
			assertEquals(unlicensedShape("Heading"), text(heading.getLine(0)));
			assertEquals(unlicensedShape("Bodytextone"), text(body.getLine(0)));
			assertEquals(unlicensedShape("Bodytexttwo"), text(body.getLine(1)));
			// baselines where the page put them, ascent above; units left to right inside their line, lines inside their block
			float[] baselines = { 700, 620, 600 };
			// Line height is close to the cap height, so ypos is the baseline and the box reaches
			// about 8.6 points above it.
			Line[] lines = { heading.getLine(0), body.getLine(0), body.getLine(1) };
			for (int l = 0; l < lines.length; l++) {
				Line line = lines[l];
				assertEquals(72, line.xpos(), 0.01);
				assertEquals(baselines[l], line.ypos(), 0.01);
				assertEquals(8.6, line.height(), 0.5); // Helvetica's cap height at 12 pt
				assertTrue(inside(line, l == 0 ? heading : body));
				float x = line.xpos();
				for (int u = 0; u < line.getTextUnitCnt(); u++) {
					TextUnit unit = line.getTextUnit(u);
					assertTrue(inside(unit, line));
					// x follows the previous unit's end, so units must not overlap and must run
					// left to right.
					assertTrue(unit.xpos() >= x && unit.width() > 0);
					assertEquals(baselines[l], unit.ypos(), 0.01);
					x = unit.endxpos();
				}
			}
			// the gaps between words are no units: "Body text one" ends at the width of its letters and two spaces
			assertTrue(body.getLine(0).getTextUnit(4).xpos() - body.getLine(0).getTextUnit(3).endxpos() > 2);
		}
	}

	@Test
	public void charactersComeBackInShuffledChunksOf16WhenUnlicensed() throws IOException {
		// Twelve lines of 26 letters give 312 units: 19 full chunks of 16 (304 units) and a last
		// chunk of 8, which makes 20 chunks.
		String[] lines = new String[12];
		for (int i = 0; i < lines.length; i++) lines[i] = "abcdefghijklmnopqrstuvwxyz";
		File pdf = TestPdfs.helveticaPage(tmp.getRoot(), lines);
		try (PDFTextStream doc = new PDFTextStream(pdf)) {
			Page page = doc.getPage(0);
			// Assumes the twelve lines form one block, the page's first.
			List<TextUnit> inOrder = new ArrayList<>(); // the units as the page showed them: one block, its lines top down
			Block block = page.getTextContent().getChild(0);
			for (int l = 0; l < block.getLineCnt(); l++)
				for (int u = 0; u < block.getLine(l).getTextUnitCnt(); u++) inOrder.add(block.getLine(l).getTextUnit(u));
			assertEquals(12 * 26, inOrder.size());

			List<TextUnit> chars = new ArrayList<>(page.getCharacters());
			// Checked here so that the shuffle asserted below is tied to the unlicensed state.
			assertFalse(PDF.isLicensed());
			assertEquals(inOrder.size(), chars.size());
			// every chunk of 16 units (the last one shorter) comes back whole, each once, in another order
			IdentityHashMap<TextUnit, Integer> chunkStart = new IdentityHashMap<>();
			// Keyed by identity, because units are compared as objects; only the first unit of
			// each chunk is a key.
			for (int i = 0; i < inOrder.size(); i += 16) chunkStart.put(inOrder.get(i), i);
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < chars.size();) {
				// remove rather than get, so a chunk that comes back twice fails at its second
				// start.
				Integer start = chunkStart.remove(chars.get(i));
				assertTrue("chunk starts at " + i, start != null);
				// The last chunk starts at 304, giving min(16, 312 - 304) = 8 units.
				int len = Math.min(16, inOrder.size() - start);
				for (int k = 0; k < len; k++) assertSame(inOrder.get(start + k), chars.get(i + k));
				order.add(start);
				i += len;
			}
			assertTrue(chunkStart.isEmpty());
			List<Integer> sorted = new ArrayList<>(order);
			sorted.sort(null);
			// A shuffle could leave page order by chance; this assertion expects it not to.
			assertNotEquals("20 chunks left in page order", sorted, order);
		}
		// the characters of a page include those laid out in table cells
		File table = TestPdfs.ruledTable(tmp.getRoot(), new String[][] { { "ab", "cd" }, { "fg", "hj" }, { "kl", "mn" } });
		try (PDFTextStream doc = new PDFTextStream(table)) {
			Page page = doc.getPage(0);
			// Six cells of two letters give 12 characters, so text laid out in table cells is
			// counted.
			assertEquals(1, TableUtils.getAllTables(page).size());
			assertEquals(12, page.getCharacters().size());
		}
	}

	@Test
	public void cropGivesAPageOfTheRegionOnly() throws IOException {
		try (PDFTextStream doc = new PDFTextStream(headingAndBody())) {
			Page page = doc.getPage(0);
			// Cropping to the whole page returns the same page object.
			assertSame(page, page.crop(new Rectangle(0, 0, 612, 792)));

			// Read as two corners: x 60 to 300, y 590 to 640. This holds the body baselines at 620
			// and 600 and leaves out the heading at 700.
			Page body = page.crop(new Rectangle(60, 590, 300, 640));
			assertEquals(1, body.getTextContent().getChildCnt());
			assertEquals(2, body.getTextContent().getChild(0).getLineCnt());
			assertEquals(page.getPageNumber(), body.getPageNumber());
			assertEquals(page.getPageWidth(), body.getPageWidth());
			// The crop shares its configuration and document with the page it came from.
			assertSame(page.getConfig(), body.getConfig());
			assertSame(doc, body.getDocument());
			// the cropped page's characters are the region's glyphs: "Body text one", "Body text two" without spaces
			assertEquals(22, body.getCharacters().size());
			// Eleven letters in each of the two body lines make the 22 characters, and each lies
			// strictly inside y 590 to 640.
			for (Object c : body.getCharacters()) assertTrue(((TextUnit) c).ypos() > 590 && ((TextUnit) c).endypos() < 640);
			String text = unlicensedShape(pipe(body));
			// The piped text starts with a newline and separates the two lines by a blank line;
			// the exact prefix pins both.
			assertTrue(text, text.startsWith("\n" + unlicensedShape("Body text one\n\nBody text two")));
			assertFalse(text, text.contains(unlicensedShape("Heading")));

			// a region through the words keeps the units inside it
			String cut = unlicensedShape(pipe(page.crop(new Rectangle(60, 590, 100, 640))));
			// At x 60 to 100, only "Body" stays on each line; the later words lie to the right of
			// x 100.
			assertTrue(cut, cut.startsWith("\n" + unlicensedShape("Body\n\nBody\n")));
		}
	}

	@Test
	public void layoutSettingsLeaveOutTiltedCharactersAndTextualRules() throws IOException {
		File pdf = new File(tmp.getRoot(), "tilted.pdf");
		try (PDDocument pd = new PDDocument()) {
			// The line of underscores is the horizontal textual rule that the elision switch acts
			// on.
			PDPage pg = TestPdfs.addTextPage(pd, TestPdfs.helvetica(), "Heading", "__________", "Body");
			try (PDPageContentStream cs = new PDPageContentStream(pd, pg, PDPageContentStream.AppendMode.APPEND, false)) {
				cs.beginText();
				cs.setFont(TestPdfs.helvetica(), 12);
				// A 30-degree turn is not a multiple of 90, so these characters are the ones the
				// rotation switch leaves out.
				cs.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(30), 300, 400));
				cs.showText("XYZ");
				cs.endText();
			}
			pd.save(pdf);
		}
		// Bit 1 turns on ignoring of tilted characters and bit 2 turns on elision of rules; the
		// four passes test each switch with the other both on and off.
		for (int flags = 0; flags < 4; flags++) {
			Configuration config = new Configuration();
			config.setIgnoreNonCardinalRotatedChars((flags & 1) != 0);
			config.setElideHorizontalTextualRules((flags & 2) != 0);
			try (Document doc = PDF.open(pdf, null, config)) {
				String text = pipe(doc.getPage(0));
				assertTrue(text, unlicensedShape(text).contains(unlicensedShape("Heading")) && unlicensedShape(text).contains(unlicensedShape("Body")));
				assertEquals(flags + ": " + text, (flags & 1) == 0, text.contains("X") && text.contains("Y") && text.contains("Z"));
				assertEquals(flags + ": " + text, (flags & 2) == 0, text.contains("__________"));
			}
		}
	}

	/**
	 * The two empty rows open a vertical gap, so each column forms an upper and a lower block.
	 */
	private static final String[] LEFT = { "Left one", "Left two", "Left three", "", "", "Left four", "Left five" };
	private static final String[] RIGHT = { "Right one", "Right two", "Right three", "", "", "Right four", "Right five" };

	/** The text with line breaks as single spaces. */
	private static String flat(String s) {
		return unlicensedShape(s).replaceAll("\\s+", " ");
	}

	@Test
	public void columnPartitionsSplitThePageIntoColumns() throws IOException {
		// short lines: column detection alone does not take the gap at x 125..320 for a column gap, and reads row by row
		File pdf = TestPdfs.twoColumnsWithInfo(tmp.getRoot(), LEFT, RIGHT);
		// Row order interleaves the columns; column order gives all five left lines before the
		// right ones.
		String byRows = flat("Left one Right one Left two Right two Left three Right three Left four Right four Left five Right five");
		String byColumns = flat("Left one Left two Left three Left four Left five Right one Right two Right three Right four Right five");
		try (PDFTextStream doc = new PDFTextStream(pdf)) {
			assertTrue(flat(pipe(doc.getPage(0))).contains(byRows));
			// The three preset partitions and x 200 each fall in the gap between the columns, so
			// each splits the page there.
			for (int partition : new int[] { Page.COLUMN_POSITION_HALVES, Page.COLUMN_POSITION_THIRDS, Page.COLUMN_POSITION_QUARTERS, 200 }) {
				Page page = doc.getPage(0);
				page.addColumnPartition(partition);
				assertTrue(partition + "", flat(pipe(page)).contains(byColumns));
				BlockParent content = page.getTextContent();
				// Four blocks, two per column: the left pair at x 72, then the right pair at x
				// 320.
				assertEquals(4, content.getChildCnt());
				for (int i = 0; i < 4; i++) assertEquals(i < 2 ? 72 : 320, content.getChild(i).xpos(), 0.01);
			}
			// a partition through text (x 100 cuts "Left three") finds no gap to hold it
			Page page = doc.getPage(0);
			// x 100 falls inside "Left three", so no gap holds the partition and reading falls
			// back to rows.
			page.addColumnPartition(100);
			assertTrue(flat(pipe(page)).contains(byRows));
		}
	}

	@Test
	public void columnDetectionCountsTheLastRowOfEachColumn() throws IOException {
		// six rows of ten letters a side: read as columns only when the last row's letters count too
		String[] left = { "Lefta north", "Leftb south", "Leftc eastx", "Leftd westy", "Lefte upper", "Leftf lower" };
		// Each entry is two five-letter words, ten letters a side per row.
		String[] right = { "Right north", "Right south", "Right eastx", "Right westy", "Right upper", "Right lower" };
		File pdf = TestPdfs.twoColumnsWithInfo(tmp.getRoot(), left, right);
		try (PDFTextStream doc = new PDFTextStream(pdf)) {
			String text = flat(pipe(doc.getPage(0)));
			assertTrue(text, text.contains(flat(String.join(" ", left) + " " + String.join(" ", right))));
		}
	}

	@Test
	public void textInsideNestedFramesReads() throws IOException {
		// nine frames one inside the other around the text (a page border drawn in several strokes)
		File pdf = new File(tmp.getRoot(), "frames.pdf");
		// Each frame sits 4 points inside the one before; all nine are stroked with a single
		// stroke call.
		try (PDDocument pd = new PDDocument()) {
			PDPage pg = TestPdfs.addTextPage(pd, TestPdfs.helvetica(), "Framed text");
			try (PDPageContentStream cs = new PDPageContentStream(pd, pg, PDPageContentStream.AppendMode.APPEND, false)) {
				for (int i = 0; i < 9; i++) cs.addRect(20 + 4 * i, 20 + 4 * i, 572 - 8 * i, 752 - 8 * i);
				cs.stroke();
			}
			pd.save(pdf);
		}
		try (PDFTextStream doc = new PDFTextStream(pdf)) {
			assertTrue(unlicensedShape(pipe(doc.getPage(0))).contains(unlicensedShape("Framed text")));
		}
	}

	private static final String[][] CELLS = { { "Name", "Qty", "Price" }, { "Apple", "3", "1.20" }, { "Pear", "7", "0.80" } };

	@Test
	public void tablesToCsv() throws IOException {
		// A ruled three-by-three table from CELLS.
		File pdf = TestPdfs.ruledTable(tmp.getRoot(), CELLS);
		// Every cell is quoted, and each row ends with \n.
		String csv = "\"Name\",\"Qty\",\"Price\"\n\"Apple\",\"3\",\"1.20\"\n\"Pear\",\"7\",\"0.80\"\n";
		try (PDFTextStream doc = new PDFTextStream(pdf)) {
			Page page = doc.getPage(0);
			List<?> tables = TableUtils.getAllTables(page);
			assertEquals(1, tables.size());
			Table table = (Table) tables.get(0);
			assertEquals(72, table.xpos(), 0.01);
			// The bounds give a 360-by-90 table: three columns 120 wide and three rows 30 high.
			assertEquals(610, table.ypos(), 0.01);
			assertEquals(432, table.endxpos(), 0.01);
			assertEquals(700, table.endypos(), 0.01);
			assertEquals(unlicensedShape(csv), unlicensedShape(TableUtils.convertToCSV(table, ',')));
			// With a line separator given, rows end with \r\n instead of \n; the two-argument
			// overload ends rows with \n, as the quote test compares.
			String[] all = TableUtils.convertTablesToCSV(page, ';', "\r\n");
			assertEquals(1, all.length);
			assertEquals(unlicensedShape(csv.replace(',', ';').replace("\n", "\r\n")), unlicensedShape(all[0]));
		}
		// Configuration's table switches: more cells wanted than the table has, or detection off, give no table
		Configuration fewCells = new Configuration();
		// The table has 9 cells, fewer than the 10 required, so no table is found; the text itself
		// is still piped.
		fewCells.setMinTableCellCount(10);
		Configuration off = new Configuration();
		off.setTableDetectionEnabled(false);
		for (Configuration config : new Configuration[] { fewCells, off }) {
			try (PDFTextStream doc = new PDFTextStream(pdf, null, config)) {
				Page page = doc.getPage(0);
				assertEquals(0, TableUtils.getAllTables(page).size());
				assertEquals(0, TableUtils.convertTablesToCSV(page, ',').length);
				assertTrue(unlicensedShape(pipe(page)).contains(unlicensedShape("Apple")));
			}
		}
	}

	@Test
	public void csvDoublesQuotesInsideCells() throws IOException {
		String[][] cells = { { "Name", "Size", "Note" }, { "Bolt", "5\"", "\"Fine\" thread" }, { "Nut", "3", "none" } };
		File pdf = TestPdfs.ruledTable(tmp.getRoot(), cells);
		// Quotes inside cells are doubled: 5" becomes "5""" and "Fine" thread becomes """Fine""
		// thread".
		String csv = "\"Name\",\"Size\",\"Note\"\n\"Bolt\",\"5\"\"\",\"\"\"Fine\"\" thread\"\n\"Nut\",\"3\",\"none\"\n";
		try (PDFTextStream doc = new PDFTextStream(pdf)) {
			String[] all = TableUtils.convertTablesToCSV(doc.getPage(0), ',');
			assertEquals(1, all.length);
			assertEquals(unlicensedShape(csv), unlicensedShape(all[0]));
		}
	}

	@Test
	public void pageBeansWithOutputHandlerFactory() throws Exception {
		try (PDFTextStream doc = new PDFTextStream(headingAndBody())) {
			BlockLayout page = (BlockLayout) doc.getPage(0);
			// getText pipes the page through a handler of the class the factory was given.
			OutputHandlerFactory plain = new OutputHandlerFactory(OutputTarget.class);
			BlockLayoutBeanWrapper bean = new BlockLayoutBeanWrapper(page, plain);
			assertEquals(pipe(page), bean.getText());
			assertEquals(612, bean.getPageWidth());
			assertEquals(792, bean.getPageHeight());
			assertEquals(0, bean.getPageNumber());
			assertEquals(page.getChildCnt(), bean.getBlocks().length);
			for (int i = 0; i < page.getChildCnt(); i++) {
				BlockBeanWrapper b = bean.getBlocks()[i];
				Block block = page.getChild(i);
				assertArrayEquals(new float[] { block.xpos(), block.ypos(), block.endxpos(), block.endypos() },
						new float[] { b.getXpos(), b.getYpos(), b.getEndxpos(), b.getEndypos() }, 0f);
				assertEquals(block.getChildCnt(), b.getChildren().length);
			}
			// Two wrappers of the same page and factory compare equal.
			assertEquals(bean, new BlockLayoutBeanWrapper(page, plain));

			// the factory makes the handler of the given class: the visual grid indents the lines
			BlockLayoutBeanWrapper visual = new BlockLayoutBeanWrapper((BlockLayout) doc.getPage(0), new OutputHandlerFactory(VisualOutputTarget.class));
			// The leading space shows the indent that the visual grid adds before the heading.
			assertTrue(visual.getText(), unlicensedShape(visual.getText()).contains(" " + unlicensedShape("Heading")));
			try {
				// The factory constructor fails at once with NoSuchMethodException, not later when
				// text is asked for.
				new OutputHandlerFactory(RegionOutputTarget.class);
				fail("RegionOutputTarget has no (StringBuffer) or (Writer) constructor");
			} catch (NoSuchMethodException expected) {
			}
		}
	}

	private static void collectLines(BlockParent parent, List<Line> lines) {
		// Gathers the lines of each block, then those of its nested blocks, at every depth; order
		// does not matter because the test sorts them.
		for (int b = 0; b < parent.getChildCnt(); b++) {
			Block block = parent.getChild(b);
			for (int l = 0; l < block.getLineCnt(); l++) lines.add(block.getLine(l));
			collectLines(block, lines);
		}
	}

	/** The " operator shows its string one leading lower; a Tz set before q still holds inside it. */
	@Test
	public void doubleQuoteStartsANewLineAndTzHoldsInsideQ() throws IOException {
		File pdf = TestPdfs.rawContentPage(tmp.getRoot(),
				"BT /F1 12 Tf 20 TL 50 Tz 72 700 Td (Narrow) Tj 0 0 (Second) \" ET q BT 72 500 Td (Narrow) Tj ET Q");
		try (PDFTextStream doc = new PDFTextStream(pdf)) {
			List<Line> lines = new ArrayList<>();
			collectLines(doc.getPage(0).getTextContent(), lines);
			assertEquals(3, lines.size());
			// Sorted by falling ypos, top line first.
			lines.sort((a, b) -> Float.compare(b.ypos(), a.ypos()));
			assertEquals(unlicensedShape("Narrow"), text(lines.get(0)));
			assertEquals(unlicensedShape("Second"), text(lines.get(1)));
			assertEquals(680, lines.get(1).ypos(), 0.01);
			assertEquals(unlicensedShape("Narrow"), text(lines.get(2)));
			assertEquals(lines.get(0).width(), lines.get(2).width(), 0.01);
		}
	}

	@Test
	public void kodakPrintDataIsTheKdkDscStreamScrambledWhenUnlicensed() throws IOException {
		String data = "KDK DSC print order 42 copies 4x6 glossy";
		try (PDFTextStream doc = new PDFTextStream(TestPdfs.kodakPrintData(tmp.getRoot(), data.getBytes(StandardCharsets.US_ASCII)))) {
			// Unlicensed output inserts one character per six: 40 characters give 40 + 40 / 6 =
			// 46.
			String got = new String(KodakPrintData.extract(doc).getData(), StandardCharsets.ISO_8859_1);
			// unlicensed: one printable character inserted at random per six characters
			assertEquals(got, data.length() + data.length() / 6, got.length());
			// Greedy subsequence check: the original characters must all appear in order, with the
			// inserted ones skipped.
			int at = 0;
			for (int i = 0; i < got.length() && at < data.length(); i++)
				if (got.charAt(i) == data.charAt(at)) at++;
			assertEquals(got, data.length(), at);
		}
		try (PDFTextStream doc = new PDFTextStream(headingAndBody())) {
			// A document without the print data stream gives null.
			assertNull(KodakPrintData.extract(doc));
		}
	}
}
