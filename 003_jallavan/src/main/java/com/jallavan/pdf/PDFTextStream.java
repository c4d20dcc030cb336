/*
 * Extracts text and document data from a PDF given as a file, an InputStream copied to a temporary
 * file, or a ByteBuffer. Loading reads the startxref offset, follows the cross-reference tables or
 * streams back through /Prev to map object refs to locations, reads the catalog and flattens the
 * page tree into pageInfos. Objects are then located and parsed on demand through one shared
 * input, parser and tracking stream, so each read moves a shared position. A page's fonts and
 * XObjects are built as the page is read and cached by reference; its text goes to an
 * OutputHandler through pipe, or out through the Reader methods one page at a time.
 */
package com.jallavan.pdf;

import com.jallavan.PDF;
import com.jallavan.io.ExposedByteArrayInputStream;
import com.jallavan.io.BackupInputStream;
import com.jallavan.io.CommonOps;
import com.jallavan.io.MappedRandomAccessInputStream;
import com.jallavan.io.RandomAccessByteBufferInputStream;
import com.jallavan.io.RandomAccessFileInputStream;
import com.jallavan.io.RandomAccessInputStream;
import com.jallavan.pdf.afm.AfmInfo;
import com.jallavan.pdf.afm.AfmInfoFactory;
import com.jallavan.pdf.annot.BaseAnnotation;
import com.jallavan.pdf.annot.FileAttachmentAnnotation;
import com.jallavan.pdf.fonts.CMapEncodingFactory;
import com.jallavan.pdf.fonts.CharacterCollection;
import com.jallavan.pdf.fonts.Encoding;
import com.jallavan.pdf.fonts.MultiByteEncoding;
import com.jallavan.pdf.fonts.SingleByteEncoding;
import com.jallavan.pdf.forms.Form;
import com.jallavan.pdf.forms.FormFactory;
import com.jallavan.pdf.parser.PDFParser;
import com.jallavan.pdf.util.PDFRedirectionOutputStream;
import com.jallavan.util.Counter;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Primary class for extracting text from a PDF source.</p>
 * <p>As a subclass of {@link java.io.Reader}, PDFTextStream provides an interface for retrieving
 * characters extracted from a PDF stream.</p>
 * <p>For further details on output formatting, see {@link com.jallavan.pdf.Page}.</p>
 *
 * @see com.jallavan.pdf.Page
 * @see com.jallavan.pdf.AbstractPage
 * @see com.jallavan.pdf.layout.BlockLayout
 */
public class PDFTextStream extends Reader implements Document, DecryptionContext {

    /**
     * Shared by the inner classes as well; debugEnabled below is taken from it once, when the
     * class loads.
     */
    static final Log LOG = LoggingRegistry.getLog(PDFTextStream.class);

    /**
     * Read once, so debug output follows the log level in force when this class was loaded, not
     * later changes to it.
     */
    private static final boolean debugEnabled = LOG.isDebugEnabled();

    /**
     * Used as the default encoding dictionary in buildEncodedMapping, so lookups of /Differences
     * and /BaseEncoding on a font with no encoding dictionary return null instead of failing.
     */
    private static final Map EMPTY_MAP = Collections.unmodifiableMap(new HashMap());

    /**
     * True only when the system property trace_dump_pdf_data is exactly "Y"; positionReader then
     * wraps the tracking stream in a TmpTraceInputStream that copies every byte the main parser
     * reads into a temporary file.
     */
    static final boolean traceDumpEnabled = System.getProperty("trace_dump_pdf_data", "N").equals("Y");

    static {
        if (traceDumpEnabled) {
            LOG.info("Trace dumping pdf data");
        }
    }

    //attribute keys for getAttribute(), getAttributeMap(), etc.
    public static final String ATTR_TITLE = "Title";
    public static final String ATTR_AUTHOR = "Author";
    public static final String ATTR_SUBJECT = "Subject";
    public static final String ATTR_KEYWORDS = "Keywords";
    public static final String ATTR_CREATOR = "Creator";
    public static final String ATTR_PRODUCER = "Producer";
    public static final String ATTR_CREATION_DATE = "CreationDate";
    public static final String ATTR_MOD_DATE = "ModDate";
    public static final String ATTR_TRAPPED = "Trapped";
    /**
     * Not taken from an /Info dictionary: type3Fallback puts Boolean.TRUE under this key when a
     * Type 3 font cannot be mapped to text.
     */
    public static final String ATTR_USES_GRAPH_FONTS = "UsesGraphFonts";

    private static final byte[] OBJ_START_BYTES = "-999 0 obj\nstream\n".getBytes();
    private static final byte[] OBJ_END_BYTES = "\nendobj\n".getBytes();

    boolean initialized = true;

    /**
     * Never null: every constructor and setConfig reject null. instantiatePage hands the current
     * value to each new page, so a change applies to pages created afterwards.
     */
    Configuration config;

    /**
     * Used in every log and exception message to name the source; for a File source it is the
     * file's name.
     */
    private String sourceName;

    /**
     * Upper bound for positionReader's offset check and the starting point of the backwards
     * startxref search; for a ByteBuffer it is the buffer's capacity.
     */
    private long fileLength;
    /**
     * Set only for an InputStream source; close deletes the file and clears this field, so the
     * deletion happens once.
     */
    private File tempFile;
    /**
     * The given file, the temporary copy of an InputStream, or null for a ByteBuffer; passed to
     * OutputHandler.startPDF and endPDF by pipe.
     */
    private final File sourceFile;

    /**
     * parser reads objects through trackingStream and carries decryption keys; lengthParser reads
     * straight from input with a dummy decoder, so getStreamLength can resolve an indirect /Length
     * while parser is in the middle of an object.
     */
    private PDFParser parser, lengthParser;
    /**
     * Every object read seeks this stream, so a method that needs to come back to a position, such
     * as getStreamLength, saves and restores it itself.
     */
    RandomAccessInputStream input;
    /**
     * Wraps input for the main parser; reinitialized at each object start and given per-object
     * decryption keys by setupDecryption.
     */
    private FilteredPdfStream trackingStream;
    private boolean closed = false;

    //queued content stream object refs of the current page
    private List pendingContentRefs;
    /**
     * While true, readQueuedContent is moving to the next content stream of a multi-stream page,
     * and positionReader leaves the main parser unreset so parsing continues across the streams;
     * pendingContentRefs above holds the refs still to be read, or null when none remain.
     */
    private boolean queueingContent;

    /**
     * Maps each PDFObjRef to a ByteOffset for an object stored directly in the file, or to a
     * PDFObjRefAtOffset for an object stored inside an object stream; filled from the
     * cross-reference data and, when needed, by scanObjectLocators.
     */
    HashMap objectLocators = new HashMap();
    /**
     * Set once the whole file has been scanned, so a ref still missing afterwards is reported by
     * locateObject instead of causing another scan.
     */
    private boolean objectsScanned = false;
    /**
     * Parsed object streams keyed by the locator that pointed into them, so each is decoded and
     * parsed at most once per locator.
     */
    private HashMap objectStreams = new HashMap();

    long xrefOffset;
    /**
     * Offsets of every cross-reference section already read; a /Prev pointing to one of them ends
     * the chain instead of looping.
     */
    private final Set xrefOffsetsRead = new HashSet();
    /**
     * The catalog reference, from the newest cross-reference section that declares /Root.
     */
    PDFObjRef rootRef;
    Map trailer;

    /**
     * May be null; handed to EncryptionHandler.initialize only when the trailer has an /Encrypt
     * entry.
     */
    private final byte[] userPassword;
    /**
     * Null for an unencrypted document; when set, locateObject derives per-object decryption keys
     * for every direct object read by the main parser.
     */
    private EncryptionInfo encryptionInfo;
    /**
     * The two entries of the trailer's /ID array, or null when it is missing or does not have
     * exactly two entries.
     */
    String[] fileIds;
    /**
     * The catalog's /Version name with its leading slash, for example "/1.7"; null when the
     * catalog has none.
     */
    private String pdfVersionString;

    /**
     * Given to fonts, forms, bookmarks, annotations and embedded files so they can resolve objects
     * and destinations through this instance.
     */
    final PDFTextStreamCallback callback = new PDFTextStreamCallback(this);

    /**
     * Built on first use by loadAttributes; keys are /Info keys without the leading slash.
     */
    private HashMap attributes;
    /**
     * One /Info entry per cross-reference section, in the order the sections are read, newest
     * first; entries may be null.
     */
    ArrayList attributeRefs = new ArrayList();
    private PDFObjRef metadataRef;

    private Bookmark bookmarks;
    //lazy load Dest object; remember if it's missing or unloadable so we don't continuously try to load it
    private boolean destsLoaded = false;
    /**
     * Name to destination value from the /Dests name tree or the older catalog /Dests dictionary;
     * filled by loadDestinations.
     */
    private Map namedDests;
    /**
     * Name to file specification from the /EmbeddedFiles name tree; filled by loadDestinations.
     */
    private Map embeddedFileMap;

    /**
     * Zero-based page index, as an Integer, to that page's raw /Annots value; stays null when no
     * page has annotations.
     */
    private Map annotationsByPage;

    /**
     * Keyed by PDFObjRef and holding values of several kinds (PDFObj for XObjects and encodings,
     * FontMapping, CharNameResolver); the lookups that rely on a kind check it with instanceof
     * first.
     */
    HashMap objectCache = new HashMap();
    /**
     * catalog is read first in load; pageTreeRoot is set only after the whole page tree is built
     * and is emptied by close.
     */
    PDFObj catalog, pageTreeRoot;
    /**
     * PageInfo of every leaf page in document order; a page's position in this list is its
     * zero-based page number.
     */
    ArrayList pageInfos = new ArrayList();
    /**
     * Page object ref to its zero-based index, filled by createPageInfo for getPageIndex and
     * destination lookups.
     */
    private HashMap pageIndexByRef = new HashMap();
    /**
     * Used only by the Reader methods; pipe makes its own iterator, so the two never advance each
     * other.
     */
    private PageIterator pageIterator;

    //for read(), text output buffer
    private StringBuffer textBuffer;
    /**
     * Created together with textBuffer on the first fillTextBuffer call.
     */
    private OutputHandler outputHandler; //internal output handler, outputs to textBuffer for read(char[]) support

    /**
     * bufferPos is the next character of textBuffer to hand out and bufferLimit its length; when
     * they meet the current page's text is used up.
     */
    private int bufferPos = 0, bufferLimit = 0;

    /**
     * One buffer reused by several readers of raw stream data; resetRedirectStream empties it
     * before each use, so its bytes are only good until the next such read.
     */
    private PDFRedirectionOutputStream redirectStream;
    /**
     * The last direct-file locator used by locateObject.
     */
    private ByteOffset currentObjectLocator;

    /**
     * Created on first use by getMd5Digest and then reused.
     */
    private MessageDigest md5Digest;

    /**
     * Falls back to "\r\n" when the property is not set; used in the evaluation notice and in
     * exception messages.
     */
    private static final String lineSeparator = System.getProperty("line.separator", "\r\n");

    /**
     * Logged by logLicenseStatus whenever the current license is valid.
     */
    private static final String unlicensedBanner = new StringBuffer()
    .append("License file loaded for ").append(PDFConstants.PRODUCT_NAME)
    .append(".  Please contact Example Corp for support information: http://www.vendor.example")
    .toString();

    /**
     * Each line is preceded by lineSeparator, so the list starts on a new line after the sentence
     * it is appended to.
     */
    private static final String evaluationLimits = new StringBuffer()
    .append(lineSeparator).append("  - Digits and Roman vowels [aeiou] in extracted text will be randomly altered")
    .append(lineSeparator).append("  - Titles of half of all extracted bookmarks will be slightly modified")
    .append(lineSeparator).append("  - Values of half of all form field values will be slightly modified")
    .append(lineSeparator).append("  - Attributes of half of all annotations will be slightly modified")
    .append(lineSeparator).append("  - Merged PDF documents will be stamped ")
    .append(lineSeparator).append("These limitations are not applied when PDFTextStream is fully licensed.")
    .append(lineSeparator).toString();

    /**
     * Logged by logLicenseStatus whenever the license is not a full one.
     */
    private static final String evaluationNotice = new StringBuffer()
    .append("During your evaluation of PDFTextStream, the following limitations will apply:")
    .append(evaluationLimits)
    .append("Please contact Example Corp to purchase a full, nonexpiring license.")
    .toString();

    /**
     * Shared by all instances: replaced by verifyLicense and, in load, by an unlicensed one when a
     * metered usage report is rejected.
     */
    static LicenseInfo license;

    /**
     * Recomputed by logLicenseStatus as valid and not an evaluation license.
     */
    static boolean licensed;

    static {
        LOG.info(BuildInfo.getBuildStr() + " init");

        // A license file named by the pdfts_license_path property is tried first; the bundled
        // /pdftextstream.license resource is tried only when that gives no valid license, and
        // verifyLicense always assigns license, so it is non-null from here on.
        String customLicensePath = MiscUtilities.getProperty("pdfts_license_path", null);

        if (customLicensePath != null) {
            LOG.info("Recognized pdfts_license_path config property: " + customLicensePath);
            loadLicense(customLicensePath);
        }

        if (license == null || !license.isValid())
            verifyLicense(PDFTextStream.class.getResource("/pdftextstream.license"));

        logLicenseStatus();
    }

    /**
     * Builds the notice with the configuration's linebreak string and two line breaks on each
     * side; the capacity of 440 is only an initial size.
     */
    static final String buildUnlicensedNotice(Configuration c) {
        //add license blurb
        String linebreak = c.getLinebreakString();
        StringBuffer sb = new StringBuffer(440);
        sb.append(linebreak).append(linebreak);
        sb.append("This text was extracted from a PDF document using an unlicensed copy of PDFTextStream.");
        sb.append(linebreak).append("Some characters have been randomly changed; this behaviour is not present when PDFTextStream is fully licensed.");
        sb.append(linebreak).append("Visit http://www.vendor.example for more information.");
        sb.append(linebreak).append(linebreak);

        return sb.toString();
    }

    /**
     * Creates a new PDFTextStream from an InputStream of a PDF
     *
     * @param in PDF as raw input stream
     * @param name a name to identify the source in error and debugging output
     */
    public PDFTextStream(InputStream in, String name) throws IOException {
        // Uses no user password and the default configuration.
        this(in, name, null);
    }

    /**
     * Creates a new PDFTextStream from a File containing a PDF
     *
     * @param input
     */
    public PDFTextStream(File input) throws IOException {
        // Uses no user password and the default configuration.
        this(input, null);
    }

    /**
     * Creates a new PDFTextStream from an InputStream of a PDF, using supplied user password
     *  as necessary
     *
     * @param in PDF as raw input stream
     * @param name a name to identify the source in error and debugging output
     * @param userPassword
     */
    public PDFTextStream(InputStream in, String name, byte[] userPassword, Configuration config) throws IOException {
        if (config == null)
            throw new NullPointerException("Cannot use null Configuration");

        this.config = config;
        sourceName = name;
        this.userPassword = userPassword;
        // The copy is both tempFile, so close deletes it, and sourceFile, so getPDFFile returns
        // it; deleteOnExit removes it at JVM exit if close is never called.
        tempFile = sourceFile = File.createTempFile("pdfTextStream", null);
        tempFile.deleteOnExit();
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
        boolean loaded = false;
        try {
            CommonOps.redirect(in, out, true);
            // Closed before openInput so every buffered byte is on disk when the file length is
            // taken and the file is opened.
            out.close();
            load(openInput(tempFile));
            loaded = true;
        } finally {
            // On any failure the output is closed and then close() releases the input and deletes
            // the temporary file.
            if (!loaded) {
                try { out.close(); } finally { close(); }
            }
        }
    }

