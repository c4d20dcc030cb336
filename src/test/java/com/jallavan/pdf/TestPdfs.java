package com.jallavan.pdf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/** Test inputs: small PDFs written with PDFBox. */
public final class TestPdfs {

	/** A TrueType font that Debian's fonts-dejavu-core installs (.ci/run installs it where missing). */
	public static final File TRUETYPE = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	private TestPdfs() {
	}

	public static PDFont helvetica() {
		return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
	}

	/** Adds a page showing each line at 72 pt from the left, 20 pt apart from the top. */
	public static PDPage addTextPage(PDDocument doc, PDFont font, String... lines) throws IOException {
		PDPage page = new PDPage(PDRectangle.LETTER);
		doc.addPage(page);
		try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
			cs.beginText();
			cs.setFont(font, 12);
			cs.newLineAtOffset(72, 700);
			for (String line : lines) {
				cs.showText(line);
				cs.newLineAtOffset(0, -20);
			}
			cs.endText();
		}
		return page;
	}

	/** One page, Helvetica, classic xref table, uncompressed objects. */
	public static File helveticaPage(File dir, String... lines) throws IOException {
		File f = new File(dir, "helvetica.pdf");
		try (PDDocument doc = new PDDocument()) {
			addTextPage(doc, helvetica(), lines);
			doc.save(f, CompressParameters.NO_COMPRESSION);
		}
		return f;
	}

	/** A page per text, Flate-compressed content, objects in object streams behind an xref stream. */
	public static File compressedPages(File dir, String... pageTexts) throws IOException {
		File f = new File(dir, "compressed.pdf");
		try (PDDocument doc = new PDDocument()) {
			for (String text : pageTexts) addTextPage(doc, helvetica(), text);
			doc.save(f, CompressParameters.DEFAULT_COMPRESSION);
		}
		return f;
	}

	/** One page in an embedded TrueType font as Type0 / Identity-H with a ToUnicode map. */
	public static File type0Page(File dir, String... lines) throws IOException {
		File f = new File(dir, "type0.pdf");
		try (PDDocument doc = new PDDocument()) {
			addTextPage(doc, PDType0Font.load(doc, TRUETYPE), lines);
			doc.save(f);
		}
		return f;
	}

	/** One page with two columns of lines, at 72 pt and 320 pt from the left, and Info attributes. */
	public static File twoColumnsWithInfo(File dir, String[] left, String[] right) throws IOException {
		File f = new File(dir, "columns.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.setFont(helvetica(), 11);
				for (int i = 0; i < left.length; i++) {
					cs.beginText();
					cs.newLineAtOffset(72, 700 - 14 * i);
					cs.showText(left[i]);
					cs.endText();
					cs.beginText();
					cs.newLineAtOffset(320, 700 - 14 * i);
					cs.showText(right[i]);
					cs.endText();
				}
			}
			PDDocumentInformation info = doc.getDocumentInformation();
			info.setTitle("Column Study");
			info.setAuthor("Ada Writer");
			info.setProducer("TestPdfs");
			Calendar created = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			created.clear();
			created.set(2024, Calendar.MARCH, 5, 10, 20, 30);
			info.setCreationDate(created);
			info.setModificationDate(created);
			doc.save(f, CompressParameters.NO_COMPRESSION);
		}
		return f;
	}

	/**
	 * One page of text and an Info title, protected with user password "user" and owner password
	 * "owner": 40 or 128 bit RC4, or with aes 128 bit AES (V4 /AESV2) or 256 bit AES (V5 /AESV3).
	 */
	public static File encrypted(File dir, int keyBits, boolean aes, String title, String text) throws IOException {
		File f = new File(dir, "encrypted-" + keyBits + (aes ? "-aes" : "-rc4") + ".pdf");
		try (PDDocument doc = new PDDocument()) {
			addTextPage(doc, helvetica(), text);
			doc.getDocumentInformation().setTitle(title);
			StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission());
			policy.setEncryptionKeyLength(keyBits);
			policy.setPreferAES(aes);
			doc.protect(policy);
			doc.save(f);
		}
		return f;
	}

	private static PDOutlineItem outlineItem(String title, PDPage page) {
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(title);
		PDPageFitDestination dest = new PDPageFitDestination();
		dest.setPage(page);
		item.setDestination(dest);
		return item;
	}

	/**
	 * Three pages and an outline: "Chapter One" (page 1) with children "Section Alpha" (page 2, an
	 * XYZ destination at 100/500) and "Section Beta" (page 3, through a GoTo action), then "Chapter
	 * Two" (page 3).
	 */
	public static File bookmarks(File dir) throws IOException {
		File f = new File(dir, "bookmarks.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage p1 = addTextPage(doc, helvetica(), "Page one");
			PDPage p2 = addTextPage(doc, helvetica(), "Page two");
			PDPage p3 = addTextPage(doc, helvetica(), "Page three");
			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			PDOutlineItem one = outlineItem("Chapter One", p1);
			outline.addLast(one);
			PDOutlineItem alpha = new PDOutlineItem();
			alpha.setTitle("Section Alpha");
			PDPageXYZDestination xyz = new PDPageXYZDestination();
			xyz.setPage(p2);
			xyz.setLeft(100);
			xyz.setTop(500);
			alpha.setDestination(xyz);
			one.addLast(alpha);
			PDOutlineItem beta = new PDOutlineItem();
			beta.setTitle("Section Beta");
			PDActionGoTo goTo = new PDActionGoTo();
			PDPageFitDestination d3 = new PDPageFitDestination();
			d3.setPage(p3);
			goTo.setDestination(d3);
			beta.setAction(goTo);
			one.addLast(beta);
			outline.addLast(outlineItem("Chapter Two", p3));
			doc.save(f, CompressParameters.NO_COMPRESSION);
		}
		return f;
	}

	private static PDComplexFileSpecification fileSpec(PDDocument doc, String name, String description, String content)
			throws IOException {
		PDComplexFileSpecification spec = new PDComplexFileSpecification();
		spec.setFile(name);
		spec.setFileUnicode(name);
		spec.setFileDescription(description);
		PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(content.getBytes(StandardCharsets.US_ASCII)));
		ef.setSubtype("text/plain");
		spec.setEmbeddedFile(ef);
		spec.setEmbeddedFileUnicode(ef);
		return spec;
	}

	private static PDRectangle rect(float x, float y) {
		return new PDRectangle(x, y, 100, 40);
	}

	/**
	 * Two pages. Page 1: a text annotation ("Sticky note"), a free text annotation ("Free words"),
	 * a link to https://example.com/docs and a link to page 2. Page 2: a file attachment annotation
	 * ("Attached note") holding notes.txt ("attached bytes"). The catalog's /EmbeddedFiles name tree
	 * holds a.txt ("First file", "alpha content") and b.csv ("Second file", "1,2,3").
	 */
	public static File annotationsAndFiles(File dir) throws IOException {
		File f = new File(dir, "annotations.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage p1 = addTextPage(doc, helvetica(), "Annotated page");
			PDPage p2 = addTextPage(doc, helvetica(), "Attachment page");

			PDAnnotationText note = new PDAnnotationText();
			note.setContents("Sticky note");
			note.setName(PDAnnotationText.NAME_COMMENT);
			note.setRectangle(rect(72, 600));
			PDAnnotationFreeText free = new PDAnnotationFreeText();
			free.setContents("Free words");
			free.setDefaultAppearance("/Helv 12 Tf 0 g");
			free.setRectangle(rect(200, 600));
			PDAnnotationLink web = new PDAnnotationLink();
			PDActionURI uri = new PDActionURI();
			uri.setURI("https://example.com/docs");
			web.setAction(uri);
			web.setRectangle(rect(72, 500));
			PDAnnotationLink toPage = new PDAnnotationLink();
			PDPageFitDestination d2 = new PDPageFitDestination();
			d2.setPage(p2);
			toPage.setDestination(d2);
			toPage.setRectangle(rect(200, 500));
			p1.getAnnotations().add(note);
			p1.getAnnotations().add(free);
			p1.getAnnotations().add(web);
			p1.getAnnotations().add(toPage);

			PDAnnotationFileAttachment attachment = new PDAnnotationFileAttachment();
			attachment.setContents("Attached note");
			attachment.setFile(fileSpec(doc, "notes.txt", "Notes file", "attached bytes"));
			attachment.setRectangle(rect(72, 600));
			p2.getAnnotations().add(attachment);

			PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
			Map<String, PDComplexFileSpecification> names = new TreeMap<>();
			names.put("a.txt", fileSpec(doc, "a.txt", "First file", "alpha content"));
			names.put("b.csv", fileSpec(doc, "b.csv", "Second file", "1,2,3"));
			tree.setNames(names);
			PDDocumentNameDictionary nameDict = new PDDocumentNameDictionary(doc.getDocumentCatalog());
			nameDict.setEmbeddedFiles(tree);
			doc.getDocumentCatalog().setNames(nameDict);
			doc.save(f, CompressParameters.NO_COMPRESSION);
		}
		return f;
	}

	/** The XMP packet that {@link #metadata} stores as the catalog's /Metadata stream. */
	public static final String XMP = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
			+ "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
			+ "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:format>application/pdf</dc:format>"
			+ "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";

	/**
	 * One page, PDF version 1.7, Info attributes (Title, Author, Subject, Keywords, Creator,
	 * Producer, CreationDate 2024-03-05 10:20:30 UTC, a custom "Department" = "Research") and the
	 * {@link #XMP} metadata stream.
	 */
	public static File metadata(File dir) throws IOException {
		File f = new File(dir, "metadata.pdf");
		try (PDDocument doc = new PDDocument()) {
			addTextPage(doc, helvetica(), "Metadata page");
			doc.setVersion(1.7f);
			PDDocumentInformation info = doc.getDocumentInformation();
			info.setTitle("Meta Title");
			info.setAuthor("Ada Writer");
			info.setSubject("Testing");
			info.setKeywords("pdf, metadata");
			info.setCreator("TestPdfs");
			info.setProducer("PDFBox");
			Calendar created = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			created.clear();
			created.set(2024, Calendar.MARCH, 5, 10, 20, 30);
			info.setCreationDate(created);
			info.setCustomMetadataValue("Department", "Research");
			PDMetadata xmp = new PDMetadata(doc);
			xmp.importXMPMetadata(XMP.getBytes(StandardCharsets.UTF_8));
			doc.getDocumentCatalog().setMetadata(xmp);
			doc.save(f, CompressParameters.NO_COMPRESSION);
		}
		return f;
	}

	/**
	 * Whether s is what an unlicensed run may make of original: the original itself, or the original
	 * with max(1, length / 6) characters inserted (LicenseInfo.scramble).
	 */
	public static boolean isScrambleOf(String original, String s) {
		if (original.equals(s)) return true;
		if (s == null || s.length() != original.length() + Math.max(1, original.length() / 6)) return false;
		int i = 0;
		for (int j = 0; j < s.length() && i < original.length(); j++) {
			if (s.charAt(j) == original.charAt(i)) i++;
		}
		return i == original.length();
	}

	/** Digits and vowels may be changed by an unlicensed run; compare on the other letters. */
	public static String unlicensedShape(String s) {
		return s.replaceAll("[aeiou]", "a").replaceAll("[AEIOU]", "A").replaceAll("[0-9]", "0");
	}
}
