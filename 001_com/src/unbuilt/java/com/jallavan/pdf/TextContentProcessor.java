/*
 * Interprets the text, path and image operators of one content stream and turns them into
 * page-space text units, lines, rectangles and images for a BasePage. setPage must come first: it
 * captures the page's rotator and sizes and resets the current transformation matrix, which
 * concatCTM then builds up. Positioning operators move the text matrix. Show operators decode each
 * string through a plain or CID encoder, and renderGlyph places one glyph at a time. Advances
 * within a line accumulate in lineOffset while the text matrix keeps the line start, and
 * computeTextPosition combines both with the CTM.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.font.CMap;
import com.jallavan.pdf.font.CidTextEncoder;
import com.jallavan.pdf.font.PlainTextEncoder;
import com.jallavan.pdf.layout.LayoutLine;
import com.jallavan.pdf.layout.PositionedTextUnit;
import com.jallavan.pdf.layout.RectSegment;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.geom.GeneralPath;
import java.util.List;

public class TextContentProcessor {
	private final static Log LOG = LoggingRegistry.getLog(TextContentProcessor.class);
	private final static boolean DEBUG = LOG.isDebugEnabled();
	
	/**
	 * Unless the pdfts.ignoreUnfilledText property is set to Y, text is kept
	 * regardless of its rendering mode.
	 */
	private final boolean ignoreUnfilledText = !MiscUtilities.getProperty("pdfts.ignoreUnfilledText",
			"N").equals("Y"); //$NON-NLS-1$ //$NON-NLS-2$
	
	private final PlainTextEncoder plainEncoder;
	private final CidTextEncoder cidEncoder;
	/**
	 * Scratch points reused by drawLine, drawRectangle, glyphAdvance, renderGlyph and the ascent
	 * and descent helpers; their values are not meant to survive between calls.
	 */
	private final MutablePoint startPoint, endPoint;
	private final String streamName;

	public BasePage page;
	private PageSource rotator;
	/**
	 * rotatedWidth and rotatedHeight are the page sizes swapped for 90 and 270 degree rotations,
	 * and are used to clamp line endpoints after rotation.
	 */
	private int pageWidth, pageHeight, rotatedWidth, rotatedHeight;	
	/**
	 * textMatrix holds the line start set by Tm, Td, TD and T*; currentMatrix maps user space to
	 * page space.
	 */
	private final Matrix textMatrix, currentMatrix;
	private Matrix fontMatrix;
	/**
	 * lineOffset is the distance moved along the current line since the text matrix translation
	 * last changed; the other two serve as output buffers.
	 */
	private final Offset lineOffset, tmpOffset, fontMatrixOffset;
	private Matrix tempMatrix;

	private final PositionedTextUnit.StartPointAccessor pathBuilder;
	private final PositionedTextUnit.EndPointAccessor textBuilder;

	/** Working stream -- either plainEncoder or cidEncoder */
	private transient PlainTextEncoder activeEncoder;

	private FontMapping font;
	/**
	 * Text state with PDF defaults: font size 1, horizontal scaling 1 (100 percent), and spacing
	 * and leading 0.
	 */
	private float fs = 1f;
	private float charSpacing, wordSpacing, hscaling = 1f, leading;
	private int renderMode = 0;
	/**
	 * Start and end of the last visible glyph handled by renderGlyph; the values stay in place
	 * after the call.
	 */
	float lastCharX, lastCharY, charEndX, charEndY, charLength;
	
	/**
	 * Encoders, scratch points, builders and the fontMatrix reference are shared with the source,
	 * so both instances write into the same objects. The text and current matrices, the offsets
	 * and tempMatrix are independent copies.
	 */
	public TextContentProcessor(TextContentProcessor other) {
		this.plainEncoder = other.plainEncoder;
		this.cidEncoder = other.cidEncoder;
		this.streamName = other.streamName;
		this.page = other.page;
		
		this.startPoint = other.startPoint;
		this.endPoint = other.endPoint;
		this.pathBuilder = other.pathBuilder;
		this.textBuilder = other.textBuilder;		
		
		this.rotator = other.rotator;
		this.pageWidth = other.pageWidth;
		this.pageHeight = other.pageHeight;
		this.rotatedWidth = other.rotatedWidth;
		this.rotatedHeight = other.rotatedHeight;
		
		this.font = other.font;
		this.charSpacing = other.charSpacing;
		this.wordSpacing = other.wordSpacing;
		this.fs = other.fs;
		this.leading = other.leading;
		this.fontMatrix = other.fontMatrix;
		this.renderMode = other.renderMode;
		this.hscaling = other.hscaling;
		
		this.textMatrix = new Matrix(other.textMatrix);
		this.currentMatrix = new Matrix(other.currentMatrix);
		
		this.lineOffset = new Offset(other.lineOffset);		
		this.tmpOffset = new Offset(other.tmpOffset);
		this.fontMatrixOffset = new Offset(other.fontMatrixOffset);
		this.tempMatrix = new Matrix(other.tempMatrix);
	}
	
	/**
	 * reset gives a new instance the default text state; setPage is still needed before any
	 * drawing.
	 */
	public TextContentProcessor(String streamName) {
		this.streamName = streamName;
		this.textMatrix = new Matrix();
		this.currentMatrix = new Matrix();
		this.startPoint = new MutablePoint();
		this.endPoint = new MutablePoint();
		this.plainEncoder = new PlainTextEncoder();
		this.cidEncoder = new CidTextEncoder();
		this.lineOffset = new Offset();
		this.tmpOffset = new Offset();
		this.fontMatrixOffset = new Offset();
		this.tempMatrix = new Matrix();
		pathBuilder = new PositionedTextUnit.StartPointAccessor();
		textBuilder = new PositionedTextUnit.EndPointAccessor();
		reset();
	}
	
	/**
	 * The CTM is not touched here; only setPage clears it.
	 */
	public void reset() {
		/*
		 * Reset anything related to rendering state.
		 */
		font = FontMapping.noOpMapping;
		activeEncoder = null;
		resetTextMatrix();
		charSpacing = wordSpacing = 0f;
		leading = 0f;
		fs = 1f;
		hscaling = 1f;
		leading = 0f;
		renderMode = 0;
	}
	
	public void resetTextMatrix() {
		textMatrix.reset();
		resetOffsets();
	}
	
	/**
	 * Both offsets are relative to the text matrix translation, so any change to that translation
	 * must clear them.
	 */
	private void resetOffsets() {
		lineOffset.reset();
		tmpOffset.reset();
	}
	
	/**
	 * Uses the CTM as it stands at the moment of the call and the unrotated page size, so setPage
	 * must have run.
	 */
	public void emitContent(PdfObject content, final GraphicsState state, PdfDocument doc) {
		page.addImage(PdfImage.create(content, state, currentMatrix, rotator, pageWidth, pageHeight, doc));
	}
	
	/**
	 * Gives Td semantics: the move is made from the line start, not from the current glyph
	 * position, and the advance so far is dropped.
	 */
	private void translateTextMatrix(float f, float g) {
		textMatrix.translate(f, g);
		resetOffsets();
	}
	
	private void advanceText(float dx, float dy) {
		/*
		 * The advance is accumulated in lineOffset; the text matrix
		 * translation itself is left unchanged.
		 */
		float tx = textMatrix.translateX;
		float ty = textMatrix.translateY;
		// Whatever translate does with the matrix's scale and skew, the resulting change in
		// translation is what gets stored.
		textMatrix.translate(dx, dy);
		lineOffset.offsetX += textMatrix.translateX - tx;
		lineOffset.offsetY += textMatrix.translateY - ty;
		textMatrix.translateX = tx;
		textMatrix.translateY = ty;
	}
	
	/**
	 * Adds the accumulated advance to the line start and applies the CTM through
	 * multiplyTranslation; the result is in page space before rotation.
	 */
	private void computeTextPosition(Offset out) {
		/*
		 * Computes the current text origin in page space.
		 */
		tempMatrix.set(textMatrix);
		tempMatrix.translateX += lineOffset.offsetX;
		tempMatrix.translateY += lineOffset.offsetY;
		tempMatrix.multiplyTranslation(tempMatrix, currentMatrix);
		out.offsetX = tempMatrix.translateX;
		out.offsetY = tempMatrix.translateY;
	}
	
	/**
	 * The point enters as a translation, and tm's own translation is subtracted at the end, so the
	 * value written back is a displacement rather than a position. Non-Type 3 fonts start from the
	 * text matrix and use the CTM. Type 3 fonts start from identity and use the synced font matrix
	 * when applyFontHeight is set, and the font's own matrix otherwise. The fontMatrix parameter
	 * is scratch and hides the field of the same name.
	 */
	private void applyTextMatrix(Point in, Matrix fontMatrix, boolean applyFontHeight) {
		/*
		 * Replaces the point with its offset after transformation by the
		 * text/current matrix (or the font matrix for Type 3 fonts).
		 */
		Matrix tm;
		if (font.isType3()) {
			fontMatrix.reset();
			tm = applyFontHeight ? this.fontMatrix : font.getFontFile();
		} else {
			fontMatrix.set(textMatrix);
			tm = currentMatrix;
		}
		fontMatrix.setTranslation(0f, 0f);
		fontMatrix.translate(in.getX(), in.getY());
		fontMatrix.multiply(fontMatrix, tm);
		in.setPosition(fontMatrixOffsetX(fontMatrix, tm), fontMatrix.translateY - tm.translateY);
	}
	
	private static float fontMatrixOffsetX(Matrix fontMatrix, Matrix tm) {
		return fontMatrix.translateX - tm.translateX;
	}
	
	/**
	 * Full affine transform. x is saved first because setX runs before the new y is computed.
	 * Example: scale 2 with translation (10, 0) maps (3, 4) to (16, 8).
	 */
	void transformPoint(Point pt) {
		float x = pt.getX();
		pt.setX(x * currentMatrix.scaleX + pt.getY() * currentMatrix.skewX + currentMatrix.translateX);
		pt.setY(x * currentMatrix.skewY + pt.getY() * currentMatrix.scaleY + currentMatrix.translateY);
	}
	
	/**
	 * Rotates a point into the page's orientation.
	 */
	void applyRotation(Point pt) {
		rotator.rotate(pt, pageWidth, pageHeight);
	}
	
	void drawPath(GeneralPath path) {
		page.drawGeneralPath(path);
	}
	
	public void setRenderMode(int m) {
		renderMode = m;
	}
	
	public void concatMatrix(float a, float b, float c, float d, float e, float f) {		
		currentMatrix.concatenate(a, b, c, d, e, f);
	}
	
	/**
	 * Operands come off the stack in reverse order, f first. A pop failure is logged before
	 * concatenate runs, so the CTM stays unchanged.
	 */
	public void concatCTM(Params p) {
		try {
			float f = p.popFloat(), e = p.popFloat();
			float d = p.popFloat(), c = p.popFloat();
			float b = p.popFloat(), a = p.popFloat();
			currentMatrix.concatenate(a, b, c, d, e, f);
		} catch (IllegalStateException me) {
			logParseError("cm", me); //$NON-NLS-1$
		}
	} 
	
	/**
	 * Example: clamp(0, 612, -3) is 0 and clamp(0, 612, 700) is 612.
	 */
	private float clamp(float min, float max, float value) {
		if (min > value) return min;
		if (max < value) return max;
		return value;
	}
	
	/**
	 * The line is rewritten in page space before the overlap test, so an off-page line keeps its
	 * transformed coordinates but is not drawn. A line on the page is rotated and clamped to the
	 * rotated size, so a partly off-page segment ends at the edge. It is classified only after its
	 * final coordinates are set.
	 */
	public void drawLine(LayoutLine line) {
		startPoint.setPosition(line.startX(), line.startY());
		endPoint.setPosition(line.endX(), line.endY());
		transformPoint(startPoint);
		transformPoint(endPoint);

		line.setStartX(startPoint.getX());
		line.setStartY(startPoint.getY());
		line.setEndX(endPoint.getX());
		line.setEndY(endPoint.getY());
		
		if (page.overlapsPage(line.bounds())) {
			applyRotation(startPoint);
			applyRotation(endPoint);
			line.setStartX(clamp(0, rotatedWidth, startPoint.getX()));
			line.setStartY(clamp(0, rotatedHeight, startPoint.getY()));
			line.setEndX(clamp(0, rotatedWidth, endPoint.getX()));
			line.setEndY(clamp(0, rotatedHeight, endPoint.getY()));
			line.classify();
			page.drawLineShape(line);
		} else if (DEBUG) {
			LOG.debug("Line ignored, off of page " + page.getPageNumber() + " [" + line + "] (" + streamName + ')'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	/**
	 * Unlike drawLine, the incoming segment is left unchanged. The new segments carry its fill and
	 * stroke styles, and the rotated corners are passed on without clamping.
	 */
	public void drawRectangle(RectSegment rs) {
		startPoint.setPosition(rs.xpos(), rs.ypos());
		endPoint.setPosition(rs.endxpos(), rs.endypos());
		transformPoint(startPoint);
		transformPoint(endPoint);
		RectSegment rssecond = new RectSegment(startPoint.getX(), startPoint.getY(),
				endPoint.getX(), endPoint.getY(), rs.fillStyle(), rs.strokeStyle());
		if (page.overlapsPage(rssecond)) {
			applyRotation(startPoint);
			applyRotation(endPoint);
			rssecond = new RectSegment(startPoint.getX(), startPoint.getY(),
					endPoint.getX(), endPoint.getY(), rssecond.fillStyle(), rssecond.strokeStyle());
			page.drawRect(rssecond);
		} else if (DEBUG) {
			LOG.debug("Rectangle ignored, off of page " + page.getPageNumber() + " [" + rssecond + "] (" + streamName + ')'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}	
	}
	
	/**
	 * peekFloat leaves ty on the stack for moveText, so TD sets leading to minus ty: "0 -14 TD"
	 * gives leading 14 and moves down 14.
	 */
	public void setLeadingAndMove(Params p) {
		try {
			leading = -p.peekFloat();
			moveText(p);
		} catch (IllegalStateException me) {
			logParseError("TD", me); //$NON-NLS-1$
		}
	}
	
	/**
	 * ty is on top of the stack, so it is popped before tx.
	 */
	public void moveText(Params p) {
		try {
			float ty = p.popFloat();
			translateTextMatrix(p.popFloat(), ty);
		} catch (IllegalStateException me) {
			logParseError("Td", me); //$NON-NLS-1$
		}
	}
	
	/**
	 * Replaces the text matrix outright. resetOffsets runs after the catch, so accumulated
	 * advances are cleared even on a parse error.
	 */
	public void setTextMatrix(Params p) {
		try {
			float f = p.popFloat(), e = p.popFloat();
			float d = p.popFloat(), c = p.popFloat();
			float b = p.popFloat(), a = p.popFloat();
			this.textMatrix.set(a, b, c, d, e, f);
		} catch (IllegalStateException me) {
			logParseError("Tm", me); //$NON-NLS-1$
		}
		resetOffsets();
	}
	
	/**
	 * Positive leading moves downward: leading 12 translates the line start by (0, -12).
	 */
	public void nextLine() {
		translateTextMatrix(0f, -leading);
	}
	
	public void nextLineShowText(Params p) {
		nextLine();
		try {
			showText(p);
		} catch (IllegalStateException me) {
			logParseError("'", me); //$NON-NLS-1$
		}
	}
	
	/**
	 * The size is kept even when the mapping is missing and the no-op mapping is used instead.
	 */
	public void setFont(FontMapping fm, float s, String fmName) {
		fs = s;
		font = fm;
		if (font == null) {
			LOG.warn("No character mapping found for font name: '" + fmName + "', reverting to default mapping."); //$NON-NLS-1$ //$NON-NLS-2$
			font = FontMapping.noOpMapping;
		}
	}
	
	public void setCharSpacing(Params p) {
		try {
			charSpacing = p.popFloat();
		} catch (IllegalStateException ex) {
			logParseError("Tc", ex); //$NON-NLS-1$
		}
	}
	
	public void setWordSpacing(Params p) {
		try {
			wordSpacing = p.popFloat();
		} catch (IllegalStateException ex) {
			logParseError("Tw", ex); //$NON-NLS-1$
		}
	}

	/**
	 * The operand is a percentage: 100 gives 1.0 and 50 gives 0.5.
	 */
	public void setHorizontalScaling(Params p) {
		try {
			hscaling = p.popFloat() / 100f;
		} catch (IllegalStateException ex) {
			logParseError("Tz", ex); //$NON-NLS-1$
		}
	}

	public void setLeading(Params p) {
		try {
			leading = p.popFloat();
		} catch (IllegalStateException ex) {
			logParseError("Tl", ex); //$NON-NLS-1$
		}
	}
	
	/**
	 * Example: a 612 x 792 page rotated 90 or -270 degrees (both give 90 in absolute value modulo
	 * 180) yields rotatedWidth 792 and rotatedHeight 612. The CTM is reset so each page starts
	 * from identity.
	 */
	public void setPage(BasePage p) {
		rotator = p.getRotator();
		pageWidth = p.getPageWidth();
		pageHeight = p.getPageHeight();
		rotatedWidth = Math.abs(p.getRotationTheta() % 180) == 90 ? pageHeight : pageWidth;
		rotatedHeight = Math.abs(p.getRotationTheta() % 180) == 90 ? pageWidth : pageHeight;
		page = p;
		currentMatrix.reset();
	}
	
	public void onPageStart() {
	}

	/**
	 * Type 3 only: the font's matrix combined with the text matrix. The matrix is created on first
	 * use and recomputed once at the start of each show operator.
	 */
	private void syncFontMatrix() {
		if (font.isType3()) {
			if (fontMatrix == null) fontMatrix = new Matrix();
			fontMatrix.multiply(font.getFontFile(), textMatrix);
		}
	}

	/**
	 * The " operator's operands sit with the string on top, then character spacing, then word
	 * spacing. nextLine and the font matrix sync run before any operand is read, so the line still
	 * advances when operands are bad.
	 */
	public void showTextWithSpacing(Params p) {
		nextLine();
		syncFontMatrix();		
		try {			
			String ds = p.popString();
			charSpacing = p.popFloat(); // cspace
			wordSpacing = p.popFloat(); // wspace
			showString(ds);
		} catch (IllegalStateException ex) {
			logParseError("\"", ex); //$NON-NLS-1$
		}
	}
	
	public void showText(Params p) {
		syncFontMatrix();
		try {
			showString(p.popString());
		} catch (IllegalStateException ex) {
			logParseError("Tj", ex); //$NON-NLS-1$
		}
	}
	
	private void logParseError(String opName, Exception ex) {
		LOG.warn(String.format("Parse error while processing %s, PDF may be damaged on page %s (%s)", opName, page.getPageNumber(), streamName), ex); //$NON-NLS-1$
	}
	
	public void showTextArray(List ar) {
		syncFontMatrix();
		if (ar == null) {
			if (DEBUG) LOG.debug("Null array, can't do anything with <TJ> operator."); //$NON-NLS-1$
			return;
		}
		
		int count = ar.size();
		Object o;
		for (int i = 0; i < count; i++) {
			o = ar.get(i);
			// For symbolic fonts the shift is horizontal and scaled by hscaling; otherwise it is
			// vertical without it. Example: -250 at size 12 and scaling 1 gives an advance of 3.
			// Elements that are neither numbers nor strings are ignored.
			if (o instanceof Number) {
				/*
				 * Numbers adjust the text position in thousandths of a text space unit.
				 */
				if (font.isSymbolic()) {
					advanceText(-((Number) o).floatValue() * .001f * fs * hscaling, 0f);
				} else {
					advanceText(0f, -((Number) o).floatValue() * .001f * fs);
				}
			} else if (o instanceof String) {
				showString((String) o);
			}
		}
	}
	
	private boolean isTextVisible() {
		// The flag is true unless the property is Y, and while it is true no render mode check is
		// done, so mode 3 and 7 text is kept too. Otherwise modes 0–2 and 4–6 are visible, 3 and 7
		// are not, and any other value is logged and treated as visible.
		if (ignoreUnfilledText) return true;
		
		switch (renderMode) {
		// visible, filled
		case 0:
		case 4:
			return true;
			
			// visible, stroked
		case 1:
		case 5:
			return true;
			
			// visible, filled and stroked
		case 2:
		case 6:
			return true;
			
			// invisible
		case 3:
		case 7:
			return false;
		default:
			LOG.warn("Invalid text rendering mode [" + renderMode + "] (" + streamName + ')'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		}
	}

	private static boolean hasWideCharCodes(FontMapping font) {
		/*
		 * Whether the font's string data is read as multi-byte codes through
		 * its CMap: true when /LastChar exceeds 255, or when /LastChar is
		 * missing and the /Encoding name is not a known encoding.
		 */
		final PdfObject fontDict = font.getDictionary();
		final Object enc = font.getEncoding();
		if (enc instanceof CMap) {
			Number lastChar = (Number) fontDict.get("/LastChar");
			if (lastChar == null) {
				String encodingName = String.valueOf(fontDict.get("/Encoding"));
				return (!FontMapping.containsEncoding(encodingName)) ? true : false;
			}
			// Example: a /LastChar of 300 gives true and 200 gives false.
			return (lastChar.intValue() > 255) ? true : false;
		}
		/* Unrecognized or standard 8-bit encoding */
		return false;
	}
	
	/**
	 * The encoder is picked again for every string because the font can change between show
	 * operators. Codes under the Type 3 placeholder mapping, or under an invisible render mode,
	 * only advance the position. For Type 3 glyphs with a char proc, the default width is swapped
	 * for the char proc's width while rendering and then restored, so later glyphs see the
	 * original value. A code length of 1 marks single-byte codes for word spacing.
	 */
	private void showString(String ds) {
		if (hasWideCharCodes(font)) {
			activeEncoder = cidEncoder;
			cidEncoder.setText(ds, (CMap) font.getEncoding());
		} else {
			activeEncoder = plainEncoder;
			plainEncoder.setText(ds);
		}
		
		int code;
		while (activeEncoder.hasMore()) {
			code = activeEncoder.nextCode();
			if (font != FontMapping.type3PlaceholderMapping && isTextVisible()) {
				CharSeq c = font.getCharMapping(code);
				if (font.isType3()) {
					if (font.hasCharProc(code)) {
						float width = font.getDefaultWidth();
						font.setDefaultWidth(font.getCharProcWidth(code));
						renderGlyph(code, c, activeEncoder.codeLength() == 1);
						font.setDefaultWidth(width);
					} else {
						renderGlyph(code, c, activeEncoder.codeLength() == 1);	
						if (DEBUG) LOG.debug("No charproc available for charcode [" + code + "] for font " + font.getEncodingName() + " (" + streamName + ')'); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					renderGlyph(code, c, activeEncoder.codeLength() == 1);	
				}
			} else {
				// Skipped glyphs advance by (width × size + char spacing) × hscaling, with no word
				// spacing: width 0.5, size 10, spacing 1 and scaling 1 give 6.
				advanceText((glyphAdvance(code) * fs + charSpacing) * hscaling, 0f);
			}
		}
	}
	
	/**
	 * Type 3 widths go through the font's own matrix, and the X part of the result is taken; this
	 * overwrites startPoint.
	 */
	private float glyphAdvance(int glyph) {
		float width = font.getWidth(glyph);
		if (font.isType3()) {
			startPoint.setPosition(width, 0f);
			applyTextMatrix(startPoint, tempMatrix, false);
			return startPoint.getX();
		}
		return width;
	}
	
	/**
	 * Requires the font encoding to be a CMap; a code with no entry falls back to the CMap's
	 * default width.
	 */
	private float glyphWidth(int glyph) {
		CMap cmap = (CMap) font.getEncoding();
		CMap.Entry entry = cmap.getEntry(glyph);
		return (entry == null) ? cmap.getDefaultWidth() : entry.width;
	}
	
	/**
	 * Counts codes 0 through 8 plus anything Java treats as whitespace or as a Unicode space, so a
	 * tab and a no-break space both count.
	 */
	private boolean isWhitespaceChar(char c) {
		switch (c) {
		/* Control characters */
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			return true;
		default:
			return Character.isWhitespace(c) || Character.isSpaceChar(c);
		}
	}

	/**
	 * Visibility comes from the mapped characters. With no mapping the raw code is tested; an
	 * empty mapping is invisible; a single character is tested for whitespace; longer mappings are
	 * visible. Invisible glyphs still advance and get spacing but produce no unit.
	 */
	private void renderGlyph(int charCode, CharSeq ds, boolean singleByte) {	
		boolean visible = true;

		if (ds == null) {
			visible = !isWhitespaceChar((char) charCode);
		} else {
			switch(ds.length()) {
			case 0: visible = false; break;
			case 1: visible = !isWhitespaceChar(ds.chars[0]);
			}
		}
		
		if (visible) {
			// The start position is read before the advance and the end position after it, both in
			// unrotated page space.
			computeTextPosition(fontMatrixOffset);
			lastCharX = fontMatrixOffset.offsetX;
			lastCharY = fontMatrixOffset.offsetY;
		}
		
		if (font.isSymbolic()) {
			advanceText(glyphAdvance(charCode) * fs * hscaling, 0f);
		} else {
			advanceText(0f, glyphWidth(charCode) * fs);
		}
		
		if (visible) {
			computeTextPosition(fontMatrixOffset);
			charEndX = fontMatrixOffset.offsetX;
			charEndY = fontMatrixOffset.offsetY;
			// The page test uses the unrotated start point. Off-page glyphs still get spacing, so
			// later glyphs land correctly.
			if (!page.containsPoint(lastCharX, lastCharY)) {
				if (DEBUG) LOG.debug("Character positioned off of page " + page.getPageNumber() +
						" [" + charCode + "] (" + streamName + ')');
				applySpacing(charCode, singleByte);
				return;
			} else if (rotator.getRotation() != 0) {
				fontMatrixOffset.setPosition(lastCharX, lastCharY);
				rotator.rotate(fontMatrixOffset, pageWidth, pageHeight); 
				lastCharX = fontMatrixOffset.offsetX;
				lastCharY = fontMatrixOffset.offsetY;
				fontMatrixOffset.setPosition(charEndX, charEndY);
				rotator.rotate(fontMatrixOffset, pageWidth, pageHeight); 
				charEndX = fontMatrixOffset.offsetX;
				charEndY = fontMatrixOffset.offsetY;
			}
			
			charLength = PositionedTextUnit.angleBetween(lastCharX, lastCharY, charEndX, charEndY);
			float bottom, top, ch;
			// Symbolic fonts take bottom and top from ascentOffset and descentOffset, which
			// measure the default width and default height as lengths after the matrices. Other
			// fonts use the vertical drop as the height and are recentered: the start moves left
			// by half the transformed advance, its y takes the end's y, and the end is set one
			// advance to its right.
			if (font.isSymbolic()) {
				bottom = ascentOffset(startPoint);
				top = descentOffset(startPoint);
				ch = bottom + top;
			} else {
				bottom = lastCharY - charEndY;
				top = 0f;
				ch = bottom;
				startPoint.setPosition(glyphAdvance(charCode) * fs, 0f);
				applyTextMatrix(startPoint, tempMatrix, false);
				lastCharX -= startPoint.getX() / 2f;
				lastCharY = charEndY;
				charEndX = lastCharX + startPoint.getX();
			}
			// A charLength of zero selects a plain Extent; any other value selects a
			// RotatedExtent.
			PositionedTextUnit unit = new PositionedTextUnit(page, charCode, ds,
					font, fs, charLength, (charLength == 0f) ? 
							new PositionedTextUnit.Extent(lastCharX, lastCharY, charEndX, charEndY) : 
							new PositionedTextUnit.RotatedExtent(lastCharX, lastCharY, charEndX, charEndY));
			unit.setMetrics(bottom, top, ch);
			page.drawText(unit);
		}
		
		applySpacing(charCode, singleByte);
	}
	
	/**
	 * Character spacing follows every glyph, including those off the page. Symbolic fonts space
	 * horizontally with hscaling; others space vertically without it.
	 */
	private void applySpacing(int charCode, boolean singleByte) {
		if (font.isSymbolic()) {
			advanceText(charSpacing * hscaling, 0f);
		} else {
			advanceText(0f, charSpacing);
		}
		
		/*
		 * Word spacing applies to single-byte code 32 only.
		 */
		if (singleByte && 32 == charCode) {
			if (font.isSymbolic()) {
				advanceText(wordSpacing * hscaling, 0f);
			} else {
				advanceText(0f, wordSpacing);
			}
		}
	}
	
	/**
	 * Returns a length, never negative. With applyFontHeight set, Type 3 fonts use the fontMatrix
	 * field, which syncFontMatrix must have created first.
	 */
	private float ascentOffset(MutablePoint target) {
		float width = font.getDefaultWidth();
		target.setPosition(0f, width * fs);
		applyTextMatrix(target, tempMatrix, true);
		return distance(0f, 0f, target.getX(), target.getY());
	}
	
	private float descentOffset(MutablePoint target) {
		float height = font.getDefaultHeight();
		target.setPosition(0f, height * fs);
		applyTextMatrix(target, tempMatrix, true);
		return distance(0f, 0f, target.getX(), target.getY());
	}
	
	/**
	 * Euclidean distance between two points.
	 */
	public static float distance(float sx, float sy, float ex, float ey) {
		if (sx == ex) {
			return Math.abs(sy - ey);
		} else if (sy == ey) {
			return Math.abs(sx - ex);
		}
		return (float) Math.sqrt(Math.pow(sy - ey, 2) + Math.pow(sx - ex, 2));
	}
	
	/**
	 * Mutable Point with public fields, so the arithmetic above reads and writes them directly;
	 * reset zeros both.
	 */
	private class Offset implements Point {
		public float offsetX, offsetY;
		
		public Offset() {
		}
		
		public Offset(Offset copy) {
			this.offsetY = copy.offsetY;
			this.offsetX = copy.offsetX;
		}
		
		public void reset() {
			offsetX = offsetY = 0f;
		}
		
		public String toString() {
			return super.toString() + " [" + this.offsetX + ", " + this.offsetY + ']'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		public void setPosition(float x, float y) {
			offsetX = x;
			offsetY = y;
		}

		public void setX(float x) {
			offsetX = x;
		}

		public void setY(float y) {
			offsetY = y;
		}

		public float getX() {
			return offsetX;
		}

		public float getY() {
			return offsetY;
		}	
	}
}
