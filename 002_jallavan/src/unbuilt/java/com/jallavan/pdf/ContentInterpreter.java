/*
 * Interprets content-stream operators for one page, turning text, line, rectangle and image
 * operations into page-space objects added to an AbstractPage. Operator methods read their
 * operands from a CappedLinkedList; an IllegalStateException from the operand iterator is caught
 * and logged as a parse error naming the operator. Text position is a text matrix fixed at the
 * line start plus a lineOffset of accumulated advances, and computeLinePosition combines them with
 * the CTM. Each shown string is decoded code by code. Each glyph is measured before and after its
 * advance, rotated to the display orientation and added as a TextGlyph. setPage must run before
 * any drawing, since it supplies the rotation, the page sizes and the target page.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.font.CMapEncoding;
import com.jallavan.pdf.font.MultiByteScanner;
import com.jallavan.pdf.font.ByteScanner;
import com.jallavan.pdf.layout.GLine;
import com.jallavan.pdf.layout.RectShape;
import com.jallavan.pdf.layout.TextGlyph;
import com.jallavan.util.CappedLinkedList;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.geom.GeneralPath;
import java.util.List;
import java.util.Random;

public class ContentInterpreter {

	private static final Log log = LoggingRegistry.getLog(ContentInterpreter.class);

	private static final boolean debugEnabled = log.isDebugEnabled();

	private static final boolean infoEnabled = log.isInfoEnabled();
	
	private static final Random random = new Random();

	private static final Glyph[] DIGITS = { new Glyph("0".toCharArray()),
		new Glyph("1".toCharArray()),
		new Glyph("2".toCharArray()),
		new Glyph("3".toCharArray()),
		new Glyph("4".toCharArray()),
		new Glyph("5".toCharArray()),
		new Glyph("6".toCharArray()),
		new Glyph("7".toCharArray()),
		new Glyph("8".toCharArray()),
		new Glyph("9".toCharArray()) };

	private static final Glyph[] LOWER_VOWELS = { new Glyph("a".toCharArray()),
		new Glyph("e".toCharArray()),
		new Glyph("i".toCharArray()),
		new Glyph("o".toCharArray()),
		new Glyph("u".toCharArray()) };

	private static final Glyph[] UPPER_VOWELS = { new Glyph("A".toCharArray()),
		new Glyph("E".toCharArray()),
		new Glyph("I".toCharArray()),
		new Glyph("O".toCharArray()),
		new Glyph("U".toCharArray()) };

	/**
	 * When false (property pdfts.ignoreUnfilledText is "Y"), shouldDrawText consults the render
	 * mode instead of drawing everything.
	 */
	private final boolean fillText;

	private final ByteScanner simpleDecoder;

	private final MultiByteScanner compositeDecoder;

	/**
	 * Scratch points reused by addLine, addRectangle, glyphAdvance and the height helpers; each
	 * call overwrites their contents.
	 */
	private final FloatPoint startPoint;

	private final FloatPoint endPoint;

	private final String label;

	private final GraphicsState context;

	public AbstractPage page;

	private Rotator rotation;

	private int pageWidth;

	private int pageHeight;

	private int displayWidth;

	private int displayHeight;

	private final Matrix textMatrix;

	private final Matrix ctm;

	/**
	 * Font matrix times text matrix for Type 3 fonts; updateGlyphMatrix creates it lazily, so it
	 * stays null until a Type 3 string is shown.
	 */
	private Matrix glyphMatrix;

	/**
	 * Accumulated advance since the last line start, in the units Matrix.translate produces; it is
	 * added to the text matrix translation when a position is needed rather than stored in it.
	 */
	private final MutablePoint lineOffset;

	private final MutablePoint lineStart;

	private MutablePoint tmpPoint;

	private Matrix tmpMatrix;

	private final TextGlyph.LayoutContext layoutContext;

	private final TextGlyph.LayoutCache layoutCache;

	/**
	 * Points at simpleDecoder or compositeDecoder, whichever showString picked for the current
	 * string.
	 */
	private transient ByteScanner activeDecoder;

	EmptyGlyph font;

	float charSpacing;

	float wordSpacing;

	float horizontalScale;

	float fontSize;

	float leading;

	int renderMode;

	/**
	 * Start and end of the glyph being rendered, in page space; renderGlyph overwrites them for
	 * every glyph.
	 */
	float glyphX;

	float glyphY;

	float glyphEndX;

	float glyphEndY;

	float glyphWidth;

	public ContentInterpreter(final String name, final GraphicsState g) {
		horizontalScale = 1;
		fontSize = 1;
		renderMode = 0;
		// Text is drawn regardless of render mode unless the property is exactly "Y".
		boolean fillText = true;
		String ignoreUnfilled = MiscUtilities.getProperty("pdfts.ignoreUnfilledText", "N");
		if (ignoreUnfilled.equals("Y")) {
			fillText = false;
		}

		this.fillText = fillText;

		this.label = name;
		this.context = g;
		this.textMatrix = new Matrix();
		this.ctm = new Matrix();
		this.startPoint = new FloatPoint();
		this.endPoint = new FloatPoint();
		this.simpleDecoder = new ByteScanner();
		this.compositeDecoder = new MultiByteScanner();
		this.lineOffset = new MutablePoint();
		this.lineStart = new MutablePoint();
		this.tmpPoint = new MutablePoint();
		this.tmpMatrix = new Matrix();
		this.layoutContext = new TextGlyph.LayoutContext();
		this.layoutCache = new TextGlyph.LayoutCache();
		this.reset();
	}

	/**
	 * Shares the decoders, scratch points, layout objects, font and glyphMatrix with from, so both
	 * instances mutate those same objects. The text matrix, CTM and line points are copied, so
	 * each instance's position moves independently.
	 */
	public ContentInterpreter(final ContentInterpreter from, final GraphicsState g) {
		this.fillText = !MiscUtilities.getProperty("pdfts.ignoreUnfilledText", "N").equals("Y");
		this.horizontalScale = 1;
		this.fontSize = 1;
		this.renderMode = 0;
		this.context = g;
		this.simpleDecoder = from.simpleDecoder;
		this.compositeDecoder = from.compositeDecoder;
		this.label = from.label;
		this.page = from.page;
		this.startPoint = from.startPoint;
		this.endPoint = from.endPoint;
		this.layoutContext = from.layoutContext;
		this.layoutCache = from.layoutCache;
		this.rotation = from.rotation;
		this.pageWidth = from.pageWidth;
		this.pageHeight = from.pageHeight;
		this.displayWidth = from.displayWidth;
		this.displayHeight = from.displayHeight;
		this.font = from.font;
		this.charSpacing = from.charSpacing;
		this.wordSpacing = from.wordSpacing;
		this.fontSize = from.fontSize;
		this.leading = from.leading;
		this.glyphMatrix = from.glyphMatrix;
		this.renderMode = from.renderMode;
		this.horizontalScale = from.horizontalScale;
		this.textMatrix = new Matrix(from.textMatrix);
		this.ctm = new Matrix(from.ctm);
		this.lineOffset = new MutablePoint(from.lineOffset);
		this.lineStart = new MutablePoint(from.lineStart);
		this.tmpPoint = new MutablePoint(from.tmpPoint);
		this.tmpMatrix = new Matrix(from.tmpMatrix);
	}

	/**
	 * Restores the text state: default font, identity text matrix, size 1, no spacing or leading,
	 * scale 1 and mode 0. The CTM and the page are left untouched.
	 */
	public void reset() {
		this.font = EmptyGlyph.DEFAULT;
		this.activeDecoder = null;
		this.resetTextMatrix();
		this.fontSize = 1;
		this.charSpacing = 0;
		this.wordSpacing = 0;
		this.leading = 0;
		this.horizontalScale = 1;
		this.leading = 0;
		this.renderMode = 0;
	}

	public void resetTextMatrix() {
		this.textMatrix.setIdentity();
		this.resetTextLines();
	}

	private void resetTextLines() {
		this.lineOffset.reset();
		this.lineStart.reset();
	}

	public void emitGraphic(final PdfObject ref, final GraphicsState state, final DocumentSource source) {
		this.page.addImage(ImageBuilder.build(ref, state, this.ctm, this.rotation, this.pageWidth, this.pageHeight, source));
	}

	/**
	 * Moves the line start, as Td, TD, T* and ' need, and zeroes lineOffset so the next glyph
	 * begins at the new line origin.
	 */
	private void translateTextMatrix(final float x, final float y) {
		this.textMatrix.translate(x, y);
		this.resetTextLines();
	}

	/**
	 * Lets Matrix.translate map (x, y) through the text matrix and keeps the change it made to the
	 * translation in lineOffset. It then restores the translation, so the text matrix stays at the
	 * line start while glyphs advance; with an identity matrix, two advances of 6 leave
	 * lineOffset.x at 12.
	 */
	private void advanceTextLine(final float x, final float y) {
		final float tx = this.textMatrix.translateX;
		final float ty = this.textMatrix.translateY;
		this.textMatrix.translate(x, y);
		this.lineOffset.x += this.textMatrix.translateX - tx;
		this.lineOffset.y += this.textMatrix.translateY - ty;
		this.textMatrix.translateX = tx;
		this.textMatrix.translateY = ty;
	}

	/**
	 * Gives the current pen position in device space from a copy of the text matrix with
	 * lineOffset added to its translation, combined with the CTM; only the resulting translation
	 * is read.
	 */
	private void computeLinePosition(final MutablePoint p) {
		this.tmpMatrix.copyFrom(this.textMatrix);
		final Matrix tmpMatrix = this.tmpMatrix;
		tmpMatrix.translateX += this.lineOffset.x;
		final Matrix tmpMatrix2 = this.tmpMatrix;
		tmpMatrix2.translateY += this.lineOffset.y;
		this.tmpMatrix.setTranslationProduct(this.tmpMatrix, this.ctm);
		p.x = this.tmpMatrix.translateX;
		p.y = this.tmpMatrix.translateY;
	}

	// Type 3 fonts map through the glyph matrix (heights) or the font matrix; other fonts through the text matrix and CTM.
	private void transformGlyphPoint(final Point p, final Matrix m, final boolean isHeight) {
		Matrix rm;
		if (this.font.isType3()) {
			m.setIdentity();
			rm = isHeight ? this.glyphMatrix : this.font.getFontMatrix();
		} else {
			m.copyFrom(this.textMatrix);
			rm = this.ctm;
		}
		m.setTranslation(0, 0);
		m.translate(p.getX(), p.getY());
		m.setProduct(m, rm);
		// Subtracting rm's own translation leaves p transformed as a direction without offset, so
		// widths and heights can be measured from the origin.
		p.set(m.translateX - rm.translateX, m.translateY - rm.translateY);
	}

	/**
	 * Applies the full CTM, translation included, to p in place; px is saved because x is
	 * overwritten before y is computed.
	 */
	void transformByCtm(final Point p) {
		final float px = p.getX();
		p.setX(px * this.ctm.scaleX + p.getY() * this.ctm.shearX + this.ctm.translateX);
		p.setY(px * this.ctm.shearY + p.getY() * this.ctm.scaleY + this.ctm.translateY);
	}

	void rotatePoint(final Point p) {
		this.rotation.apply(p, this.pageWidth, this.pageHeight);
	}

	void drawPath(final GeneralPath path) {
		this.page.addPath(path);
	}

	public void setRenderMode(final int mode) {
		this.renderMode = mode;
	}

	public void concatCtm(final float a, final float b, final float c, final float d, final float e, final float f) {
		this.ctm.concatenate(a, b, c, d, e, f);
	}

	/**
	 * The first value read is passed as the last argument of concatenate, as in setTextMatrix.
	 */
	public void applyCtmOperands(final CappedLinkedList operands) {
		try {
			final CappedLinkedList.ReverseIterator it = operands.iterator();
			final float a = it.nextNumber().floatValue();
			final float b = it.nextNumber().floatValue();
			final float c = it.nextNumber().floatValue();
			final float d = it.nextNumber().floatValue();
			final float e = it.nextNumber().floatValue();
			final float f = it.nextNumber().floatValue();
			this.ctm.concatenate(f, e, d, c, b, a);
		} catch (IllegalStateException ise) {
			this.logParseError("cm", ise);
		}
	}

	/**
	 * Argument order is min, max, value: clamp(0, 612, -5) returns 0 and clamp(0, 612, 700)
	 * returns 612.
	 */
	private float clamp(final float min, final float max, final float val) {
		if (min > val) {
			return min;
		}
		if (max < val) {
			return max;
		}
		return val;
	}

	/**
	 * Writes the CTM-mapped coordinates back before the media-box test, so the test sees unrotated
	 * page coordinates. Only lines that pass are rotated, clamped to the display size and added as
	 * path elements.
	 */
	public void addLine(final GLine line) {
		this.startPoint.set(line.startX(), line.startY());
		this.endPoint.set(line.endX(), line.endY());
		this.transformByCtm(this.startPoint);
		this.transformByCtm(this.endPoint);
		line.setX1(this.startPoint.getX());
		line.setY1(this.startPoint.getY());
		line.setX2(this.endPoint.getX());
		line.setY2(this.endPoint.getY());
		if (this.page.isInMediaBox(line.bounds())) {
			this.rotatePoint(this.startPoint);
			this.rotatePoint(this.endPoint);
			line.setX1(this.clamp(0, this.displayWidth, this.startPoint.getX()));
			line.setY1(this.clamp(0, this.displayHeight, this.startPoint.getY()));
			line.setX2(this.clamp(0, this.displayWidth, this.endPoint.getX()));
			line.setY2(this.clamp(0, this.displayHeight, this.endPoint.getY()));
			line.classify();
			this.page.addPathElement(line);
		} else if (ContentInterpreter.debugEnabled) {
			ContentInterpreter.log.debug("Line ignored, off of page " + this.page.getPageNumber() + " [" + line + "] (" + this.label + ')');
		}
	}

	/**
	 * Same flow as addLine but without clamping; the rotated corners go into a new RectShape that
	 * keeps the unrotated extents.
	 */
	public void addRectangle(final RectShape rect) {
		this.startPoint.set(rect.xpos(), rect.ypos());
		this.endPoint.set(rect.endxpos(), rect.endypos());
		this.transformByCtm(this.startPoint);
		this.transformByCtm(this.endPoint);
		final RectShape finalRect = new RectShape(this.startPoint.getX(), this.startPoint.getY(),
			this.endPoint.getX(), this.endPoint.getY(), rect.getExtentX(), rect.getExtentY());
		if (this.page.isInMediaBox(finalRect)) {
			this.rotatePoint(this.startPoint);
			this.rotatePoint(this.endPoint);
			final RectShape rotated = new RectShape(this.startPoint.getX(), this.startPoint.getY(), this.endPoint.getX(),
				this.endPoint.getY(), finalRect.getExtentX(), finalRect.getExtentY());
			this.page.addLine(rotated);
		} else if (ContentInterpreter.debugEnabled) {
			ContentInterpreter.log.debug("Rectangle ignored, off of page " + this.page.getPageNumber() + " [" + finalRect + "] (" + this.label + ')');
		}
	}

	/**
	 * Sets leading to the negated y operand before moving, so a ty of -14 gives leading 14 and a
	 * later T* steps by the same (0, -14).
	 */
	public void moveToNextLineWithLeading(final CappedLinkedList operands) {
		try {
			this.leading = -operands.iterator().nextNumber().floatValue();
			this.moveTextLine(operands);
		} catch (IllegalStateException ise) {
			this.logParseError("TD", ise);
		}
	}

	/**
	 * The first value read is the y offset, then x.
	 */
	public void moveTextLine(final CappedLinkedList operands) {
		try {
			final CappedLinkedList.ReverseIterator it = operands.iterator();
			final float y = it.nextNumber().floatValue();
			final float x = it.nextNumber().floatValue();
			this.translateTextMatrix(x, y);
		} catch (IllegalStateException ise) {
			this.logParseError("Td", ise);
		}
	}

	public void setTextMatrix(final CappedLinkedList operands) {
		try {
			final CappedLinkedList.ReverseIterator it = operands.iterator();
			final float f = it.nextNumber().floatValue();
			final float e = it.nextNumber().floatValue();
			final float d = it.nextNumber().floatValue();
			final float c = it.nextNumber().floatValue();
			final float b = it.nextNumber().floatValue();
			final float a = it.nextNumber().floatValue();
			this.textMatrix.setTransform(a, b, c, d, e, f);
		} catch (IllegalStateException ise) {
			this.logParseError("Tm", ise);
		}
		// Runs even after a parse error, so lineOffset is cleared whether or not the matrix was
		// replaced.
		this.resetTextLines();
	}

	/**
	 * With leading 14 the line start moves by (0, -14) in text space.
	 */
	public void nextLine() {
		this.translateTextMatrix(0, -this.leading);
	}

	public void nextLineShowText(final CappedLinkedList operands) {
		this.nextLine();
		try {
			this.showText(operands);
		} catch (IllegalStateException ise) {
			this.logParseError("'", ise);
		}
	}

	/**
	 * A null font is replaced by EmptyGlyph.DEFAULT with a warning, so font is never null
	 * afterwards; the size is kept either way.
	 */
	public void setFont(final EmptyGlyph font, final float size, final String name) {
		this.fontSize = size;
		this.font = font;
		if (this.font == null) {
			ContentInterpreter.log.warn("No character mapping found for font name: '" + name + "', reverting to default mapping.");
			this.font = EmptyGlyph.DEFAULT;
		}
	}

	public void setCharSpacing(final CappedLinkedList operands) {
		try {
			this.charSpacing = operands.iterator().nextNumber().floatValue();
		} catch (IllegalStateException ise) {
			this.logParseError("Tc", ise);
		}
	}

	public void setWordSpacing(final CappedLinkedList operands) {
		try {
			this.wordSpacing = operands.iterator().nextNumber().floatValue();
		} catch (IllegalStateException ise) {
			this.logParseError("Tw", ise);
		}
	}

	/**
	 * Tz takes a percentage: 50 gives a scale of 0.5.
	 */
	public void setHorizontalScale(final CappedLinkedList operands) {
		try {
			this.horizontalScale = operands.iterator().nextNumber().floatValue() / 100;
		} catch (IllegalStateException ise) {
			this.logParseError("Tz", ise);
		}
	}

	public void setLeading(final CappedLinkedList operands) {
		try {
			this.leading = operands.iterator().nextNumber().floatValue();
		} catch (IllegalStateException ise) {
			this.logParseError("Tl", ise);
		}
	}

	/**
	 * For a rotation of 90 or 270 degrees the display size swaps width and height, so a 612x792
	 * page shown at 90 degrees is 792 wide. The CTM starts again at identity for each page.
	 */
	public void setPage(final AbstractPage page) {
		this.rotation = page.getRotation();
		this.pageWidth = page.getPageWidth();
		this.pageHeight = page.getPageHeight();
		this.displayWidth = ((Math.abs(page.getRotationTheta() % 180) == 90) ? this.pageHeight : this.pageWidth);
		this.displayHeight = ((Math.abs(page.getRotationTheta() % 180) == 90) ? this.pageWidth : this.pageHeight);
		this.page = page;
		this.ctm.setIdentity();
	}

	public void finishPage() {
	}

	/**
	 * Called once at the start of each text operator. advanceTextLine leaves the text matrix
	 * translation unchanged, so this product stays valid for the whole string.
	 */
	private void updateGlyphMatrix() {
		if (this.font.isType3()) {
			if (this.glyphMatrix == null) {
				this.glyphMatrix = new Matrix();
			}
			this.glyphMatrix.setProduct(this.font.getFontMatrix(), this.textMatrix);
		}
	}

	/**
	 * The string is read first, then character and word spacing; the spacings are stored in the
	 * fields, so they also apply to later strings.
	 */
	public void showTextNextLine(final CappedLinkedList operands) {
		this.nextLine();
		this.updateGlyphMatrix();
		try {
			final CappedLinkedList.ReverseIterator it = operands.iterator();
			final String string = it.nextString();
			this.charSpacing = it.nextNumber().floatValue();
			this.wordSpacing = it.nextNumber().floatValue();
			this.showString(string);
		} catch (IllegalStateException ise) {
			this.logParseError("\"", ise);
		}
	}

	public void showText(final CappedLinkedList operands) {
		this.updateGlyphMatrix();
		try {
			this.showString(operands.iterator().nextString());
		} catch (IllegalStateException ise) {
			this.logParseError("Tj", ise);
		}
	}

	/**
	 * Reads the page number from page, so it needs setPage to have been called.
	 */
	private void logParseError(final String op, final Exception e) {
		ContentInterpreter.log.warn(String.format("Parse error while processing %s, PDF may be damaged on page %s (%s)", op,
			this.page.getPageNumber(), this.label), e);
	}

	/**
	 * Numbers shift the pen back by thousandths of the font size, strings are shown, and other
	 * element types are skipped. A value of -250 at size 12 and scale 1 moves the pen 3 units
	 * forward.
	 */
	public void showTextArray(final List list) {
		this.updateGlyphMatrix();
		if (list == null) {
			if (ContentInterpreter.debugEnabled) {
				ContentInterpreter.log.debug("Null array, can't do anything with <TJ> operator.");
			}
		} else {
			for (int nodes = list.size(), i = 0; i < nodes; ++i) {
				final Object node = list.get(i);
				if (node instanceof Number) {
					if (this.font.isHorizontal()) {
						this.advanceTextLine(-((Number) node).floatValue() * 0.001F * this.fontSize * this.horizontalScale, 0);
					} else {
						this.advanceTextLine(0, -((Number) node).floatValue() * 0.001F * this.fontSize);
					}
				} else if (node instanceof String) {
					this.showString((String) node);
				}
			}
		}
	}

	/**
	 * Only modes 3 and 7 hide text, and only when fillText is false; an unknown mode is logged and
	 * drawn.
	 */
	private boolean shouldDrawText() {
		if (this.fillText) {
			return true;
		}
		switch (this.renderMode) {
		case 0:
		case 4: {
			return true;
		}
		case 1:
		case 5: {
			return true;
		}
		case 2:
		case 6: {
			return true;
		}
		case 3:
		case 7: {
			return false;
		}
		default: {
			ContentInterpreter.log.warn("Invalid text rendering mode [" + this.renderMode + "] (" + this.label + ")");
			return true;
		}
		}
	}

	// CMap-encoded fonts whose codes may run past a single byte need the multi-byte scanner.
	private static boolean usesWideCodes(final EmptyGlyph font) {
		final PdfObject fontDict = font.getFontDict();
		if (!(font.getEncoding() instanceof CMapEncoding)) {
			return false;
		}
		// With no /LastChar the encoding name decides, and names EmptyGlyph doesn't know count as
		// wide; otherwise a LastChar above 255 does.
		final Number nlast = (Number) fontDict.getAttribute("/LastChar");
		if (nlast == null) {
			return !EmptyGlyph.isKnownEncoding(String.valueOf(fontDict.getAttribute("/Encoding")));
		}
		return nlast.intValue() > 255;
	}

	/**
	 * Codes from the EMPTY font, or hidden by the render mode, only advance the pen by (width *
	 * size + charSpacing) * scale, with no word spacing. Width 0.5, size 12, spacing 1 and scale 1
	 * move it 7.
	 */
	private void showString(final String text) {
		if (usesWideCodes(this.font)) {
			this.activeDecoder = this.compositeDecoder;
			this.compositeDecoder.setTextWithDecoder(text, (CMapEncoding) this.font.getEncoding());
		} else {
			this.activeDecoder = this.simpleDecoder;
			this.simpleDecoder.setText(text);
		}
		while (this.activeDecoder.hasMore()) {
			final int code = this.activeDecoder.nextByte();
			if (this.font != EmptyGlyph.EMPTY && this.shouldDrawText()) {
				final Glyph glyph = this.font.getGlyph(code);
				if (this.font.isType3()) {
					if (this.font.hasCharProc(code)) {
						// The ascent is set to this proc's width for the height measurement, then
						// restored.
						final float oldAscent = this.font.getAscent();
						this.font.setAscent(this.font.getCharProcWidth(code));
						// The code length tells renderGlyph whether word spacing may apply.
						this.renderGlyph(code, glyph, this.activeDecoder.getCodeLength() == 1);
						this.font.setAscent(oldAscent);
					} else {
						this.renderGlyph(code, glyph, this.activeDecoder.getCodeLength() == 1);
						if (ContentInterpreter.debugEnabled) {
							ContentInterpreter.log.debug("No charproc available for charcode [" + code + "] for font " + this.font.getName()
								+ " (" + this.label + ')');
						}
					}
				} else {
					this.renderGlyph(code, glyph, this.activeDecoder.getCodeLength() == 1);
				}
			} else {
				this.advanceTextLine((this.glyphAdvance(code) * this.fontSize + this.charSpacing) * this.horizontalScale, 0);
			}
		}
	}

	/**
	 * Type 3 widths are mapped through the font matrix as a direction and the x part is used;
	 * other fonts return the stored width.
	 */
	private float glyphAdvance(final int code) {
		final float w = this.font.getWidth(code);
		if (this.font.isType3()) {
			this.startPoint.set(w, 0);
			this.transformGlyphPoint(this.startPoint, this.tmpMatrix, false);
			return this.startPoint.getX();
		}
		return w;
	}

	/**
	 * Vertical advance from the CMap's metrics; a code without metrics uses the CMap's descent
	 * instead.
	 */
	private float cidWidth(final int code) {
		final CMapEncoding cmap = (CMapEncoding) this.font.getEncoding();
		final CMapEncoding.GlyphMetrics metrics = cmap.getGlyphMetrics(code);
		return (metrics == null) ? cmap.getDescent() : metrics.width;
	}

	/**
	 * Control codes 0 to 8 count as spaces, along with Java whitespace and space characters.
	 */
	private boolean isSpaceCode(final char c) {
		switch (c) {
		case '\000':
		case '\001':
		case '\002':
		case '\003':
		case '\004':
		case '\005':
		case '\006':
		case '\007':
		case '\b': {
			return true;
		}
		default: {
			return Character.isWhitespace(c) || Character.isSpaceChar(c);
		}
		}
	}

	/**
	 * Records the pen position before and after the glyph's advance. A TextGlyph is added only
	 * when draw is true and the start point lies on the page. Character and word spacing are
	 * applied afterwards whether or not anything was drawn.
	 */
	private void renderGlyph(final int code, final Glyph g, final boolean singleByte) {
		boolean draw = true;
		// With no mapped glyph the raw code is tested; an empty glyph never draws, and a
		// multi-character glyph always does.
		if (g == null) {
			draw = !this.isSpaceCode((char) code);
		} else {
			switch (g.length()) {
			case 0: {
				draw = false;
				break;
			}
			case 1: {
				draw = !this.isSpaceCode(g.chars[0]);
				break;
			}
			}
		}
		if (draw) {
			this.computeLinePosition(this.tmpPoint);
			this.glyphX = this.tmpPoint.x;
			this.glyphY = this.tmpPoint.y;
		}
		if (this.font.isHorizontal()) {
			this.advanceTextLine(this.glyphAdvance(code) * this.fontSize * this.horizontalScale, 0);
		} else {
			this.advanceTextLine(0, this.cidWidth(code) * this.fontSize);
		}
		render: if (draw) {
			this.computeLinePosition(this.tmpPoint);
			this.glyphEndX = this.tmpPoint.x;
			this.glyphEndY = this.tmpPoint.y;
			// Only the start point is tested, so a glyph that starts on the page is kept even if
			// it ends off it.
			if (!this.page.containsPoint(this.glyphX, this.glyphY)) {
				if (ContentInterpreter.debugEnabled) {
					ContentInterpreter.log.debug("Character positioned off of page " + this.page.getPageNumber() + " [" + code + "] (" + this.label
						+ ')');
				}
				break render;
			}
			// Rotation happens after the page test, so the test uses unrotated coordinates.
			if (this.rotation.getDegrees() != 0) {
				this.tmpPoint.set(this.glyphX, this.glyphY);
				this.rotation.apply(this.tmpPoint, this.pageWidth, this.pageHeight);
				this.glyphX = this.tmpPoint.x;
				this.glyphY = this.tmpPoint.y;
				this.tmpPoint.set(this.glyphEndX, this.glyphEndY);
				this.rotation.apply(this.tmpPoint, this.pageWidth, this.pageHeight);
				this.glyphEndX = this.tmpPoint.x;
				this.glyphEndY = this.tmpPoint.y;
			}
			this.glyphWidth = TextGlyph.computeWidth(this.glyphX, this.glyphY, this.glyphEndX, this.glyphEndY);
			float aHeight = 0;
			float dHeight = 0;
			float height = 0;
			// Horizontal height is ascent plus descent, each measured as a length after mapping
			// through the text matrix and CTM, or through the glyph matrix for Type 3.
			if (this.font.isHorizontal()) {
				aHeight = this.ascentHeight(this.startPoint);
				dHeight = this.descentHeight(this.startPoint);
				height = aHeight + dHeight;
			} else {
				// Vertical writing: the glyph box is centred on the pen position.
				height = (aHeight = this.glyphY - this.glyphEndY);
				dHeight = 0;
				this.startPoint.set(this.glyphAdvance(code) * this.fontSize, 0);
				this.transformGlyphPoint(this.startPoint, this.tmpMatrix, false);
				this.glyphX -= this.startPoint.getX() / 2;
				this.glyphY = this.glyphEndY;
				this.glyphEndX = this.glyphX + this.startPoint.getX();
			}
			// A zero width selects GlyphBounds; any other width selects GlyphBounds2.
			final TextGlyph unit = new TextGlyph(this.page, code, g, this.font, this.fontSize, this.glyphWidth, (this.glyphWidth == 0) ? new TextGlyph.GlyphBounds(
				this.glyphX, this.glyphY, this.glyphEndX, this.glyphEndY) : new TextGlyph.GlyphBounds2(this.glyphX, this.glyphY, this.glyphEndX, this.glyphEndY));
			unit.setOffsets(aHeight, dHeight, height);
			this.page.addTextUnit(unit);
		}
		if (this.font.isHorizontal()) {
			this.advanceTextLine(this.charSpacing * this.horizontalScale, 0);
		} else {
			this.advanceTextLine(0, this.charSpacing);
		}
		// Word spacing applies only to a one-byte code 32, so a two-byte code with the same value
		// gets none.
		if (singleByte && 32 == code) {
			if (this.font.isHorizontal()) {
				this.advanceTextLine(this.wordSpacing * this.horizontalScale, 0);
			} else {
				this.advanceTextLine(0, this.wordSpacing);
			}
		}
	}

	/**
	 * The result is a length, so a flipped or rotated matrix still gives a non-negative height.
	 */
	private float ascentHeight(final FloatPoint p) {
		p.set(0, this.font.getAscent() * this.fontSize);
		this.transformGlyphPoint(p, this.tmpMatrix, true);
		return distance(0, 0, p.getX(), p.getY());
	}

	private float descentHeight(final FloatPoint p) {
		p.set(0, this.font.getDescent() * this.fontSize);
		this.transformGlyphPoint(p, this.tmpMatrix, true);
		return distance(0, 0, p.getX(), p.getY());
	}

	/**
	 * Axis-aligned pairs skip the square root: (0,0) to (0,5) returns 5 directly, while (0,0) to
	 * (3,4) returns 5 via sqrt(16 + 9).
	 */
	public static float distance(final float x1, final float y1, final float x2, final float y2) {
		if (x1 == x2) {
			return Math.abs(y1 - y2);
		}
		if (y1 == y2) {
			return Math.abs(x1 - x2);
		}
		return (float) Math.sqrt(Math.pow(y1 - y2, 2) + Math.pow(x1 - x2, 2));
	}

	/**
	 * Mutable Point with public fields, used for the reused scratch positions.
	 */
	private class MutablePoint implements Point {
		public float x;

		public float y;

		public MutablePoint() {
		}

		public MutablePoint(final MutablePoint p) {
			this.y = p.y;
			this.x = p.x;
		}

		public void reset() {
			this.y = 0;
			this.x = 0;
		}

		@Override
		public String toString() {
			return super.toString() + " [" + this.x + ", " + this.y + ']';
		}

		public void set(final float x, final float y) {
			this.x = x;
			this.y = y;
		}

		public void setX(final float x) {
			this.x = x;
		}

		public void setY(final float y) {
			this.y = y;
		}

		public float getX() {
			return this.x;
		}

		public float getY() {
			return this.y;
		}
	}
}