    /**
     * Creates a new PDFTextStream from an InputStream of a PDF, using supplied user password
     *  as necessary, with default configuration settings.
     *
     * @param in PDF as raw input stream
     * @param name a name to identify the source in error output
     * @param userPassword
     */
    public PDFTextStream(InputStream in, String name, byte[] userPassword) throws IOException {
        this(in, name, userPassword, Configuration.getDefault());
    }

    /**
     * Creates a new PDFTextStream from a File containing a PDF, using supplied user password
     *  as necessary
     *
     * @param input
     * @param userPassword
     */
    public PDFTextStream(File input, byte[] userPassword, Configuration config) throws IOException {
        if (config == null)
            throw new NullPointerException("Cannot use null Configuration");

        this.config = config;
        // No copy is made, and with tempFile null close never deletes the caller's file.
        tempFile = null;
        sourceFile = input;
        sourceName = input.getName();
        this.userPassword = userPassword;
        boolean loaded = false;
        try {
            // A failed load closes this instance before the exception reaches the caller.
            load(openInput(input));
            loaded = true;
        } finally {
            if (!loaded)
                close();
        }
    }

    /**
     * Creates a new PDFTextStream from a File containing a PDF, using supplied user password
     *  as necessary
     *
     * @param input
     * @param userPassword
     */
    public PDFTextStream(File input, byte[] userPassword) throws IOException {
        this(input, userPassword, Configuration.getDefault());
    }

    public PDFTextStream(ByteBuffer buf, String name, byte[] userPassword, Configuration config) throws IOException {
        if (config == null)
            throw new NullPointerException("Cannot use null Configuration");

        this.config = config;
        tempFile = sourceFile = null;
        sourceName = name;
        this.userPassword = userPassword;
        // Offsets are checked against the buffer's capacity, not its position or limit.
        this.fileLength = buf.capacity();
        load(new RandomAccessByteBufferInputStream(buf));
    }

    public PDFTextStream(ByteBuffer buf, String name, byte[] userPassword) throws IOException {
        this(buf, name, userPassword, Configuration.getDefault());
    }

    public PDFTextStream(ByteBuffer buf, String name) throws IOException {
        this(buf, name, null);
    }

    /**
     * Sets fileLength before anything reads, since the startxref search and positionReader depend
     * on it.
     */
    private RandomAccessInputStream openInput(File file) throws IOException {
        fileLength = file.length();
        if (config.isMemoryMappingEnabled())
            return new MappedRandomAccessInputStream(file);
        // This stream ignores close(); close() in this class releases the file through closeFile.
        return new PDFRandomAccessFileInputStream(new RandomAccessFile(file, "r"));
    }

    private void load(RandomAccessInputStream in) throws IOException {
        // a metered license counts opened documents; a usage report the license server does not accept ends it
        if (license instanceof MeteredLicenseInfo && !((MeteredLicenseInfo)license).countUsage()) {
            LOG.error("Metered license usage not accepted by the license server.");
            license = LicenseInfo.createUnlicensed();
            logLicenseStatus();
        }
        // Both parsers report to the same callback; see the field comment for why there are two.
        parser = new PDFParser(callback, sourceName, true);
        lengthParser = new PDFParser(callback, sourceName, true);
        PDFParser p = parser;
        input = in;
        trackingStream = new FilteredPdfStream(this, p, in, sourceName);

        // The offset given after the last startxref tag in the file.
        xrefOffset = findStartXref();
        if (debugEnabled) {
            LOG.debug("First xref/cross reference object offset [" + xrefOffset + "] (" + sourceName + ')');
        }
        Object[] xrefInfo;

        // A cross-reference stream starts with an object header such as "12 0 obj", while a
        // classic table starts with the keyword xref, so a digit at the offset selects the stream
        // reader.
        if (isDigitAt(xrefOffset)) {
            //cross reference stream, contains info for cross references as well as
            //other useful objects (eg, root node of document structure)
            xrefInfo = readXrefStream(xrefOffset, attributeRefs);
        } else {
            //old-style cross reference table and trailer and root object
            xrefInfo = readXrefTable(xrefOffset, attributeRefs);
        }
        // Index 0 holds the catalog reference and index 1 the trailer dictionary; a missing root
        // is fatal.
        if (xrefInfo == null || xrefInfo[0] == null) {
            throw new FaultyPDFException("Root pdf object reference not found (" + sourceName + ')');
        }
        rootRef = (PDFObjRef)xrefInfo[0];
        trailer = (Map)xrefInfo[1];

        // Runs before the catalog is read so that, for an encrypted file, decryption is already
        // set up when the catalog's strings are parsed.
        setupFromTrailer(trailer);

        //now use root node to retreive top of structure tree
        try { catalog = readObject(rootRef, false); }
            catch (Throwable e) {
                if (debugEnabled) {
                    LOG.debug("Parsing error: ", e);
                }
                throw new FaultyPDFException("Error reading root PDF object; set log level to DEBUG for details ("
                    + sourceName + ')');
            }

        // Kept as the raw name, leading slash included; getPDFVersion strips it.
        Object version = catalog.getDictEntry("/Version");
        if (version != null) {
            pdfVersionString = (String)version;
        }

        //verify that catalog is type of expected type
        if (catalog.getDictEntry("/Type") == null || !catalog.getDictEntry("/Type").equals("/Catalog")) {
            String type = catalog.getDictEntry("/Type") == null ? "null" : catalog.getDictEntry("/Type").getClass().getName();
            throw new FaultyPDFException("Root PDF object's /Type is not /Catalog [" + type + "] ("
                + sourceName + ")");
        }

        //get reference to metadata stream object
        metadataRef = (PDFObjRef)catalog.getDictEntry("/Metadata");

        //build page tree
        Object pageNode = catalog.getDictEntry("/Pages");
        if (pageNode == null)
            throw new FaultyPDFException("Root PDF object has no /Pages entry (" + sourceName + ')');

        if (!(pageNode instanceof PDFObjRef))
            throw new FaultyPDFException("/Pages entry in root PDF object is of invalid type ["
                    + pageNode.getClass().getName() + "] (" + sourceName + ')');

        PDFObj pagesObj;
        try { pagesObj = readObject(((PDFObjRef)pageNode), false); }
            catch (Throwable e) {
                if (debugEnabled) {
                    LOG.debug("Parsing error: ", e);
                }
                throw new FaultyPDFException("Could not read root of page tree; set log level to DEBUG for details ("
                    + sourceName + ')');
            }

        if (pagesObj == null)
            throw new FaultyPDFException("Could not read root of page tree (" + sourceName + ')');

        //page iterator will use ancestor's resources if necessary; make sure top-level node has resources defined
        pagesObj.setResources(new Resources(null));

        // The counter hands out zero-based page numbers to leaves in tree order.
        try { buildPageTree(pagesObj, (PDFObjRef)pageNode, new Counter(0L)); }
            catch (ParseException pe) {
                if (debugEnabled) {
                    LOG.debug("Parsing error: ", pe);
                }
                throw new FaultyPDFException("Could not build page tree; set log level to DEBUG for details ("
                    + sourceName + ')');
            }

        pageTreeRoot = pagesObj;
        // Ready for the Reader methods, starting at the first page.
        pageIterator = new PageIterator(pageInfos);
    }

    public void setConfig(Configuration config) {
        if (config == null)
            throw new NullPointerException("Cannot set null Configuration");
        // Pages created after this call use the new configuration; pages already created keep the
        // one they were given.
        this.config = config;
    }

    public Configuration getConfig() {
        return config;
    }

    private Map readNameTree(Object o) throws IOException {
        // Accepts a null root (empty map), an inline dictionary or a reference to one; any other
        // root type is logged and gives an empty map.
        Map m = new HashMap();
        if (o == null) {
            if (debugEnabled) {
                LOG.debug("PDF does not contain name tree (" + sourceName + ")");
            }
            return m;
        }
        if (o instanceof Map)
            o = (Map)o;
        else if (o instanceof PDFObjRef)
            o = readObject((PDFObjRef)o, false).getDictionary();
        else {
            LOG.error("Invalid name tree root object type [" + o.getClass() + "] (" + sourceName + ')');
            return m;
        }

        collectNameTree((Map)o, m);

        return m;
    }

    private void collectNameTree(Map dict, Map fill) throws IOException {
        // Reads child nodes first, recursively through /Kids, then this node's own /Names pairs;
        // /Limits is not consulted.
        Object kids = resolveObject(dict.get("/Kids"));
        if (kids != null) {
            if (kids instanceof List) {
                List l = (List)kids;
                int size = l.size();
                for (int i = 0; i < size; i++) {
                    Object o = l.get(i);
                    if (o instanceof PDFObjRef)
                        collectNameTree(readObject((PDFObjRef)o, false).getDictionary(), fill);
                    else LOG.error("Invalid child node reference object type [" + o.getClass() + "] in name tree ("
                        + sourceName + ')');
                }
            } else LOG.error("Invalid name tree /Kids object type [" + kids.getClass() + "] (" + sourceName + ')');
        }

        Object names = resolveObject(dict.get("/Names"));
        if (names != null) {
            if (names instanceof List) {
                List l = (List)names;
                int size = l.size();
                // /Names alternates key and value, so with [(a) 1 0 R (b) 2 0 R] the loop runs at
                // i = 1 and 3 and maps a and b to their refs.
                for (int i = 1; i <= size; i+=2) {
                    fill.put(l.get(i-1), l.get(i));
                }
            } else LOG.error("Invalid name tree /Names object type [" + names.getClass() + "] (" + sourceName + ')');
        }
    }

    private boolean isDigitAt(long offset) throws IOException {
        // Leaves input one byte past the offset; callers reposition before reading further.
        input.seek(offset);
        return Character.isDigit((char)input.read());
    }

    /**
     * Reads a single character of extracted text, or -1 once all pages have been read.
     */
    public int read() throws IOException {
        // Each refill writes one whole page into textBuffer, so this returns that page's
        // characters before the next page is read.
        if (bufferPos >= bufferLimit) {
            if (!fillTextBuffer())
                return -1;
            bufferPos = 0;
            bufferLimit = textBuffer.length();
        }

        return textBuffer.charAt(bufferPos++);
    }

    /**
     * Reads data out of this stream into the given character buffer.
     *
     * @param buffer Buffer into which flatten text will be copied
     */
    public int read(char[] buffer) throws IOException {
        // Same as read(buffer, 0, buffer.length).
        return read(buffer, 0, buffer.length);
    }

    /**
     * Reads data out of this stream into the given character buffer, starting at the specified
     * offset and filling up to len characters.
     *
     * @param buffer Buffer into which flatten text will be copied
     * @param off offset at which to begin writing text into the buffer
     * @param len maximum number of characters to write into the buffer
     */
    public int read(char[] buffer, int off, int len) throws IOException {
        // Returns -1 only after the last page; otherwise at most what is left of the current page,
        // so one call never spans two pages.
        if (bufferPos >= bufferLimit) {
            if (!fillTextBuffer())
                return -1;
            bufferPos = 0;
            bufferLimit = textBuffer.length();
        }

        //copy text from text buffer to char buffer
        int count = Math.min(len, bufferLimit - bufferPos);
        // Java evaluates arguments left to right, so getChars gets the old bufferPos as its start
        // and bufferPos + count as its end, while the field is advanced in the same step.
        textBuffer.getChars(bufferPos, (bufferPos+=count), buffer, off);
        return count;
    }

    /**
     * Streams this input to an OutputHandler, which may query this instance for
     * information from the PDF stream (bookmarks, etc).
     *
     * @param out OutputHandler to receive extracted text
     */
    public void pipe(OutputHandler out) throws IOException {
        // Uses a fresh PageIterator, so piping always starts from the first page whatever the
        // Reader methods have consumed.
        out.startPDF(sourceName, sourceFile);
        PageIterator it = new PageIterator(pageInfos);
        AbstractPage p;
        while (it.hasNext()) {
            p = it.nextPage();
            if (debugEnabled) {
                LOG.debug("Piping page " + p.getPageNumber() + " to OutputHandler [" + getName() + ']');
            }
            writePage(p, out);
        }
        out.endPDF(sourceName, sourceFile);
    }

    /**
     * Returns the size, in bytes, of the PDF file in question.
     */
    public long getPdfFileSize() {
        // Taken from the file length, or the buffer's capacity for a ByteBuffer source.
        return fileLength;
    }


    /**
     * Answers the PDF page count, as specified by the PDF
     *
     * @return page count
     */
    public int getPageCnt() {
        // Counts the leaf pages actually found and read in the page tree, not the /Count value in
        // the document.
        return pageInfos.size();
    }

    /**
     * Creates a Page instance for the given index, which is already populated
     * and ready to be queried for extracted text, etc.
     */
    public Page getPage(int idx) throws IOException {
        // Builds and reads a new page on every call; nothing is cached, and reading moves the
        // shared input and parser.
        AbstractPage p = instantiatePage((PageInfo)pageInfos.get(idx));
        readPageContent(p);
        p.prepareLayout();
        return p;
    }

