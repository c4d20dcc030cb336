package com.jallavan.pdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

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

	/** One letter page whose content stream is the given operators, Helvetica as /F1. */
	public static File rawContentPage(File dir, String content) throws IOException {
		File f = new File(dir, "raw.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			PDResources resources = new PDResources();
			resources.put(COSName.getPDFName("F1"), helvetica());
			page.setResources(resources);
			page.setContents(new PDStream(doc, new ByteArrayInputStream(content.getBytes(StandardCharsets.US_ASCII))));
			doc.save(f, CompressParameters.NO_COMPRESSION);
		}
		return f;
	}

	/**
	 * A PDF written by hand from the given objects (numbered from 1, the catalog first), ISO-8859-1, with a
	 * classic xref table.
	 */
	public static File rawObjects(File dir, String name, String... objects) throws IOException {
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
		File f = new File(dir, name);
		java.nio.file.Files.write(f.toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** The bytes as an ISO-8859-1 string, deflated; a sync flush without finish leaves the stream unterminated. */
	public static String deflated(String text, boolean finish) throws IOException {
		java.util.zip.Deflater deflater = new java.util.zip.Deflater();
		deflater.setInput(text.getBytes(StandardCharsets.ISO_8859_1));
		if (finish) deflater.finish();
		byte[] buf = new byte[4096];
		int n = deflater.deflate(buf, 0, buf.length, finish ? java.util.zip.Deflater.NO_FLUSH : java.util.zip.Deflater.SYNC_FLUSH);
		return new String(buf, 0, n, StandardCharsets.ISO_8859_1);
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

	/** One page with a ruled table: cells of 120 x 30 pt from (72, 700) down, each text at 6 pt in, all lines stroked. */
	public static File ruledTable(File dir, String[][] cells) throws IOException {
		File f = new File(dir, "table.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			int rows = cells.length, cols = cells[0].length;
			float left = 72, top = 700, w = 120, h = 30;
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				for (int r = 0; r <= rows; r++) {
					cs.moveTo(left, top - r * h);
					cs.lineTo(left + cols * w, top - r * h);
				}
				for (int c = 0; c <= cols; c++) {
					cs.moveTo(left + c * w, top);
					cs.lineTo(left + c * w, top - rows * h);
				}
				cs.stroke();
				cs.setFont(helvetica(), 11);
				for (int r = 0; r < rows; r++)
					for (int c = 0; c < cols; c++) {
						cs.beginText();
						cs.newLineAtOffset(left + c * w + 6, top - (r + 1) * h + 10);
						cs.showText(cells[r][c]);
						cs.endText();
					}
			}
			doc.save(f, CompressParameters.NO_COMPRESSION);
		}
		return f;
	}

	/** A text page whose catalog holds /HDIG_ImageSmartDM << /HDIG_PrintTicket << /HDIG_KDKDSC stream >> >>. */
	public static File kodakPrintData(File dir, byte[] data) throws IOException {
		File f = new File(dir, "kodak.pdf");
		try (PDDocument doc = new PDDocument()) {
			addTextPage(doc, helvetica(), "Print job");
			COSStream stream = doc.getDocument().createCOSStream();
			try (OutputStream out = stream.createRawOutputStream()) {
				out.write(data);
			}
			COSDictionary ticket = new COSDictionary();
			ticket.setItem(COSName.getPDFName("HDIG_KDKDSC"), stream);
			COSDictionary root = new COSDictionary();
			root.setItem(COSName.getPDFName("HDIG_PrintTicket"), ticket);
			doc.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("HDIG_ImageSmartDM"), root);
			doc.save(f, CompressParameters.NO_COMPRESSION);
		}
		return f;
	}

	/**
	 * Two pages with one image each: page 1 a 120 x 80 JPEG (DCTDecode), page 2 a 90 x 60 RGB image
	 * (FlateDecode), each drawn at twice its pixel size.
	 */
	public static File imagePages(File dir) throws IOException {
		File f = new File(dir, "images.pdf");
		try (PDDocument doc = new PDDocument()) {
			addImagePage(doc, JPEGFactory.createFromImage(doc, rgbImage(120, 80)));
			addImagePage(doc, LosslessFactory.createFromImage(doc, rgbImage(90, 60)));
			doc.save(f);
		}
		return f;
	}

	/**
	 * Two pages with the 90 x 60 image of imagePages: page 1 turned by /Rotate 180, page 2 with a 45 x 30
	 * gray soft mask, opaque on its left half and clear on its right half.
	 */
	public static File rotatedAndMaskedImages(File dir) throws IOException {
		File f = new File(dir, "rotated-masked.pdf");
		try (PDDocument doc = new PDDocument()) {
			addImagePage(doc, LosslessFactory.createFromImage(doc, rgbImage(90, 60)));
			doc.getPage(0).setRotation(180);
			BufferedImage mask = new BufferedImage(45, 30, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = mask.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 22, 30);
			g.dispose();
			PDImageXObject masked = LosslessFactory.createFromImage(doc, rgbImage(90, 60));
			masked.getCOSObject().setItem(COSName.SMASK, LosslessFactory.createFromImage(doc, mask));
			addImagePage(doc, masked);
			doc.save(f);
		}
		return f;
	}

	/**
	 * One page with a 40 x 30 DeviceGray image of the given bits per component, black left half and
	 * white right half, Flate with the TIFF predictor 2 (each sample stored as the difference to the one before).
	 */
	public static File tiffPredictorGray(File dir, int bits) throws IOException {
		File f = new File(dir, "tiff" + bits + ".pdf");
		int w = 40, h = 30, max = (1 << bits) - 1;
		java.io.ByteArrayOutputStream z = new java.io.ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(z)) {
			for (int y = 0; y < h; y++) {
				byte[] row = new byte[(w * bits + 7) / 8];
				for (int x = 0; x < w; x++) {
					int diff = x == w / 2 ? max : 0;
					row[x * bits / 8] |= diff << (8 - bits - x * bits % 8);
				}
				out.write(row);
			}
		}
		try (PDDocument doc = new PDDocument()) {
			PDImageXObject image = new PDImageXObject(doc, new ByteArrayInputStream(z.toByteArray()), COSName.FLATE_DECODE,
					w, h, bits, PDDeviceGray.INSTANCE);
			COSDictionary parms = new COSDictionary();
			parms.setInt(COSName.PREDICTOR, 2);
			parms.setInt(COSName.BITS_PER_COMPONENT, bits);
			parms.setInt(COSName.COLUMNS, w);
			image.getCOSObject().setItem(COSName.DECODE_PARMS, parms);
			addImagePage(doc, image);
			doc.save(f);
		}
		return f;
	}

	/**
	 * Two pages with 40 x 30 images whose left half samples 0 and right half 255: page 1 one 8-bit component
	 * in a /Separation space with a DeviceRGB alternate, page 2 a 1-bit stencil mask (sample 0 paints) drawn
	 * with gray 0.4 as fill and black as stroke color.
	 */
	public static File separationAndStencil(File dir) throws IOException {
		File f = new File(dir, "separation-stencil.pdf");
		int w = 40, h = 30;
		byte[] gray = new byte[w * h], bits = new byte[(w + 7) / 8 * h];
		for (int y = 0; y < h; y++)
			for (int x = w / 2; x < w; x++) {
				gray[y * w + x] = (byte) 255;
				bits[y * ((w + 7) / 8) + x / 8] |= 0x80 >> (x % 8);
			}
		try (PDDocument doc = new PDDocument()) {
			PDImageXObject separation = new PDImageXObject(doc, new ByteArrayInputStream(gray), null, w, h, 8, PDDeviceGray.INSTANCE);
			COSDictionary tint = new COSDictionary();
			tint.setInt(COSName.FUNCTION_TYPE, 2);
			tint.setItem(COSName.DOMAIN, new org.apache.pdfbox.cos.COSArray(Arrays.asList(COSInteger.ZERO, COSInteger.ONE)));
			tint.setInt(COSName.N, 1);
			separation.getCOSObject().setItem(COSName.COLORSPACE, new org.apache.pdfbox.cos.COSArray(Arrays.asList(
					COSName.SEPARATION, COSName.getPDFName("Spot"), COSName.DEVICERGB, tint)));
			addImagePage(doc, separation);
			PDImageXObject stencil = new PDImageXObject(doc, new ByteArrayInputStream(bits), null, w, h, 1, PDDeviceGray.INSTANCE);
			stencil.getCOSObject().removeItem(COSName.COLORSPACE);
			stencil.getCOSObject().setBoolean(COSName.IMAGE_MASK, true);
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.setNonStrokingColor(new Color(102, 102, 102));
				cs.setStrokingColor(Color.BLACK);
				cs.drawImage(stencil, 72, 400, 2 * w, 2 * h);
			}
			doc.save(f, CompressParameters.NO_COMPRESSION);
		}
		return f;
	}

	private static void addImagePage(PDDocument doc, PDImageXObject image) throws IOException {
		PDPage page = new PDPage(PDRectangle.LETTER);
		doc.addPage(page);
		try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
			cs.drawImage(image, 72, 400, 2 * image.getWidth(), 2 * image.getHeight());
		}
	}

	/** A blue image with a red left half. */
	private static BufferedImage rgbImage(int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.RED);
		g.fillRect(0, 0, width / 2, height);
		g.dispose();
		return img;
	}

	/**
	 * One page with an AcroForm: text field "name" (value "Ada Lovelace"), checkbox "agree" (on state /Yes,
	 * unchecked), radio group "color" (/Red selected, /Green) and combo box "size" (Small, Medium selected, Large).
	 */
	public static File formFields(File dir) throws IOException {
		File f = new File(dir, "form.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDResources dr = new PDResources();
			dr.put(COSName.getPDFName("Helv"), helvetica());
			form.setDefaultResources(dr);
			form.setDefaultAppearance("/Helv 10 Tf 0 g");

			PDTextField name = new PDTextField(form);
			name.setPartialName("name");
			placeWidget(page, name.getWidgets().get(0), 72, 700, 200);
			form.getFields().add(name);
			name.setValue("Ada Lovelace");

			PDCheckBox agree = new PDCheckBox(form);
			agree.setPartialName("agree");
			placeWidget(page, agree.getWidgets().get(0), 72, 660, 20).setAppearance(onOff(doc, "Yes"));
			form.getFields().add(agree);
			agree.unCheck();

			PDRadioButton color = new PDRadioButton(form);
			color.setPartialName("color");
			List<PDAnnotationWidget> buttons = Arrays.asList(new PDAnnotationWidget(), new PDAnnotationWidget());
			String[] colors = { "Red", "Green" };
			for (int i = 0; i < 2; i++) {
				placeWidget(page, buttons.get(i), 72 + 40 * i, 620, 20).setAppearance(onOff(doc, colors[i]));
				buttons.get(i).setParent(color);
			}
			color.setWidgets(buttons);
			form.getFields().add(color);
			color.setValue("Red");

			PDComboBox size = new PDComboBox(form);
			size.setPartialName("size");
			size.setOptions(Arrays.asList("Small", "Medium", "Large"));
			placeWidget(page, size.getWidgets().get(0), 72, 580, 100);
			form.getFields().add(size);
			size.setValue("Medium");
			doc.save(f, CompressParameters.NO_COMPRESSION);
		}
		return f;
	}

	private static PDAnnotationWidget placeWidget(PDPage page, PDAnnotationWidget w, float x, float y, float width) throws IOException {
		w.setRectangle(new PDRectangle(x, y, width, 20));
		w.setPage(page);
		w.setPrinted(true);
		page.getAnnotations().add(w);
		return w;
	}

	/** Normal appearances /on and /Off for a checkbox or radio button widget. */
	private static PDAppearanceDictionary onOff(PDDocument doc, String on) {
		PDAppearanceDictionary ap = new PDAppearanceDictionary();
		COSDictionary n = new COSDictionary();
		for (String state : new String[] { on, "Off" }) {
			PDFormXObject x = new PDFormXObject(doc);
			x.setBBox(new PDRectangle(20, 20));
			n.setItem(COSName.getPDFName(state), x);
		}
		ap.setNormalAppearance(new PDAppearanceEntry(n));
		return ap;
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
			info.setSubject("Testing \u2605 Pr\u00fcfung");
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
