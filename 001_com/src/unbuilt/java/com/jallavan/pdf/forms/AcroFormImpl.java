/*
 * Loads an interactive PDF form from its /AcroForm dictionary and writes changed field values back
 * as an update of the same document. The constructor walks the field tree from /Fields through
 * parseField, building a flat map from full field name to field object, and indexes the packets of
 * an array-form /XFA entry. On write, fields whose hasValueChanged reports true get a new /V plus
 * type-specific appearance data: /AS for buttons, /I for choices, or a regenerated stream for text
 * fields built by TextAppearanceBuilder. Every touched object goes into one set that PdfWriter
 * writes with the document. Form font resources are loaded once, before any text appearance is
 * built.
 */
package com.jallavan.pdf.forms;

import com.jallavan.io.StreamData;
import com.jallavan.pdf.BasePage;
import com.jallavan.pdf.Document;
import com.jallavan.pdf.FontMapping;
import com.jallavan.pdf.MutablePoint;
import com.jallavan.pdf.ObjectRef;
import com.jallavan.pdf.PdfDocument;
import com.jallavan.pdf.PdfObject;
import com.jallavan.pdf.PdfWriter;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements AcroForm over a single PdfDocument; apart from the static patterns and helpers, all
 * state belongs to the instance.
 */
@SuppressWarnings("rawtypes")
public class AcroFormImpl implements AcroForm {

    public static final Random random = new Random();

    private static final Log log = LoggingRegistry.getLog(AcroFormImpl.class);
    private static final boolean debugEnabled = log.isDebugEnabled();

    private static final Object[] identityMatrix = new Object[] { Integer.valueOf(1), Integer.valueOf(0),
            Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(0) };
    /**
     * Matches a BT or ET operator with whitespace on both sides, which marks where a text object
     * begins or ends in a content stream.
     */
    private static final Pattern textObjectPattern = Pattern.compile("[\\s\\n\\r]+(?:BT|ET)[\\s\\n\\r]+");
    /**
     * Finds "name size Tf" operators: group 1 is the font resource name including its slash and
     * group 2 is the unsigned size, for example "/Helv 12 Tf" gives "/Helv" and "12".
     */
    private static final Pattern fontSizePattern = Pattern
            .compile("(/[^\\s\\n\\r]+)[\\s\\n\\r]+(\\d*\\.\\d+|\\d+)[\\s\\n\\r]+Tf");
    /**
     * Finds "x y w h re" rectangle operators whose four operands are unsigned numbers; groups 1 to
     * 4 hold the operands in order.
     */
    private static final Pattern rectPattern = Pattern
            .compile("(\\d*\\.\\d+|\\d+)[\\s\\n\\r]+(\\d*\\.\\d+|\\d+)[\\s\\n\\r]+(\\d*\\.\\d+|\\d+)[\\s\\n\\r]+(\\d*\\.\\d+|\\d+)[\\s\\n\\r]+re");

    /**
     * Takes pos as a 1-based bit position, so pos 3 tests the mask 4, and flags 5 (binary 101)
     * returns true.
     */
    public static boolean isBitSet(int flags, int pos) {
        int bit = 1 << (pos - 1);
        return (flags & bit) == bit;
    }

    /**
     * Maps each registered field's full name to its field object; the first field registered under
     * a name keeps it.
     */
    private HashMap<String, FormFieldBase> fieldsByName = new HashMap<String, FormFieldBase>();
    /**
     * Holds "objectNumber generation" keys for the field dictionaries on the current parseField
     * recursion path, used to detect cycles.
     */
    private final Set<String> fieldPath = new HashSet<String>();
    private final Map acroFormDict;
    /**
     * Stays null until loadFontResources runs, after which it is never null.
     */
    private Map fontResources;
    private final PdfDocument resolver;
    /**
     * Stays null unless /XFA is an array; it then maps packet names to the references of their
     * streams.
     */
    private Map xfaPackets;

