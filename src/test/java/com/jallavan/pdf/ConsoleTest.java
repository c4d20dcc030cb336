package com.jallavan.pdf;

import static com.jallavan.pdf.TestPdfs.unlicensedShape;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jallavan.PDF;
import com.jallavan.pdf.layout.Image;
import com.jallavan.pdf.layout.Region;

/** The Console program's commands, as a user starts them. */
public class ConsoleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String[] LEFT = { "Alpha left one", "Beta left two" };
	private static final String[] RIGHT = { "Gamma right one", "Delta right two" };

	private File columns() throws IOException {
		return TestPdfs.twoColumnsWithInfo(tmp.getRoot(), LEFT, RIGHT);
	}

	/** Runs Console.main in this JVM and returns what it printed to standard output. */
	private static String console(String... args) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Console.main(args);
		} finally {
			System.setOut(saved);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Runs Console in a new JVM, for the paths that end the program; returns exit code and output. */
	private static String[] consoleProcess(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = Console.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	@Test
	public void textToFile() throws Exception {
		File out = new File(tmp.getRoot(), "out.txt");
		console("--text", columns().getPath(), out.getPath());
		String text = unlicensedShape(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
		for (String s : LEFT) assertTrue(text, text.contains(unlicensedShape(s)));
		for (String s : RIGHT) assertTrue(text, text.contains(unlicensedShape(s)));
	}

	@Test
	public void visualTextKeepsColumnsApartOnEachLine() throws Exception {
		String text = unlicensedShape(console("--text", "--vot", columns().getPath()));
		for (int i = 0; i < LEFT.length; i++) {
			// the visual layout may widen a word gap, but the columns stay apart by a wide gap on one line
			String line = "(?m)^ *" + words(LEFT[i]) + " {3,}" + words(RIGHT[i]) + " *$";
			assertTrue(text, Pattern.compile(line).matcher(text).find());
		}
	}

	private static String words(String s) {
		return unlicensedShape(s).replace(" ", " {1,2}");
	}

	@Test
	public void attributes() throws Exception {
		String out = console("--attrs", columns().getPath());
		assertTrue(out, out.matches("(?s).*\\bTitle = Column Study\\R.*"));
		assertTrue(out, out.matches("(?s).*\\bAuthor = Ada Writer\\R.*"));
		assertTrue(out, out.matches("(?s).*\\bProducer = TestPdfs\\R.*"));
		assertTrue(out, out.matches("(?s).*\\bCreationDate = D:20240305102030.*"));
	}

	@Test
	public void imagesPerPage() throws Exception {
		File pdf = TestPdfs.imagePages(tmp.getRoot());
		console("--images", pdf.getPath());
		// unlicensed, each bitmap is watermarked and written as PNG; the pictures keep their pixel size
		File dir = new File(pdf.getPath() + ".images");
		String[] names = dir.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "1-1.png", "2-1.png" }, names);
		BufferedImage jpeg = ImageIO.read(new File(dir, "1-1.png"));
		assertEquals(120, jpeg.getWidth());
		assertEquals(80, jpeg.getHeight());
		BufferedImage flate = ImageIO.read(new File(dir, "2-1.png"));
		assertEquals(90, flate.getWidth());
		assertEquals(60, flate.getHeight());
		// the Flate image's red left half and blue right half, away from the watermark's line of text
		assertEquals(0xff0000, flate.getRGB(5, 55) & 0xffffff);
		assertEquals(0x0000ff, flate.getRGB(85, 5) & 0xffffff);

		// placed by the ctm: drawn at (72, 400), twice the pixel size
		Document doc = PDF.open(pdf);
		Iterator<Image> images = doc.getImages().iterator();
		Region jpegBounds = images.next().bounds();
		assertArrayEquals(new float[] { 72, 400, 312, 560 },
				new float[] { jpegBounds.lx(), jpegBounds.by(), jpegBounds.rx(), jpegBounds.ty() }, 0.01f);
		Region flateBounds = images.next().bounds();
		assertArrayEquals(new float[] { 72, 400, 252, 520 },
				new float[] { flateBounds.lx(), flateBounds.by(), flateBounds.rx(), flateBounds.ty() }, 0.01f);
		doc.close();

		File plain = TestPdfs.helveticaPage(tmp.getRoot(), "No pictures");
		console("--images", plain.getPath());
		assertEquals(0, new File(plain.getPath() + ".images").list().length);

		File regular = tmp.newFile("regular.txt");
		String[] toFile = consoleProcess("--images", pdf.getPath(), regular.getPath());
		assertEquals("1", toFile[0]);
		assertTrue(toFile[1], toFile[1].contains("Cannot write images to directory, path already exists as a regular file"));
	}

	@Test
	public void imageOnAPageTurnedBy180IsTurnedNotBlank() throws Exception {
		Document doc = PDF.open(TestPdfs.rotatedAndMaskedImages(tmp.getRoot()));
		BufferedImage turned = doc.getImages().iterator().next().bitmap();
		doc.close();
		// the red left half is now on the right, the blue right half on the left
		assertEquals(0x0000ff, turned.getRGB(5, 55) & 0xffffff);
		assertEquals(0xff0000, turned.getRGB(85, 5) & 0xffffff);
	}

	@Test
	public void softMaskOfAnotherSizeIsScaledToTheImage() throws Exception {
		Document doc = PDF.open(TestPdfs.rotatedAndMaskedImages(tmp.getRoot()));
		Iterator<Image> images = doc.getImages().iterator();
		images.next();
		BufferedImage masked = images.next().bitmap();
		doc.close();
		// opaque under the mask's left half; the clear right half comes out white
		assertEquals(0xff0000, masked.getRGB(5, 55) & 0xffffff);
		assertEquals(0xffffff, masked.getRGB(85, 5) & 0xffffff);
	}

	@Test
	public void grayImagesWithTiffPredictorDecode() throws Exception {
		for (int bits : new int[] { 1, 4 }) {
			Document doc = PDF.open(TestPdfs.tiffPredictorGray(tmp.getRoot(), bits));
			BufferedImage bitmap = doc.getImages().iterator().next().bitmap();
			doc.close();
			assertEquals(bits + " bits, left half", 0x000000, bitmap.getRGB(5, 25) & 0xffffff);
			assertEquals(bits + " bits, right half", 0xffffff, bitmap.getRGB(35, 25) & 0xffffff);
		}
	}

	@Test
	public void separationImageHasOneSamplePerPixelAndStencilMaskTakesTheFillColor() throws Exception {
		Document doc = PDF.open(TestPdfs.separationAndStencil(tmp.getRoot()));
		Iterator<Image> images = doc.getImages().iterator();
		BufferedImage separation = images.next().bitmap(), stencil = images.next().bitmap();
		doc.close();
		// each half keeps its own samples in every row, top to bottom
		assertEquals(separation.getRGB(35, 2), separation.getRGB(35, 27));
		assertTrue(separation.getRGB(5, 27) != separation.getRGB(35, 27));
		// the mask paints gray 0.4 (0.4 * 255, within rounding), not the black stroke color
		assertEquals(102, stencil.getRGB(5, 15) & 0xff, 2);
	}

	@Test
	public void usageErrorsExitNonZero() throws Exception {
		String[] none = consoleProcess();
		assertEquals("1", none[0]);
		assertTrue(none[1], none[1].startsWith("Usage:"));
		String[] unknown = consoleProcess("--bogus", "x.pdf");
		assertEquals("1", unknown[0]);
		assertTrue(unknown[1], unknown[1].startsWith("Usage:"));
		String[] missing = consoleProcess("--text", new File(tmp.getRoot(), "none.pdf").getPath());
		assertEquals("1", missing[0]);
		assertTrue(missing[1], missing[1].contains("Input PDF file does not exist"));
	}
}
