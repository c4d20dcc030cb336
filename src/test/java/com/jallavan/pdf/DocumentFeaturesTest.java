/*
 * Builds small PDFs in a temporary folder through TestPdfs and opens each with PDF.open to check
 * what Document reports: encryption details and text under four encryption setups, rejection of a
 * wrong password, the bookmark tree, per-page and document-wide annotations, embedded files, and
 * Info and XMP metadata. Extracted text, bookmark titles and annotation contents are compared
 * through the unlicensedShape and isScrambleOf helpers. Metadata values, file names and page
 * numbers are compared exactly.
 */
package com.jallavan.pdf;

import static com.jallavan.pdf.TestPdfs.isScrambleOf;
import static com.jallavan.pdf.TestPdfs.unlicensedShape;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jallavan.PDF;
import com.jallavan.pdf.annot.Annotation;
import com.jallavan.pdf.annot.BaseAnnotation;
import com.jallavan.pdf.annot.FileAttachmentAnnotation;
import com.jallavan.pdf.annot.FreeTextAnnotation;
import com.jallavan.pdf.annot.LinkAnnotation;
import com.jallavan.pdf.annot.TextAnnotation;

/** Passwords, bookmarks, annotations, embedded files and metadata through PDF.open and Document, unlicensed. */
public class DocumentFeaturesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] USER = "user".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Reads the document through Reader.read, 256 chars at a time, until it returns -1, and joins
	 * the chunks. The cast relies on the Document given being a Reader.
	 */
	private static String text(Document doc) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[256];
		for (int n; (n = ((Reader) doc).read(buf, 0, buf.length)) != -1;) sb.append(buf, 0, n);
		return sb.toString();
	}

	/** keyBits, aes, then the expected V, revision and bit length (the V5 handler sets none). */
	private static final int[][] ENCRYPTIONS = { { 40, 0, 1, 3, 40 }, { 128, 0, 2, 3, 128 }, { 128, 1, 4, 4, 128 },
			{ 256, 1, 5, 6, 0 } };

	@Test
	public void encryptedFilesOpenWithUserPassword() throws IOException {
		// Each row feeds key bits and AES (e[1] == 1) to TestPdfs.encrypted, then checks V,
		// revision and length. For example, { 128, 1, 4, 4, 128 } is 128-bit AES, which must
		// report V 4, revision 4 and bit length 128.
		for (int[] e : ENCRYPTIONS) {
			File pdf = TestPdfs.encrypted(tmp.getRoot(), e[0], e[1] == 1, "Locked Title", "Secret text here");
			String what = pdf.getName();
			try (Document doc = PDF.open(pdf, USER, null)) {
				EncryptionInfo info = doc.getEncryptionInfo();
				assertEquals(what, "/Standard", info.getFilterName());
				assertNull(what + ": PDFBox writes no /SubFilter", info.getSubfilterName());
				// Crypt filter names are expected only from V 4 on: the V 1 and V 2 rows expect
				// null, and the V 4 and V 5 rows expect /StdCF.
				String cf = e[2] >= 4 ? "/StdCF" : null;
				assertEquals(what, cf, info.getStmFName());
				assertEquals(what, cf, info.getStrFName());
				assertEquals(what, e[2], info.getV());
				assertEquals(what, e[3], info.getRevision());
				assertEquals(what, e[4], info.getBitLength());
				assertEquals(what, pdf.getName(), info.getPdfName());
				assertEquals(what, "Locked Title", doc.getAttribute(Document.ATTR_TITLE));
				String text = text(doc);
				assertTrue(what + ": " + text, unlicensedShape(text).contains(unlicensedShape("Secret text here")));
			}
			// The same file must also decrypt when opened from an InputStream and from a
			// ByteBuffer of its bytes, each given the file name as what.
			try (InputStream in = new FileInputStream(pdf); Document doc = PDF.open(in, what, USER, null)) {
				assertEquals(what, "Locked Title", doc.getAttribute(Document.ATTR_TITLE));
			}
			try (Document doc = PDF.open(ByteBuffer.wrap(Files.readAllBytes(pdf.toPath())), what, USER, null)) {
				assertEquals(what, "Locked Title", doc.getAttribute(Document.ATTR_TITLE));
			}
		}
	}

	@Test
	public void wrongPasswordGivesEncryptedPDFException() throws IOException {
		for (int[] e : ENCRYPTIONS) {
			File pdf = TestPdfs.encrypted(tmp.getRoot(), e[0], e[1] == 1, "Locked Title", "Secret text here");
			// The open itself must throw, so reaching fail means the document opened with a wrong
			// password.
			try (Document doc = PDF.open(pdf, "wrong".getBytes(StandardCharsets.US_ASCII), null)) {
				fail(pdf.getName() + " opened with a wrong password");
			} catch (EncryptedPDFException ex) {
				// Both constants must be the very same object as the error type, which assertSame
				// checks by identity.
				assertSame(pdf.getName(), EncryptedPDFException.ERROR_BAD_PASSWORD, ex.getErrorType());
				assertSame(EncryptedPDFException.ErrorType.BadPassword, ex.getErrorType());
			}
		}
	}

	@Test
	public void bookmarkTreeWithTitlesPagesAndChildren() throws IOException {
		try (Document doc = PDF.open(TestPdfs.bookmarks(tmp.getRoot()))) {
			Bookmark root = doc.getBookmarks();
			// The tree is two top-level bookmarks, two children under the first and none under the
			// second.
			assertEquals(2, root.getChildCnt());
			Bookmark one = root.getChild(0), two = root.getChild(1);
			assertTrue(one.getTitle(), isScrambleOf("Chapter One", one.getTitle()));
			assertEquals(0, one.getPageNumber());
			assertTrue(two.getTitle(), isScrambleOf("Chapter Two", two.getTitle()));
			assertEquals(2, two.getPageNumber());
			assertEquals(0, two.getChildCnt());

			assertEquals(2, one.getChildCnt());
			Bookmark alpha = one.getChild(0), beta = one.getChild(1);
			assertTrue(alpha.getTitle(), isScrambleOf("Section Alpha", alpha.getTitle()));
			assertEquals(1, alpha.getPageNumber());
			// Alpha's destination also carries its left and top coordinates, 100 and 500, checked
			// with no tolerance.
			assertEquals(100f, alpha.getLeftBound(), 0f);
			assertEquals(500f, alpha.getTopBound(), 0f);
			assertTrue(beta.getTitle(), isScrambleOf("Section Beta", beta.getTitle()));
			assertEquals("GoTo action", 2, beta.getPageNumber());
			// Four descendants, 2 at the top plus 2 under the first, so the root itself is not
			// counted.
			assertEquals(4, root.getAllDescendants().size());
		}
	}

	/** A bookmark to a named destination in a document with neither a /Names tree nor /Dests has no page. */
	@Test
	public void namedDestinationWithoutNamesOrDestsHasNoPage() throws IOException {
		// Going by its references, the last object is the outline's only item, with a string
		// /Dest, and the catalog has neither /Names nor /Dests to resolve it.
		File pdf = TestPdfs.rawObjects(tmp.getRoot(), "named.pdf", "<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >>",
				"<< /Length 0 >>\nstream\n\nendstream", "<< /Type /Outlines /First 6 0 R /Last 6 0 R /Count 1 >>",
				"<< /Title (Nowhere) /Parent 5 0 R /Dest (Nowhere) >>");
		try (Document doc = PDF.open(pdf)) {
			// -1 is the page number of a bookmark whose destination resolves to no page.
			assertEquals(-1, doc.getBookmarks().getChild(0).getPageNumber());
		}
	}

	@Test
	public void textFreeTextLinkAndFileAttachmentAnnotations() throws IOException {
		try (Document doc = PDF.open(TestPdfs.annotationsAndFiles(tmp.getRoot()))) {
			List<Annotation> first = doc.getAnnotations(0);
			// Page 0 holds four annotations in this order: text note, free text, URI link and page
			// link.
			assertEquals(4, first.size());
			TextAnnotation note = (TextAnnotation) first.get(0);
			assertEquals("/Text", note.getTypeCd());
			assertTrue(note.getContents(), isScrambleOf("Sticky note", note.getContents()));
			assertEquals("/Comment", note.getIconName());
			assertEquals(0, note.pageNumber());
			FreeTextAnnotation free = (FreeTextAnnotation) first.get(1);
			assertTrue(free.getContents(), isScrambleOf("Free words", free.getContents()));
			assertEquals(200f, free.getRect().x, 0.01f);
			LinkAnnotation web = (LinkAnnotation) first.get(2);
			assertTrue(web.getURI(), isScrambleOf("https://example.com/docs", web.getURI()));
			assertEquals("URI", web.getLinkActionName());
			// A URI link has no target page, so it gives -1. The page link below has no URI but
			// gives page 1.
			assertEquals("no target page", -1, web.getPageNumber());
			LinkAnnotation toPage = (LinkAnnotation) first.get(3);
			assertNull(toPage.getURI());
			assertEquals("target page", 1, toPage.getPageNumber());

			List<Annotation> second = doc.getAnnotations(1);
			assertEquals(1, second.size());
			FileAttachmentAnnotation attached = (FileAttachmentAnnotation) second.get(0);
			assertEquals("/FileAttachment", attached.getTypeCd());
			assertTrue(attached.getContents(), isScrambleOf("Attached note", attached.getContents()));
			EmbeddedFile file = attached.getAttachment();
			assertEquals("notes.txt", file.getFileLocation());
			assertEquals("Notes file", file.getDescription());
			assertArrayEquals("attached bytes".getBytes(StandardCharsets.US_ASCII), file.getContent());

			List<Annotation> all = doc.getAllAnnotations();
			assertEquals(5, all.size());
			int[] pages = new int[2];
			// pageNumber indexes the counts array directly: 4 on page 0 plus 1 on page 1 gives the
			// 5 that getAllAnnotations returns.
			for (Annotation a : all) pages[((BaseAnnotation) a).pageNumber()]++;
			assertArrayEquals(new int[] { 4, 1 }, pages);
		}
	}

	/**
	 * Keys each embedded file by its file location, with its description and its content decoded
	 * as ASCII. Two files with the same location would leave only the last in the map.
	 */
	private static Map<String, String[]> files(List<EmbeddedFile> files) throws IOException {
		Map<String, String[]> m = new HashMap<>();
		for (EmbeddedFile f : files)
			m.put(f.getFileLocation(), new String[] { f.getDescription(), new String(f.getContent(), StandardCharsets.US_ASCII) });
		return m;
	}

	@Test
	public void embeddedFilesWithNameDescriptionAndContent() throws IOException {
		try (Document doc = PDF.open(TestPdfs.annotationsAndFiles(tmp.getRoot()))) {
			Map<String, String[]> named = files(doc.getEmbeddedFiles());
			assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.csv")), named.keySet());
			assertArrayEquals(new String[] { "First file", "alpha content" }, named.get("a.txt"));
			assertArrayEquals(new String[] { "Second file", "1,2,3" }, named.get("b.csv"));

			// getEmbeddedFiles gives the two named files. getAllEmbeddedFiles adds notes.txt from
			// the file attachment annotation, making three.
			List<EmbeddedFile> allFiles = doc.getAllEmbeddedFiles();
			assertEquals(3, allFiles.size());
			Map<String, String[]> all = files(allFiles);
			assertArrayEquals(new String[] { "Notes file", "attached bytes" }, all.get("notes.txt"));
			assertArrayEquals(named.get("a.txt"), all.get("a.txt"));
		}
	}

	@Test
	public void attributesXmpVersionAndFileSize() throws IOException, java.text.ParseException {
		File pdf = TestPdfs.metadata(tmp.getRoot());
		try (Document doc = PDF.open(pdf)) {
			assertEquals("Meta Title", doc.getAttribute(Document.ATTR_TITLE));
			assertEquals("Ada Writer", doc.getAttribute(Document.ATTR_AUTHOR));
			assertEquals("Research", doc.getAttribute("Department"));
			assertNull(doc.getAttribute("Missing"));
			// Eight keys: the seven standard Info entries the fixture sets plus the custom
			// Department entry.
			assertEquals(new HashSet<>(Arrays.asList("Title", "Author", "Subject", "Keywords", "Creator", "Producer",
					"CreationDate", "Department")), doc.getAttributeKeys());
			Map<String, Object> map = doc.getAttributeMap();
			assertEquals(8, map.size());
			assertEquals("pdf, metadata", map.get(Document.ATTR_KEYWORDS));
			// Subject is stored as a UTF-16 text string, so a star and an umlaut check that it is
			// decoded.
			assertEquals("UTF-16 text string", "Testing \u2605 Pr\u00fcfung", map.get(Document.ATTR_SUBJECT));

			// clear() zeroes every field, including milliseconds, before the UTC fields are set,
			// so the parsed creation date must match the instant exactly.
			Calendar created = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			created.clear();
			created.set(2024, Calendar.MARCH, 5, 10, 20, 30);
			assertEquals(created.getTime(), PDFDateParser.parseDateString((String) doc.getAttribute(Document.ATTR_CREATION_DATE)));

			byte[] xmp = doc.getXmlMetadata();
			assertNotNull(xmp);
			assertEquals(TestPdfs.XMP, new String(xmp, StandardCharsets.UTF_8));
			assertSame(PDFVersion.VERSION_1_7, doc.getPDFVersion());
			// getPdfFileSize must equal the file's length on disk, and an unencrypted file gives
			// null encryption info.
			assertEquals(pdf.length(), doc.getPdfFileSize());
			assertNull("not encrypted", doc.getEncryptionInfo());
		}
	}
}