    /**
     * Parses every root field reference with no parent and then indexes the XFA packets; an absent
     * /Fields array fails construction with an IOException.
     */
    public AcroFormImpl(Map acroForm, PdfDocument doc) throws IOException {
        acroFormDict = acroForm;
        resolver = doc;
        Integer sF = (Integer) resolver.resolveObject(acroForm.get("/SigFlags"));
        List t = (List) resolver.resolveObject(acroForm.get("/Fields"));
        if (t == null) throw new IOException("Could not retrieve array of root field references ("
                + doc.getName() + ')');
        int len = t.size();
        for (int i = 0; i < len; i++) {
            if (t.get(i) == null) {
                if (debugEnabled) log.debug("Null root form field reference encountered, skipping ("
                        + doc.getName() + ')');
                continue;
            }
            // Only indirect references are parsed as root fields; inline dictionaries and other
            // values are logged and skipped.
            if (t.get(i) instanceof ObjectRef) {
                parseField((ObjectRef) t.get(i), null, doc);
            } else {
                if (debugEnabled) log.debug("Invalid child form field reference encountered, skipping ["
                        + t.get(i).getClass().getName() + "] (" + doc.getName() + ')');
                continue;
            }
        }

        // For an /XFA array [preamble, r1, config, r2, template, r3, postamble, r4], the map ends
        // up with config and template, because the first pair is consumed before the loop and the
        // loop returns on reaching the last pair.
        List l = getXfaEntries();
        if (l != null) {
            xfaPackets = new HashMap();
            Iterator i = l.listIterator();
            // the first name/value pair is skipped
            if (i.hasNext()) i.next();
            if (i.hasNext()) i.next();
            // loop assuming name/value pairs, errors be damned
            while (i.hasNext()) {
                Object name, value;
                name = i.next();
                if (i.hasNext()) value = i.next();
                else {
                    if (debugEnabled) log.debug("Encountered key with no value in XFA List, skipping "
                            + name + " in (" + doc.getName() + ')');
                    break;
                }
                // the last name/value pair is skipped as well
                if (!i.hasNext()) return;
                // Names must be strings and values references, since getXFAPacketContents later
                // resolves each value as an object reference.
                if (!(name instanceof String) || !(value instanceof ObjectRef)) {
                    if (debugEnabled) log.debug("Invalid XFA List classes, skipping " + name + " in ("
                            + doc.getName() + ')');
                } else {
                    xfaPackets.put(name, value);
                }
            }
        }
    }

    /**
     * /DR may be an inline dictionary or a reference, and only its /Font entry is kept.
     */
    private void loadFontResources(PdfDocument doc) throws IOException {
        if (fontResources != null) return;
        // Assigning an empty map first means a missing or unreadable /DR still leaves
        // fontResources non-null, and repeat calls return at once.
        fontResources = new HashMap();
        Object o = acroFormDict.get("/DR");
        Map dr;
        if (o instanceof Map) {
            dr = (Map) o;
        } else if (o instanceof ObjectRef) {
            PdfObject po = doc.loadObject((ObjectRef) o, false);
            if (po == null) return;
            dr = po.getMap();
        } else {
            return;
        }
        Map fr = (Map) dr.get("/Font");
        if (fr != null) {
            fontResources = fr;
        }
    }

    public boolean writeUpdatedDocument(String path) throws IOException {
        return writeUpdatedDocument(new File(path));
    }