    /**
     * All pages in order; each is read and laid out when it is fetched from the list.
     */
    public List getPages() {
        // The list is lazy and read-only: each get reads and lays out the page again, and an
        // IOException is wrapped in a RuntimeException.
        return new AbstractList() {
            public Object get(int index) {
                try {
                    return getPage(index);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            public int size() {
                return getPageCnt();
            }
        };
    }

    public Collection getImages() throws IOException {
        ArrayList list = new ArrayList();
        // Reads and lays out every page to collect its images.
        int cnt = getPageCnt();
        for(int x = 0; x < cnt; x++)
            list.addAll(getPage(x).getImages());

        return list;
    }

    /**
     * The files of the document catalog's /EmbeddedFiles name tree.
     */
    public List getEmbeddedFiles() throws IOException {
        // The /EmbeddedFiles name tree is filled by loadDestinations, so it must run first.
        loadDestinations();
        ArrayList ret = new ArrayList();
        if (embeddedFileMap != null) {
            for (Iterator it = embeddedFileMap.values().iterator(); it.hasNext(); ) {
                ret.add(callback.createEmbeddedFile(callback.resolveMap(it.next())));
            }
        }
        // A new mutable list each call; getAllEmbeddedFiles appends to it.
        return ret;
    }

    /**
     * The embedded files of {@link #getEmbeddedFiles()}, then the files of the file attachment
     * annotations of each page.
     */
    public List getAllEmbeddedFiles() throws IOException {
        List files = getEmbeddedFiles();
        // Page annotation files follow the name tree files, in page order and in each page's
        // annotation order.
        for (int i = 0, x = getPageCnt(); i < x; i++) {
            for (Iterator it = getAnnotations(i).iterator(); it.hasNext(); ) {
                Object a = it.next();
                if (a instanceof FileAttachmentAnnotation) {
                    EmbeddedFile ef = ((FileAttachmentAnnotation)a).getAttachment();
                    if (ef != null) files.add(ef);
                }
            }
        }
        return files;
    }

    /**
     * Answers the name/path that was supplied to the constructor; can be used as an
     * alias or as an reference to substitute the File path of the PDF file.
     *
     * @return the name/path that is being used to represent this PDF
     */
    public String getName() {
        return sourceName;
    }

    /**
     * Answers the File containing this PDF: the given file, the temporary copy made
     * of an InputStream, or null if this PDF was loaded from a ByteBuffer
     *
     * @return PDF file, or null if this PDF wasn't loaded from a file or stream
     */
    public File getPDFFile() {
        return sourceFile;
    }

    public void finalize() {
        // Lets an instance reclaimed without close() still release its file and temporary copy;
        // errors are logged, not thrown.
        try {
            close();
        } catch (Exception e) {
            LOG.warn("Error encountered while closing gc'd PDFTextStream instance.", e);
        }
    }

    /**
     * Releases resources held by this PDFTextStream instance (temporary files,
     * mapped byte buffers, file handles).
     */
    public void close() throws IOException {
        // Repeated calls do nothing after the first, because closed is set at the end.
        if (!closed) {
            if (input != null) {
                input.close();
                // The plain file stream's close() is empty, so the RandomAccessFile is released
                // here.
                if (input instanceof PDFRandomAccessFileInputStream) {
                    //close() is a no-op on this stream; release the underlying file here
                    ((PDFRandomAccessFileInputStream)input).closeFile();
                }
                input = null;
            }
            textBuffer = null;
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
            }

            // Drops the links from the page tree root to its children.
            if (pageTreeRoot != null)
                pageTreeRoot.removeAllChildren();

            closed = true;
        }
    }

    /**
     * Streams and strings of one object are keyed separately: the tracking stream gets the stream
     * filter's key for stream data and the parser gets the string filter's key.
     */
    private void setupDecryption(PDFObjRef obj_ref) throws EncryptedPDFException {
        trackingStream.setDecryptionKey(deriveObjectKey(encryptionInfo.getStreamFilter(), obj_ref));
        parser.setDecryptKey(deriveObjectKey(encryptionInfo.getStringFilter(), obj_ref));
    }

    /** The key of one object under the given crypt filter; null (no decryption) without a filter. */
    private CryptFilter deriveObjectKey(CryptFilter filter, PDFObjRef obj_ref) throws EncryptedPDFException {
        // A null filter gives a null key, which means no decryption for that kind of data.
        return filter == null ? null : EncryptionHandler.deriveObjectKey(filter, obj_ref.getId(), obj_ref.getGenNum(), this);
    }

    final int getStreamLength(PDFObjRef ref) throws IOException {
        // Saves the position because it is called while the main parser is reading an object; the
        // finally block restores it whatever happens.
        long pos = input.position();
        try {
            // Read with lengthParser so the main parser's state stays intact; a value such as 1234
            // in the referenced object gives 1234, and a missing, non-numeric or unreadable value
            // gives -1.
            Object length = readObjectFrom(ref, true, null, true, lengthParser).getContent();
            if (length == null) {
                return -1;
            } else if (length instanceof Number) {
                return ((Number)length).intValue();
            } else if (debugEnabled) {
                LOG.debug("Invalid value for stream length at at [" + ref.getKeyedString() + "] ("
                    + sourceName + ')');
            }
        } catch (Exception e) {
            if (debugEnabled) {
                LOG.error("Could not retrieve length of stream at [" + ref.getKeyedString() + "] ("
                    + sourceName + ')');
            }
        } finally {
            input.seek(pos);
        }
        return -1;
    }

    private boolean locateObject(PDFObjRef ref, boolean seekBack, PDFParser parser) throws IOException {
        // The first miss triggers a full-file scan and one retry; after the scan a miss is
        // reported and returns false.
        Object locator = objectLocators.get(ref);
        if (locator == null) {
            if (objectsScanned) {
                LOG.warn("No object locator available for object reference: " + ref.getKeyedString() + " (" +
                    sourceName + ')');
                return false;
            }
            scanObjectLocators();
            return locateObject(ref, seekBack, parser);
        }

        if (locator instanceof ByteOffset) {
            currentObjectLocator = ((ByteOffset)locator);
            // Positions the main or length parser at the object's header; an offset outside the
            // file gives false.
            if (!positionReader(currentObjectLocator.value, true, seekBack, parser)) {
                LOG.warn("Object reference [" + ref.getKeyedString() + "] refers to illegal byte offset: " +
                    currentObjectLocator.value + ' ' + sourceName);
                return false;
            }
            // Only the main parser gets decryption keys; the length parser reads plain numbers
            // from input.
            if (encryptionInfo != null && parser != lengthParser) {
                setupDecryption(ref);
            }
            if (debugEnabled) {
                LOG.debug("Ready to read object [" + ref.getKeyedString() + "]");
            }
            return true;
        } else if (locator instanceof PDFObjRefAtOffset) {
            // An object inside an object stream needs no positioning: this branch only makes sure
            // the stream is parsed and cached.
            if (!objectStreams.containsKey(locator)) {
                PDFObjRefAtOffset obj = (PDFObjRefAtOffset)locator;
                try {
                    //try to load the object stream context, into its own buffer: the shared redirect stream may be
                    //collecting the raw data of the object being located (readObjectWithStream)
                    PDFRedirectionOutputStream objStmData = new PDFRedirectionOutputStream(1024);
                    // The object stream itself is a direct object, so this call comes back through
                    // the ByteOffset branch, which also sets up its decryption.
                    PDFObj objStream = readObjectInto(new PDFObjRef(obj.getId(), obj.getGenNum()), true, objStmData);
                    if (objStream == null) { //readObjectInto() will have logged more specific error
                        throw new IOException("Could not retrieve object stream [" + obj.getKeyedString()
                            + "] (" + sourceName + ')');
                    }

                    ObjectStream objs = new ObjectStream(objStream, sourceName);
                    //strings in an object stream are not encrypted apart from the stream itself
                    this.parser.setDecryptKey(null);
                    objs.parse(new ExposedByteArrayInputStream(objStmData.getBytes(), 0, objStmData.size()),
                        this.parser);
                    objectStreams.put(locator, objs);

                } catch (ParseException pe) {
                    if (debugEnabled) {
                        LOG.debug("Could not retrieve object stream [" + obj.getKeyedString() + "] ("
                            + sourceName + ')', pe);
                    }
                    throw new IOException("Could not retrieve object stream [" + obj.getKeyedString() + "] ("
                        + sourceName + ')');
                }
            }
            return true;
        } else {
            LOG.warn("Invalid PDF object locator [" + locator + "] mapped to PDF object ref [" + ref.getKeyedString()
                + "] (" + sourceName + ')');
            return false;
        }
    }

    private boolean positionReader(long pos, boolean start, boolean seekEndObj, PDFParser parser) throws IOException {
        // Positions at or past fileLength, or below zero, give false without touching the input.
        if (pos < 0 || pos >= fileLength)
            return false;
        if (closed)
            throw new IOException("This PDFTextStream instance [" + getName() + "] has already been closed.");

        input.seek(pos);

        if (start) {
            // For the main parser the tracking stream restarts at the new offset; while content is
            // queued the parser is not reset, so its parse continues into the next content stream.
            if (parser == this.parser) {
                trackingStream.reinitialize(input);
                if (traceDumpEnabled) {
                    TmpTraceInputStream tmp_in = new TmpTraceInputStream(trackingStream);
                    parser.reset(tmp_in, tmp_in, seekEndObj);
                } else if (!queueingContent) {
                    parser.reset(trackingStream, trackingStream, seekEndObj);
                }
            } else {
                // Any other parser reads raw input, with a dummy decoder for stream data.
                parser.reset(input, StreamDecoder.DUMMY, seekEndObj);
            }
        } else {
            // With start false, tokens come straight from input while stream data goes through the
            // tracking stream, as readXrefTable needs after checking the xref keyword itself.
            parser.reset(input, trackingStream, seekEndObj);
        }

        if (debugEnabled) {
            LOG.debug("Reader positioned at offset " + pos);
        }
        return true;
    }

    PDFObj readObjectWithStream(PDFObjRef ref, boolean nestedObjs) throws IOException {
        // Collects the object's stream bytes in the shared redirect stream; stream data is decoded
        // only when nestedObjs is false.
        resetRedirectStream();
        redirectStream.setDecodeStreamData(!nestedObjs);
        PDFObj obj = readObjectInto(ref, true, redirectStream);
        if (redirectStream.size() > 0)
            obj.setContent(redirectStream);
        return obj;
    }

    PDFObj readObject(PDFObjRef ref, boolean nestedObjs) throws IOException {
        // Reads the object without collecting its stream bytes.
        return readObjectInto(ref, nestedObjs, null);
    }

    private PDFObj readObjectInto(PDFObjRef ref, boolean nestedObjs, PDFRedirectionOutputStream tmpout) throws IOException {
        return readObjectFrom(ref, nestedObjs, tmpout, true, parser);
    }

    private PDFObj readObjectFrom(PDFObjRef ref, boolean nestedObjs, PDFRedirectionOutputStream tmpout, boolean seekVerifyEndObj, PDFParser parser) throws IOException {
        // Locating positions the given parser for a direct object, or prepares the object stream
        // for one stored in it.
        if (!locateObject(ref, seekVerifyEndObj, parser)) {
            LOG.warn("Could not read pdf object [" + ref.getKeyedString() + "], extraction may be compromised (" +
                sourceName + ')');
            return null;
        }

        Object locator = objectLocators.get(ref);
        // Objects in an object stream come from the parsed ObjectStream by object number and
        // index; tmpout and the end-of-object check do not apply to them.
        if (locator instanceof PDFObjRefAtOffset) {
            ObjectStream objs = (ObjectStream)objectStreams.get(locator);
            if (objs == null) {
                LOG.warn("Object stream not built up, cannot read [" + ref + "], text may be compromised (" + sourceName +
                    ')');
                return null;
            }
            PDFObj obj = objs.getObject(ref.getId(), ((PDFObjRefAtOffset)locator).getOffset());
            if (obj == null) {
                LOG.warn("PDF object [" + ref + "], not found in object stream [" + objs + "], text may be compromised ("
                    + sourceName + ')');
            }
            return obj;
        }

        if (debugEnabled) {
            LOG.debug("Reading object with content (" + nestedObjs + "), collecting raw stream data (" + (tmpout
                != null) + ')');
        }

        PDFObj obj;
        try {
            // Parse errors are logged with the object's ref and rethrown as IOException with the
            // parser's message appended.
            obj = parser.pdfObj(nestedObjs, tmpout);
        } catch (ParseException pe) {
            LOG.error("An error occurred while retrieving pdf obj [" + ref.getKeyedString() + "] (" + sourceName +
                ')', pe);
            throw new IOException("An error occurred while retrieving pdf obj [" + ref.getKeyedString() + "] ("
                + sourceName + ")" + lineSeparator + pe.getMessage());
        }

        return obj;
    }

    private int findStartXref() throws IOException {
        // Searches backwards in 512-byte windows that step 448 bytes, so neighbouring windows
        // overlap by 64 bytes and a tag across a boundary is still found.
        byte[] buf = new byte[512];
        long pos = fileLength;
        int idx;
        do {
            // With fileLength 1000 the windows start at 552, then 104, then 0; the search stops
            // once a window starting at 0 has been checked.
            pos = Math.max(0, pos-448); //read overlapping 512 blocks
            input.seek(pos);
            int count = input.read(buf, 0, 512);
            idx = MiscUtilities.findWordBackwards(PDFConstants.START_XREF_TAG, 9, buf, count);
        } while (idx == -1 && pos > 0);

        if (idx < 0) {
            throw new FaultyPDFException("Could not find 'startxref' tag in PDF file (" + sourceName + ')');
        }

        if (debugEnabled) {
            LOG.debug("Found startxref at byte " + idx + " (" + sourceName + ')');
        }

        // 9 is the length of the tag; whitespace and control bytes after it are skipped and the
        // next run of printable bytes is the offset.
        idx += 9;
        while (idx < 512 && buf[idx] < 33) {
            idx++;
        }
        StringBuffer offsetStr = new StringBuffer(32);
        while (idx < 512 && buf[idx] > 32) {
            offsetStr.append((char)buf[idx++]);
        }
        // A token that is not a decimal number throws NumberFormatException.
        int offset = Integer.parseInt(offsetStr.toString(), 10);

        return offset;
    }

    private int readEntry(InputStream in, CrossRefEntry entry) throws IOException {
        // A type field width of 0 means every entry is type 1; -1 from any field means the data
        // ran out.
        if ((entry.type = (entry.typeWidth == 0 ? 1 : readField(in, entry.typeWidth))) == -1)
            return -1;
        if ((entry.offset = readField(in, entry.offsetWidth)) == -1)
            return -1;
        if ((entry.generation = readField(in, entry.generationWidth)) == -1)
            return -1;
        return 1;
    }


    private int readField(InputStream in, int codeLen) throws IOException {
        // Fields are big-endian; a width of 0 gives 0 and widths above 3 are rejected.
        if (codeLen == 0)
            return 0;
        int next = in.read();
        if (next == -1)
            return -1;
        switch (codeLen) {
            case 0:
                return -1;
            case 1:
                return next & 0xFF;
            case 2:
                // For width 2 the bytes 0x01 0x2C give 256 + 44 = 300.
                return ((next & 0xFF) << 8)
                 + (in.read() & 0xFF);
            case 3:
                return ((next & 0xFF) << 16)
                 + ((in.read() & 0xFF) << 8)
                 + (in.read() & 0xFF);
            default:
                throw new FaultyPDFException("Invalid code length found in cross reference stream ["+codeLen+"] ("
                    + sourceName + ')');
        }
    }

    private Object[] readXrefStream(long offset, ArrayList attrRefs) throws IOException {
        // Recorded before reading so a /Prev pointing back here ends the chain.
        xrefOffsetsRead.add(new Long(offset));
        if (!positionReader(offset, true, true, parser))
            throw new IOException("Illegal offset encountered while attempting to find object cross-reference object " +
                "[" + offset + "] (" + sourceName + ')');

        // The xref stream's data is collected into the redirect stream while its dictionary is
        // parsed.
        resetRedirectStream();
        PDFObj ref;
        try {
            ref = parser.pdfObj(true, redirectStream);
        } catch (ParseException pe) {
            LOG.error("Could not load initial cross reference, supposedly located at offset [" + offset + "] ("
                + sourceName + ')', pe);
            throw new FaultyPDFException("Could not load initial cross reference at offset [" + offset + "] (" +
                sourceName + ')');
        }
        // Anything other than an /XRef object at the startxref offset rejects the file.
        if (!ref.getDictEntry("/Type").equals("/XRef")) {
            throw new FaultyPDFException("Initial cross reference object, located at offset [" + offset +
                "], has unexpected type [" + ref.getDictEntry("/Type") + "] (" + sourceName + ')');
        }

        List widthList = (List)ref.getDictEntry("/W");
        // /W gives the byte widths of the type, offset and generation fields of each entry.
        CrossRefEntry entry = new CrossRefEntry(((Integer)widthList.get(0)).intValue(), ((Integer)widthList.get(1)).intValue(), ((Integer)widthList.get(2)).intValue());
        Number size = (Number)ref.getDictEntry("/Size");

        int[] indices;
        List indexList = (List)ref.getDictEntry("/Index");
        // /Index holds pairs of first object number and count; without it the section covers
        // objects 0 to /Size - 1. With /Index [0 3 10 2] the entries describe objects 0, 1, 2, 10
        // and 11.
        if (indexList == null) {
            indices = new int[] {0, size.intValue()};
        } else {
            indices = new int[indexList.size()];
            int count = indexList.size();
            for (int i=0; i < count; i++) {
                indices[i] = ((Integer)indexList.get(i)).intValue();
            }
        }

        // Entries are read from the collected stream bytes, wrapped according to the xref object's
        // dictionary.
        InputStream in = PredictorInputStream.wrap(
            new ByteArrayInputStream(redirectStream.getBytes(), 0, redirectStream.size()), ref);

        int objId, objCount;
        for (int j=0; j < indices.length; j+=2) {
            objId = indices[j];
            objCount = indices[j+1];
            for (int i=0; i < objCount; i++) {
                if (readEntry(in, entry) == -1)
                    break; //no info available; break

                switch (entry.type) {
                    case 0:
                        // Free entries still use up an object number.
                        objId++;
                        break; //run-of-the-mill entry for free objects

                    case 1:
                        //object stored directly in the file at the given byte offset
                        objectLocators.put(new PDFObjRef(objId++, entry.generation), new ByteOffset(entry.offset));
                        break;

                    case 2:
                        // a few things to remember, in this case:
                        //    -- type 2 can only refer to a 'normal' stream object; not another object stream
                        //    -- all type 2 objects have a 0 generation number
                        objectLocators.put(new PDFObjRef(objId++, 0), new PDFObjRefAtOffset(entry.offset, entry.generation));
                        break;

                    default:
                        if (debugEnabled) {
                            LOG.debug("Encountered invalid cross reference entry type [" + entry.type +
                                "] in cross ref obj [" + ref.getKeyedString() + "] (" + sourceName + ')');
                        }
                        objId++;
                        break;
                }
            }
        }

        // Each section's /Info is kept, newest first; loadAttributes lets the first value of a key
        // win.
        attrRefs.add(ref.getDictEntry("/Info"));

        Object[] retVal = new Object[] { ref.getDictEntry("/Root"), ref.getDictionary() };

        Number prevNum = (Number)ref.getDictEntry("/Prev");
        // Guards against a /Prev chain that loops back to a section already read.
        if (prevNum != null && xrefOffsetsRead.contains(new Long(prevNum.intValue()))) {
            LOG.warn("Cross reference object offset [" + prevNum + "] already read, ending xref loading process (" +
                sourceName + ')');
            prevNum = null;
        }
        if (prevNum != null) {
            if (debugEnabled) {
                LOG.debug("Found previous cross reference object offset: " + prevNum + " (" + sourceName + ')');
            }
            // When the newer section has no /Root, the older section's root and dictionary are
            // returned instead; otherwise the older section only adds locators and /Info.
            if (retVal[0] == null) {
                retVal = readXrefStream(prevNum.intValue(), attrRefs);
            } else {
                readXrefStream(prevNum.intValue(), attrRefs);
            }

        } else if (debugEnabled) {
            LOG.debug("No previous cross reference object offset found, ending xref loading process (" + sourceName +
                ')');
        }

        return retVal;
    }

    private Object[] readXrefTable(long offset, ArrayList attrRefs) throws IOException {
        xrefOffsetsRead.add(new Long(offset));
        // Positioned without resetting for object parsing, since a table is read token by token.
        if (!positionReader(offset, false, true, parser)) {
            if (offset >= 0 && offset < fileLength) {
                throw new FaultyPDFException("Illegal offset encountered while attempting to find object cross-reference table ["
                    + offset + "] (" + sourceName + ')');
            }

            // An offset outside the file yields no root, which load reports as a missing root
            // object.
            return new Object[2];
        }


        boolean referenceStreamAvail = false;

        //xref table, or scan the file for objects if there is none
        Map info;
        // The keyword is checked straight from input; on a mismatch the file has no usable table
        // and its objects are found by scanning.
        if (input.read() == 'x' && input.read() == 'r' && input.read() == 'e' && input.read() == 'f') {
            referenceStreamAvail = true;

            //xref table supplies offsets to the cross referenced objects, along with their generation
            try {
                parser.xref(objectLocators);
                // The trailer dictionary follows the table.
                info = parser.trailer();
            } catch (Throwable e) {
                if (debugEnabled) {
                    LOG.debug("Parsing error: ", e);
                }
                throw new FaultyPDFException("Could not parse PDF file: pdf xref table not readable ("
                    + sourceName + ')');
            }
        } else {
            scanObjectLocators();
            // Without a table, the trailer is searched for from 1024 bytes before the end of the
            // file.
            positionReader(Math.max(0, fileLength - 1024), false, true, parser);
            if (!parser.seek(PDFConstants.TRAILER)) {
                throw new FaultyPDFException("Could not find final trailer entry (" + sourceName + ')');
            }
            try {
                info = parser.trailer();
            } catch (Throwable e) {
                if (debugEnabled) {
                    LOG.debug("Parsing error: ", e);
                }
                throw new FaultyPDFException("Could not parse PDF file: pdf trailer not readable; set log level to " +
                    "DEBUG for details (" + sourceName + ')');
            }
        }

        attrRefs.add(info.get("/Info"));
        Object[] retVal = new Object[] { info.get("/Root"), info };

        // Older sections are followed only when a real table was read.
        if (referenceStreamAvail) {
            //check for older updates to cross reference table
            Number prevNum = (Number)info.get("/Prev");
            if (prevNum != null && xrefOffsetsRead.contains(new Long(prevNum.intValue()))) {
                LOG.warn("Xref offset [" + prevNum + "] already read, ending xref loading process (" +
                    sourceName + ')');
                prevNum = null;
            }
            if (prevNum != null) {
                if (debugEnabled) {
                    LOG.debug("Found previous xref offset: " + prevNum + " (" + sourceName + ')');
                }
                if (retVal[0] == null) {
                    retVal = readXrefTable(prevNum.intValue(), attrRefs);
                } else {
                    readXrefTable(prevNum.intValue(), attrRefs);
                }

            } else if (debugEnabled) {
                LOG.debug("No previous xref offset found, ending xref loading process (" + sourceName + ')');
            }
        }

        return retVal;
    }

    private void scanObjectLocators() throws IOException {
        //only need to do this once...
        objectsScanned = true;

        // Direct offsets from the cross-reference data are dropped and rebuilt from the scan,
        // while object-stream entries are kept.
        for (Iterator it = objectLocators.values().iterator(); it.hasNext(); ) {
            if (it.next() instanceof ByteOffset)
                it.remove();
        }
        //maps every "objNum verNum obj" header found in the file to its byte offset
        int b, state = 0, objNum = -1, verNum = -1;
        int objOffset = -1;
        long pos = 0;
        StringBuffer val = new StringBuffer(32);

        input.seek(pos);
        for (;;) {

            b = input.read();
            switch (state) {
                case 0: //0 (objNum) (versNum) obj
                case 1:
                    if (b > 47 && b < 58) {
                        if (state == 0 && val.length() == 0) {
                            // The offset is that of the object number's first digit.
                            objOffset = (int)pos;
                        }
                        val.append((char)b);
                        break;
                    } else if (Character.isWhitespace((char)b)) {
                        if (val.length() > 0) {
                            if (state == 0) {
                                objNum = Integer.parseInt(val.toString());
                             } else {
                                verNum = Integer.parseInt(val.toString());
                             }
                             state++;
                        }
                    } else {
                        // Any other byte restarts the match at state 0.
                        state = 0;
                    }
                    val.delete(0, Integer.MAX_VALUE);
                    break;

                case 2:
                    if (b == 'o') {
                        state++;
                    } else if (Character.isWhitespace((char)b)) {
                        ;//let it slide
                    } else {
                        state = 0;
                    }
                    break;
                case 3:
                    if (b == 'b') {
                        state++;
                    } else {
                        state = 0;
                    }
                    break;
                case 4:
                    if (b == 'j') {
                        // A later header for the same ref replaces an earlier one, so the last
                        // occurrence in the file wins.
                        objectLocators.put(new PDFObjRef(objNum, verNum), new ByteOffset(objOffset));
                        state = 0;
                    } else {
                        state = 0;
                    }
            }

            // Stops once every byte of the file has been read.
            if (pos++ >= fileLength) {
                break;
            }
        }
    }

    private final void setupFromTrailer(Map m) throws IOException {
        // The /ID strings are kept for decryption, which needs them through this
        // DecryptionContext.
        Object o = resolveObject(m.get("/ID"));
        if (o != null) {
            if (o instanceof List) {
                List l = (List)o;
                if (l.size() == 2) {
                    fileIds = new String[] { (String)l.get(0), (String)l.get(1) };
                } else if (debugEnabled) {
                    LOG.debug("PDF file ID array is wrong size [" + l.size() + "] (" + sourceName + ")");
                }
            } else if (debugEnabled) {
                LOG.debug("PDF file ID is unexpected type [" + o.getClass().getName() + "] (" + sourceName + ")");
            }
        }

        if (m == null)
            return;

        //check for encryption details
        PDFObjRef e_obj = (PDFObjRef)m.get("/Encrypt");
        // Only the first trailer with /Encrypt sets up decryption; the /Encrypt object itself is
        // read before any key exists, so it is not decrypted.
        if (e_obj != null && encryptionInfo == null) {
            if (debugEnabled) {
                LOG.debug("Attempting to configure decryption using /Encrypt object at [" + e_obj + "] (" +
                    sourceName + ')');
            }
            PDFObj encrypt;
            try {
                encrypt = readObject(e_obj, false);
            } catch (Throwable err) {
                if (debugEnabled) {
                    LOG.debug("Parsing error: ", err);
                }
                throw new EncryptedPDFException("Could not read encryption parameters",
                    EncryptedPDFException.ERROR_SYNTAX);
            }
            EncryptionHandler handler = new EncryptionHandler(sourceName);
            // The handler checks the password and builds the key material; a failure there
            // propagates as EncryptedPDFException.
            handler.initialize(encrypt.getDictionary(), userPassword, this);
            encryptionInfo = handler.getEncryptionInfo();
        }
    }


    public Form getFormData() throws IOException {
        // The forms feature is checked against the license before anything is read.
        License.requireFeature(PDF.Feature.Forms);
        Object data = catalog.getDictEntry("/AcroForm");
        // A document without /AcroForm has no form, and null is returned.
        if (data == null)
            return null;

        Map data_map;
        if (data instanceof Map) {
            data_map = (Map)data;
        } else if (data instanceof PDFObjRef) {
            PDFObj form_data_obj = readObject((PDFObjRef)data, false);
            if (form_data_obj == null) {
                throw new IOException("Failed to load top-level form data object at [" + data
                    + "], could not retrieve form data (" + sourceName + ')');
            }
            data_map = form_data_obj.getDictionary();
        } else {
            throw new FaultyPDFException("Cannot load PDF form data; invalid data type [" + data.getClass().getName()
                + "] mapped to /AcroForm entry in PDF document catalog (" + sourceName + ')');
        }

        return FormFactory.buildInteractiveForm(data_map, callback);
    }

    private void loadDestinations() throws IOException {
        if (!destsLoaded) {
            // Set first, so a failure part way through is not retried on later calls.
            destsLoaded = true;

            //try name tree under /Names
            Object o = catalog.getDictEntry("/Names");
            Map m = null;

            if (o != null) {
                if (o instanceof Map) {
                    m = (Map)o;
                } else if (o instanceof PDFObjRef) {
                    PDFObj namesObj = readObject((PDFObjRef)o, false);
                    if (namesObj == null)
                        LOG.warn("Could not load /Names object for reference " + ((PDFObjRef)o).getKeyedString() + " ("
                            + sourceName + ')');
                    else
                        m = namesObj.getDictionary();
                } else {
                    LOG.error("Invalid object type " + o.getClass() +
                        " for /Names in document catalog (" + sourceName + ')');
                    // A /Names value of the wrong type ends loading without trying the older
                    // /Dests dictionary.
                    return;
                }
                if (m != null) {
                    namedDests = readNameTree(m.get("/Dests"));
                    embeddedFileMap = readNameTree(m.get("/EmbeddedFiles"));
                }
            }

            //if no names tree, maybe an old-style Dests obj exists...
            if (namedDests == null || namedDests.size() == 0) {
                PDFObjRef dests = (PDFObjRef)catalog.getDictEntry("/Dests");
                if (dests != null) {
                    PDFObj destsObj = readObject(dests, false);
                    if (destsObj != null)
                        namedDests = new HashMap(destsObj.getDictionary());
                }
            }
        }
    }


    public Bookmark getBookmarks() throws IOException {
        // Read once and cached; the name trees are loaded before the outlines are read.
        if (bookmarks == null) {
            loadDestinations();
            bookmarks = Bookmark.readOutlines(catalog.getDictEntry("/Outlines"), callback);
        }
        return bookmarks;
    }

    AbstractPage getPageForAnnotation(PDFObjRef annotRef) throws IOException {
        // Searches the pages in order for an /Annots array containing the ref and returns the
        // first match as a new page that has not been read.
        if (annotationsByPage == null)
            return null;
        int size = getPageCnt();

        for (int i=0; i < size; i++) {
            Object o = annotationsByPage.get(new Integer(i));
            if (o != null) {
                o = resolveObject(o);
                if (o != null && o instanceof List) {
                    if (((List)o).contains(annotRef))
                        return getPageAt(i);
                } else if (debugEnabled) {
                    LOG.debug("Invalid /Annots value associated with page " + i + " (" +
                        getName() + ")");
                }
            }
        }

        return null;
    }

    /**
     * Lays out an annotation's appearance stream (a form XObject) as a page of the size of its /BBox, with
     * the stream as the page's content; null if the stream cannot be read.
     */
    AbstractPage getAppearancePage(PDFObjRef appearanceRef) throws IOException {
        PDFObj form = readObject(appearanceRef, false);
        if (form == null)
            return null;
        // The page size comes from /BBox: [0 0 200 50] gives width 200 and height 50; a missing
        // box or one without four numbers gives 0 by 0.
        List box = (List)resolveObject(form.getDictEntry("/BBox"));
        int w = 0, h = 0;
        if (box != null && box.size() == 4) {
            w = Math.abs(((Number)box.get(2)).intValue() - ((Number)box.get(0)).intValue());
            h = Math.abs(((Number)box.get(3)).intValue() - ((Number)box.get(1)).intValue());
        }
        // Pointing /Contents at the form's own ref makes readPageContent read the appearance
        // stream as the page content; the page number is -1.
        form.setDictEntry("/Contents", appearanceRef);
        AbstractPage p = instantiatePage(new PageInfo(h, w, -1, Rotator.getRotator(form, this), form));
        readPageContent(p);
        p.prepareLayout();
        return p;
    }

    public List getAnnotations(int pageIndex) throws IOException {
        // A new empty list when the page has no annotations; destinations are loaded first so
        // annotations can resolve named ones.
        if (annotationsByPage == null)
            return new ArrayList(0);
        Object o = annotationsByPage.get(new Integer(pageIndex));
        if (o == null)
            return new ArrayList(0);

        loadDestinations();
        List list = new ArrayList();
        BaseAnnotation.readPageAnnotations(o, pageIndex, callback, list);
        return list;
    }

    public List getAllAnnotations() throws IOException {
        // Same as getAllAnnotations(List) with a new list.
        List l = new ArrayList();
        getAllAnnotations(l);
        return l;
    }

    public int getAllAnnotations(List fillList) throws IOException {
        if (annotationsByPage == null)
            return 0;

        loadDestinations();
        int count = 0;
        // Pages are visited in the map's key order, not necessarily page order; the count is what
        // readPageAnnotations reports as added.
        Iterator it = annotationsByPage.keySet().iterator();
        Object o;
        while (it.hasNext()) {
            o = it.next();
            count += BaseAnnotation.readPageAnnotations(annotationsByPage.get(o), ((Integer)o).intValue(), callback, fillList);
        }
        return count;
    }

    public PDFVersion getPDFVersion() throws IOException {
        //try to get the value from the catalog; if not, try to get it from the file header
        if (pdfVersionString != null && pdfVersionString.startsWith("/")) {
            PDFVersion vers = PDFVersion.fromString(pdfVersionString.substring(1));
            if (vers != PDFVersion.VERSION_OTHER)
                return vers;
        }

        //get it from the header
        input.seek(0);
        try {
            String s;
            do {
                s = PDFParser.comment(input).trim();
            } while (!s.startsWith("%PDF-"));
            return PDFVersion.fromString(s.substring(5));
        } catch (ParseException e) {
            LOG.error("No PDF comment present at offset 0, could not determine PDF spec version (" +
                sourceName + ')', e);
            return PDFVersion.VERSION_OTHER;
        }
    }

    public EncryptionInfo getEncryptionInfo() {
        return encryptionInfo;
    }

    public byte[] getXmlMetadata() throws IOException {
        // Null when the catalog has no /Metadata.
        if (metadataRef == null) //no metadata stream
            return null;
        if (closed)
            throw new IOException("Cannot retrieve XML metadata after PDFTextStream instance has been closed (" +
                sourceName + ')');

        resetRedirectStream();
        // Reads the metadata object with its stream bytes collected into the redirect stream,
        // whose contents are returned.
        readObjectInto(metadataRef, true, redirectStream);

        return redirectStream.toByteArray();
    }

    public Object getAttribute(String key) throws IOException {
        // Attributes are loaded on first use of any of these accessors.
        if (attributes == null)
            loadAttributes(attributeRefs);
        return attributes.get(key);
    }

    public Set getAttributeKeys() throws IOException {
        if (attributes == null)
            loadAttributes(attributeRefs);

        // The returned set is the key set of the map held by this instance.
        return attributes.keySet();
    }

    public Map getAttributeMap() throws IOException {
        if (attributes == null)
            loadAttributes(attributeRefs);

        // A copy, so callers can change it freely.
        return new HashMap(attributes);
    }

    private void putAttribute(String key, Object val) {
        // First value wins: since /Info entries are read newest section first, a newer /Info
        // overrides older ones.
        if (!attributes.containsKey(key)) {
            attributes.put(key, val);
        }
    }

    private void loadAttributes(List infoList) throws IOException {
        // For each /Info ref the dictionary is read and each key's value is resolved, so "/Title"
        // is stored under "Title"; null and unreadable entries are skipped.
        attributes = new HashMap();

        Iterator it = infoList.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null && o instanceof PDFObjRef) {
                PDFObj obj = readObject((PDFObjRef)o, false);
                if (obj == null || obj.getDictionary() == null) {
                    if (debugEnabled) {
                        LOG.debug("Attribute object or its dictionary was null for object [" + o + "] ("
                            + sourceName + ')');
                    }
                    continue;
                }
                Iterator key_it = obj.getDictionary().keySet().iterator();
                while (key_it.hasNext()) {
                    Object key = key_it.next();
                    if (key instanceof String) {
                        Object val = resolveObject(obj.getDictEntry(key));
                        putAttribute(((String)key).substring(1), val);
                    } else if (debugEnabled) {
                        LOG.debug("Non-string key in new attribute map: " + key.getClass().getName()
                            + ", " + key + " (" + sourceName + ')');
                    }
                }

            } else if (debugEnabled) {
                LOG.debug("Null or non-PDFObjRef object in attribute object refs list: " + o);
            }
        }
    }

    String[] getIds() {
        // Same array as getFileIDs, for package use.
        return fileIds;
    }

    public String[] getFileIDs() {
        return fileIds;
    }

    public Object resolve(Object value) throws IOException {
        // Public form of resolveObject.
        return resolveObject(value);
    }

    public MessageDigest getDigester() throws EncryptedPDFException {
        // Same lazily created instance as getMd5Digest.
        return getMd5Digest();
    }

    private void buildPageTree(PDFObj pageNode, PDFObjRef ref, Counter counter) throws IOException, ParseException {
        // A node with /Kids is an intermediate node: its resources are loaded and each child gets
        // Resources chained to it. A node without /Kids is a page, numbered by the shared counter.
        Object kids = resolveObject(pageNode.getDictEntry("/Kids"));
        if (kids != null) {
            if (debugEnabled) {
                LOG.debug("Found child pages(" + sourceName + "), rooted at obj(" + pageNode.getId() + ',' +
                    pageNode.getGenNum() + ")");
            }
            loadResources(pageNode);
            List kids_l = (List)kids;
            int size = kids_l.size();
            PDFObj child;
            for (int i=0; i < size; i++) {
                ref = (PDFObjRef)kids_l.get(i);
                child = readObject(ref, false);
                // An unreadable child is skipped with a warning, so the pages after it take the
                // next numbers.
                if (child == null) {
                    LOG.warn("Could not load page tree node object [" + kids_l.get(i) + "], some text may be compromised ("
                        + sourceName + ')');
                } else {
                    pageNode.addChildObj(child);
                    child.setResources(new Resources(pageNode.getResources()));
                    if (debugEnabled) {
                        LOG.debug("Adding page tree node [" + child.getKeyedString() + "] to parent [" +
                            pageNode.getKeyedString() + ']');
                    }
                    if (child.hasDictEntry("/Kids")) {
                        buildPageTree(child, ref, counter);
                    } else {
                        pageInfos.add(createPageInfo(child, counter.nextInt(), ref));
                    }
                }
            }
        } else {
            // Reached only when the root itself has no /Kids, making it the single page.
            pageInfos.add(createPageInfo(pageNode, counter.nextInt(), ref));
        }
    }

    int getPageIndex(PDFObjRef ref) {
        // -1 when the ref is not a known page.
        Integer val = (Integer)pageIndexByRef.get(ref);
        return val == null ? -1 : val.intValue();
    }

    /**
     * Resolves a named destination to a zero-based page index through loaded name trees.
     */
    int getPageIndexForDest(String key) throws IOException {
        loadDestinations();
        Object o = namedDests == null ? null : namedDests.get(key);
        if (o == null) {
            if (debugEnabled) {
                LOG.debug("No page known for name [" + key + "] (" + sourceName + ')');
            }
            return -1;
        }

        List dest = null;
        // A destination may be a ref to an array, a ref to a dictionary with /D, an inline
        // dictionary with /D, or an array. For "/Ch1" mapped to [12 0 R /XYZ 0 792 0] the result
        // is the index of page 12 0 R.
        if (o instanceof PDFObjRef) {
            PDFObj obj = readObject((PDFObjRef)o, true);
            if ((o = obj.getContent()) != null && o instanceof List) {
                dest = (List)o;
            } else if ((o = obj.getDictEntry("/D")) != null && o instanceof List) {
                dest = (List)o;
            }
        } else if (o instanceof Map) {
            Map d_map = (Map)o;
            o = d_map.get("/D");
            if (o != null && o instanceof List)
                dest = (List)o;
        } else if (o instanceof List) {
            dest = (List)o;
        } else {
            LOG.error("Invalid destination object type [" + o.getClass() + "] mapped to name [" + key +
                "] (" + sourceName + ')');
        }

        // Only destinations whose first element is a page ref resolve; anything else gives -1.
        if (dest != null && dest.size() > 0 && (dest.get(0) instanceof PDFObjRef))
            return getPageIndex((PDFObjRef)dest.get(0));
        else
            return -1;
    }

    private PageInfo createPageInfo(PDFObj obj, int pageNum, PDFObjRef ref) throws IOException {
        Integer pageNumObj = new Integer(pageNum);
        // Recorded here so destinations and annotations can find a page's index later.
        pageIndexByRef.put(ref, pageNumObj);

        Rotator rotator = Rotator.getRotator(obj, this);
        int w, h;
        List box = null;
        try {
            // Width and height are the absolute differences of the box corners: [0 0 595 842]
            // gives 595 by 842. Any failure reading the box uses 612 by 792.
            box = (List)resolveObject(obj.resolveDictEntry("/MediaBox"));
            w = Math.abs(((Number)box.get(2)).intValue() - ((Number)box.get(0)).intValue());
            h = Math.abs(((Number)box.get(3)).intValue() - ((Number)box.get(1)).intValue());
        } catch (Exception e) {
            if (debugEnabled) {
                LOG.debug("Error encountered accessing mediabox data [" + box + "] for page [" +
                    obj.getKeyedString() + "], guessing at defaults (" + sourceName + ')');
            }
            w = 612;
            h = 792;
        }

        //keep track of page annotations
        Object annots = obj.getDictEntry("/Annots");
        if (annots != null) {
            if (annotationsByPage == null)
                annotationsByPage = new HashMap();
            // Stored raw; annotations are built only when asked for.
            annotationsByPage.put(pageNumObj, annots);
        }

        return new PageInfo(h, w, pageNum, rotator, obj);
    }

    private AbstractPage getPageAt(int index) throws IOException {
        // Creates the page without reading its content.
        return instantiatePage((PageInfo)pageInfos.get(index));
    }

    private AbstractPage instantiatePage(PageInfo info) throws IOException {
        AbstractPage page;
        // The page class is created by reflection, so it needs a public no-argument constructor;
        // any failure becomes an IOException.
        try { page = (AbstractPage)pageClassRef.newInstance(); }
        catch (Throwable e) {
            LOG.error("Could not create new Page subclass for text output formatting.  Installed class ["
                + pageClassRef.getName() + "] (" + sourceName + ')', e);
            throw new IOException(
                "Could not create new Page subclass for text output formatting.  Installed class ["
                + pageClassRef.getName() + "] (" + sourceName + ')');
        }

        page.setPageHeight(info.height);
        page.setPageNumber(info.pageNumber);
        page.setPageWidth(info.width);
        page.setPdfName(sourceName);
        page.setRotator(info.rotator);
        page.setPageObject(info.pageObject);
        page.setConfig(config);
        page.setStream(this);

        return page;
    }

    /**
     * Taken when each instance is created: the static pageClass, set to BlockLayout the first time
     * if nothing was chosen, so changing pageClass later affects only new instances.
     */
    Class pageClassRef = (pageClass == null ? (pageClass = classForName("com.jallavan.pdf.layout.BlockLayout")) : pageClass);


    private boolean fillTextBuffer() throws IOException {
        // The buffer and the output handler writing into it are created once and reused for every
        // page.
        if (outputHandler == null) {
            textBuffer = new StringBuffer(2048);
            outputHandler = new OutputTarget(textBuffer);
        }

        // Cleared before each page, so the buffer only ever holds one page's text.
        textBuffer.delete(0, textBuffer.length());
        if (pageIterator.hasNext()) {
            writePage(pageIterator.nextPage(), outputHandler);
        } else {
            return false;
        }

        return true;
    }

    private void readPageContent(AbstractPage page) throws IOException {
        try {
            PDFObj obj = page.getPageObject();
            if (debugEnabled) {
                LOG.debug("Reading PDF text from object " + page.getPageObject().getKeyedString());
            }

            // Content objects are read between newPage and endPage on the same parser, which binds
            // the parsed content to this page.
            parser.newPage(page);

            // Fonts and XObjects are registered on the page object's resources before its content
            // is parsed.
            loadResources(obj);

            Object cNode = obj.getDictEntry("/Contents");
            if (cNode == null) {
                LOG.info("Page " + page.getPageNumber() + " has no content (" + sourceName + ')');
            } else if (cNode instanceof List) {
                //go down through hierarchy and output text
                queueContent((List)cNode, obj);
            } else if (cNode instanceof PDFObjRef) {
                if (debugEnabled) {
                    LOG.debug("Outputting content referred to by: " + cNode);
                }
                //drill down to the object with the real content
                PDFObj contentObj = readObject((PDFObjRef)cNode, true);
                if (contentObj == null) {
                    throw new IOException("Could not load content of object [" + cNode + "] (" + sourceName + ')');
                } else if (contentObj.getContent() != null && (contentObj.getContent() instanceof List)) {
                    queueContent((List)contentObj.getContent(), contentObj);
                }
            } else {
                throw new FaultyPDFException("Object in /Page node's /Contents entry is of invalid type [" +
                    cNode.getClass().getName() + "] (" + sourceName + ')');
            }
            parser.endPage(page);

        } catch (ParseException e) {
            if (debugEnabled) {
                LOG.debug("Parsing error: ", e);
            }
            // Parse errors become an IOException carrying the parser's message.
            throw new IOException("Error reading pdf file (" + sourceName + "): " + e.getMessage());
        }
    }

    private void writePage(AbstractPage page, OutputHandler out) throws IOException {
        // Reads content, lays it out, then sends it to the handler.
        readPageContent(page);
        page.prepareLayout();
        page.pipe(out);
    }

    boolean readQueuedContent() throws IOException {
        Object next = null;

        // Moves the tracking stream to the next queued content stream and past its dictionary to
        // the stream data, returning true; returns false, clearing the queueing flag, when nothing
        // is left.
        if (pendingContentRefs != null) {
            queueingContent = true;
            try {
                while (pendingContentRefs.size() > 0) {
                    next = pendingContentRefs.remove(0);
                    // Entries that are not refs are skipped.
                    if (next instanceof PDFObjRef) {
                        this.locateObject((PDFObjRef)next, false, parser);
                        trackingStream.skipToStreamKeyword();
                        return true;
                    }
                }
            } catch (IOException ioe) {
                // A failure abandons the rest of the page's content streams.
                queueingContent = false;
                pendingContentRefs = null;
                String ref = next == null ? "null" : ((PDFObjRef)next).getKeyedString();
                LOG.error("Could not queue up next object in content object array [" + ref +
                    "], cancelling page's content load (" + getName() + ")");
                throw ioe;
            } finally {
                if (pendingContentRefs != null && pendingContentRefs.size() == 0)
                    pendingContentRefs = null;
            }
        }

        queueingContent = false;
        return false;
    }

    private final void queueContent(List content, PDFObj root) throws IOException {
        if (debugEnabled) {
            LOG.debug("Concatenating streams from " + content + " rooted at " + root.getKeyedString() + " (" +
                sourceName + ')');
        }
        // A single entry is read directly; with several, the first ref is read now and the rest
        // are left for readQueuedContent, so the streams are parsed as one sequence. An empty
        // array reads nothing.
        if (content.size() == 1) {
            if (content.get(0) instanceof PDFObjRef) {
                PDFObj contentObj = readObject((PDFObjRef)content.get(0), true);
                if (contentObj == null)
                    LOG.warn("Could not load content of object [" + content.get(0) + "] (" + sourceName + ')');
            } else {
                LOG.warn("Invalid content type [" + content.get(0).getClass() + "] found as child of [" + root.getKeyedString() +
                    "], value [" + content.get(0) + "] (" + sourceName + ')');
            }
        } else if (content.size() > 0) {
            //N PDFObjRefs
            pendingContentRefs = new ArrayList(content);
            while (pendingContentRefs.size() > 0) {
                Object o = pendingContentRefs.remove(0);
                if (o instanceof PDFObjRef) {
                    readObject((PDFObjRef)o, true);
                    //let readQueuedContent() handle the rest, when invoked
                    return;
                }
            }
        }
    }

    /**
     * Created on first use with 1024 bytes, then only emptied.
     */
    private final void resetRedirectStream() {
        if (redirectStream == null)
            redirectStream = new PDFRedirectionOutputStream(1024);
        else
            redirectStream.reset();
    }

    void loadResources(PDFObj rootObj) throws ParseException, IOException {
        // Does nothing when there are no resources or they cannot be loaded; the object's
        // Resources must already be set, since fonts and XObjects are added to them.
        Object r_obj = rootObj.resolveDictEntry("/Resources");
        if (r_obj == null) {
            if (debugEnabled) {
                LOG.debug("No /Resources entry in pageTreeNode " + rootObj.getKeyedString() +
                    ", couldn't build font(s) for page.");
            }
            return;
        }

        Map m;
        if (r_obj instanceof Map) {
            m = (Map)r_obj;
        } else if (r_obj instanceof PDFObjRef) {
            PDFObj resourcesObj = readObject((PDFObjRef)r_obj, false);
            if (resourcesObj == null) {
                if (debugEnabled) {
                    LOG.debug("Object [" + r_obj + "] referenced by /Resources"
                        + " entry in [" + rootObj.getKeyedString() + "] could not be loaded (" + sourceName + ')');
                }
                return;
            }
            m = resourcesObj.getDictionary();
        } else {
            LOG.info("Unknown resources type found in object [" + rootObj.getKeyedString() + "], cannot build fonts or other resources.");
            return;
        }
        // Fonts are loaded before XObjects.
        loadFonts(rootObj, m);
        loadXObjects(rootObj, m);
    }

    private void loadXObjects(PDFObj rootObj, Map resourcesMap) throws IOException, ParseException {
        Object obj = resourcesMap.get("/XObject");
        if (obj != null) {
            if (obj instanceof PDFObjRef) {
                PDFObj xobjDict = readObject((PDFObjRef)obj, false);
                if (xobjDict == null) {
                    if (debugEnabled) {
                        LOG.debug("Could not load PDFObj [" + obj + "], referred as the XObject" +
                            " dictionary for [" + rootObj.getKeyedString() + "] (" + sourceName + ')');
                    }
                    return;
                }
                obj = xobjDict.getDictionary();
            }

            Resources rr = rootObj.getResources();
            if (obj instanceof Map) {
                PDFObj xobj;
                Object ref;
                Map xmap = (Map)obj;
                Iterator it = xmap.keySet().iterator();

                Object key;
                while (it.hasNext()) {
                    key = it.next();
                    ref = xmap.get(key);

                    if (!(ref instanceof PDFObjRef)) {
                        if (debugEnabled) {
                            LOG.debug("Could not load XObject named [" + key + "] rooted at object [" + rootObj +
                                "]; ref object of wrong type [" + ref.getClass().getName() + "] (" +
                                sourceName + ')');
                        }
                        continue;
                    }

                    // Each XObject is read once and cached by ref; the cached object is reused
                    // with the resources it got the first time.
                    Object cached = objectCache.get(ref);

                    if (cached != null && cached instanceof PDFObj) {
                        xobj = (PDFObj)cached;
                    } else {
                        resetRedirectStream();
                        xobj = readObjectInto((PDFObjRef)ref, true, redirectStream);
                        if (xobj == null) //readObjectInto() will have logged more specific error
                            continue;
                        if (redirectStream.size() > 0)
                            xobj.setContent(redirectStream.toByteArray());
                        // Cached before its resources are loaded, so a form that lists itself
                        // among its own XObjects finds the cache instead of loading again.
                        objectCache.put(ref, xobj);
                        //if xobj is form object, load resources, etc
                        if (xobj.isFormXObject()) {
                            // A form XObject's resources chain to those of the object using it.
                            xobj.setResources(new Resources(rr));
                            loadResources(xobj);
                        }
                    }

                    rr.addXObject(String.valueOf(key), xobj);
                }

            } else if (debugEnabled) {
                LOG.debug("Invalid /XObject value [" + obj.getClass().getName() + "] rooted at object " + rootObj.getKeyedString() + "] (" + sourceName + ')');
            }
        }
    }

    FontMapping loadFontMapping(String fontName, Object fontData) throws IOException {
        // Inline font dictionaries are built each time; fonts given by ref are cached by that ref.
        // A failed build is not cached, so it is tried again next time.
        if (fontData instanceof Map) {
            return buildFontMapping(fontName, fontData);
        }
        FontMapping mapping;

        //check cache
        PDFObjRef ref = (PDFObjRef)fontData;
        Object cached = objectCache.get(ref);
        if (cached != null && cached instanceof FontMapping) {
            mapping = (FontMapping)cached;
        } else {
            if (debugEnabled) {
                LOG.debug("Attempting to build font mapping named (" + fontName + ") from obj (" + ref + ')');
            }
            mapping = buildFontMapping(fontName, ref);
            if (mapping == null) {
                LOG.warn("Could not load font " + fontName + " from " + ref.getKeyedString() + " (" + getName() + ")");
                return null;
            }
            objectCache.put(ref, mapping);
        }
        return mapping;
    }

    private void loadFonts(PDFObj rootObj, Map resourcesMap) throws IOException {
        Object fontObj = resourcesMap.get("/Font");
        if (fontObj != null) {
            Map m;
            if (fontObj instanceof Map) {
                m = (Map)fontObj;
            } else if (fontObj instanceof PDFObjRef) {
                PDFObj fontObjObj = readObject((PDFObjRef)fontObj, false);
                if (fontObjObj == null) {
                    if (debugEnabled) {
                        LOG.debug("Object [" + fontObj + "] referenced by /Font entry rooted at [" +
                            rootObj.getKeyedString() + "] could not be loaded (" + sourceName + ')');
                    }
                    return;
                }
                m = fontObjObj.getDictionary();
            } else {
                if (debugEnabled) {
                    LOG.debug("Invalid object type mapped to /Font entry: " + fontObj.getClass().getName()
                        + " (" + sourceName + ')');
                }
                return;
            }

            FontMapping mapping;
            Iterator iter = m.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                mapping = loadFontMapping((String)key, m.get(key));
                // Every font name is added, with a null mapping when the font could not be built.
                rootObj.getResources().addFont((String)key, mapping);
            }

        } else if(debugEnabled) {
            LOG.debug("No /Font entry in /Resources dictionary for PDF object ["
                + rootObj.getKeyedString() + "] couldn't build font(s) (" + sourceName + ')');
        }
    }


    private boolean applyFontDescriptor(PDFObj fontObj, FontMapping font) throws IOException {
        // Returns false when there is no descriptor, it has the wrong type, or the height metrics
        // cannot be set; otherwise true.
        Object desc_obj = fontObj.getDictEntry("/FontDescriptor");
        if (desc_obj == null)
            return false;

        Map descr;
        if (desc_obj instanceof PDFObjRef) {
            descr = readObject((PDFObjRef)desc_obj, false).getDictionary();
        }
        else if (desc_obj instanceof Map) {
            descr = (Map)desc_obj;
        } else {
            LOG.warn("Invalid font descriptor found for font at [" + fontObj.getKeyedString() + "] (" + sourceName
                + ')');
            return false;
        }

        if (descr != null) {
            desc_obj = descr.get("/MissingWidth");
            if (desc_obj != null) {
                if (desc_obj instanceof Number) {
                    // Descriptor widths are in thousandths of text space, so /MissingWidth 500
                    // gives 0.5.
                    font.setDefaultCharWidth(((Number)desc_obj).floatValue()/1000);
                } else if (debugEnabled) {
                    LOG.debug("Invalid missing width metric for font [" + font.getPdfFontId() + "] (" + sourceName + ')');
                }
            }

            try {
                Number ascent = (Number)descr.get("/Ascent");
                Number descent = (Number)descr.get("/Descent");
                // Missing /Ascent or /Descent default to 750 and 250.
                font.setAscentDescent(ascent == null ? 750 : ascent.floatValue(), descent == null ? 250 : descent.floatValue());
            } catch (Exception e) {
                LOG.warn("Could not set font height metrics for font at [" + fontObj.getKeyedString() + "] (" + sourceName +
                    ')', e);
                return false;
            }

            Number angle = (Number)descr.get("/ItalicAngle");
            if (angle != null) {
                // The angle is rounded, so -12 marks the font italic while 0.4 does not.
                if (Math.round(angle.floatValue()) != 0) {
                    font.setItalic(true);
                }
            }

            PDFObjRef fontFileRef = (PDFObjRef)descr.get("/FontFile3");
            if (fontFileRef != null) {
                // Embedded CFF data is read only for a single-byte encoding without a local name.
                Encoding encoding = font.getEncoding();
                if ((encoding instanceof SingleByteEncoding)) {
                    SingleByteEncoding se = (SingleByteEncoding)encoding;
                    if (se.getLocalName() == null) {
                        loadFontFile(fontFileRef, font);
                    }
                }
            }

        }

        return true;
    }

    private void loadFontFile(PDFObjRef fileRef, FontMapping font) throws IOException {
        CharNameResolver rslv = null;
        Object cached = objectCache.get(fileRef);
        // The resolver is cached by the font file's ref, so several fonts sharing one file parse
        // it once.
        if (cached != null && cached instanceof CharNameResolver) {
            rslv = (CharNameResolver)cached;
        } else {
            resetRedirectStream();
            PDFObj obj = readObjectInto(fileRef, true, redirectStream);
            // Only /Type1C data is parsed; other FontFile3 subtypes are skipped.
            if (String.valueOf(obj.getDictEntry("/Subtype")).equals("/Type1C")) {
                if (redirectStream.size() > 0) {
                    rslv = new CharNameResolver(redirectStream.getBytes(), 0, redirectStream.size(), fileRef, sourceName);
                    objectCache.put(fileRef, rslv);
                } else if (LOG.isWarnEnabled()) {
                    LOG.warn("Could not load CFF font data for font [" + font.getPdfFontId() +
                        "], character encodings may be compromised. (" + sourceName + ')');
                }
            } else if (debugEnabled) {
                LOG.debug("Skipping load of FontFile3 data with subtype [" + obj.getDictEntry("/Subtype") + "] loaded from obj [" + fileRef + "] (" + sourceName + ')');
            }
        }

        if (rslv != null) {
            font.setCharResolver(rslv);
            // Applied to each font using the file, cached or not.
            rslv.applyEncoding((SingleByteEncoding)font.getEncoding());
        }
    }

    private CMapFont loadCMap(CMapFont cMap, PDFObjRef ref) throws IOException {
        if (debugEnabled) {
            LOG.debug("Loading cmap from [" + ref + "], referenced by font [" + cMap.getFontName() + "] (" + sourceName + ')');
        }

        // The CMap font is installed on the parser before the stream is read, which is how its
        // mappings are filled.
        parser.setCMapFont(cMap);
        readObject(ref, true);
        return cMap;
    }

    private FontMapping buildCMapMapping(PDFObj fontObj, String pdfFontId, String baseFontName, boolean isType3) throws IOException {
        // /ToUnicode is tried first; when the last argument is true nothing else is tried, so
        // callers fall back to encoding-based mappings themselves.
        Object ref = fontObj.getDictEntry("/ToUnicode");
        if (ref != null) {
            if (ref instanceof PDFObjRef) {
                CMapFont cMap = new CMapFont(fontObj, pdfFontId, baseFontName, String.valueOf(fontObj.getDictEntry("/Subtype")), "TypeCMap", sourceName);
                return loadCMap(cMap, (PDFObjRef)ref);
            } else if (debugEnabled) {
                LOG.debug("/ToUnicode value of unexpected type for font [" + baseFontName + "]: " +
                    ref.getClass() + " (" + sourceName + ')');
            }
        }

        //if only need ToUnicode, return null
        if (isType3)
            return null;

        //Encoding mapping data
        ref = fontObj.getDictEntry("/Encoding");
        if (ref == null) {
            if (debugEnabled) {
                LOG.debug("No /Encoding entry for font " + pdfFontId + " (" + sourceName + ')');
            }
            return null;
        }
        // A name such as /Identity-H is looked up among the predefined CMaps; a ref is read as an
        // embedded CMap.
        if (ref instanceof String) {
            MultiByteEncoding encoding = CMapEncodingFactory.instance().getCMapEncoding((String)ref);
            if (encoding == null) {
                if (debugEnabled) {
                    LOG.debug("No predefined cmap available for encoding " + ref + " [" + pdfFontId + "] (" + sourceName +
                        ')');
                }
                return null;
            } else {
                return new CMapFont(encoding, fontObj, pdfFontId, baseFontName, String.valueOf(fontObj.getDictEntry("/Subtype")), sourceName);
            }
        } else if (ref instanceof PDFObjRef) {
            CMapFont cMap = new CMapFont(fontObj, pdfFontId, baseFontName, String.valueOf(fontObj.getDictEntry("/Subtype")), "TypeCMap", sourceName);
            return loadCMap(cMap, (PDFObjRef)ref);
        } else if (debugEnabled) {
            LOG.debug("/Encoding value of unexpected type for font [" + baseFontName + "]: " +
                ref.getClass() + " (" + sourceName + ')');
        }
        return null;
    }

    private FontMapping buildType0Mapping(PDFObj fontObj, String pdfFontId, String baseFontName) throws IOException {
        //should have CMap/ToUnicode/etc.
        FontMapping font = buildCMapMapping(fontObj, pdfFontId, baseFontName, false);
        if (font == null) {
            if (debugEnabled) {
                LOG.debug("Type 0 font " + baseFontName + " cannot be build using cmap, will use default identity encoding. (" + sourceName + ')');
            }
            font = FontMapping.buildIdentityMapping(fontObj, baseFontName, baseFontName, "/Type0", sourceName);
        }

        //read in /DescendantFonts info
        Object o = resolveObject(fontObj.getDictEntry("/DescendantFonts"));
        PDFObjRef cidRef = null;
        if (o instanceof List) {
            List l = (List)o;
            // Only a single descendant font given by ref is used.
            if (l.size() == 1 && l.get(0) instanceof PDFObjRef) {
                cidRef = (PDFObjRef) l.get(0);
            }
        }

        if (cidRef != null) {
            PDFObj cidFontObj = readObject(cidRef, false);

            //verify CID coordinate system info
            Encoding encoding = font.getEncoding();
            if (encoding == null || !(encoding instanceof MultiByteEncoding)) {
                if (debugEnabled) {
                    LOG.debug("Cannot apply character collection info for font [" + pdfFontId + "] to encoding [" +
                            encoding + "] (" + sourceName + ')');
                }
            } else {
                o = resolveObject(cidFontObj.getDictEntry("/CIDSystemInfo"));
                if (o != null) {
                    if (o instanceof Map) {
                        Map m = (Map)o;
                        String registry = (String)m.get("/Registry");
                        String ordering = (String)m.get("/Ordering");
                        if (registry != null && ordering != null) {
                            // The collection name is registry and ordering joined by a hyphen, for
                            // example Adobe-Japan1.
                            CharacterCollection col = CMapEncodingFactory.instance().getCharacterCollection(registry + '-' + ordering);
                            if (col != null) {
                                ((MultiByteEncoding)encoding).setCharacterCollection(col);
                            }
                        } else if (debugEnabled) {
                            LOG.debug("Invalid character collection info provided by font [" + pdfFontId +
                                "] (" + sourceName + ')');
                        }
                    } else if (debugEnabled) {
                        LOG.debug("Character collection info provided by font [" + pdfFontId +
                            "] of wrong type [" + o.getClass() + "] (" + sourceName + ')');
                    }
                } else if (debugEnabled) {
                    LOG.debug("No character collection info explicitly provided by font [" + pdfFontId +
                        "] (" + sourceName + ')');
                }
            }

            //get font description (/FontDescriptor) if available for ascent, descent, italic
            applyFontDescriptor(cidFontObj, font);

            //load width etc info
            Object wObj = cidFontObj.getDictEntry("/DW");
            if (wObj == null) {
                // Without /DW, or with an unusable one, the default width is 1, that is 1000/1000.
                font.setDefaultCharWidth(1);
            } else {
                wObj = resolveObject(wObj);
                if (wObj instanceof Number) {
                    font.setDefaultCharWidth(((Number)wObj).floatValue()/1000);
                } else {
                    font.setDefaultCharWidth(1);
                    if (debugEnabled) {
                        LOG.debug("Unexpected object type encountered for /DW entry on CID font [" + pdfFontId +
                            "]: " + wObj + " (" + sourceName + ')');
                    }
                }
            }

            wObj = cidFontObj.getDictEntry("/W");
            if (wObj == null) {
                if (debugEnabled) {
                    LOG.debug("No characters widths specified for CID font [" + pdfFontId + "] (" + sourceName + ')');
                }
            } else {
                wObj = resolveObject(wObj);
                if (wObj instanceof List) {
                    List wList = (List)wObj;
                    //build up character widths
                    Number start = null, stop = null;
                    try {
                        int size = wList.size();
                        for (int i=0; i < size; i++) {
                            if (start == null) {
                                start = (Number)wList.get(i);
                            } else if (wList.get(i) instanceof List) {
                                int code = start.intValue();
                                List widthElms = (List)wList.get(i);
                                int widthArraySize = widthElms.size();
                                for (int j=0; j < widthArraySize; j++) {
                                    font.setCharWidth(code++, ((Number)widthElms.get(j)).floatValue()/1000);
                                }
                                start = null;
                            } else if (stop == null) {
                                stop = (Number)wList.get(i);
                            } else {
                                float width = ((Number)wList.get(i)).floatValue()/1000;
                                int firstChar = start.intValue();
                                int lastChar = stop.intValue();
                                for (int j=firstChar; j <= lastChar; j++) {
                                    font.setCharWidth(j, width);
                                }
                                start = stop = null;
                            }
                        }
                    } catch (ClassCastException cce) {
                        LOG.warn("Character width data for CID font [" + pdfFontId + "] has illegal data element (" +
                            sourceName + ')', cce);
                    }
                } else if (debugEnabled) {
                    LOG.debug("Unexpected object type encountered for /W entry on CID font [" + baseFontName +
                        "]: " + wObj + " (" + sourceName + ')');
                }
            }

            //apply vertical font metrics for vertical encodings
            if (encoding instanceof MultiByteEncoding) {
                MultiByteEncoding cce = (MultiByteEncoding)encoding;
                if (!cce.isHorizontal()) {
                    wObj = cidFontObj.getDictEntry("/DW2");
                    if (wObj != null) {
                        wObj = resolveObject(wObj);
                        if (wObj instanceof List) {
                            List l = (List)wObj;
                            if (l.size() != 2 || !(l.get(0) instanceof Number) || !(l.get(1) instanceof Number)) {
                                if (debugEnabled) {
                                    LOG.debug("Unexpected array length or element types encountered for /DW2 entry on CID font [" + pdfFontId +
                                        "] (" + sourceName + ')');
                                }
                            } else {
                                // /DW2 [880 -1000] sets the default vertical metrics to 0.88 and
                                // -1.0.
                                cce.setDefaultCharMetricsV(((Number)l.get(0)).floatValue()/1000, ((Number)l.get(1)).floatValue()/1000);
                            }
                        } else if (debugEnabled) {
                            LOG.debug("Unexpected object type encountered for /DW2 entry on CID font [" + pdfFontId +
                                "]: " + wObj + " (" + sourceName + ')');
                        }
                    }

                    wObj = cidFontObj.getDictEntry("/W2");
                    if (wObj == null) {
                        if (debugEnabled) {
                            LOG.debug("No vertical character metrics found on CID font [" + pdfFontId +
                                "]: " + wObj + " (" + sourceName + ')');
                        }
                    } else {
                        wObj = resolveObject(wObj);
                        if (wObj instanceof List) {
                            List l = (List)wObj;
                            try {
                                int size = l.size();
                                int codeStart, codeEnd;
                                float wy, vx, vy;
                                Object o_next;
                                // /W2 also has two forms: a start code and an array of triples, or
                                // a start and end code followed by one triple. [5 8 -1000 500 880]
                                // sets codes 5 to 8 to -1000, 500 and 880.
                                for (int i=0; i < size; i++) {
                                    codeStart = ((Number)l.get(i)).intValue();
                                    if (++i < size) {
                                        if ((o_next = l.get(i)) instanceof Number) {
                                            codeEnd = ((Number)o_next).intValue();
                                            if (i + 3 >= size) {
                                                if (debugEnabled) {
                                                    LOG.debug("Not enough elements remaining in /W2 entry on CID font [" + pdfFontId +
                                                        "] to complete type-2 character metric definition. (" + sourceName + ')');
                                                }
                                                // A range with fewer than three values left ends the
                                                // parse and returns the font as built so far.
                                                return font;
                                            }
                                            wy = ((Number)l.get(++i)).floatValue();
                                            vx = ((Number)l.get(++i)).floatValue();
                                            vy = ((Number)l.get(++i)).floatValue();
                                            //map all codeStart to codeEnd to wy, vx, vy
                                            for (int k=codeStart; k <= codeEnd; k++) {
                                                cce.setCharMetricsV(k, wy, vx, vy);
                                            }
                                        } else {
                                            List subList = (List)o_next;
                                            int subSize = subList.size();
                                            // Triples are read until fewer than three values
                                            // remain; leftovers are ignored.
                                            for (int k=0; k + 2 < subSize;) {
                                                cce.setCharMetricsV(codeStart++, ((Number)subList.get(k++)).floatValue(), ((Number)subList.get(k++)).floatValue(), ((Number)subList.get(k++)).floatValue());
                                            }
                                        }
                                    }
                                }
                            } catch (ClassCastException castError) {
                                LOG.warn("Vertical character metrics for CID font [" + pdfFontId + "] has illegal data element (" +
                                    sourceName + ')', castError);
                            }
                        } else if (debugEnabled) {
                            LOG.debug("Unexpected object type encountered for /W2 entry on CID font [" + pdfFontId +
                                "]: " + wObj + " (" + sourceName + ')');
                        }
                    }
                }
            }
        } else if (debugEnabled) {
            LOG.debug("Could not find CID Font object for font [" + baseFontName + "] (" + sourceName + ')');
        }

        return font;
    }

    private FontMapping type3Fallback(String pdfFontId) throws IOException {
        if (debugEnabled) {
            LOG.debug("Font [" + pdfFontId + "] is Type 3 with no /ToUnicode entry and could not be derived from encoding; " +
                "skipping content block. (" + sourceName + ')');
        }
        // Attributes are loaded first so the flag is added to the full map and not lost when the
        // map would otherwise be built later.
        if (attributes == null)
            loadAttributes(this.attributeRefs);
        attributes.put(ATTR_USES_GRAPH_FONTS, Boolean.TRUE);
        // The shared Type 3 mapping, returned for every font that takes this path.
        return FontMapping.type3Mapping;
    }

    private FontMapping buildFontMapping(String pdfFontId, Object ref) throws IOException {
        // Returns null when the name or data is missing, or the object is not a /Font.
        if (pdfFontId == null || ref == null) {
            if (debugEnabled) {
                LOG.debug("Cannot build font mapping for font name '" + pdfFontId + "', no font data (" + sourceName + ')');
            }
            return null;
        }

        //map to font object
        PDFObj fontObj;
        if (ref instanceof PDFObjRef) {
            fontObj = readObject((PDFObjRef)ref, false);
        } else if (ref instanceof Map) {
            fontObj = new PDFObj(-1, -1);
            fontObj.setDictionary((Map)ref);
        } else {
            if (debugEnabled) {
                LOG.debug("Cannot build font mapping for font name '" + pdfFontId + "', data of invalid type " + ref.getClass().getName() + " (" + sourceName + ')');
            }
            return null;
        }

        if (fontObj == null || !String.valueOf(fontObj.getDictEntry("/Type")).equals("/Font")) {
            if (debugEnabled) {
                LOG.debug("Cannot build font mapping for font name '" + pdfFontId + "; object not available or is not of type /Font (" + sourceName + ')');
            }
            return null;
        }

        Object subtype = fontObj.getDictEntry("/Subtype");
        String baseFontName = (String)resolveObject(fontObj.getDictEntry("/BaseFont"));
        if (baseFontName == null)
            baseFontName = "UnknownFontName";

        // A font without /Subtype gets a fallback mapping.
        if (subtype == null) {
            LOG.warn("No /Subtype specified for font name [" + pdfFontId + "], using default font attributes. (" +
                sourceName + ')');
            return FontMapping.buildFallbackMapping(fontObj, pdfFontId, baseFontName, sourceName);
        }

        FontMapping font;

        //for type 3 fonts, first check to_unicode encoding for -reliable- ToUnicode data
        if (subtype.equals("/Type3")) {
            font = buildCMapMapping(fontObj, pdfFontId, baseFontName, true);
            if (font == null) {
                //not already encoded; build default encoding and check if there are any differences
                //  entries that would allow us to rebuild text
                font = buildEncodedMapping(fontObj, pdfFontId, baseFontName, String.valueOf(subtype), true);
                if (font == null || font.differences == null || font.differences.size() == 0)
                    return type3Fallback(pdfFontId); //no toUnicode entry (already didn't check), and no differences entry
            }

            if (font == null)
                return type3Fallback(pdfFontId); //couldn't find font data in default mapping or toUnicode

            //load /FontMatrix matrix
            List fontMatrixList = (List)resolveObject(fontObj.getDictEntry("/FontMatrix"));
            if (fontMatrixList == null || fontMatrixList.size() != 6) {
                if (debugEnabled) {
                    LOG.debug("Cannot determine glyph space factor for Type3 font " + pdfFontId + " (" + sourceName + ')');
                }
                return type3Fallback(pdfFontId);
            }
            // The glyph scale is 1 because the font matrix set just below carries the scaling.
            font.setGlyphScale(1);

            try {
                font.setExtraInfo(new TransformMatrix(
                    ((Number)fontMatrixList.get(0)).floatValue(),
                    ((Number)fontMatrixList.get(1)).floatValue(),
                    ((Number)fontMatrixList.get(2)).floatValue(),
                    ((Number)fontMatrixList.get(3)).floatValue(),
                    ((Number)fontMatrixList.get(4)).floatValue(),
                    ((Number)fontMatrixList.get(5)).floatValue())
                );
            } catch (ClassCastException cce) {
                LOG.error("Invalid value in /FontMatrix array for font " + font.getPdfFontId() + " (" + sourceName +
                    ')', cce);
                return type3Fallback(pdfFontId);
            }

            //get the font bbox's height to get object height for analysis purposes
            List fontBBoxList = (List)resolveObject(fontObj.getDictEntry("/FontBBox"));
            if (fontBBoxList == null || fontBBoxList.size() != 4) {
                if (debugEnabled) {
                    LOG.debug("Illegal font bbox values for font " + pdfFontId + " (" + sourceName + ')');
                }
                return type3Fallback(pdfFontId);
            }

            Object lowerY = fontBBoxList.get(1);
            Object upperY = fontBBoxList.get(3);
            if (lowerY == null || upperY == null || !(lowerY instanceof Number) || !(upperY instanceof Number)) {
                if (debugEnabled) {
                    LOG.debug("Illegal font bbox values for font " + pdfFontId + " (" + sourceName + ')');
                }
                return type3Fallback(pdfFontId);
            }
            float ascent = ((Number)upperY).floatValue();
            float descent = ((Number)lowerY).floatValue();

            // The box's top and bottom give ascent and descent; a zero side takes the other's
            // value, so [0 0 750 750] yields 750 for both.
            font.setAscentDescent(ascent == 0 ? descent : ascent, descent == 0 ? ascent : descent);

        } else {
            // Type 0 fonts are finished entirely by buildType0Mapping and skip the steps below.
            if (subtype.equals("/Type0")) {
                font = buildType0Mapping(fontObj, pdfFontId, baseFontName);
                if (font == null) {
                    if (debugEnabled) {
                        LOG.debug("Could not build FontMapping for Type 0 font [" + pdfFontId + "] located at [" + fontObj + "] (" + sourceName + ')');
                    }
                    font = FontMapping.buildFallbackMapping(fontObj, pdfFontId, baseFontName, sourceName);
                }
                return font;
            }

            //try to build from toUnicode first (eg, for all embedded type1's)
            font = buildCMapMapping(fontObj, pdfFontId, baseFontName, true);
        }


        // Set when /Widths or /FirstChar is missing, so AFM data has to supply the widths.
        boolean needsFontMetrics = false;
        boolean buildFromEncoding = false;

        if (font == null) {
            font = buildEncodedMapping(fontObj, pdfFontId, baseFontName, String.valueOf(subtype), false);
            buildFromEncoding = true;
        }


        //apply font descriptor metrics and embedded font data
        applyFontDescriptor(fontObj, font);

        //get character widths
        Number firstCharObj = (Number)resolveObject(fontObj.getDictEntry("/FirstChar"));
        List widthsObj = (List)resolveObject(fontObj.getDictEntry("/Widths"));
        // /Widths starts at /FirstChar: with /FirstChar 32, the first width belongs to code 32.
        if (widthsObj != null && firstCharObj != null) {
            font.applyWidths(firstCharObj.intValue(), widthsObj);
        } else {
            needsFontMetrics = true;
            if (debugEnabled) {
                LOG.debug("No character widths found for font " + pdfFontId + ", will attempt to load from base font info.");
            }
        }

        //fill in metrics from the base font's AFM info
        if (baseFontName != null) {
            // Metrics from the base font's AFM data are applied; what is filled depends on whether
            // the mapping came from the encoding and whether widths were missing.
            AfmInfo info = AfmInfoFactory.lookup(baseFontName);
            if (info == null) {
                if ((buildFromEncoding || needsFontMetrics) && debugEnabled) {
                    LOG.debug("Could not determine base AFM font info to use for font name [" + baseFontName +
                        "]; spacing metrics may be compromised (" + sourceName + ')');
                }
            } else {
                font.applyAfmInfo(info, buildFromEncoding, needsFontMetrics);
            }
        }

        // Differences are applied last, after the metrics.
        font.applyDifferences(callback);

        return font;
    }

    private FontMapping buildEncodedMapping(PDFObj fontObj, String pdfFontId, String baseFontName, String fontType, boolean requireDifferences) throws IOException {
        //get encoding info (/Encoding, /BaseEncoding, /Differences, base encoding name then later used to retrieve glyph names)
        Object enc_obj = fontObj.getDictEntry("/Encoding");
        String encodingName = null;
        Map encoding = EMPTY_MAP;

        // /Encoding may be a name, an inline dictionary or a ref; a ref is read once and its
        // object cached by that ref.
        if (enc_obj != null) {
            if (enc_obj instanceof String) {
                //simply base encoding we can load smoothly
                encodingName = (String)enc_obj;
            } else if (enc_obj instanceof Map) {
                encoding = (Map)enc_obj;
            } else if (enc_obj instanceof PDFObjRef) {
                //load the font encoding
                PDFObj encObj = (PDFObj)objectCache.get(enc_obj);
                if (encObj == null) {
                    encObj = readObject((PDFObjRef)enc_obj, true);
                    objectCache.put(enc_obj, encObj);
                }

                if (encObj != null) {
                    encoding = encObj.getDictionary();
                    if (encObj.getContent() instanceof String)
                        encodingName = (String)encObj.getContent();
                }
            }
        }


        //get differences mapping (will be applied after AFM metric data has been set
        List differences = (List)resolveObject(encoding.get("/Differences"));

        // With requireDifferences true, a font without /Differences gives null, which for Type 3
        // fonts leads to the graphic-only fallback.
        if (differences == null) {
            if (requireDifferences) {
                if (debugEnabled) {
                    LOG.debug("Cannot build font " + pdfFontId + "; no /Differences available, but /Differences are required.");
                }
                return null;
            }
            if (debugEnabled) {
                LOG.debug("No /Differences array available for font [" + pdfFontId + "] rooted at [" + fontObj.getKeyedString() + "] ("
                        + sourceName + ')');
            }
        }

        // The /Encoding name is used if supported, else /BaseEncoding, else /StandardEncoding; <<
        // /BaseEncoding /WinAnsiEncoding >> gives WinAnsiEncoding when it is supported.
        String fontEncoding = encodingName;

        if (fontEncoding == null || !FontMapping.isSupportedEncoding(fontEncoding)) {
            //base encoding either wasn't supplied or wasn't supported
            fontEncoding = (String)resolveObject(encoding.get("/BaseEncoding"));
        }

        if (fontEncoding == null || !FontMapping.isSupportedEncoding(fontEncoding)) {
            //base encoding still not acquired or supported
            fontEncoding = "/StandardEncoding";
        }

        //build character mappings.  this preps character mappings for encoding names
        FontMapping font = FontMapping.buildFontMapping(fontEncoding, fontEncoding, fontObj, pdfFontId, baseFontName, String.valueOf(fontType), sourceName);

        //describe char procs; a map of character names associated with the glyph description command stream (mapped to objRef to parse internally)
        Object charProcsObj = null;
        // /CharProcs given by ref is replaced by its dictionary; an inline dictionary is used as
        // it is.
        if (font != null && (charProcsObj = fontObj.getDictEntry("/CharProcs")) != null && !(charProcsObj instanceof Map)) {
            //load object to access char procs dictionary
            if (charProcsObj instanceof PDFObjRef) {
                PDFObj charProcsDict = readObject((PDFObjRef)charProcsObj, false);
                if (charProcsDict == null) {
                    LOG.warn("Could not load char procs object for font " + font.getPdfFontId() + " (" + sourceName + ')');
                } else {
                    charProcsObj = charProcsDict.getDictionary();
                }
            } else {
                LOG.warn("Could not load char procs object for font " + font.getPdfFontId() + ", invalid object type [" +
                    charProcsObj.getClass().getName() + "] (" + sourceName + ')');
            }
        }

        if (font != null && differences != null) {
            //apply differences
            font.setDifferences(differences, (Map)charProcsObj);
        }

        return font;
    }

    /**
     * Returns the object associated with the reference, or the object
     * if it was not an object reference.  May throw an IOException if object
     * could not be loaded (called on an object reference)
     */
    Object resolveObject(Object ref_or_obj) throws IOException {
        // A null argument gives null; a ref gives the referenced object's content, or null when it
        // cannot be read; any other value is returned unchanged.
        if (ref_or_obj == null) {
            if (debugEnabled) {
                LOG.debug("Null object provided to resolveObject (" + sourceName + ')');
            }
            return null;
        }
        if (ref_or_obj instanceof PDFObjRef) {
            PDFObj obj = readObject((PDFObjRef)ref_or_obj, true);
            if (obj == null) {
                LOG.error("No pdf object loaded for reference " + ref_or_obj);
                return null;
            }
            return obj.getContent();
        } else {
            return ref_or_obj;
        }
    }

    MessageDigest getMd5Digest() throws EncryptedPDFException {
        // Created once and reused; failure to create one throws EncryptedPDFException.
        if (md5Digest == null) {
            md5Digest = MiscUtilities.createMD5Digester();
            if (md5Digest == null) {
                throw new EncryptedPDFException("Could not retrieve MD5 hash digest implementation.", EncryptedPDFException.ERROR_SECURITY_API_FAILURE);
            }
        }
        return md5Digest;
    }


    /**
     * Loads a license file for use in PDFTextStream.  Existing license
     * (if any) is replaced.  Returns true if new license was successfully loaded,
     * false otherwise. This can also be accomplished by setting a -Dpdfts_license_path=/path/to/license system property
     * when loading PDFTextStream.
     *
     * @param path
     * @return true if path was found and license file was loaded successfully
     */
    public static boolean loadLicense(String path) {
        // Replaces the shared license for every instance; a missing or unreadable file leaves it
        // unchanged and returns false.
        File f = new File(path);
        if (!f.exists()) {
            LOG.error("No license file exists at [" + path + "][" + f.getAbsoluteFile() + ']');
        } else if (!f.canRead()) {
            LOG.error("License file cannot be read -- check permissions at [" + path + "][" + f.getAbsoluteFile() + ']');
        } else {
            try {
                try {
                    return verifyLicense(f.toURL());
                } finally {
                    // The status is logged whether verification succeeds or not.
                    logLicenseStatus();
                }
            } catch (MalformedURLException mue) {
                LOG.error("Cannot load license file, invalid path [" + path + "][" + f.getAbsoluteFile() + ']', mue);
                return false;
            }
        }
        return false;
    }

    /**
     * Loads a license file from the given URL, as {@link #loadLicense(String)} does from a path.
     */
    public static boolean loadLicense(URL url) {
        // Logs the resulting status even when verification throws.
        try {
            return verifyLicense(url);
        } finally {
            logLicenseStatus();
        }
    }

    private static boolean verifyLicense(URL path) {
        // Starts unlicensed, and every failure path resets to unlicensed before license is
        // assigned, so license is never null afterwards.
        LicenseInfo l = LicenseInfo.createUnlicensed();

        InputStream is = null;
        try {
            if (path != null)
                is = path.openStream();
            if (is != null) {
                try {
                    l = LicenseInfo.load(is);
                    // A license for an older major version is rejected; an expired one is logged
                    // but kept; an invalid one, or a metered one whose zero-usage report is
                    // refused, is rejected.
                    if (l.getVersion() < BuildInfo.getMajorBuildNumber()) {
                        LOG.error("Old license file -- not valid for this version of PDFTextStream (licensed for v" +
                            l.getVersion() + ", this is v" + BuildInfo.getVersion() + ")."); l = LicenseInfo.createUnlicensed();
                    } else if (l.isExpired()) {
                        LOG.error(MiscUtilities.replace("Current license file expired on ${expDt}; please contact Example Corp" +
                            " to purchase a full, nonexpiring license.", "${expDt}", String.valueOf(l.getExpirationDate())));
                    } else if (!l.isValid()) {
                        LOG.error("Invalid license file."); l = LicenseInfo.createUnlicensed();
                    } else if (l instanceof MeteredLicenseInfo && !((MeteredLicenseInfo)l).report(0)) {
                        LOG.error("Metered license not accepted by the license server."); l = LicenseInfo.createUnlicensed();
                    }
                } catch (Exception e) {
                    LOG.error("Error encountered loading license file.", e); l = LicenseInfo.createUnlicensed();
                }
            }
        } catch (Throwable t) {
            LOG.error("Error encountered while verifying PDFTextStream license file.", t);
            l = LicenseInfo.createUnlicensed();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException ioe) {}
        }
        license = l;

        // A null URL or an unopenable resource logs nothing more than a missing file, and leaves
        // the instance unlicensed.
        if (is == null) {
            if (path != null)
                LOG.info("No license file found at " + path.toExternalForm());
        } else if (license.isValid()) {
            LOG.info((license.isExpired() ? "Expired" : "Verified") + " license file found at " + path.toExternalForm());
        } else {
            LOG.info("Invalid license file found at " + path.toExternalForm());
        }
        return license.isValid();
    }

    public static boolean isLicensed() {
        // True only for a valid license that is not an evaluation license.
        return (license.isValid() && !license.isEvaluation());
    }

    private static void logLicenseStatus() {
        if (license.isValid()) {
            LOG.info(unlicensedBanner);
            LOG.info("Licensed to: " + license.getName());
            LOG.info("License type: " + license.getType());
            Date d = license.getExpirationDate();
            if (d != null)
                LOG.info(MiscUtilities.replace("Current license file will expire on ${expDt}.", "${expDt}", d.toString()));
        }
        // Kept in the static field for code that checks it without calling isLicensed.
        licensed = (license.isValid() && !license.isEvaluation());
        if (!licensed) {
            LOG.info(evaluationNotice);
        }
    }



    /**
     * Command-line entry point; extracts the text of a PDF file to standard
     * output or to an optional output file.
     *
     * @param args path of the PDF file to extract text from, optionally followed by an output path
     */
    public static void main(String[] args) {
        // Takes the PDF path and an optional output path; text goes to standard output when no
        // output path is given.
        if (args.length < 1) {
            System.out.println("Usage: java PDFTextStream [pdfFile] [optional outputpath]");
            System.exit(1);
        }
        File inputFile = new File(args[0]);
        if (!inputFile.exists()) {
            System.out.println("Input PDF file does not exist: [" + args[0] + ']');
            System.exit(1);
        } else if (!inputFile.canRead()) {
            System.out.println("Input PDF file cannot be read, check permissions: [" + args[0] + ']');
            System.exit(1);
        }
        BufferedWriter out;
        if (args.length > 1) {
            File f = new File(args[1]);
            // Any existing output file is deleted first so createNewFile can create it afresh.
            f.delete();
            try {
                if (!f.createNewFile()) {
                    System.out.println("Could not create new file at output path: [" + args[1] + ']');
                    System.exit(1);
                }
                // Output is written as UTF-8.
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                OutputStreamWriter osw = new OutputStreamWriter(System.out);
                out = new BufferedWriter(osw);
                System.err.println("Could not output to stdout as UTF-8; falling back to " + osw.getEncoding());
                uee.printStackTrace(System.err);
            } catch (FileNotFoundException fnfe) {
                System.out.println("Target output file path invalid: [" + args[1] + ']');
                System.exit(1); return;
            } catch (IOException ioe) {
                System.out.println("Error occurred while preparing output file to recieve PDF text [" + args[1] + ']');
                ioe.printStackTrace(System.out);
                System.exit(1); return;
            }
        } else {
            try {
                out = new BufferedWriter(new OutputStreamWriter(System.out, "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                OutputStreamWriter osw = new OutputStreamWriter(System.out);
                out = new BufferedWriter(osw);
                System.err.println("Could not output to stdout as UTF-8; falling back to " + osw.getEncoding());
                uee.printStackTrace(System.err);
            }
        }

        try {
            PDFTextStream doc = new PDFTextStream(inputFile);

            //extract the text to "out"
            doc.pipe(new OutputTarget(out));

            //release file handles and temporary files
            doc.close();
            // Only the file writer is closed; standard output is flushed but left open.
            out.flush();
            if (args.length > 1)
                out.close();
        } catch (Exception e) {
            System.out.println("Error encountered while extracting text from PDF file: " +
                inputFile.getAbsolutePath());
            e.printStackTrace(System.out);
        }

    }

    static void checkPageClass(Class pageClass) throws IllegalArgumentException {
        // The AbstractPage class is loaded once into pageBaseClass; a class not derived from it is
        // rejected.
        if (!(pageBaseClass == null ? (pageBaseClass = classForName("com.jallavan.pdf.AbstractPage")) : pageBaseClass).isAssignableFrom(pageClass))
            throw new IllegalArgumentException("Illegal Page class specified [" + pageClass.getName()
                + "; should be subclass of com.jallavan.pdf.AbstractPage.");
    }

    /**
     * pageClass is the class new pages are created from; both are loaded lazily by name.
     */
    static Class pageClass, pageBaseClass;

    static Class classForName(String str) {
        // A missing class becomes a NoClassDefFoundError carrying the ClassNotFoundException as
        // its cause.
        try { return Class.forName(str); }
        catch (ClassNotFoundException cnfe) { throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(cnfe)); }
    }

    /**
     * Copies every byte read from the tracking stream, and every byte redirected from it, into a
     * new temporary pdfdump file while delegating decoding and unread calls to that stream.
     */
    private class TmpTraceInputStream extends InputStream implements StreamDecoder, BackupInputStream {
        private final FilteredPdfStream traceSource;
        private FileOutputStream traceFile;

        private int lastByte;

        public TmpTraceInputStream(FilteredPdfStream source) throws IOException {
            this.traceSource = source;
            this.traceFile = new FileOutputStream(File.createTempFile("pdfdump", ".tmp"));
        }

        public int read() throws IOException {
            try {
                // End of data flushes the trace file; each other byte is written to it before
                // being returned as 0 to 255.
                if ((lastByte = traceSource.read()) == -1) {
                    traceFile.flush();
                    return -1;
                }
                traceFile.write(lastByte);
                return lastByte & 0xFF;
            } catch (IOException ioe) {
                throw ioe;
            }
        }

        /**
         * Closes the trace file when the stream is garbage collected; errors are logged.
         */
        public void finalize() {
            try {
                super.close();
                close();
            } catch (Exception e) {
                LOG.error("Couldn't close temp trace input stream", e);
            }
        }

        public void close() throws IOException {
            traceFile.flush();
            traceFile.close();
        }

        public void redirectStreamTo(PDFRedirectionOutputStream out) {
            //also dump the redirected stream data to the trace file
            traceSource.redirectStreamTo(new PDFRedirectionOutputStream(0, out) {
                public void write(byte b) throws IOException {
                    super.write(b);
                    traceFile.write((int)b);
                }

                public void flush() throws IOException {
                    traceFile.flush();
                }
            });
        }

        public void setNextStreamLength(int length) {
            traceSource.setNextStreamLength(length);
        }

        public void setNextStreamFilters(List filters) {
            traceSource.setNextStreamFilters(filters);
        }

        public void startStream() throws IOException {
            traceSource.startStream();
        }

        public void unread(byte[] b) throws IOException {
        	traceSource.unread(b);
        }

        public void unread(byte[] b, int offset, int length) throws IOException {
        	traceSource.unread(b, offset, length);
        }

        public void unread(int unreadByte) throws IOException {
        	traceSource.unread(unreadByte);
        }
    }

    /**
     * Walks a page list, creating each page without reading its content; callers read and lay it
     * out.
     */
    private class PageIterator {
        private final Iterator iterator;

        public PageIterator(List pageInfos) {
            iterator = pageInfos.iterator();
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public AbstractPage nextPage() throws IOException {
            return instantiatePage((PageInfo)iterator.next());
        }
    }

    /**
     * One instance is reused for every entry of an xref stream: the widths come from /W and the
     * three values are overwritten per entry.
     */
    private class CrossRefEntry {
        public final int typeWidth, offsetWidth, generationWidth;

        public int type;
        public int offset;
        public int generation;

        public CrossRefEntry(int typeWidth, int offsetWidth, int generationWidth) {
            this.typeWidth = typeWidth;
            this.offsetWidth = offsetWidth;
            this.generationWidth = generationWidth;
        }
    }

    /**
     * Its close() does nothing, so streams wrapping it cannot close the file; PDFTextStream.close
     * calls closeFile instead.
     */
    private class PDFRandomAccessFileInputStream extends RandomAccessFileInputStream {
        public PDFRandomAccessFileInputStream(RandomAccessFile file) throws IOException {
            super(file);
        }

        //don't allow client to close our file
        public void close() throws IOException {}

        public void closeFile() throws IOException {
            super.close();
        }
    }

    /**
     * Size of one page in default user units, its zero-based number (or -1 for appearance pages),
     * its rotation and its page object.
     */
    static class PageInfo {
        public final int height, pageNumber, width;
        public final Rotator rotator;
        public final PDFObj pageObject;

        public PageInfo(int height, int width, int pageNumber, Rotator rotator, PDFObj pageObj) {
            this.height = height;
            this.pageNumber = pageNumber;
            this.width = width;
            this.rotator = rotator;
            pageObject = pageObj;
        }
    }
}
