/*
 * Tracks the text and graphics state of one PDF content stream and turns its text, line and
 * rectangle operators into objects added to the current page. The operator methods (Op...) update
 * the ctm, the text matrix, the spacing, scale, leading and font values. showText walks each
 * string's character codes through a single-byte or multi-byte iterator. renderGlyph finds each
 * glyph's start and end page position from the text matrix plus an accumulated offset (tjOffset)
 * mapped through the ctm, then checks it against the page, rotates it by the page rotator and adds
 * a text unit with ascent and descent heights. newPage must be called before any operator that
 * touches the page, because the page, rotator and page size come from it.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.fonts.CharacterIterator;
import com.jallavan.pdf.fonts.MultiByteCharacterIterator;
import com.jallavan.pdf.fonts.MultiByteEncoding;
import com.jallavan.pdf.layout.GLine;
import com.jallavan.pdf.layout.RectImpl;
import com.jallavan.pdf.layout.TextUnitImpl;
import com.jallavan.util.CappedLinkedList;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.geom.GeneralPath;
import java.util.List;
import java.util.Random;

public class TextState
{

    private static final Log log = LoggingRegistry.getLog(TextState.class);
    /**
     * Read once when the class loads, so a later change of log level does not change these checks.
     */
    private static final boolean debugEnabled = log.isDebugEnabled();
    private static final boolean infoEnabled = log.isInfoEnabled();
    /**
     * One shared generator used by randomlySubstituteCharacterSeq.
     */
    private static final Random random = new Random();
    /**
     * One-character replacement choices, picked by random.nextInt(10) in
     * randomlySubstituteCharacterSeq; the vowel arrays below are picked by random.nextInt(5).
     */
    private static final CharacterSeq[] digitSeqs = { new CharacterSeq("0".toCharArray()),
        new CharacterSeq("1".toCharArray()), new CharacterSeq("2".toCharArray()),
        new CharacterSeq("3".toCharArray()), new CharacterSeq("4".toCharArray()),
        new CharacterSeq("5".toCharArray()), new CharacterSeq("6".toCharArray()),
        new CharacterSeq("7".toCharArray()), new CharacterSeq("8".toCharArray()),
        new CharacterSeq("9".toCharArray()) };
    private static final CharacterSeq[] lowerVowelSeqs = { new CharacterSeq("a".toCharArray()),
        new CharacterSeq("e".toCharArray()), new CharacterSeq("i".toCharArray()),
        new CharacterSeq("o".toCharArray()), new CharacterSeq("u".toCharArray()) };
    private static final CharacterSeq[] upperVowelSeqs = { new CharacterSeq("A".toCharArray()),
        new CharacterSeq("E".toCharArray()), new CharacterSeq("I".toCharArray()),
        new CharacterSeq("O".toCharArray()), new CharacterSeq("U".toCharArray()) };

    /**
     * Reused for every showText call; showText picks one by the font's encoding and stores it in
     * currentIterator.
     */
    private final CharacterIterator charIterator;
    private final MultiByteCharacterIterator multiByteIterator;
    /**
     * Scratch points reused by OpLine, Opre, getGlyphWidth and the ascent and descent helpers, so
     * their contents do not survive from one call to the next.
     */
    private final FloatPoint startPoint;
    private final FloatPoint endPoint;
    private final String sourceName;
    private AbstractPage page;
    private Rotator rotator;
    private int pageWidth, pageHeight;
    private final TransformMatrix textMatrix, ctm;
    /**
     * For Type 3 fonts, the font's extra matrix times the text matrix, captured at the start of
     * each text-showing operator; created on first use.
     */
    private TransformMatrix savedFontMatrix;
    /**
     * tjOffset holds the advance made since the text matrix last changed, kept apart from the
     * matrix translation; both offsets are cleared whenever the text matrix is set or translated.
     */
    private final Coordinate tjOffset, tdOffset;
    private Coordinate charPosition;
    /**
     * Scratch matrix: computeTextPosition fills it, and transformPoint also uses it as its work
     * matrix, so a glyph-width lookup overwrites whatever it held.
     */
    private TransformMatrix renderMatrix;
    private final TextUnitImpl.OriginBaselinePoint originPoint;
    private final TextUnitImpl.ExtentBaselinePoint extentPoint;
    private transient CharacterIterator currentIterator;
    FontMapping fontMapping;
    /**
     * horizontalScale is a fraction (the Tz percentage divided by 100), so 1 means unscaled.
     */
    float charSpacing, wordSpacing, horizontalScale = 1f, fontSize = 1f, leading;
    /**
     * Page-space start and end of the glyph that renderGlyph is handling, and the angle between
     * them.
     */
    float charStartX, charStartY, charEndX, charEndY, charTheta;

    /**
     * Shares the iterators, scratch points, baseline points, page and rotator with the source, but
     * copies the matrices and offsets so the copy can change them on its own; currentIterator
     * starts as null.
     */
    public TextState(TextState dolly)
    {
        charIterator = dolly.charIterator;
        multiByteIterator = dolly.multiByteIterator;
        sourceName = dolly.sourceName;
        page = dolly.page;
        startPoint = dolly.startPoint;
        endPoint = dolly.endPoint;
        originPoint = dolly.originPoint;
        extentPoint = dolly.extentPoint;
        rotator = dolly.rotator;
        pageWidth = dolly.pageWidth;
        pageHeight = dolly.pageHeight;
        fontMapping = dolly.fontMapping;
        charSpacing = dolly.charSpacing;
        wordSpacing = dolly.wordSpacing;
        horizontalScale = dolly.horizontalScale;
        fontSize = dolly.fontSize;
        leading = dolly.leading;
        savedFontMatrix = dolly.savedFontMatrix;
        textMatrix = new TransformMatrix(dolly.textMatrix);
        ctm = new TransformMatrix(dolly.ctm);
        tjOffset = new Coordinate(dolly.tjOffset);
        tdOffset = new Coordinate(dolly.tdOffset);
        charPosition = new Coordinate(dolly.charPosition);
        renderMatrix = new TransformMatrix(dolly.renderMatrix);
    }

    /**
     * Builds fresh matrices, points and iterators, then sets the text parameters through reset;
     * page and rotator stay unset until newPage.
     */
    public TextState(String sourceName)
    {
        this.sourceName = sourceName;
        textMatrix = new TransformMatrix();
        ctm = new TransformMatrix();
        startPoint = new FloatPoint();
        endPoint = new FloatPoint();
        charIterator = new CharacterIterator();
        multiByteIterator = new MultiByteCharacterIterator();
        tjOffset = new Coordinate();
        tdOffset = new Coordinate();
        charPosition = new Coordinate();
        renderMatrix = new TransformMatrix();
        originPoint = new TextUnitImpl.OriginBaselinePoint();
        extentPoint = new TextUnitImpl.ExtentBaselinePoint();
        reset();
    }

    /**
     * Restores the font and text parameters and the text matrix; the ctm, page and rotator are
     * left as they are.
     */
    public void reset()
    {
        fontMapping = FontMapping.noOpMapping;
        currentIterator = null;
        newMatrix();
        charSpacing = 0;
        wordSpacing = 0;
        leading = 0;
        fontSize = 1;
        horizontalScale = 1f;
        leading = 0;
    }

    public void newMatrix()
    {
        // the ctm is not reset here, only the text matrix
        textMatrix.setIdentity();
        // Offsets measured against the old matrix would misplace text under the new one.
        resetOffsets();
    }

    private void resetOffsets()
    {
        tjOffset.reset();
        tdOffset.reset();
    }

    /**
     * Used by Td, TD and T*: the move becomes part of the matrix, so the separate offsets are
     * cleared.
     */
    private void translateTextMatrix(float x, float y)
    {
        textMatrix.translate(x, y);
        resetOffsets();
    }

    /**
     * Measures how far textMatrix.translate moves the translation for (x, y), adds that change to
     * tjOffset, then puts the old translation back, so the text matrix is unchanged and only the
     * offset grows.
     */
    private void advanceOffset(float x, float y)
    {
        float px = textMatrix.translateX;
        float py = textMatrix.translateY;
        textMatrix.translate(x, y);
        tjOffset.xValue += (textMatrix.translateX - px);
        tjOffset.yValue += (textMatrix.translateY - py);
        textMatrix.translateX = px;
        textMatrix.translateY = py;
    }

    private void computeTextPosition(Coordinate curPos)
    {
        // Example: a text-matrix translation of (100, 700), a tjOffset x of 12 and an identity ctm
        // give a position of (112, 700).
        renderMatrix.setMatrix(textMatrix);
        // the accumulated text-showing offset is applied on top of the text matrix before mapping through the ctm
        renderMatrix.translateX += tjOffset.xValue;
        renderMatrix.translateY += tjOffset.yValue;
        renderMatrix.transformPoint(renderMatrix, ctm);
        curPos.xValue = renderMatrix.translateX;
        curPos.yValue = renderMatrix.translateY;
    }

    /**
     * Transforms <code>point</code> by the TransformMatrix <code>xform</code>, relative to the translation
     * of the matrix it is combined with.
     * @param point The point to transform
     * @param xform The TransformMatrix that represents the translation/transformation.
     */
    private void transformPoint(Point point, TransformMatrix xform, boolean saved)
    {
        TransformMatrix b4;
        // Type 3 glyph units go through an identity matrix and the saved font matrix or the font's
        // extra matrix; other fonts go through the text matrix and the ctm.
        if (fontMapping.isType3())
        {
            xform.setIdentity();
            b4 = (saved ? savedFontMatrix : fontMapping.getExtraInfo());
        }
        else
        {
            xform.setMatrix(textMatrix);
            b4 = ctm;
        }
        // drop the translation so that only the point's own offset is transformed
        xform.setTranslation(0, 0);
        xform.translate(point.xpos(), point.ypos());
        xform.multiply(xform, b4);
        // Subtracting b4's translation leaves only the displacement, so the result works as a
        // vector length for calcPointDistance; xform is overwritten in the process.
        point.set(xform.translateX - b4.translateX, xform.translateY - b4.translateY);
    }

    /**
     * Applies the affine map x' = a*x + c*y + e and y' = b*x + d*y + f. x is saved first because
     * it is overwritten before y is computed. Example: a ctm with scale 2 and translation (10, 10)
     * maps (3, 4) to (16, 18).
     */
    void applyCtm(Point point)
    {
        float cx = point.xpos();
        point.setxpos(cx * ctm.scaleX + point.ypos() * ctm.shearX + ctm.translateX);
        point.setypos(cx * ctm.shearY + point.ypos() * ctm.scaleY + ctm.translateY);
    }

    void rotatePageCoords(Point pt)
    {
        // The rotator gets the page size stored by newPage.
        rotator.rotate(pt, pageWidth, pageHeight);
    }

    void paintPath(GeneralPath path)
    {
        page.path(path);
    }

    public void Opcm(float e, float f, float a, float b, float c, float d)
    {
        // The six values are passed to concatenate in the order given.
        ctm.concatenate(e, f, a, b, c, d);
    }

    public void Opcm(TransformMatrix newCtm)
    {
        ctm.concatenate(newCtm);
    }

    public void Opcm(CappedLinkedList opts)
    {
        try
        {
            // Six numbers are read and passed to concatenate in reverse order, so the last one
            // read comes first; if a read throws IllegalStateException, concatenate never runs and
            // the ctm is unchanged.
            CappedLinkedList.TypedIterator typer = opts.iterator();
            float e = typer.nextNumber().floatValue();
            float f = typer.nextNumber().floatValue();
            float a = typer.nextNumber().floatValue();
            float b = typer.nextNumber().floatValue();
            float c = typer.nextNumber().floatValue();
            float d = typer.nextNumber().floatValue();
            ctm.concatenate(d, c, b, a, f, e);
        }
        catch (IllegalStateException e)
        {
            log.error("Type error while processing Opcm, skipping", e);
        }
    }

    public void OpLine(GLine line)
    {
        startPoint.set(line.x1(), line.y1());
        endPoint.set(line.x2(), line.y2());
        // The line is rewritten in ctm space before isOnPage, so the page test sees page
        // coordinates; a line judged off the page keeps these unrotated coordinates.
        applyCtm(startPoint);
        applyCtm(endPoint);
        line.setx1(startPoint.xpos());
        line.sety1(startPoint.ypos());
        line.setx2(endPoint.xpos());
        line.sety2(endPoint.ypos());
        
        if (page.isOnPage(line))
        {
            // Only lines on the page are rotated, retyped and added.
            rotatePageCoords(startPoint);
            rotatePageCoords(endPoint);
            line.setx1(startPoint.xpos());
            line.sety1(startPoint.ypos());
            line.setx2(endPoint.xpos());
            line.sety2(endPoint.ypos());
            line.updateType();
            page.line(line);
        }
        else if (debugEnabled)
        {
            log.debug(new StringBuffer().append("Line ignored, off of page ").append(
                    page.getPageNumber()).append(" [").append(line).append("] (").append(
                    sourceName).append(')').toString());
        }
    }

    public void Opre(RectImpl r)
    {
        // Handled like OpLine: both corners are mapped through the ctm, tested against the page,
        // then rotated and added only when on the page.
        startPoint.set(r.x, r.y);
        endPoint.set(r.endxpos(), r.endypos());
        applyCtm(startPoint);
        applyCtm(endPoint);
        r.setxpos(startPoint.xpos());
        r.setypos(startPoint.ypos());
        r.setendxpos(endPoint.xpos());
        r.setendypos(endPoint.ypos());
        
        if (page.isOnPage(r))
        {
            rotatePageCoords(startPoint);
            rotatePageCoords(endPoint);
            r.setxpos(startPoint.xpos());
            r.setypos(startPoint.ypos());
            r.setendxpos(endPoint.xpos());
            r.setendypos(endPoint.ypos());
            page.rect(r);
        }
        else if (debugEnabled)
        {
            log.debug(new StringBuffer().append("Rectangle ignored, off of page ").append(
                    page.getPageNumber()).append(" [").append(r).append("] (").append(
                    sourceName).append(')').toString());
        }
    }

    public void OpTD(CappedLinkedList opts)
    {
        try
        {
            // Leading becomes the negative of the first number read, which is the same value OpTd
            // then uses as y. Example: a y of -14 gives a leading of 14, so a later T* moves by
            // (0, -14). OpTd catches its own errors, so this catch covers only the first read.
            leading = -opts.iterator().nextNumber().floatValue();
            OpTd(opts);
        }
        catch (IllegalStateException e)
        {
            log.error("Type error while processing OpTD, skipping", e);
        }
    }

    public void OpTd(CappedLinkedList opts)
    {
        try
        {
            // The first number read is used as the y move and the second as the x move.
            CappedLinkedList.TypedIterator typer = opts.iterator();
            float y = typer.nextNumber().floatValue();
            float x = typer.nextNumber().floatValue();
            translateTextMatrix(x, y);
        }
        catch (IllegalStateException e)
        {
            log.error("Type error while processing OpTd, skipping", e);
        }
    }

    public void OpTm(CappedLinkedList opts)
    {
        try
        {
            // The six reads are assigned f down to a, so the last value read becomes a.
            CappedLinkedList.TypedIterator typer = opts.iterator();
            float f = typer.nextNumber().floatValue();
            float e = typer.nextNumber().floatValue();
            float d = typer.nextNumber().floatValue();
            float c = typer.nextNumber().floatValue();
            float b = typer.nextNumber().floatValue();
            float a = typer.nextNumber().floatValue();
            textMatrix.set(a, b, c, d, e, f);
        }
        catch (IllegalStateException e)
        {
            log.error("Type error while processing OpTm, skipping", e);
        }
        // Runs even when a read fails, so a failed Tm keeps the old matrix but still discards the
        // accumulated offset.
        resetOffsets();
    }

    public void OpTStar()
    {
        // Moves down by the leading set by TL or TD.
        translateTextMatrix(0, -leading);
    }

    public void OpQuote(CappedLinkedList opts)
    {
        // The line move happens before the operands are read, so a bad operand still advances the
        // line; OpTj already catches IllegalStateException from its own read.
        OpTStar();
        try
        {
            OpTj(opts);
        }
        catch (IllegalStateException e)
        {
            log.error("Type error while processing OpQuote, skipping", e);
        }
    }

    public void OpTf(FontMapping newMapping, float sz, String familyName)
    {
        // fontSize is set even when the mapping is missing; replacing null with noOpMapping means
        // later calls never meet a null mapping.
        fontSize = sz;
        fontMapping = newMapping;
        if (fontMapping == null)
        {
            log.warn(new StringBuffer().append("No character mapping found for font name: '").append(familyName).append(
                    "', reverting to default mapping.").toString());
            fontMapping = FontMapping.noOpMapping;
        }
    }

    public void OpTc(CappedLinkedList opts)
    {
        try
        {
            charSpacing = opts.iterator().nextNumber().floatValue();
        }
        catch (IllegalStateException e)
        {
            log.error("Type error while processing OpTc, skipping", e);
        }
    }

    public void OpTw(CappedLinkedList opts)
    {
        try
        {
            wordSpacing = opts.iterator().nextNumber().floatValue();
        }
        catch (IllegalStateException e)
        {
            log.error("Type error while processing OpTw, skipping", e);
        }
    }

    public void OpTz(CappedLinkedList opts)
    {
        try
        {
            // Example: an operand of 50 gives 0.5, which halves the horizontal advances and word
            // spacing.
            horizontalScale = opts.iterator().nextNumber().floatValue() / 100f;
        }
        catch (IllegalStateException e)
        {
            log.error("Type error while processing OpTz, skipping", e);
        }
    }

    public void OpTl(CappedLinkedList opts)
    {
        try
        {
            // Used by OpTStar, and by OpTStar's callers OpQuote and OpDoubleQuote.
            leading = opts.iterator().nextNumber().floatValue();
        }
        catch (IllegalStateException e)
        {
            log.error("Type error while processing OpTl, skipping", e);
        }
    }

    public void newPage(AbstractPage page)
    {
        // Each page starts with an identity ctm, but the text matrix and font carry over from
        // before.
        rotator = page.getRotator();
        pageWidth = page.getPageWidth();
        pageHeight = page.getPageHeight();
        this.page = page;
        ctm.setIdentity();
    }

    public void endPage()
    {
    }

    /**
     * Adds the image XObject that Do draws to the page, placed by the current ctm.
     */
    public void emitContent(PDFObj content, GraphicsState state, PDFTextStreamCallback doc)
    {
        // The ctm values are passed in a, b, c, d, e, f order: scaleX, shearY, shearX, scaleY and
        // the translation.
        page.addImage(PdfImage.create(content, state, new Matrix(ctm.scaleX, ctm.shearY, ctm.shearX, ctm.scaleY,
            ctm.translateX, ctm.translateY), rotator, pageWidth, pageHeight, doc));
    }

    /**
     * Runs at the start of each text-showing operator. For Type 3 fonts it stores the extra matrix
     * times the current text matrix, which the ascent and descent helpers then use; other fonts
     * leave it unchanged.
     */
    private void saveFontMatrix()
    {
        if (fontMapping.isType3())
        {
            if (savedFontMatrix == null)
            {
                savedFontMatrix = new TransformMatrix();
            }
            savedFontMatrix.multiply(fontMapping.getExtraInfo(), textMatrix);
        }
    }

    public void OpDoubleQuote(CappedLinkedList opts)
    {
        OpTStar();
        saveFontMatrix();
        try
        {
            // Operands are read as string, then character spacing, then word spacing; both spacing
            // values stay set after this call.
            CappedLinkedList.TypedIterator typer = opts.iterator();
            String s = typer.nextString();
            charSpacing = typer.nextNumber().floatValue();
            wordSpacing = typer.nextNumber().floatValue();
            showText(s);
        }
        catch (IllegalStateException e)
        {
            log.error("Type error while processing OpDoubleQuote, skipping", e);
        }
    }

    /**
     * Shows the first operand read as a string.
     */
    public void OpTj(CappedLinkedList opts)
    {
        saveFontMatrix();
        try
        {
            showText(opts.iterator().nextString());
        }
        catch (IllegalStateException e)
        {
            log.error("Type error while processing OpTj, skipping", e);
        }
    }

    /**
     * Numbers are adjustments in thousandths of text space and are subtracted. Example: -250 at
     * font size 12 and scale 1 moves horizontal text forward by 3. In vertical text the scale is
     * not applied. Strings are shown in order, and entries of any other type are skipped.
     */
    public void OpTJ(List opts)
    {
        saveFontMatrix();
        if (opts == null)
        {
            if (debugEnabled)
            {
                log.debug("Null array, can't do anything with <TJ> operator.");
            }
        }
        else
        {
            int len = opts.size();
            for (int i = 0; i < len; i++)
            {
                Object o = opts.get(i);
                if (o instanceof Number)
                {
                    if (fontMapping.isHorizontal())
                    {
                        advanceOffset(-((Number) o).floatValue() * 0.001f * fontSize
                                * horizontalScale, 0f);
                    }
                    else
                    {
                        advanceOffset(0f, -((Number) o).floatValue() * 0.001f * fontSize);
                    }
                }
                else if (o instanceof String)
                {
                    showText((String)o);
                }
            }
        }
    }

    private void showText(String textToShow)
    {
        // Multi-byte encodings need the multi-byte iterator to split codes; every other encoding
        // reads one code per character.
        if (fontMapping.getEncoding() instanceof MultiByteEncoding)
        {
            currentIterator = multiByteIterator;
            multiByteIterator.setString(textToShow, (MultiByteEncoding) fontMapping
                    .getEncoding());
        }
        else
        {
            currentIterator = charIterator;
            charIterator.setString(textToShow);
        }
        int cc;
        CharacterSeq charSeq;
        float w;
        while (currentIterator.hasNext())
        {
            cc = currentIterator.nextChar();
            // special case for strings in Type 3 fonts.
            if (fontMapping == FontMapping.type3Mapping)
            {
                w = getGlyphWidth(cc);
                advanceOffset((w * fontSize + charSpacing) * horizontalScale, 0f);
                continue;
            }
            charSeq = fontMapping.getCharacterSeqForCode(cc);
            // In other Type 3 fonts, a code with a charproc width is rendered; any other code only
            // advances, with word spacing added whatever the code.
            if(fontMapping.isType3()){
                // codes with a charproc width are rendered using that width as the ascent;
                // all others only advance the text offset
                if(fontMapping.hasCharProcWidth(cc)){
                    // The ascent is swapped for the charproc width only for this glyph and then
                    // restored.
                    float saveA = fontMapping.getAscent();
                    
                    fontMapping.setAscent(fontMapping.getCharProcWidth(cc));
                    // Word spacing later applies only when the code was one byte long.
                    renderGlyph(cc, charSeq, currentIterator.getCodeLength() == 1);
                    fontMapping.setAscent(saveA);
                } else {
                    w = getGlyphWidth(cc);
                    advanceOffset((w * fontSize + charSpacing + wordSpacing) * horizontalScale, 0f);
                    if(debugEnabled){
                        log.debug(new StringBuffer()
                        .append("No charproc available for charcode [")
                        .append(cc)
                        .append("] for font ")
                        .append(fontMapping.getPdfFontId())
                        .append(" (")
                        .append(sourceName)
                        .append(')').toString());
                    }
                }
            } else {
                renderGlyph(cc, charSeq, currentIterator.getCodeLength() == 1);
            }
        }
    }

    /**
     * A width of -1 means the font has none, so the default width is used. For Type 3 the width is
     * mapped through the font's extra matrix and only the x part is returned; this overwrites
     * startPoint and renderMatrix.
     */
    private float getGlyphWidth(int cc)
    {
        float glyphWidth = fontMapping.getCharWidth(cc);
        if (glyphWidth == -1)
        {
            glyphWidth = fontMapping.getDefaultCharWidth();
        }
        if (fontMapping.isType3())
        {
            startPoint.set(glyphWidth, 0f);
            transformPoint(startPoint, renderMatrix, false);
            return startPoint.xpos();
        }
        else
        {
            return glyphWidth;
        }
    }

    /**
     * Uses the vertical metrics, falling back to the default height. The cast fails unless the
     * encoding is multi-byte, and this is called only for mappings that are not horizontal.
     */
    private float getGlyphHeightV(int cc)
    {
        MultiByteEncoding mbEnc = (MultiByteEncoding) fontMapping.getEncoding();
        MultiByteEncoding.VCharMetrics m = mbEnc.getCharMetricsV(cc);
        return (m == null ? mbEnc.getDefaultHeightV() : m.vHeight);
    }

    private void renderGlyph(int cc, CharacterSeq chars, boolean singleByteSpace)
    {
        // unless PDFTextStream.licensed is set, single characters are randomly substituted
        if (!PDFTextStream.licensed && chars != null && chars.seqLength == 1)
        {
            chars = randomlySubstituteCharacterSeq(chars);
        }
        int charCode;
        boolean renderable;
        // With no sequence, the raw code decides; a sequence longer than one character always
        // renders, with charCode 0. Code 32 is not rendered but still advances.
        if (chars == null)
        {
            charCode = cc;
            renderable = (32 != charCode);
        }
        else
        {
            if(chars.seqLength == 1){
                charCode = chars.sequence[0];
                renderable = (32 != charCode);
            } else {
                charCode = 0;
                renderable = true;
            }
        }

        if (renderable)
        {
            // The start is taken before the advance and the end after it, so the glyph spans
            // exactly its own advance.
            computeTextPosition(charPosition);
            charStartX = charPosition.xValue;
            charStartY = charPosition.yValue;
        }
        
        if (fontMapping.isHorizontal())
        {
            // glyph width plus character spacing, scaled horizontally
            advanceOffset((getGlyphWidth(cc) * fontSize + charSpacing) * horizontalScale, 0f);
        }
        else
        {
            // Vertical advances ignore the horizontal scale.
            advanceOffset(0f, (getGlyphHeightV(cc)) * fontSize + charSpacing);
        }

        // A labelled block lets an off-page glyph leave early while still getting the word spacing
        // below.
        render: if (renderable)
        {
            computeTextPosition(charPosition);
            charEndX = charPosition.xValue;
            charEndY = charPosition.yValue;
            
            if (!page.isOnPage(charStartX, charStartY))
            {
                if (debugEnabled)
                {
                    log.debug(new StringBuffer().append("Character positioned off of page ").append(
                            page.getPageNumber()).append(" [").append(cc).append("] (")
                            .append(sourceName).append(')').toString());
                }
                // The character is still advanced past, and word spacing still applies below.
                break render;
            }

            // Rotation is skipped when the page angle is 0.
            if (rotator.getTheta() != 0)
            {
                // start point
                charPosition.set(charStartX, charStartY);
                rotator.rotate(charPosition, pageWidth, pageHeight);
                charStartX = charPosition.xValue;
                charStartY = charPosition.yValue;
                // end point
                charPosition.set(charEndX, charEndY);
                rotator.rotate(charPosition, pageWidth, pageHeight);
                charEndX = charPosition.xValue;
                charEndY = charPosition.yValue;
            }
            
            charTheta = TextUnitImpl.calcTheta(charStartX, charStartY, charEndX, charEndY);
            // for horizontal text, ascent and descent are calculated explicitly from the font
            // metrics; for vertical text, the height is the y-offset of the moved cursor.
            float cheight, dist, descent;
            if (fontMapping.isHorizontal())
            {
                // Uses the saved matrix for Type 3 fonts, and reuses startPoint as scratch.
                dist = getAscentDistance(startPoint);
                descent = getDescentDistance(startPoint);
                cheight = dist + descent;
            }
            else
            {
                // For vertical text the baseline is centred on the start x. Example: a start x of
                // 100 and a mapped width of 10 give a start of 95 and an end of 105, both at
                // charEndY.
                dist = cheight = charStartY - charEndY;
                descent = 0;
                
                startPoint.set(getGlyphWidth(cc) * fontSize + charSpacing, 0);
                transformPoint(startPoint, renderMatrix, false);
                charStartX -= startPoint.xpos() / 2;
                charStartY = charEndY;
                charEndX = charStartX + startPoint.xpos();
            }
            TextUnitImpl tu = new TextUnitImpl(page, cc, chars, fontMapping, fontSize, charTheta,
                    // rotated text units get a RotatedBaseline
                    charTheta == 0f ? new TextUnitImpl.Baseline(charStartX,
                            charStartY, charEndX, charEndY) : new TextUnitImpl.RotatedBaseline(
                            charStartX, charStartY, charEndX, charEndY));
            // dist is the ascent, descent the descent and cheight their sum.
            tu.setHeightMetrics(dist, descent, cheight);
            // a character at an angle that is not a multiple of 90 degrees stays off the page if the configuration says so
            if (charTheta % 90f == 0f || !page.getConfig().isIgnoreNonCardinalRotatedChars())
                page.add(tu);
        }

        // word spacing applies only to the single-byte code 32
        if (singleByteSpace && 32 == cc)
        {
            if (fontMapping.isHorizontal())
            {
                // Word spacing is scaled horizontally like other horizontal advances, but not when
                // the text is vertical.
                advanceOffset(wordSpacing * horizontalScale, 0f);
            }
            else
            {
                advanceOffset(0f, wordSpacing);
            }
        }
    }

    /**
     * Only the first character is examined. Vowels are swapped when the draw is at most 0.1 and
     * digits when it is below 0.1; the replacement can be the same character, and any other
     * character is returned unchanged.
     */
    private static final CharacterSeq randomlySubstituteCharacterSeq(CharacterSeq chars)
    {
        switch (chars.sequence[0])
        {
            case 'a':
            case 'e':
            case 'i':
            case 'o':
            case 'u':
                if (random.nextDouble() <= .1)
                {
                    return lowerVowelSeqs[random.nextInt(5)];
                }
                break;
            case 'A':
            case 'E':
            case 'I':
            case 'O':
            case 'U':
                if (random.nextDouble() <= .1)
                {
                    return upperVowelSeqs[random.nextInt(5)];
                }
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                if (random.nextDouble() < .1)
                {
                    return digitSeqs[random.nextInt(10)];
                }
                break;
        }
        return chars;
    }

    /**
     * Gives the length of the mapped vector (0, ascent * fontSize). Example: an ascent of 0.7, a
     * size of 10 and identity matrices give 7.
     */
    private float getAscentDistance(FloatPoint point)
    {
        point.set(0f, fontMapping.getAscent() * fontSize);
        transformPoint(point, renderMatrix, true);
        return calcPointDistance(0f, 0f, point.xpos(), point.ypos());
    }

    /**
     * The distance is never negative, so a negative descent metric still adds to the height in
     * renderGlyph.
     */
    private float getDescentDistance(FloatPoint point)
    {
        point.set(0f, fontMapping.getDescent() * fontSize);
        transformPoint(point, renderMatrix, true);
        return calcPointDistance(0f, 0f, point.xpos(), point.ypos());
    }

    /**
     * Axis-aligned pairs skip the square root. Example: (0, 0) to (3, 4) takes the general branch
     * and gives 5.
     */
    public static float calcPointDistance(float x1, float y1, float x2, float y2)
    {
        if (x1 == x2)
        {
            return Math.abs(y1 - y2);
        }
        else if (y1 == y2)
        {
            return Math.abs(x1 - x2);
        }
        else
        {
            return (float) Math.sqrt(Math.pow(y1 - y2, 2) + Math.pow(x1 - x2, 2));
        }
    }

    /**
     * A mutable point used for offsets and computed positions; it is an inner class, so each
     * instance is tied to its TextState.
     */
    private class Coordinate implements Point
    {

        public float xValue, yValue;

        public Coordinate()
        {
        }

        public Coordinate(Coordinate dolly)
        {
            yValue = dolly.yValue;
            xValue = dolly.xValue;
        }

        public void reset()
        {
            yValue = 0;
            xValue = 0;
        }

        /**
         * Prints the default object form followed by the x and y values.
         */
        public String toString()
        {
            return new StringBuffer().append(super.toString()).append(" [").append(
                    xValue).append(", ").append(yValue).append(']').toString();
        }

        public void set(float x, float y)
        {
            this.xValue = x;
            this.yValue = y;
        }

        public void setxpos(float x)
        {
            this.xValue = x;
        }

        public void setypos(float y)
        {
            this.yValue = y;
        }

        public float xpos()
        {
            return xValue;
        }

        public float ypos()
        {
            return yValue;
        }
    }

}