    /**
     * The output file is created only when at least one field changed, and the stream is flushed
     * and then closed even if the write fails.
     */
    public boolean writeUpdatedDocument(File outPdf) throws IOException {
        List dirty = collectChangedFields();
        // With no changed fields this returns false without opening or creating the file.
        if (dirty == null || dirty.size() == 0) return false;
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(outPdf));
            return writeUpdates(out, dirty);
        } finally {
            if (out != null) {
                try {
                    out.flush();
                } finally {
                    out.close();
                }
            }
        }
    }

    /**
     * The caller owns the stream; it is neither flushed nor closed here.
     */
    public boolean writeUpdatedDocument(OutputStream out) throws IOException {
        return writeUpdates(out, collectChangedFields());
    }

    private boolean writeUpdates(OutputStream out, List dirty) throws IOException {
        if (dirty == null || dirty.size() == 0) return false;
        HashSet updates = new HashSet();
        // When the form carries /XFA, the entry is removed so that the written form is described
        // only by its AcroForm fields. A referenced /AcroForm object is added to the updates,
        // while an inline dictionary is edited in place inside the catalog.
        if (acroFormDict.containsKey("/XFA")) {
            // drop /XFA from the /AcroForm dictionary
            Object catRef = resolver.getCatalog().get("/AcroForm");
            if (catRef instanceof ObjectRef) {
                PdfObject obj = resolver.loadObject((ObjectRef) catRef, false);
                obj.getMap().remove("/XFA");
                updates.add(obj);
            } else if (catRef instanceof Map) {
                ((Map) catRef).remove("/XFA");
            } else {
                throw new IllegalStateException(
                        "/AcroForm value in catalog object of invalid type, even though we're in a form now: "
                                + catRef.getClass() + " (" + resolver.getName() + ')');
            }
        }
        // New objects are numbered after the highest existing object number; with references
        // numbered 1 to 57, the first new appearance stream becomes object 58.
        int maxObjNum = 0;
        Iterator it = resolver.getObjectRefs().iterator();
        while (it.hasNext()) {
            int n = ((ObjectRef) it.next()).getObjectNumber();
            if (n > maxObjNum) maxObjNum = n;
        }
        // The counter is passed by reference so that updateTextAppearance can take successive
        // numbers across all fields in one write.
        AtomicInteger nextNum = new AtomicInteger(maxObjNum + 1);

        // must always load font resources from form dictionary
        loadFontResources(resolver);

        it = dirty.iterator();
        while (it.hasNext()) {
            FormFieldBase f = (FormFieldBase) it.next();
            PdfObject fObj = f.getDictionary();
            Object val = f.getValue();
            // A null value removes /V instead of storing an empty entry.
            if (val != null) fObj.put("/V", val);
            else fObj.getMap().remove("/V");
            updates.add(fObj);

            if (f instanceof AcroTextField) {
                updateTextAppearance((AcroTextField) f, (String) val, nextNum, updates);
            } else if (f instanceof AcroCheckboxField) {
                // For checkboxes, the appearance state name is the field value itself.
                fObj.put("/AS", val);
            } else if (f instanceof AcroRadioButtonGroupField) {
                List kids = (List) resolver.resolveObject(fObj.get("/Kids"));
                if (kids == null || kids.size() == 0) {
                    log.warn("Could not update appearance of radio button group [" + f.getFullName()
                            + "]; no /Kids found (" + resolver.getName() + ')');
                    continue;
                }
                // Each kid widget shows the chosen value if it has an appearance with that name,
                // otherwise /Off if available; with neither, its /AS is removed.
                Iterator i = kids.iterator();
                while (i.hasNext()) {
                    PdfObject kid = (PdfObject) resolver.loadObject((ObjectRef) i.next(), false);
                    Set states = AcroButtonField.getAppearanceStates(kid, resolver);
                    if (states.contains(val)) {
                        kid.put("/AS", val);
                    } else if (states.contains("/Off")) {
                        kid.put("/AS", "/Off");
                    } else {
                        kid.getMap().remove("/AS");
                    }
                    updates.add(kid);
                }
            } else if (f instanceof AcroChoiceField && val != null) {
                // A single string value yields at most one index. For a list such as ["A","X","B"]
                // where X is no option, A adds 0, X clears the list, and B adds 1, so /I becomes
                // [1].
                List selIx = new ArrayList();
                AcroChoiceField ch = (AcroChoiceField) f;
                if (val instanceof String) {
                    Integer ix = ch.getOptionIndex((String) val);
                    if (ix != null) {
                        selIx.add(ix);
                    } else if (debugEnabled) {
                        log.debug("No selection index available for value [" + val + "] for field ["
                                + f.getFullName() + "] (" + resolver.getName() + ')');
                    }
                } else {
                    List vals = null;
                    if (val instanceof List) vals = (List) val;
                    else if (val instanceof Object[]) vals = (List) Arrays.asList((Object[]) val);
                    if (vals != null) {
                        Iterator i = vals.iterator();
                        while (i.hasNext()) {
                            String iVal = (String) i.next();
                            Integer ix = ch.getOptionIndex(iVal);
                            if (ix != null) {
                                selIx.add(ix);
                            } else {
                                if (debugEnabled) log.debug("No selection index available for value [" + iVal
                                        + "] for field [" + f.getFullName() + "] (" + resolver.getName() + ')');
                                selIx.clear();
                            }
                        }
                    }
                }
                if (selIx.size() > 0) {
                    // Indices are stored in ascending order whatever order the values were given
                    // in.
                    Collections.sort(selIx);
                    fObj.put("/I", selIx);
                }
            }
        }

        // Writes the document together with every dictionary and stream collected in updates.
        PdfWriter.write(new PdfDocument[] { resolver },
                (new Set[] { updates }),
                out);
        return true;
    }

    /**
     * Returns the normal (/N) appearance object of a text field, or null when the field has no /AP
     * dictionary or no /N entry. /AP may be inline or may resolve to an object whose map is used.
     */
    private PdfObject findTextAppearance(AcroTextField f) throws IOException {
        Map apMap;
        Object o = resolver.resolveObject((f.getDictionary()).get("/AP"));
        if (o instanceof Map) apMap = (Map) o;
        else if (o instanceof PdfObject) apMap = ((PdfObject) o).getMap();
        else {
            if (debugEnabled) log.debug("No /AP entry in text field [" + f.getName() + "] ("
                    + resolver.getName() + ')');
            return null;
        }
        // /N is expected to be a direct reference to one stream; a dictionary of named appearance
        // substates does not pass this cast.
        ObjectRef apRef = (ObjectRef) apMap.get("/N");
        if (apRef == null) {
            if (debugEnabled) log.debug("No /N reference in text field [" + f.getName() + "] ("
                    + resolver.getName() + ')');
            return null;
        }
        return resolver.readObjectRef(apRef);
    }

    /**
     * Rebuilds a text field's normal appearance stream for the new value. Existing stream content
     * is kept around the new text block; without one, a fresh Form XObject is created and linked
     * from the field's /AP. Returns early and leaves the appearance unchanged when /Rect or /BBox
     * is unusable.
     */
    private void updateTextAppearance(AcroTextField f, String val, AtomicInteger nextNum, HashSet updates)
            throws IOException {
        PdfObject fObj = f.getDictionary();

        // The page is needed only when a new appearance is built, to rotate the /Rect corners and
        // copy the rotation matrix.
        BasePage page = resolver.findPage(fObj);

        PdfObject appearance = findTextAppearance(f);
        String content = null;
        if (appearance != null) {
            Object o = appearance.getContent();
            if ((o == null || !(o instanceof StreamData)) && debugEnabled) log
                    .debug("No stream data in appearance object [" + appearance.getIdentifier() + "] for field ["
                            + f.getName() + "] (" + resolver.getName() + ')');
            if (o instanceof StreamData) content = ((StreamData) o).toString();
        }
        if (content == null) {
            // could not be retrieved. means no existing appearance stream,
            // so construct one from scratch.
            appearance = new PdfObject(nextNum.getAndIncrement(), 0, true);
            appearance.put("/Type", "/XObject");
            appearance.put("/Subtype", "/Form");
            appearance.put("/FormType", Integer.valueOf(1));
            float[] rect = new float[4];
            Object o = fObj.get("/Rect");
            if (o == null || !(o instanceof List) || ((List) o).size() != 4) {
                log.warn("Could not update appearance stream for text field [" + f.getFullName()
                        + "]; invalid annotation /Rect in field object ("
                        + resolver.getName() + ')');
                return;
            }
            for (int i = 0; i < 4; i++) {
                rect[i] = ((Number) ((List) o).get(i)).floatValue();
            }
            if (page == null) {
                log.warn("Could not find page where text form field [" + f.getFullName()
                        + "] lays; updating appearance may be compromised (" + resolver.getName() + ')');
                // automatically an identity matrix
            } else {
                // Both /Rect corners are mapped through the page rotation so the box size matches
                // the rotated page.
                MutablePoint tmp1 = new MutablePoint(rect[0], rect[1]), tmp2 = new MutablePoint(rect[2],
                        rect[3]);
                page.getRotator().transform(tmp1, page.getPageWidth(), page.getPageHeight());
                page.getRotator().transform(tmp2, page.getPageWidth(), page.getPageHeight());
                rect[0] = tmp1.getX();
                rect[1] = tmp1.getY();
                rect[2] = tmp2.getX();
                rect[3] = tmp2.getY();
                appearance.put("/Matrix", page.getRotator().getMatrix());
            }
            // BBox starts at the origin with the absolute corner distances; an unrotated /Rect
            // [100 200 300 220] gives [0 0 200 20].
            appearance.put(
                    "/BBox",
                    Arrays.asList(new Object[] { Float.valueOf(0), Float.valueOf(0),
                            Float.valueOf(Math.abs(rect[2] - rect[0])),
                            Float.valueOf(Math.abs(rect[3] - rect[1])), }));

            // The field's /AP is replaced by a map holding only the new /N reference.
            Map ap = new HashMap();
            ap.put("/N",
                    new ObjectRef(appearance.getObjectNumber(), appearance.getGeneration()));
            fObj.put("/AP", ap);

            content = "";
        }

        // The field's own /DA takes precedence over the form-wide /DA.
        Object o = fObj.get("/DA");
        if (o == null) o = acroFormDict.get("/DA");
        String da = "";
        if (o != null && o instanceof String) {
            da = (String) o;
        }
        // The last positive size wins together with its font name, and a zero size sets the name
        // only while no positive size has been seen. Content "/Helv 0 Tf" with DA "/F1 12 Tf"
        // yields /F1 at 12; "/F1 0 Tf" alone yields /F1 with size 0.
        Matcher fontMatcher = fontSizePattern.matcher(content + ' ' + da);
        float fontSize = 0;
        String fontName = null;
        while (fontMatcher.find()) {
            float curF = Float.parseFloat(fontMatcher.group(2));
            if (curF > 0) {
                fontSize = curF;
                fontName = fontMatcher.group(1);
            } else if (fontSize == 0) {
                fontName = fontMatcher.group(1);
            }
        }
        FontMapping font = null;
        // The appearance receives a copy of all form fonts as its /Resources whenever a name was
        // found, even when that name itself is not among them.
        if (fontName != null && fontResources.size() > 0) {
            Map dr = new HashMap();
            dr.put("/Font", new HashMap(fontResources));
            appearance.put("/Resources", dr);
            Object fo = fontResources.get(fontName);
            if (fo != null) {
                font = resolver.loadFont(fontName, fo);
            }
            if (font == null && debugEnabled) log
                    .debug("Could not use specified font name " + fontName
                            + " for appearance for text field [" + f.getFullName()
                            + "]; no mapping for it in form font resources. Falling back to default font.");
        }
        // With no usable font, the standard Type 1 Helvetica is used; its name is set here but is
        // not added to the stream's resources.
        if (font == null) {
            log.warn("Could not find any default or existing font to use for text field ["
                    + f.getFullName() + "]; its new appearance may be compromised (" + resolver.getName()
                    + ')');
            fontName = "/Helvetica";
            font = FontMapping.fromType1Font(fontName, resolver.getName());
        }
        // we have BBox, and if not, bail
        Object bbox = appearance.get("/BBox");
        float[] bboxf = new float[4];
        if (bbox == null || !(bbox instanceof List) || ((List) bbox).size() != 4) {
            log.warn("Could not update appearance of text field ["
                    + f.getName() + "]; invalid BBox in appearance object (" + resolver.getName() + ')');
            return;
        }
        for (int i = 0; i < 4; i++)
            bboxf[i] = ((Number) ((List) bbox).get(i)).floatValue();
        bbox = bboxf;

        // locate largest rect in this feller.... start w/ bbox
        float[] rect = findLargestRect(content, (float[]) bbox);

        // Size 0 means auto: multiline fields start at 11, and single-line fields start at 80
        // percent of the area height truncated to an integer, so a height of 20 gives 16.
        if (fontSize == 0)
            fontSize = f.isMultiline() ? 11 : (int) (rect[3] * 0.8f);

        // /Q selects 0 left, 1 centred or 2 right; other values fall back to left in the builder.
        int align = 0;
        o = f.getDictionary().get("/Q");
        if (o != null && o instanceof Number) {
            align = ((Number) o).intValue();
        }

        StringBuilder sb = new StringBuilder(content.length() * 2);

        (new TextAppearanceBuilder(val, rect, fontSize, f.isMultiline(), align, font)).appendContent(sb);
        // Everything from the first BT through the last ET is replaced by the new text block,
        // while content before and after is kept; for "q ... BT old ET Q" the result is "q ...
        // <new block> Q".
        Matcher m = textObjectPattern.matcher(content);
        int lastIx = -1;
        int lastEnd = -1;
        while (m.find()) {
            if (lastIx == -1) {
                lastIx = m.start();
            }
            lastEnd = m.end();
        }
        if (lastIx > -1) {
            sb.insert(0, content.substring(0, lastIx));
            sb.append(content.substring(lastEnd));
        } else {
            // just append new content after old. no harm done.
            sb.insert(0, content);
        }

        // The new bytes are written uncompressed, so any /Filter from the old stream must go and
        // /Length must match the new byte count.
        appearance.getMap().remove("/Filter");
        // The stream bytes use the platform default charset.
        byte[] streamBytes = sb.toString().getBytes();
        appearance.put("/Length", Integer.valueOf(streamBytes.length));
        appearance.setStreamData(streamBytes);

        updates.add(appearance);

    }

    /**
     * Lays out one string as a PDF text object inside a box given as [x, y, width, height]. It
     * shrinks the font until wrapped lines fit, then writes one Tm and Tj pair per line, anchored
     * from the top of the box.
     */
    private static class TextAppearanceBuilder {

        private final FontMapping font;
        private final float[] bbox;
        private final int alignment;
        private final String text;
        private final float lineHeight;
        private float fontSize;

        public TextAppearanceBuilder(String t, float[] boundingBox, float fSize, boolean multi, int align,
                FontMapping f) {
            // Carriage returns become line breaks, and tab, form feed and backspace become spaces,
            // so wrapping only has to handle '\n' and ' '.
            text = (t == null ? "" : t).replace('\r', '\n').replaceAll("\t|\f|\b", " ");
            font = f;
            fontSize = fSize;
            bbox = boundingBox;
            // Alignment values outside 0 to 2 fall back to left alignment.
            alignment = (align >= 0 && align <= 2) ? align : 0;
            lineHeight = 1.08f * (font.getDefaultWidth() + font.getDefaultHeight()) / 1000;
        }

        /**
         * Scales the font's width for the character by the current font size, so widths follow
         * each change made by fitFontSize.
         */
        private float charWidth(char c) {
            float w = font.getWidth(c);
            return fontSize * w;
        }

        private float textWidth(String txt) {
            float w = 0;
            int len = txt.length();
            for (int i = 0; i < len; i++) {
                w += charWidth(txt.charAt(i));
            }
            return w;
        }

        /**
         * Returns the index where each line after the first starts, breaking after the last space
         * once the width is exceeded, or at the overflowing character when the line has no space.
         * Each line advances 1.08 times the font size. When not forced, it returns null as soon as
         * the height used exceeds maxHeight.
         */
        private com.jallavan.util.IntList wrapLines(float maxWidth, float maxHeight,
                boolean force) {
            float h, w;
            int lastSpaceIx;
            w = 0;
            lastSpaceIx = -1;
            int lineStart = 0;
            h = 0;
            com.jallavan.util.IntList lineStarts = new com.jallavan.util.IntList();
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char c = text.charAt(i);
                // The height check runs only on non-space characters and before the current
                // character is measured.
                if (c == ' ') lastSpaceIx = i;
                else if (!force && h > maxHeight)
                    return null;
                // A newline records its own index as the next line start; the newline then leads
                // the following segment, and appendContent trims it away.
                if (c == '\n') {
                    lineStarts.add(i);
                    h += 1.08f * fontSize;
                    w = 0;
                    lineStart = i + 1;
                } else {
                    w += charWidth(c);
                    if (w > maxWidth && c != ' ') {
                        // Breaking at the last space: with a limit of 50 and each character 10
                        // wide, "aaa bbb" overflows at the second b, so index 4 starts the next
                        // line.
                        if (lastSpaceIx >= lineStart) {
                            lineStarts.add(lastSpaceIx + 1);
                            lineStart = lastSpaceIx + 1;
                            w = 0;
                            h += 1.08f * fontSize;
                            // Setting i to the space makes the loop's increment resume measuring
                            // at the first character after it.
                            i = lastSpaceIx;
                        } else if (i > lineStart) {
                            lineStarts.add(i);
                            lineStart = i;
                            w = charWidth(c);
                            h += 1.08f * fontSize;
                        }
                    }
                }
            }
            return lineStarts;
        }

        /**
         * A 2-unit margin on each side is kept. The size drops by 1 until the wrapped text fits or
         * the size is no longer above 6.25, and it never goes below 6 before the final step. A
         * fitting 16 ends as 15.75, while 10 that never fits runs 9, 8, 7, 6 and ends as 5.75.
         */
        private void fitFontSize() {
            float maxHeight = bbox[3] - 4;
            float maxWidth = bbox[2] - 4;
            while (fontSize - 0.25f > 6) {
                if (wrapLines(maxWidth, maxHeight, false) != null)
                    break;
                fontSize = Math.max((float) 6, fontSize - 1);
            }
            // shrink slightly below the fitted size
            fontSize -= 0.25;
        }

        /**
         * Writes a text matrix that places the next line one line height (1.08 times the font
         * size) below anchorY and returns that new baseline. For a box at x 0, width 200 and a
         * text width of 50, x is 2 when left-aligned, 75 when centred and 148 when right-aligned.
         */
        private float appendLineOffset(StringBuilder sb, float width, float anchorY) {
            sb.append("\n1 0 0 1 ");
            final float x;
            switch (alignment) {
            case 1:
                x = bbox[0] + (bbox[2] - width) / 2;
                break;
            case 2:
                x = bbox[0] + bbox[2] - width - 2;
                break;
            default:
                x = bbox[0] + 2;
                break;
            }
            sb.append(x);
            sb.append(' ');
            float y = anchorY - fontSize * 1.08f;
            sb.append(Float.toString(y));
            sb.append(" Tm\n");
            return y;
        }

        /**
         * Emits one BT ... ET block. The font is sized first so that wrapping and line offsets use
         * the final size.
         */
        public void appendContent(StringBuilder sb) {
            java.lang.String ln;
            float appendY;
            com.jallavan.util.IntList lineStarts;
            int stopIx;
            fitFontSize();

            sb.append("\nBT ");
            sb.append(font.getEncodingName());
            sb.append(' ');
            sb.append(fontSize);
            // "0 g" sets the fill colour to black for the text.
            sb.append(" Tf 0 g");

            // The anchor starts at the top of the box (y plus height), less the margin, plus the
            // font's default height scaled by size and line spacing; the first baseline is one
            // line height below it.
            appendY = bbox[3] + bbox[1] - 2 + Math.abs(font.getDefaultHeight()) * fontSize * 1.08f;

            // A forced wrap never returns null, so every character is placed even when the text
            // overflows the box.
            lineStarts = wrapLines(bbox[2] - 4, bbox[3] - 4, true);

            // Adding the text length as the last boundary makes the final segment after the last
            // break part of the output.
            lineStarts.add(text.length());
            stopIx = 0;
            for (int i = 0, len = lineStarts.size(); i < len; i++) {
                int startIx = stopIx;
                stopIx = lineStarts.get(i);
                ln = text.substring(startIx, stopIx).trim();
                // Backslashes are escaped before parentheses, so the backslashes that escape a
                // parenthesis are not doubled again.
                ln = ln.replaceAll("\\\\", "\\\\\\\\");
                ln = ln.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)");
                appendY = appendLineOffset(sb, textWidth(ln), appendY);
                sb.append('(');
                sb.append(ln);
                sb.append(") Tj");
            }
            sb.append("\nET\n");
        }
    }

    /**
     * Compares areas as width times height from the "re" operands, starting from the area of
     * selectFrom. For a selectFrom of [0 0 200 20] (area 4000), "1 1 198 18 re" (area 3564) loses
     * and selectFrom itself is returned.
     */
    private static float[] findLargestRect(String c, float[] selectFrom) {
        float maxAreaRect = (selectFrom)[2] * (selectFrom)[3];
        float[] maxRect = (selectFrom);
        float[] tmp = new float[4];
        Matcher m = rectPattern.matcher(c);
        while (m.find()) {
            for (int i = 0; i < 4; i++)
                tmp[i] = Float.parseFloat(m.group(i + 1));
            if ((tmp[2] * tmp[3]) > maxAreaRect) {
                maxAreaRect = tmp[2] * tmp[3];
                // A copy is kept because tmp is overwritten on every later match.
                maxRect = tmp.clone();
            }
        }
        return maxRect;
    }

    /**
     * Lists the fields that report a changed value, in the HashMap's iteration order.
     */
    private List collectChangedFields() {
        List dirty = new ArrayList();
        Iterator it = fieldsByName.values().iterator();
        while (it.hasNext()) {
            FormFieldBase f = (FormFieldBase) it.next();
            if (f.hasValueChanged()) {
                dirty.add(f);
            }
        }
        return dirty;
    }

    /**
     * Returns whether this node or a descendant ended up registered as a field. Radio groups are registered whole
     * and their kids are not parsed.
     */
    private boolean parseField(ObjectRef root, FormFieldBase parent, PdfDocument doc) throws IOException {
        PdfObject fobj = doc.loadObject(root, false);
        if (fobj == null) {
            log.warn("Could not retrieve dictionary for field at [" + root + "] (" + doc.getName() + ')');
            return false;
        }
        // Number and generation identify the dictionary itself, so a cycle is caught even when it
        // is reached through different references.
        final String fieldKey = fobj.getObjectNumber() + " " + fobj.getGeneration();
        if (fieldPath.contains(fieldKey)) {
            log.warn("Circular form field reference encountered at [" + root + "], skipping ("
                    + doc.getName() + ')');
            return false;
        }
        final Map fd = fobj.getMap();
        FormFieldBase f = null;
        Object type = doc.resolveObject(fd.get("/FT"));
        // A field without /FT inherits its parent's type.
        if (type == null && parent != null) {
            type = parent.getType();
        }
        if (type != null && type instanceof String) {
            if (type.equals(AcroFormField.FIELD_TYPE_BUTTON)) {
                // The button type code read from the field flags picks the class: 2 is a checkbox,
                // 4 is a radio group, and every other code is an AcroButtonField.
                int o = AcroButtonField.getButtonType(FormFieldBase.readFlags(fobj, parent, doc));
                if (o == 2) {
                    f = new AcroCheckboxField(fobj, parent, doc, (String) type);
                } else if (o == 4) {
                    // A radio group returns straight away, so its /Kids are not walked as fields
                    // here.
                    return registerField(new AcroRadioButtonGroupField(fobj, parent, doc, (String) type));
                } else {
                    f = new AcroButtonField(fobj, parent, doc, (String) type);
                }
            } else if (type.equals(AcroFormField.FIELD_TYPE_TEXT)) {
                f = new AcroTextField(fobj, parent, doc, (String) type);
            } else if (type.equals(AcroFormField.FIELD_TYPE_CHOICE)) {
                f = new AcroChoiceField(fobj, parent, doc, (String) type);
            } else if (type.equals(AcroFormField.FIELD_TYPE_SIGNATURE)) {
                f = new AcroSignatureField(fobj, parent, doc, (String) type);
            } else {
                // could be someone's custom field type
                f = new FormFieldBase(fobj, parent, doc, (String) type);
            }
        } else {
            f = new FormFieldBase(fobj, parent, doc, null);
        }
        List kids = (List) doc.resolveObject(fd.get("/Kids"));
        if (kids != null && kids.size() != 0) {
            // not a terminal field. (KIDS array has values)
            boolean isLeaf = true;
            int len = kids.size();
            // The key is on the path only while the kids are walked and is removed in finally.
            // Only ancestors count as a cycle, and an exception thrown in a kid does not leave a
            // stale key behind.
            fieldPath.add(fieldKey);
            try {
                for (int i = 0; i < len; i++) {
                    if (kids.get(i) == null) {
                        if (debugEnabled) log.debug("Null child form field reference encountered, skipping ("
                                + doc.getName() + ')');
                        continue;
                    }
                    if (kids.get(i) instanceof ObjectRef) {
                        if (parseField((ObjectRef) kids.get(i), f, doc)) isLeaf = false;
                    } else {
                        if (debugEnabled) log.info("Invalid child form field reference encountered in ["
                                + root.getIdentifier() + "], skipping [" + kids.get(i).getClass().getName() + "]" + " ("
                                + doc.getName() + ')');
                        continue;
                    }
                }
            } finally {
                fieldPath.remove(fieldKey);
            }
            // A node with kids is registered itself only when none of its kids became a field.
            // This covers a field whose kids are only widget annotations. When the node is not
            // registered, true tells its own parent it was not a leaf.
            if (isLeaf) return registerField(f);
            return true;
        }
        return registerField(f);

    }

    /**
     * Returns false for a duplicate full name, keeping the field registered first.
     */
    private boolean registerField(FormFieldBase f) {
        if (fieldsByName.containsKey(f.getFullName())) return false;
        fieldsByName.put(f.getFullName(), f);
        return true;
    }

    public Document getDocument() {
        return resolver;
    }

    public AcroFormField getField(String fullName) {
        return (AcroFormField) fieldsByName.get(fullName);
    }

    /**
     * Returns the map's live key view, so it reflects fields registered later.
     */
    public Collection<String> getFieldNames() {
        return fieldsByName.keySet();
    }

    public Iterator iterator() {
        return fieldsByName.values().iterator();
    }

    /**
     * /XFA may be an inline array or a reference whose content is the array; a single stream, or
     * no /XFA at all, gives null.
     */
    private List getXfaEntries() throws IOException {
        Object xfa = acroFormDict.get("/XFA");
        if (xfa instanceof ObjectRef) xfa = resolver.readObjectRef((ObjectRef) xfa).getContent();
        if (xfa instanceof List) return (List) xfa;
        return null;
    }

    /**
     * Only a ByteArrayOutputStream content is recognised; anything else yields an empty array.
     */
    private byte[] readXfaBytes(Object xfaObj) throws IOException {
        if (xfaObj instanceof ObjectRef) xfaObj = resolver.readObjectRef((ObjectRef) xfaObj).getContent();
        if (xfaObj instanceof ByteArrayOutputStream) return ((ByteArrayOutputStream) xfaObj).toByteArray();
        if (debugEnabled) log.debug("Unrecognized class of XFA byte data. Skipping " + xfaObj);
        return new byte[0];
    }

    /**
     * The set is empty when /XFA is absent or is not an array.
     */
    public Set getXFAPacketNames() {
        if (xfaPackets == null) return Collections.EMPTY_SET;
        return xfaPackets.keySet();
    }

    public byte[] getXFAPacketContents(String packetName) throws IOException {
        if (xfaPackets == null || !xfaPackets.containsKey(packetName)) return null;
        return readXfaBytes(xfaPackets.get(packetName));
    }

    /**
     * Shared buffer reused by every getXFAContents call; it is reset at the start of each call,
     * and callers get a copy of its bytes.
     */
    ByteArrayOutputStream xfaBuffer = new ByteArrayOutputStream();

    /**
     * Without a packet map, /XFA is read as a single stream. Otherwise the stream of every pair is
     * concatenated in array order, including the first and last pairs that the packet map leaves
     * out.
     */
    public byte[] getXFAContents() throws IOException {
        if (xfaPackets == null) return readXfaBytes(acroFormDict.get("/XFA"));
        List l = getXfaEntries();
        xfaBuffer.reset();
        Iterator i = l.listIterator();
        // entries are name/data pairs; the names are skipped
        while (i.hasNext()) {
            // The list is read in pairs, so it needs an even number of entries.
            i.next();
            Object fileBytes = i.next();
            if (fileBytes instanceof ObjectRef) fileBytes = resolver.readObjectRef((ObjectRef) fileBytes).getContent();
            if (!(fileBytes instanceof StreamData)) {
                if (debugEnabled) log
                        .debug("Encountered unrecognized class of XML Data. Skipping XML contents of "
                                + fileBytes);
                continue;
            }
            StreamData data = (StreamData) fileBytes;
            xfaBuffer.write(data.getBuffer(), 0, data.size());
        }
        return xfaBuffer.toByteArray();
    }

}
