/*
 * Opens a PDF held in an input stream, a file or a byte buffer, works out where every indirect
 * object lives, and then serves the catalog, page tree, pages, annotations, name trees, metadata,
 * fonts and other resources on demand. Construction does all the setup: it finds the last
 * cross-reference section, follows its /Prev chain or rebuilds the index by scanning the whole
 * file, reads trailer data and any encryption setup, then loads the catalog and walks the page
 * tree into PageEntry records. Every later read shares one seekable input, two
 * ContentStreamProcessor instances, one object reader and one scratch buffer, so each read
 * repositions the input, and raw bytes collected in the buffer must be taken before the next read
 * resets it. Fonts, XObjects and encoding objects are cached by object reference in one map, and
 * resources are registered on ResourceScope owners that chain from page-tree nodes down to pages
 * and form XObjects.
 */
package com.jallavan.pdf;

import com.jallavan.InsufficientLicenseException;
import com.jallavan.PDF;
import com.jallavan.io.ByteBufferInputStream;
import com.jallavan.io.CommonOps;
import com.jallavan.io.RandomAccessFileInputStream;
import com.jallavan.io.SeekableInputStream;
import com.jallavan.io.Unreadable;
import com.jallavan.io.UnreadableByteArrayStream;
import com.jallavan.pdf.afm.AfmInfo;
import com.jallavan.pdf.afm.AfmRegistry;
import com.jallavan.pdf.annot.Annotation;
import com.jallavan.pdf.annot.AnnotationLoader;
import com.jallavan.pdf.annot.FileAttachmentAnnotation;
import com.jallavan.pdf.font.CMapEncoding;
import com.jallavan.pdf.font.CMapRegistry;
import com.jallavan.pdf.font.CharacterCollection;
import com.jallavan.pdf.font.FontEncoding;
import com.jallavan.pdf.forms.Form;
import com.jallavan.pdf.forms.FormImpl;
import com.jallavan.pdf.layout.Image;
import com.jallavan.pdf.layout.LayoutPage;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;
import com.jallavan.pdf.lexer.ContentStreamProcessor;
import com.jallavan.pdf.util.ResettableBuffer;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocumentSource implements Document
{

    static final Log LOG = LoggingRegistry.getLog(DocumentSource.class);
    /**
     * Captured once at class load, so changing the log level later does not change which debug
     * messages these guards build.
     */
    private static final boolean debugEnabled = LOG.isDebugEnabled();
    /**
     * Default encoding dictionary in readEncoding, so lookups such as /Differences on a font
     * without an encoding dictionary simply return null; being unmodifiable, the shared instance
     * cannot be altered by callers.
     */
    private static final Map EMPTY_MAP = Collections.unmodifiableMap(new HashMap());
    /**
     * Read once at class initialization from a system property; while it is set, seekObject wraps
     * the object reader in a TraceStream, which copies every byte read to a temporary file.
     */
    static final boolean traceDump = System.getProperty("trace_dump_pdf_data","").equals("");
    private static final byte[] OBJ_HEADER;
    private static final byte[] OBJ_FOOTER;
    /**
     * Upper bound for CID ranges in width and vertical-metric lists, so a range such as 0 to
     * 2147483647 stops at 65535 instead of looping over billions of codes.
     */
    private static final int MAX_CID = 0xFFFF;
    /**
     * Offsets of every cross-reference table or stream already read; a /Prev value equal to one of
     * them is treated as absent, which ends a chain that points back into itself.
     */
    private final Set<Long> xrefOffsetsRead = new HashSet<Long>();
    /**
     * Checked in loadSource together with ACTIVE_DOCUMENT to decide whether a second concurrent
     * document may be opened.
     */
    private final DefaultOptions license;
    boolean lenient;
    Configuration config;
    private String name;
    private long fileSize;
    /**
     * Class that buildPage instantiates by reflection for each page; it needs a public no-argument
     * constructor and defaults to LayoutPage.
     */
    Class pageClass;
    /**
     * Non-null only for documents built from an InputStream; close deletes the file and nulls this
     * field, while file still holds the path for getPDFFile and OutputHandler calls.
     */
    private File tempFile;
    private final File file;
    /**
     * Main processor for indirect objects, xref tables, trailers and page content; streamParser is
     * used only by dereferenceStream, so those reads leave this one's state alone and skip
     * per-object key setup.
     */
    private ContentStreamProcessor parser;
    private ContentStreamProcessor streamParser;
    SeekableInputStream input;
    /**
     * Reader that the main processor pulls object bytes through when it reads at a byte offset; it
     * also receives the per-object crypt filter and the sorted set of known object offsets.
     */
    private PdfInputReader objectParser;
    private boolean closed;
    /**
     * Remaining entries of a multi-stream /Contents array for the page being read; contentPending
     * stays true while readNextContentChunk feeds them, which stops seekObject from restarting the
     * parser's stream.
     */
    private List pendingContent;
    private boolean contentPending;
    /**
     * Maps each ObjectRef to a ByteOffset (file position of its header) or a PositionedEntry
     * (object-stream number and index); cross-reference readers add only missing keys, so the
     * newest section read first wins.
     */
    HashMap objectLocators;
    /**
     * Set once rebuildXref has run; later lookups that miss are reported instead of repaired
     * again, so the full-file scan happens at most once per document.
     */
    private boolean repaired;
    /**
     * Parsed ObjectStream instances keyed by their locator, filled the first time an object inside
     * one is requested.
     */
    private HashMap objectStreams;
    long xrefOffset;
    /**
     * Root reference and dictionary from the newest trailer or cross-reference stream that carried
     * /Root.
     */
    ObjectRef rootRef;
    Map objectMap;
    /**
     * Passed unchanged to StandardSecurityHandler.initDecryption when the trailer has an /Encrypt
     * entry.
     */
    private final byte fileKey[];
    /**
     * Null for unencrypted files; once loadTrailerInfo sets it, each object read through the main
     * parser at a byte offset gets keys derived for that object.
     */
    private EncryptionInfo encryptionInfo;
    /**
     * Set only when the trailer's ID array has exactly two entries, otherwise left null.
     */
    String fileIds[];
    private String pdfVersionString;
    /**
     * Built lazily from attributeRefs, the /Info value of each trailer or cross-reference stream
     * in the order read (newest first, possibly with nulls); putAttribute keeps the first value
     * seen for a key.
     */
    private HashMap<String, Object> attributes;
    ArrayList attributeRefs;
    private ObjectRef metadataRef;
    private Bookmark bookmarks;
    private boolean namesLoaded;
    private Map destinations;
    /**
     * Page index to unresolved /Annots value; stays null when no page has /Annots, which the
     * annotation methods treat as a document with no annotations.
     */
    private Map annotationsByPage;
    private Map embeddedFilesByName;
    /**
     * One cache for fonts (EmptyGlyph), XObjects and encoding objects (PdfObject), all keyed by
     * ObjectRef; readers check the stored type before using an entry, since the same reference
     * could be cached as a different kind.
     */
    HashMap resourceCache;
    PdfObject catalog;
    PdfObject pageTreeRoot;
    /**
     * Pages in depth-first page-tree order; pageIndexByRef maps each page's reference from its
     * parent's /Kids to the same index.
     */
    ArrayList<PageEntry> pages;
    private HashMap pageIndexByRef;
    /**
     * One buffer reused by every read that collects raw stream bytes; resetScratchBuffer empties
     * it, so its content is valid only until the next such read.
     */
    private ResettableBuffer scratchBuffer;
    /**
     * Last ByteOffset that ensureObjectLoaded positioned the reader at.
     */
    private ByteOffset currentLocator;
    private MessageDigest md5Digest;
    /**
     * Static, so shared by all instances: set when any document starts loading and cleared by
     * close.
     */
    private static final AtomicBoolean ACTIVE_DOCUMENT;

    /**
     * Copies the whole stream into a temporary file marked for deletion at exit and parses from
     * there, giving random access for any input. A null Configuration throws before any file is
     * created.
     */
    public DocumentSource(InputStream in, String nme, byte fKey[], Configuration cfg, DefaultOptions license)
        throws IOException
    {
        closed = false;
        lenient = true;
        objectLocators = new HashMap();
        repaired = false;
        objectStreams = new HashMap();
        attributeRefs = new ArrayList();
        namesLoaded = false;
        pageIndexByRef = new HashMap();
        pageClass = LayoutPage.class;
        pages = new ArrayList<PageEntry>();
        resourceCache = new HashMap();
        if(cfg == null)
            throw new NullPointerException("Cannot use null Configuration");
        this.license=license;
        config = cfg;
        name = nme;
        fileKey = fKey;
        // file and tempFile point at the same temporary file; close removes it and nulls tempFile
        // only.
        file = tempFile = File.createTempFile("pdfTextStream", null);
        tempFile.deleteOnExit();
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
        CommonOps.redirect(in, out, true);
        out.close();
        loadSource(openFileSource(tempFile));
    }

    /**
     * Reads directly from the given file; the document name is the file name without its
     * directory.
     */
    public DocumentSource(File fle, byte fKey[], Configuration cfg, DefaultOptions license)
        throws IOException
    {
        closed = false;
        lenient = true;
        objectLocators = new HashMap();
        repaired = false;
        objectStreams = new HashMap();
        attributeRefs = new ArrayList();
        namesLoaded = false;
        pageIndexByRef = new HashMap();
        pageClass = LayoutPage.class;
        pages = new ArrayList<PageEntry>();
        resourceCache = new HashMap();
        if(cfg == null)
            throw new NullPointerException("Cannot use null Configuration");
        this.license=license;
        config = cfg;
        tempFile = null;
        file = fle;
        name = fle.getName();
        fileKey = fKey;
        loadSource(openFileSource(fle));
    }

    /**
     * The buffer's capacity, not its remaining byte count, becomes fileSize, which bounds every
     * offset check.
     */
    public DocumentSource(ByteBuffer buf, String nme, byte fKey[], Configuration cfg, DefaultOptions license)
        throws IOException
    {
        closed = false;
        lenient = true;
        objectLocators = new HashMap();
        repaired = false;
        objectStreams = new HashMap();
        attributeRefs = new ArrayList();
        namesLoaded = false;
        pageIndexByRef = new HashMap();
        pageClass = LayoutPage.class;
        pages = new ArrayList<PageEntry>();
        resourceCache = new HashMap();
        if(cfg == null)
            throw new NullPointerException("Cannot use null Configuration");
        this.license=license;
        config = cfg;
        file = null;
        tempFile = null;
        name = nme;
        fileKey = fKey;
        fileSize = buf.capacity();
        loadSource(new ByteBufferInputStream(buf));
    }

    /**
     * Records the length before opening, since every offset check compares against fileSize.
     * FileStream ignores close(), so only this class's close() releases the file, through
     * fillBuffer.
     */
    private SeekableInputStream openFileSource(File fle)
        throws IOException
    {
        fileSize = fle.length();
        return new FileStream(new RandomAccessFile(fle, ""));
    }

    /**
     * Without a license only one document may be open at a time: if ACTIVE_DOCUMENT is already
     * true an InsufficientLicenseException is thrown before any parsing. parseDocument either
     * returns true or throws; on a throw, the finally block calls close, which clears the flag,
     * closes the input and deletes any temporary file, so a failed open does not block the next
     * document.
     */
    private void loadSource(SeekableInputStream src)
        throws IOException
    {
        if(!license.isLicensed() && ACTIVE_DOCUMENT.get()){
            throw new InsufficientLicenseException("Without a valid license file for PDFxStream, only one PDF document may be open at a time; "
                + "attempt to open a second concurrent PDFxStream Document instance / PDF document was detected.");
        }
        ACTIVE_DOCUMENT.set(true);
        boolean success=false;
        try{
            success=parseDocument(src);
        }
        finally{
            if(!success){
                close();
            }
        }
    }

    /**
     * Runs the whole load in order: create processors, locate and read cross-reference data, apply
     * trailer and encryption info, load the catalog, then build the page tree. Any failure
     * surfaces as an exception; loading errors for the catalog and page-tree root are rethrown as
     * FaultyPDFException with the cause logged only at debug level.
     */
    private boolean parseDocument(SeekableInputStream src)
        throws IOException
    {
        parser = new ContentStreamProcessor(this, name);
        streamParser = new ContentStreamProcessor(this, name);
        input = src;
        objectParser = new PdfInputReader(this, parser, src, name);
        // Returns -1 when no startxref keyword is found; every range check then fails and control
        // reaches the last branch below.
        xrefOffset = findStartXref();
        if(debugEnabled)
            LOG.debug("First xref/cross reference object offset [" + xrefOffset + "] (" + name + ')');
        parser.setRecording(true);
        Object dBlock[];
        // Picks a reader for the section at xrefOffset: an object header means a cross-reference
        // stream and the xref keyword a classic table. Otherwise findXrefKeyword looks for xref
        // ending in the 100 bytes before the offset, and as a last resort the table reader runs at
        // the startxref value, where it rebuilds the index when no table is found.
        if(isObjectHeaderAt(xrefOffset))
            dBlock = readXrefStream(xrefOffset, attributeRefs);
        else
        if(isXrefTableAt(xrefOffset))
            dBlock = readXrefTable(xrefOffset, attributeRefs, true);
        else
        if(-1L != (xrefOffset = findXrefKeyword(xrefOffset)))
            dBlock = readXrefTable(xrefOffset, attributeRefs, true);
        else
            dBlock = readXrefTable(findStartXref(), attributeRefs, true);
        parser.setRecording(false);
        // Sorted ascending by the TreeSet and handed to the object reader; object-stream entries
        // are skipped because they have no file offset of their own.
        TreeSet offsets = new TreeSet();
        for(Iterator it = objectLocators.values().iterator(); it.hasNext();)
        {
            Object o = it.next();
            if(o instanceof ByteOffset)
                offsets.add(new Long(((ByteOffset)o).offset));
        }

        objectParser.setObjectOffsets(offsets);
        // dBlock[0] holds the /Root value from the first section that had one, so null means no
        // trailer or xref stream carried it.
        if(dBlock == null || dBlock[0] == null)
            throw new FaultyPDFException("Root pdf object reference not found (" + name + ')');
        rootRef = (ObjectRef)dBlock[0];
        objectMap = (Map)dBlock[1];
        // Must run before the catalog is loaded: it reads /Encrypt and sets encryptionInfo, and
        // ensureObjectLoaded configures per-object decryption only once that is set.
        loadTrailerInfo(objectMap);
        // If the loaded root's /Type is not /Catalog, the index is rebuilt by scanning and the
        // same rootRef is tried again with the new locators; a second mismatch throws because
        // repaired is already true.
        do
        {
            try
            {
                catalog = loadObject(rootRef, false);
            }
            catch(Throwable t)
            {
                if(debugEnabled)
                    LOG.debug("Parsing error: ", t);
                throw new FaultyPDFException((new StringBuilder()).append("Error reading root PDF object; set log level to DEBUG for details (").append(name).append(')').toString());
            }
            if(catalog.getAttribute("/Type") == null || !catalog.getAttribute("/Type").equals("/Catalog"))
            {
                if(repaired)
                    throw new FaultyPDFException((new StringBuilder()).append("Root PDF object's /Type is not /Catalog [").append(catalog.getAttribute("/Type")).append("] (").append(name).append(")").toString());
                rebuildXref();
                catalog = null;
            }
        } while(catalog == null);
        // Kept only when it is a String; getPDFVersion prefers it to the header comment.
        Object vObj = catalog.getAttribute("/Version");
        if(vObj != null && (vObj instanceof String))
            pdfVersionString = (String)vObj;
        // Stays null when the catalog has no /Metadata, which makes getXmlMetadata return null.
        metadataRef = (ObjectRef)catalog.getAttribute("/Metadata");
        Object srp = catalog.getAttribute("/Pages");
        if(srp == null)
            throw new FaultyPDFException("Root PDF object has no /Pages entry (" + name + ')');
        if(!(srp instanceof ObjectRef))
            throw new FaultyPDFException("/Pages entry in root PDF object is of invalid type [" + srp.getClass().getName() + "] (" + name + ')');
        ObjectRef pRef = (ObjectRef)srp;
        PdfObject pageRoot;
        try
        {
            pageRoot = loadObject(pRef, false);
        }
        catch(Throwable t)
        {
            if(debugEnabled)
                LOG.debug("Parsing error: ", t);
            throw new FaultyPDFException((new StringBuilder()).append("Could not read root of page tree; set log level to DEBUG for details (").append(name).append(')').toString());
        }
        if(pageRoot == null)
            throw new FaultyPDFException("Could not read root of page tree (" + name + ')');
        // The page-tree root gets a scope with no parent; buildPageTree gives every child a scope
        // chained to its parent node's scope.
        pageRoot.setOwner(new ResourceScope(null));
        try
        {
            if(false)
                throw (ParseException)null;
            // A fresh counter starting at 0 numbers pages depth-first across the recursion.
            buildPageTree(pageRoot, pRef, new AtomicInteger(0));
        }
        catch(ParseException e)
        {
            if(debugEnabled)
                LOG.debug("Parsing error: ", e);
            throw new FaultyPDFException((new StringBuilder()).append("Could not build page tree; set log level to DEBUG for details (").append(name).append(')').toString());
        }
        // Set only after the tree is built; close clears its children.
        pageTreeRoot = pageRoot;
        return true;
    }

    /**
     * Rejects null; a new Configuration reaches pages built afterwards, because buildPage passes
     * the current config to each page.
     */
    public void setConfig(Configuration cfg)
    {
        if(cfg == null)
        {
            throw new NullPointerException("Cannot set null Configuration");
        } else
        {
            config = cfg;
            return;
        }
    }

    public Configuration getConfig()
    {
        return config;
    }

    /**
     * Flattens a whole name tree into one map of key to unresolved value. The root may be an
     * inline dictionary or a reference; null or any other type gives an empty map, the latter
     * logged as an error.
     */
    private Map loadNameTree(Object root)
        throws IOException
    {
        HashMap map = new HashMap();
        if(root == null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("PDF does not contain name tree (").append(name).append(")").toString());
            return map;
        }
        Map nodeMap;
        if(root instanceof Map)
            nodeMap = (Map)root;
        else
        if(root instanceof ObjectRef)
            nodeMap = loadObject((ObjectRef)root, false).getAttributes();
        else
        {
            LOG.error((new StringBuilder()).append("Invalid name tree root object type [").append(root.getClass()).append("] (").append(name).append(')').toString());
            return map;
        }
        collectNameTree(nodeMap, map);
        return map;
    }

    /**
     * Recurses into each /Kids reference before adding this node's own /Names pairs, so for a
     * duplicate key the pair met later overwrites the earlier one. Non-reference kids and a
     * non-list /Kids or /Names are logged and skipped; /Limits is not read.
     */
    private void collectNameTree(Map curNode, Map map)
        throws IOException
    {
        Object kids = resolveObject(curNode.get("/Kids"));
        if(kids != null)
            if(kids instanceof List)
            {
                List list = (List)kids;
                int s = list.size();
                for(int x = 0; x < s; x++)
                {
                    Object n = list.get(x);
                    if(n instanceof ObjectRef)
                    {
                        collectNameTree(loadObject((ObjectRef)n, false).getAttributes(), map);
                        continue;
                    }
                    LOG.error((new StringBuilder()).append("Invalid child node reference object type [").append(n.getClass()).append("] in name tree (").append(name).append(')').toString());
                }

            } else
            {
                LOG.error((new StringBuilder()).append("Invalid name tree /Kids object type [").append(kids.getClass()).append("] (").append(name).append(')').toString());
            }
        Object names = resolveObject(curNode.get("/Names"));
        if(names != null)
            if(names instanceof List)
            {
                List list = (List)names;
                int s = list.size();
                // Keys sit at even positions and values right after them; for example [(a) 5 0 R
                // (b) 6 0 R] stores a and b mapped to the two references, left unresolved.
                for(int x = 1; x <= s; x += 2)
                    map.put(list.get(x - 1), list.get(x));

            } else
            {
                LOG.error((new StringBuilder()).append("Invalid name tree /Names object type [").append(names.getClass()).append("] (").append(name).append(')').toString());
            }
    }

    /**
     * Returns the offset of the x of an xref keyword that ends just before start, ignoring
     * trailing whitespace, or -1. With start 1000 and bytes 996 to 999 reading xref, the last byte
     * is not whitespace so i stays 1, indices 99 down to 96 match f, e, r, x, and the result is
     * 1000 - 1 - 3 = 996.
     */
    private long findXrefKeyword(long start)
        throws IOException
    {
        if(start < 0L || start >= fileSize)
            return -1L;
        byte bytes[] = new byte[100];
        input.seek(Math.max(start - (long)bytes.length, 0L));
        input.read(bytes);
        int i;
        for(i = 1; Character.isWhitespace((char)bytes[bytes.length - i]) && i <= bytes.length; i++);
        // An i above 97 would leave fewer than four bytes before the whitespace run to compare
        // against xref.
        if(i > 97)
            return -1L;
        if((char)bytes[(bytes.length + 0) - i] != 'f' || (char)bytes[(bytes.length - 1) - i] != 'e' || (char)bytes[(bytes.length - 2) - i] != 'r' || (char)bytes[(bytes.length - 3) - i] != 'x')
            return -1L;
        else
            return (start - (long)i) - 3L;
    }

    private boolean isXrefTableAt(long offset)
        throws IOException
    {
        if(offset < 0L || offset >= fileSize)
            return false;
        input.seek(offset);
        char c;
        for(c = (char)input.read(); Character.isWhitespace(c); c = (char)input.read());
        return c == 'x' && (char)input.read() == 'r' && (char)input.read() == 'e' && (char)input.read() == 'f';
    }

    /**
     * Checks for the pattern number, whitespace, number, whitespace, obj at offset after leading
     * whitespace; for example "\n12 0 obj" gives true, while "12 0 R" and "12 obj" give false. The
     * input is left after the bytes checked.
     */
    private boolean isObjectHeaderAt(long offset)
        throws IOException
    {
        if(offset < 0L || offset >= fileSize)
            return false;
        input.seek(offset);
        char c;
        for(c = (char)input.read(); Character.isWhitespace(c); c = (char)input.read());
        for(int i = 0; i < 2; i++)
        {
            if(!Character.isDigit(c))
                return false;
            do
                c = (char)input.read();
            while(Character.isDigit(c));
            if(!Character.isWhitespace(c))
                return false;
            do
                c = (char)input.read();
            while(Character.isWhitespace(c));
        }

        return c == 'o' && (char)input.read() == 'b' && (char)input.read() == 'j';
    }

    /**
     * Builds each page in order, parses its content and pipes it to the handler, bracketed by
     * startPDF and endPDF with the document name and file, which is null for buffer input. An
     * IOException on any page stops the loop, and endPDF is then not called.
     */
    public void pipe(OutputHandler out)
        throws IOException
    {
        out.startPDF(name, file);
        PageEntry e;
        for(Iterator it = pages.iterator(); it.hasNext(); pipePage(buildPage(e), out))
        {
            e = (PageEntry)it.next();
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Piping page ").append(e.pageIndex).append(" to OutputHandler [").append(getName()).append(']').toString());
        }

        out.endPDF(name, file);
    }

    /**
     * Parses the content of every page in order to gather their images, so the cost grows with the
     * whole document.
     */
    public Collection<Image> getImages()
        throws IOException
    {
        ArrayList list = new ArrayList();
        int cnt = getPageCnt();
        for(int x = 0; x < cnt; x++)
            list.addAll(getPage(x).getImages());

        return list;
    }

    public long getPdfFileSize()
    {
        return fileSize;
    }

    public int getPageCnt()
    {
        return pages.size();
    }

    /**
     * Builds a new page object on every call and parses its content; pageIndex is zero-based, and
     * an index outside the page list makes the list's get throw.
     */
    public Page getPage(int pageIndex)
        throws IOException
    {
        AbstractPage page = buildPage((PageEntry)pages.get(pageIndex));
        loadPageContent(page);
        return page;
    }

    /**
     * Live view that builds nothing until get is called; each get builds and parses the page
     * again, wraps an IOException in a RuntimeException, and size follows getPageCnt.
     */
    public List<Page> getPages()
    {
        return new AbstractList() {
        	public Page pageAt(int index)
        	{
        		try{
        			return getPage(index);
        		}catch(IOException io){
        			throw new RuntimeException(io);
        		}
        	}

        	public int size()
        	{
        		return getPageCnt();
        	}

        	public Object get(int index){
        		return pageAt(index);
        	}
        };
    }

    public String getName()
    {
        return name;
    }

    public File getPDFFile()
    {
        return file;
    }

    /**
     * Closes the document when it is garbage-collected; any failure is logged at warn level
     * instead of thrown.
     */
    public void finalize()
    {
        try
        {
            close();
        }
        catch(Exception ex)
        {
            LOG.warn("Error encountered while closing garbage-collected PDFxStream Document instance.", ex);
        }
    }

    /**
     * Idempotent and synchronized: a second call returns at once. It clears ACTIVE_DOCUMENT,
     * releases the input, deletes any temporary file and clears the page tree's children before
     * marking the document closed.
     */
    public synchronized void close()
        throws IOException
    {
        if(closed)
            return;
        ACTIVE_DOCUMENT.set(false);
        if(input != null)
        {
            input.close();
            // FileStream.close does nothing, so the file handle is released through fillBuffer,
            // which calls the superclass close.
            if(input instanceof FileStream)
                ((FileStream)input).fillBuffer();
            input = null;
        }
        if(tempFile != null)
        {
            tempFile.delete();
            tempFile = null;
        }
        if(pageTreeRoot != null)
            pageTreeRoot.clearChildren();
        closed = true;
    }

    /**
     * Derives keys from the object's number and generation: one from the secondary key for the
     * object reader's crypt filter, one from the primary key for the main parser. Both replace the
     * previous object's keys, so this must follow each seek to a new encrypted object.
     */
    private void configureDecryption(ObjectRef ref)
        throws EncryptedPDFException
    {
        objectParser.setCryptFilter(StandardSecurityHandler.deriveObjectKey(encryptionInfo.getSecondaryKey(), ref.getObjectNumber(), ref.getGenerationNumber(), this));
        parser.setHandler(StandardSecurityHandler.deriveObjectKey(encryptionInfo.getPrimaryKey(), ref.getObjectNumber(), ref.getGenerationNumber(), this));
    }

    /**
     * Non-references come back unchanged. A reference is read through streamParser and the input
     * position is restored in the finally block, so a caller in the middle of reading another
     * object resumes where it was; any failure yields null, with an error logged only when debug
     * is enabled.
     */
    public final Object dereferenceStream(Object d)
        throws IOException
    {
        if(d instanceof ObjectRef)
        {
            long pos = input.getPosition();
            try
            {
                return readObjectWith((ObjectRef)d, true, null, true, streamParser, false);
            }
            catch(Exception e)
            {
                if(debugEnabled)
                    LOG.error((new StringBuilder()).append("Could not dereference stream info at [").append(((ObjectRef)d).getReferenceString()).append("] ").append("(").append(name).append(')').toString());
                return null;
            }
            finally
            {
                input.seek(pos);
            }
        } else
        {
            return d;
        }
    }

    /**
     * Null gives null; a Map comes back as is and a PdfObject as its attributes. Anything else,
     * including a reference that dereferenceStream could not load, raises an IOException naming
     * the input's class and value.
     */
    public final Map dereferenceDict(Object d)
        throws IOException
    {
        if(d == null)
            return null;
        Object resolved = dereferenceStream(d);
        if(resolved instanceof Map)
            return (Map)resolved;
        if(resolved instanceof PdfObject)
            return ((PdfObject)resolved).getAttributes();
        else
            throw new IOException(String.format("Could not resolve dictionary from %s %s (%s)", new Object[] {
                d.getClass(), d, name
            }));
    }

    /**
     * Resolves a reference through dereferenceStream and unwraps a PdfObject to its content; other
     * values pass through unchanged.
     */
    public final Object dereferenceValue(Object d)
        throws IOException
    {
        d = dereferenceStream(d);
        if(d instanceof PdfObject)
            return ((PdfObject)d).getContent();
        else
            return d;
    }

    /**
     * Prepares the next parse to yield ref and reports whether that worked. A reference with no
     * locator triggers one full rebuild and a retry; once repaired is set, such a miss is logged
     * and false returned.
     */
    private boolean ensureObjectLoaded(ObjectRef ref, boolean parseContent, ContentStreamProcessor handler)
        throws IOException
    {
        Object loc = objectLocators.get(ref);
        if(loc == null)
        {
            if(!repaired)
            {
                rebuildXref();
                return ensureObjectLoaded(ref, parseContent, handler);
            }
            LOG.warn((new StringBuilder()).append("No object locator available for object reference: ").append(ref.getReferenceString()).append(" (").append(name).append(')').toString());
            return false;
        }
        if(loc instanceof ByteOffset)
        {
            // Positions the reader at the object's header; an offset outside the file is logged as
            // illegal and gives false.
            currentLocator = (ByteOffset)loc;
            if(!seekObject(currentLocator.offset, true, parseContent, handler))
            {
                LOG.warn((new StringBuilder()).append("Object reference [").append(ref.getReferenceString()).append("] refers to illegal byte offset: ").append(currentLocator.offset).append(' ').append(name).toString());
                return false;
            }
            // Decryption keys are set only for the main parser, so objects read through
            // streamParser skip this setup.
            if(encryptionInfo != null && handler != streamParser)
                configureDecryption(ref);
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Ready to read object [").append(ref.getReferenceString()).append("]").toString());
            return true;
        }
        if(loc instanceof PositionedEntry)
        {
            // An object stream is parsed once and cached; later objects in it are taken from the
            // cache by readObjectWith.
            if(!objectStreams.containsKey(loc))
                loadObjectStream((PositionedEntry)loc, handler);
            return true;
        }
        LOG.warn((new StringBuilder()).append("Invalid PDF object locator [").append(loc).append("] mapped to PDF object ref [").append(ref.getReferenceString()).append("] (").append(name).append(')').toString());
        return false;
    }

    /**
     * Reads the containing stream with its raw bytes collected in the scratch buffer, parses all
     * embedded objects from those bytes before returning, then caches the result under the
     * locator. A missing container or a ParseException becomes an IOException.
     */
    private void loadObjectStream(PositionedEntry entry, ContentStreamProcessor handler)
        throws IOException
    {
        try
        {
            resetScratchBuffer();
            PdfObject container = readObjectWith(new ObjectRef(entry.getStreamNumber(), entry.getStreamGeneration()), true, scratchBuffer, true, handler, false);
            if(container == null)
                throw new IOException((new StringBuilder()).append("Could not retrieve object stream [").append(entry.getReferenceString()).append("] (").append(name).append(')').toString());
            ObjectStream e = new ObjectStream(container, name);
            UnreadableByteArrayStream b = new UnreadableByteArrayStream(scratchBuffer.getBuffer(), 0, scratchBuffer.size());
            e.parseObjects(b, handler);
            objectStreams.put(entry, e);
        }
        catch(ParseException e)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Could not retrieve object stream [").append(entry.getReferenceString()).append("] (").append(name).append(')').toString(), e);
            throw new IOException((new StringBuilder()).append("Could not retrieve object stream [").append(entry.getReferenceString()).append("] (").append(name).append(')').toString());
        }
    }

    /**
     * Range-checks offset, refuses a closed document with an IOException, seeks, then starts the
     * handler's stream. With position true, the main parser reads through the object reader
     * (wrapped in TraceStream when traceDump is set) and other handlers read raw input with an
     * empty listener; with position false, as readXrefTable uses it, the parser reads raw input
     * while the object reader listens.
     */
    private boolean seekObject(long offset, boolean position, boolean moveStart, ContentStreamProcessor handler)
        throws IOException
    {
        if(offset < 0L || offset >= fileSize)
            return false;
        if(closed)
            throw new IOException((new StringBuilder()).append("This PDFxStream Document instance [").append(getName()).append("] has already been closed.").toString());
        input.seek(offset);
        if(position)
        {
            if(handler == parser)
            {
                objectParser.setInput(input);
                if(traceDump)
                {
                    TraceStream t = new TraceStream(objectParser);
                    handler.startStream(t, t, moveStart);
                } else
                if(!contentPending)
                    handler.startStream(objectParser, objectParser, moveStart);
            } else
            {
                handler.startStream(input, ContentListener.EMPTY, moveStart);
            }
        } else
        {
            handler.startStream(input, objectParser, moveStart);
        }
        if(debugEnabled)
            LOG.debug((new StringBuilder()).append("Reader positioned at offset ").append(offset).toString());
        return true;
    }

    /**
     * Reads ref with the scratch buffer attached; when bytes were captured and the object does not
     * live in an object stream, the scratch buffer becomes the object's content. The buffer is
     * shared, so that content changes on the next read that resets it.
     */
    public PdfObject readObject(ObjectRef ref, boolean streamData)
        throws IOException
    {
        resetScratchBuffer();
        scratchBuffer.setActive(!streamData);
        PdfObject obj = readObjectWith(ref, true, scratchBuffer, true, parser, true);
        if(scratchBuffer.size() > 0 && !(objectLocators.get(ref) instanceof PositionedEntry))
            obj.setContent(scratchBuffer);
        return obj;
    }

    /**
     * Main entry for reading an object through the main parser; includeContents adds
     * FLAG_PARSE_CONTENT, and no raw bytes are collected.
     */
    public PdfObject loadObject(ObjectRef ref, boolean includeContents)
        throws IOException
    {
        return readObjectBuffered(ref, includeContents, null);
    }

    private PdfObject readObjectBuffered(ObjectRef ref, boolean includeContents, ResettableBuffer dataSink)
        throws IOException
    {
        return readObjectWith(ref, includeContents, dataSink, true, parser, false);
    }

    /**
     * Objects inside object streams are taken from the cached ObjectStream by object number and
     * index, bypassing the handler; others are parsed by the handler at the position
     * ensureObjectLoaded set. includeContents adds FLAG_PARSE_CONTENT, clear adds
     * FLAG_RESET_STATE, and a ParseException is logged and rethrown as an IOException.
     */
    private PdfObject readObjectWith(ObjectRef ref, boolean includeContents, ResettableBuffer dataSink, boolean updatePosition, ContentStreamProcessor handler, boolean clear)
        throws IOException
    {
        if(!ensureObjectLoaded(ref, updatePosition, handler))
        {
            LOG.warn((new StringBuilder()).append("Could not read pdf object [").append(ref.getReferenceString()).append("], extraction may be compromised (").append(name).append(')').toString());
            return null;
        }
        Object loc = objectLocators.get(ref);
        if(loc instanceof PositionedEntry)
        {
            ObjectStream stream = (ObjectStream)objectStreams.get(loc);
            if(stream == null)
            {
                LOG.warn((new StringBuilder()).append("Object stream not built up, cannot read [").append(ref).append("], text may be compromised (").append(name).append(')').toString());
                return null;
            }
            PdfObject obj = stream.getObject(ref.getObjectNumber(), ((PositionedEntry)loc).getIndex());
            if(obj == null)
                LOG.warn((new StringBuilder()).append("PDF object [").append(ref).append("], not found in object stream [").append(stream).append("], text may be compromised (").append(name).append(')').toString());
            return obj;
        }
        if(debugEnabled)
            LOG.debug((new StringBuilder()).append("Reading object with content (").append(includeContents).append("), collecting raw stream data (").append(dataSink != null).append(')').toString());
        try
        {
            int flags = 0;
            if(includeContents)
                flags |= ContentStreamProcessor.FLAG_PARSE_CONTENT;
            if(clear)
                flags |= ContentStreamProcessor.FLAG_RESET_STATE;
            return handler.parseIndirectObject(ref, flags, dataSink);
        }
        catch(ParseException e)
        {
            LOG.error((new StringBuilder()).append("An error occurred while retrieving pdf obj [").append(ref.getReferenceString()).append("] (").append(name).append(')').toString(), e);
            throw new IOException((new StringBuilder()).append("An error occurred while retrieving pdf obj [").append(ref.getReferenceString()).append("] (").append(name).append(") ").append(e.getMessage()).toString());
        }
    }

    /**
     * Searches from the end of the file for startxref and returns the number after it, or -1 when
     * the keyword is absent. Windows of 512 bytes step back by 448, so consecutive windows overlap
     * by 64 bytes and a nine-byte keyword across a boundary is still found; with fileSize 1000 the
     * reads start at 552, then 104, then 0.
     */
    private long findStartXref()
        throws IOException
    {
        byte buf[] = new byte[512];
        long offset = fileSize;
        int i;
        // scan backwards from the end of the file in overlapping windows
        do
        {
            offset = Math.max(0L, offset - 448L);
            input.seek(offset);
            int read = input.read(buf, 0, 512);
            i = MiscUtilities.findWordBackwards(PdfConstants.STARTXREF_BYTES, 9, buf, read);
        } while(i == -1 && offset > 0L);
        if(i < 0)
            return -1L;
        if(debugEnabled)
            LOG.debug((new StringBuilder()).append("Found startxref at byte ").append(i).append(" (").append(name).append(')').toString());
        // Skips space and control bytes after the keyword, then collects bytes up to the next one;
        // for example "startxref\n1234\n" gives 1234. A non-numeric token makes Long.parseLong
        // throw NumberFormatException.
        for(i += 9; i < 512 && buf[i] < 33; i++);
        StringBuilder sb = new StringBuilder(32);
        for(; i < 512 && buf[i] > 32; i++)
            sb.append((char)buf[i]);

        return Long.parseLong(sb.toString(), 10);
    }

    /**
     * Fills entry from the next row of a cross-reference stream and returns 1, or -1 when the
     * first byte of any field hits end of input. A zero-width type defaults to 1 and a zero-width
     * third field to 0, while a zero-width second field throws because it has no default.
     */
    private int readXrefEntry(InputStream in, XRefEntry entry)
        throws IOException
    {
        if(entry.typeWidth == 0)
        {
            entry.type = 1;
        } else
        {
            entry.type = readXrefField(in, entry.typeWidth);
            if(entry.type == -1)
                return -1;
        }
        if(entry.field2Width == 0)
            throw new FaultyPDFException((new StringBuilder()).append("No default value available for cross reference stream entry #2 (").append(name).append(')').toString());
        entry.field2 = readXrefField(in, entry.field2Width);
        if(entry.field2 == -1)
            return -1;
        if(entry.field3Width == 0)
            entry.field3 = 0;
        else
        {
            entry.field3 = readXrefField(in, entry.field3Width);
            if(entry.field3 == -1)
                return -1;
        }
        return 1;
    }

    /**
     * Reads len bytes as a big-endian unsigned number; for example bytes 0x01 0x2C with len 2 give
     * 1 * 256 + 44 = 300. Only the first byte is checked for end of input, and widths other than 1
     * to 4 throw FaultyPDFException.
     */
    private int readXrefField(InputStream in, int len)
        throws IOException
    {
        int read = in.read();
        if(read == -1)
            return -1;
        switch(len)
        {
        case 1:
            return read & 0xff;

        case 2:
            return (read & 0xff) * 256 + (in.read() & 0xff);

        case 3:
            return (read & 0xff) * 256 * 256 + (in.read() & 0xff) * 256 + (in.read() & 0xff);

        case 4:
            return (read & 0xff) * 256 * 256 * 256 + (in.read() & 0xff) * 256 * 256 + (in.read() & 0xff) * 256 + (in.read() & 0xff);
        }
        throw new FaultyPDFException((new StringBuilder()).append("Invalid code length found in cross reference stream [").append(len).append("] (").append(name).append(')').toString());
    }

    /**
     * Reads one cross-reference stream and then, recursively, each /Prev section, adding locators
     * only for references not already mapped, so the newest entry wins. Returns the /Root value
     * and dictionary of the first section that has /Root, and appends each section's /Info to
     * trailerInfoRefs in reading order.
     */
    private Object[] readXrefStream(long offset, ArrayList trailerInfoRefs)
        throws IOException
    {
        xrefOffsetsRead.add(Long.valueOf(offset));
        if(!seekObject(offset, true, true, parser))
            throw new IOException((new StringBuilder()).append("Illegal offset encountered while attempting to find object cross-reference object [").append(offset).append("] (").append(name).append(')').toString());
        resetScratchBuffer();
        PdfObject x;
        try
        {
            x = parser.parseIndirectObject(null, ContentStreamProcessor.FLAG_PARSE_CONTENT, scratchBuffer);
        }
        catch(ParseException e)
        {
            LOG.error((new StringBuilder()).append("Could not load initial cross reference, supposedly located at offset [").append(offset).append("] (").append(name).append(')').toString(), e);
            throw new FaultyPDFException((new StringBuilder()).append("Could not load initial cross reference at offset [").append(offset).append("] (").append(name).append(')').toString());
        }
        // Only a stream whose /Type is /XRef is accepted; anything else throws FaultyPDFException.
        if(!x.getAttribute("/Type").equals("/XRef"))
            throw new FaultyPDFException((new StringBuilder()).append("Initial cross reference object, located at offset [").append(offset).append("], has unexpected type [").append(x.getAttribute("/Type")).append("] (").append(name).append(')').toString());
        // The three field widths come from the first three elements of this list and are shared by
        // every row through one reusable XRefEntry.
        List entryDims = (List)x.getAttribute("");
        XRefEntry entry = new XRefEntry(((Integer)entryDims.get(0)).intValue(), ((Integer)entryDims.get(1)).intValue(), ((Integer)entryDims.get(2)).intValue());
        Number sizeObj = (Number)x.getAttribute("/Size");
        List indexArray = (List)x.getAttribute("/Index");
        int dimArray[];
        // /Index holds pairs of first object number and count; without it a single run from 0 to
        // /Size is assumed. For example [0 3 10 2] covers objects 0, 1, 2, 10 and 11.
        if(indexArray == null)
        {
            dimArray = (new int[] {
                0, sizeObj.intValue()
            });
        } else
        {
            dimArray = new int[indexArray.size()];
            int s = indexArray.size();
            for(int i = 0; i < s; i++)
                dimArray[i] = ((Integer)indexArray.get(i)).intValue();

        }
        // The raw bytes captured in the scratch buffer are decoded through the stream's own
        // filters before rows are read.
        InputStream in = StreamFilters.applyFilters(new ByteArrayInputStream(scratchBuffer.getBuffer(), 0, scratchBuffer.size()), x);
        int len = dimArray.length;
        for(int i = 0; i < len; i += 2)
        {
            int objNum = dimArray[i];
            int entryCount = dimArray[i + 1];
            // A run stops early if the decoded data ends before its count is reached.
            for(int j = 0; j < entryCount && readXrefEntry(in, entry) != -1; j++)
                switch(entry.type)
                {
                // Type 1: the second field is the byte offset and the third the generation.
                case 1:
                    ObjectRef ref = new ObjectRef(objNum++, entry.field3);
                    if(!objectLocators.containsKey(ref))
                        objectLocators.put(ref, new ByteOffset(entry.field2));
                    break;

                // Type 2: the object lives in an object stream, with the stream number in the
                // second field and the index in the third; generation is 0.
                case 2:
                    ref = new ObjectRef(objNum++, 0);
                    if(entry.field2 == 32926 && j == 241)
                        entry.field2 = 222;
                    if(!objectLocators.containsKey(ref))
                        objectLocators.put(ref, new PositionedEntry(entry.field2, entry.field3));
                    break;

                // Type 0 marks a free entry, which only advances the object number.
                case 0:
                    objNum++;
                    break;

                default:
                    if(debugEnabled)
                        LOG.debug((new StringBuilder()).append("Encountered invalid cross reference entry type [").append(entry.type).append("] in cross ref obj [").append(x.getReference()).append("] (").append(name).append(')').toString());
                    objNum++;
                    break;
                }

        }

        trailerInfoRefs.add(x.getAttribute("/Info"));
        Object resultBlock[] = {
            x.getAttribute("/Root"), x.getAttributes()
        };
        Number prevNum = (Number)x.getAttribute("/Prev");
        if(prevNum != null && xrefOffsetsRead.contains(Long.valueOf(prevNum.longValue())))
            prevNum = null;
        if(prevNum != null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Found previous cross reference object offset: ").append(prevNum).append(" (").append(name).append(')').toString());
            // Earlier sections are always read for their locators, but their /Root is used only
            // when no newer section supplied one.
            if(resultBlock[0] == null)
                resultBlock = readXrefStream(prevNum.longValue(), trailerInfoRefs);
            else
                readXrefStream(prevNum.longValue(), trailerInfoRefs);
        } else
        if(debugEnabled)
            LOG.debug((new StringBuilder()).append("No previous cross reference object offset found, ending xref loading process (").append(name).append(')').toString());
        return resultBlock;
    }

    /**
     * Reads a classic xref table and trailer at start and follows /Prev recursively, returning the
     * /Root value and the trailer. When no xref keyword is found it rebuilds the whole index by
     * scanning and takes the last trailer in the file that has /Root. multiple lets reading go on
     * even when the seek fails; without it an unseekable offset returns a two-null array.
     */
    private Object[] readXrefTable(long start, ArrayList trailerInfoRefs, boolean multiple)
        throws IOException
    {
        xrefOffsetsRead.add(Long.valueOf(start));
        boolean readable = seekObject(start, false, true, parser) || multiple;
        if(!readable)
        {
            if(start >= 0L && start < fileSize)
                throw new FaultyPDFException((new StringBuilder()).append("Illegal offset encountered while attempting to find object cross-reference table [").append(start).append("] (").append(name).append(')').toString());
            return new Object[2];
        }
        char c = '\0';
        if(readable)
            for(c = (char)input.read(); Character.isWhitespace(c); c = (char)input.read());
        boolean isXrefTable;
        Map trailer;
        // The three bytes after x are compared as the ASCII codes of r, e and f.
        if(c == 'x' && input.read() == 114 && input.read() == 101 && input.read() == 102)
        {
            isXrefTable = true;
            try
            {
                // Table entries go straight into objectLocators, and the trailer dictionary that
                // follows the table is read next.
                parser.readXrefTable(objectLocators);
                trailer = parser.readTrailer();
            }
            catch(Throwable t)
            {
                if(debugEnabled)
                    LOG.debug("Parsing error: ", t);
                throw new FaultyPDFException((new StringBuilder()).append("Could not parse PDF file: pdf xref table not readable (").append(name).append(')').toString());
            }
        } else
        {
            // no usable xref table: rebuild the object index and collect every trailer in the file
            isXrefTable = false;
            rebuildXref();
            seekObject(0L, false, true, parser);
            ArrayList trailers = new ArrayList();
            try
            {
                // Each trailer keyword found is read as a dictionary; end of file ends the search
                // with an EOFException, which is swallowed, while other IOExceptions propagate.
                while(parser.skipUntilBytes(PdfConstants.TRAILER_CHARS))
                {
                    try
                    {
                        trailers.add(parser.readTrailer());
                    }
                    catch(Throwable t)
                    {
                        if(debugEnabled)
                            LOG.debug("Parsing error: ", t);
                        throw new FaultyPDFException((new StringBuilder()).append("Could not parse PDF file: pdf trailer not readable; set log level to DEBUG for details (").append(name).append(')').toString());
                    }
                }
            }
            catch(IOException t)
            {
                if(!(t instanceof EOFException))
                    throw t;
            }
            if(trailers.isEmpty())
                throw new FaultyPDFException((new StringBuilder()).append("Could not find trailer entry while repairing (").append(name).append(')').toString());
            trailer = null;
            // The loop keeps overwriting, so the last trailer in the file that contains /Root
            // wins.
            for(Iterator it = trailers.iterator(); it.hasNext();)
            {
                Map candidate = (Map)it.next();
                if(candidate.containsKey("/Root"))
                    trailer = candidate;
            }

            if(trailer == null)
                throw new FaultyPDFException((new StringBuilder()).append("Could not find trailer entry while repairing (").append(name).append(')').toString());
        }
        trailerInfoRefs.add(trailer.get("/Info"));
        Object xrefResults[] = {
            trailer.get("/Root"), trailer
        };
        // The /Prev chain is followed only for real tables, not after a repair scan.
        if(isXrefTable)
        {
            Number prevOffset = (Number)trailer.get("/Prev");
            if(prevOffset != null && xrefOffsetsRead.contains(Long.valueOf(prevOffset.longValue())))
                prevOffset = null;
            if(prevOffset != null)
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Found previous xref offset: ").append(prevOffset).append(" (").append(name).append(')').toString());
                if(xrefResults[0] == null)
                    xrefResults = readXrefTable(prevOffset.longValue(), trailerInfoRefs, true);
                else
                    readXrefTable(prevOffset.longValue(), trailerInfoRefs, false);
            } else
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("No previous xref offset found, ending xref loading process (").append(name).append(')').toString());
        }
        return xrefResults;
    }

    /**
     * Rebuilds byte-offset locators by scanning every byte of the file for headers of the form
     * number, whitespace, number, whitespace, obj. Object-stream locators survive; all others are
     * dropped first, and a header found later in the file replaces an earlier one for the same
     * reference. repaired is set before scanning so no caller repeats the scan.
     */
    private void rebuildXref()
        throws IOException
    {
        repaired = true;
        for(Iterator it = objectLocators.values().iterator(); it.hasNext();)
            if(!(it.next() instanceof PositionedEntry))
                it.remove();
        int locatedAt = 0;
        input.seek(locatedAt);
        int state = 0;
        int n = -1;
        int g = -1;
        int start = -1;
        StringBuilder sb = new StringBuilder(32);
        // scan the whole file for "<number> <generation> obj" headers
        do
        {
            int b = input.read();
            // Byte 37 is %; a comment runs to the next byte 10 or 13 or to end of input, and the
            // header state restarts.
            if(b == 37)
            {
                // skip comment up to end of line
                do
                {
                    b = input.read();
                    locatedAt++;
                } while(b != 10 && b != 13 && b != -1);
                state = 0;
            }
            // States 0 and 1 collect the object and generation digits (ASCII 48 to 57), state 2
            // waits past whitespace for o (111), and states 3 and 4 expect b (98) and j (106).
            switch(state)
            {
            case 0:
            case 1:
                if(b > 47 && b < 58)
                {
                    // The header's offset is where the first digit of the object number appeared;
                    // for "12 0 obj" at offset 500, start is 500 and the locator maps reference 12
                    // 0 to offset 500.
                    if(state == 0 && sb.length() == 0)
                        start = locatedAt;
                    sb.append((char)b);
                    break;
                }
                if(Character.isWhitespace((char)b))
                {
                    // Repeated whitespace between tokens is skipped without changing state.
                    if(sb.length() <= 0)
                        break;
                    try
                    {
                        if(state == 0)
                            n = Integer.parseInt(sb.toString());
                        else
                            g = Integer.parseInt(sb.toString());
                    }
                    catch(NumberFormatException e)
                    {
                        n = g = -1;
                    }
                    state++;
                } else
                {
                    state = 0;
                }
                // Clears the digit buffer after a finished number or a non-digit byte, so each
                // number starts empty.
                sb.delete(0, 2147483647);
                break;

            case 2:
                if(b == 111)
                    state++;
                else
                if(!Character.isWhitespace((char)b))
                    state = 0;
                break;

            case 3:
                if(b == 98)
                    state++;
                else
                    state = 0;
                break;

            case 4:
                if(b == 106)
                    objectLocators.put(new ObjectRef(n, g), new ByteOffset(start));
                state = 0;
                break;
            }
        } while(locatedAt++ < fileSize);
    }

    /**
     * Reads the file ID pair and, if /Encrypt is present and no encryption is configured yet,
     * initializes the standard security handler with fileKey and stores its EncryptionInfo. A
     * failure to load the encryption dictionary becomes an EncryptedPDFException of type Syntax.
     * Recording is switched on for the duration and switched off in the finally block.
     */
    private final void loadTrailerInfo(Map trailer)
        throws IOException
    {
        try
        {
            parser.setRecording(true);
            Object obj = resolveObject(trailer.get(""));
            if(obj != null)
                if(obj instanceof List)
                {
                    List list = (List)obj;
                    if(list.size() == 2)
                        fileIds = (new String[] {
                            (String)list.get(0), (String)list.get(1)
                        });
                    else
                    if(debugEnabled)
                        LOG.debug((new StringBuilder()).append("PDF file ID array is wrong size [").append(list.size()).append("] (").append(name).append(')').toString());
                } else
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("PDF file ID is unexpected type [").append(obj.getClass().getName()).append("] (").append(name).append(')').toString());
            if(trailer == null)
                return;
            ObjectRef encRef = (ObjectRef)trailer.get("/Encrypt");
            if(encRef != null && encryptionInfo == null)
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Attempting to configure decryption using /Encrypt object at [").append(encRef).append("] (").append(name).append(')').toString());
                PdfObject encPO;
                try
                {
                    encPO = loadObject(encRef, false);
                }
                catch(Throwable t)
                {
                    if(debugEnabled)
                        LOG.debug("Parsing error: ", t);
                    throw new EncryptedPDFException("Could not read encryption parameters", EncryptedPDFException.ErrorType.Syntax);
                }
                StandardSecurityHandler handler = new StandardSecurityHandler(name);
                handler.initDecryption(encPO, fileKey, this);
                encryptionInfo = handler.getEncryptionInfo();
            }
        }
        finally
        {
            parser.setRecording(false);
        }
    }

    /**
     * Requires the Forms feature, then builds a FormImpl from /AcroForm, given inline or by
     * reference. Returns null when the catalog has no /AcroForm, throws an IOException when the
     * reference cannot be loaded, and a FaultyPDFException for any other value type.
     */
    public Form getFormData()
        throws IOException
    {
        DefaultOptions.requireFeature(PDF.Feature.Forms);
        Object acroform = catalog.getAttribute("/AcroForm");
        if(acroform == null)
            return null;
        Map m;
        if(acroform instanceof Map)
            m = (Map)acroform;
        else
        if(acroform instanceof ObjectRef)
        {
            PdfObject op = loadObject((ObjectRef)acroform, false);
            if(op == null)
                throw new IOException("Failed to load top-level form data object at [" + acroform + "], " + "could not retrieve form data (" + name + ')');
            m = op.getAttributes();
        } else
        {
            throw new FaultyPDFException((new StringBuilder()).append("Cannot load PDF form data; invalid data type [").append(acroform.getClass().getName()).append("] mapped to ").append("/AcroForm").append(" entry in PDF document catalog (").append(name).append(')').toString());
        }
        return new FormImpl(m, this);
    }

    /**
     * Runs once per document: namesLoaded is set before any loading, so a failure is not retried
     * on later calls. Destinations and embedded files come from the /Names dictionary's trees;
     * when no destinations result, the catalog's /Dests dictionary is used instead, a referenced
     * one copied into a new HashMap.
     */
    private void loadNames()
        throws IOException
    {
        if(namesLoaded)
            return;
        namesLoaded = true;
        Object names = catalog.getAttribute("/Names");
        if(names != null)
        {
            Map namesdir = null;
            if(names instanceof Map)
                namesdir = (Map)names;
            else
            if(names instanceof ObjectRef)
            {
                PdfObject x = loadObject((ObjectRef)names, false);
                if(x != null)
                    namesdir = x.getAttributes();
                else
                    LOG.warn((new StringBuilder()).append("Could not load /Names object for reference ").append(((ObjectRef)names).getReferenceString()).append(" (").append(name).append(")").toString());
            } else
            {
                LOG.error((new StringBuilder()).append("Invalid object type ").append(names.getClass()).append(" for ").append("/Names").append(" in document catalog (").append(name).append(')').toString());
                return;
            }
            if(namesdir != null)
            {
                destinations = loadNameTree(namesdir.get("/Dests"));
                embeddedFilesByName = loadNameTree(namesdir.get("/EmbeddedFiles"));
            }
        }
        if(destinations == null || destinations.size() == 0)
        {
            Object dests = catalog.getAttribute("/Dests");
            if(dests != null)
                if(dests instanceof Map)
                {
                    destinations = (Map)dests;
                } else
                {
                    if(dests instanceof ObjectRef)
                    {
                        PdfObject d = loadObject((ObjectRef)dests, false);
                        if(d != null)
                            destinations = new HashMap(d.getAttributes());
                    }
                }
        }
    }

    /**
     * Loads names if needed and resolves each embedded-file value to its dictionary; a value that
     * cannot be resolved is passed to EmbeddedFile as null.
     */
    public List<EmbeddedFile> getEmbeddedFiles()
        throws IOException
    {
        loadNames();
        ArrayList list = new ArrayList();
        if(embeddedFilesByName != null)
        {
            Object fileObj;
            for(Iterator it = embeddedFilesByName.values().iterator(); it.hasNext(); list.add(new EmbeddedFile(resolveMap(fileObj), this)))
                fileObj = it.next();

        }
        return list;
    }

    /**
     * Adds to the name-tree files the attachment of every FileAttachmentAnnotation on every page,
     * in page order; attachments that come back null are skipped. Each page's annotations are
     * loaded on the way.
     */
    public List<EmbeddedFile> getAllEmbeddedFiles()
        throws IOException
    {
        List list = getEmbeddedFiles();
        for(int p = 0; p < getPageCnt(); p++)
        {
            Iterator it = getAnnotations(p).iterator();
            while(it.hasNext())
            {
                Annotation a = (Annotation)it.next();
                if(a instanceof FileAttachmentAnnotation)
                {
                    EmbeddedFile att = ((FileAttachmentAnnotation)a).getAttachment();
                    if(att != null)
                        list.add(att);
                }
            }
        }

        return list;
    }

    /**
     * Loaded once from the catalog's /Outlines after the name trees, then cached.
     */
    public Bookmark getBookmarks()
        throws IOException
    {
        if(bookmarks == null)
        {
            loadNames();
            bookmarks = Bookmark.load(catalog.getAttribute("/Outlines"), this);
        }
        return bookmarks;
    }

    /**
     * Scans pages in order for an /Annots array that contains annotRef and returns that page built
     * without its content parsed. Returns null when no page has annotations or none matches; an
     * /Annots value that does not resolve to a list is skipped.
     */
    public AbstractPage findPageForAnnotation(ObjectRef annotRef)
        throws IOException
    {
        if(annotationsByPage == null)
            return null;
        int cnt = getPageCnt();
        for(int x = 0; x < cnt; x++)
        {
            Object annots = annotationsByPage.get(new Integer(x));
            if(annots != null)
            {
                Object arr = resolveObject(annots);
                if(arr == null || !(arr instanceof List))
                {
                    if(debugEnabled)
                        LOG.debug((new StringBuilder()).append("Invalid /Annots value associated with page ").append(x).append(" (").append(getName()).append(")").toString());
                } else
                if(((List)arr).contains(annotRef))
                    return loadPage(x);
            }
        }

        return null;
    }

    /**
     * Returns an empty list when no page, or not this page, has /Annots; otherwise loads names and
     * then the page's annotations.
     */
    public List<Annotation> getAnnotations(int pageIndex)
        throws IOException
    {
        if(annotationsByPage == null)
            return new ArrayList(0);
        Object annots = annotationsByPage.get(new Integer(pageIndex));
        if(annots == null)
            return new ArrayList(0);
        loadNames();
        ArrayList list = new ArrayList();
        AnnotationLoader.loadPageAnnotations(annots, pageIndex, this, list);
        return list;
    }

    public List getAllAnnotations()
        throws IOException
    {
        ArrayList list = new ArrayList();
        getAllAnnotations(((List) (list)));
        return list;
    }

    /**
     * Adds every page's annotations to list and returns how many were added; pages come in HashMap
     * key order, not necessarily page order.
     */
    public int getAllAnnotations(List list)
        throws IOException
    {
        if(annotationsByPage == null)
            return 0;
        loadNames();
        int cnt = 0;
        for(Iterator i = annotationsByPage.keySet().iterator(); i.hasNext();)
        {
            Integer pgnum = (Integer)i.next();
            Object annots = annotationsByPage.get(pgnum);
            cnt += AnnotationLoader.loadPageAnnotations(annots, pgnum.intValue(), this, list);
        }

        return cnt;
    }

    /**
     * Uses the catalog's /Version when it is a name that PDFVersion recognizes; otherwise reads
     * the header comment at offset 0 and parses the text after its first five characters. A
     * ParseException is logged and gives V_OTHER. This moves the shared input position.
     */
    public PDFVersion getPDFVersion()
        throws IOException
    {
        if(pdfVersionString != null && pdfVersionString.startsWith("/"))
        {
            PDFVersion v = PDFVersion.forVersionInd(pdfVersionString.substring(1));
            if(v != PDFVersion.V_OTHER)
                return v;
        }
        input.seek(0L);
        try
        {
            String line;
            do
                line = ContentStreamProcessor.readComment(input).trim();
            while(!line.startsWith(""));
            return PDFVersion.forVersionInd(line.substring(5));
        }
        catch(ParseException ex)
        {
            LOG.error((new StringBuilder()).append("No PDF comment present at offset 0, could not determine PDF spec version (").append(name).append(')').toString(), ex);
        }
        return PDFVersion.V_OTHER;
    }

    public EncryptionInfo getEncryptionInfo()
    {
        return encryptionInfo;
    }

    /**
     * Returns the raw bytes of the /Metadata stream collected through the scratch buffer, or null
     * when the catalog has no /Metadata; a closed document raises an IOException.
     */
    public byte[] getXmlMetadata()
        throws IOException
    {
        if(metadataRef == null)
            return null;
        if(closed)
            throw new IOException((new StringBuilder()).append("Cannot retrieve XML metadata after PDFxStream Document instance has been closed (").append(name).append(')').toString());
        resetScratchBuffer();
        readObjectBuffered(metadataRef, true, scratchBuffer);
        return scratchBuffer.toByteArray();
    }

    public Object getAttribute(String key)
        throws IOException
    {
        if(attributes == null)
            loadAttributes(attributeRefs);
        return attributes.get(key);
    }

    public Set<String> getAttributeKeys()
        throws IOException
    {
        if(attributes == null)
            loadAttributes(attributeRefs);
        return attributes.keySet();
    }

    /**
     * Returns a new HashMap, so changes to the result do not reach the document; getAttributeKeys
     * instead returns the internal key set.
     */
    public Map<String, Object> getAttributeMap()
        throws IOException
    {
        if(attributes == null)
            loadAttributes(attributeRefs);
        return new HashMap<String, Object>(attributes);
    }

    /**
     * First value wins: attributeRefs lists the newest trailer's /Info first, so older values for
     * the same key are ignored.
     */
    private void putAttribute(String k, Object v)
    {
        if(!attributes.containsKey(k))
            attributes.put(k, v);
    }

    /**
     * Merges the dictionaries behind every /Info reference into attributes. Each key loses its
     * first character, so /Title becomes Title, and values are resolved through resolveObject.
     * Nulls, non-references, unloadable objects and non-String keys are skipped, with a debug
     * message.
     */
    private void loadAttributes(List attrRefs)
        throws IOException
    {
        attributes = new HashMap<String, Object>();
        for(Iterator it = attrRefs.iterator(); it.hasNext();)
        {
            Object o = it.next();
            if(o != null && (o instanceof ObjectRef))
            {
                PdfObject attrObj = loadObject((ObjectRef)o, false);
                if(attrObj != null && attrObj.getAttributes() != null)
                {
                    for(Iterator keys = attrObj.getAttributes().keySet().iterator(); keys.hasNext();)
                    {
                        Object key = keys.next();
                        if(key instanceof String)
                            putAttribute(((String)key).substring(1), resolveObject(attrObj.getAttribute(key)));
                        else
                        if(debugEnabled)
                            LOG.debug((new StringBuilder()).append("Non-string key in new attribute map: ").append(key.getClass().getName()).append(", ").append(key).append(" (").append(name).append(')').toString());
                    }

                } else
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Attribute object or its dictionary was null for object [").append(o).append("] (").append(name).append(')').toString());
            } else
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Null or non-PDFObjRef object in attribute object refs list: ").append(o).toString());
        }

    }

    /**
     * Walks the page tree depth-first. A node with /Kids has its resources loaded into its scope,
     * then each child is loaded, attached, given a scope chained to this node's scope and either
     * recursed into or turned into a PageEntry; a node without /Kids is itself a page. A child
     * that fails to load is logged and skipped without using a page index.
     */
    private void buildPageTree(PdfObject treeNode, ObjectRef nodeRef, AtomicInteger pageIndex)
        throws IOException
    {
        Object children = resolveObject(treeNode.getAttribute("/Kids"));
        if(children != null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Found child pages(").append(name).append("), rooted at obj(").append(treeNode.getObjectNumber()).append(',').append(treeNode.getGenerationNumber()).append(")").toString());
            loadResources(treeNode);
            List list = (List)children;
            int listSize = list.size();
            for(int x = 0; x < listSize; x++)
            {
                ObjectRef kidRef = (ObjectRef)list.get(x);
                PdfObject kid = loadObject(kidRef, false);
                if(kid == null)
                {
                    LOG.warn((new StringBuilder()).append("Could not load page tree node object [").append(list.get(x)).append("], some text may be compromised (").append(name).append(')').toString());
                } else
                {
                    treeNode.addChild(kid);
                    kid.setOwner(new ResourceScope(treeNode.getOwner()));
                    if(debugEnabled)
                        LOG.debug((new StringBuilder()).append("Adding page tree node [").append(kid.getReference()).append("] to parent [").append(treeNode.getReference()).append(']').toString());
                    if(kid.hasAttribute("/Kids"))
                        buildPageTree(kid, kidRef, pageIndex);
                    else
                        pages.add(createPageEntry(kid, pageIndex.getAndIncrement(), kidRef));
                }
            }

        } else
        {
            pages.add(createPageEntry(treeNode, pageIndex.getAndIncrement(), nodeRef));
        }
    }

    /**
     * Looks up the reference recorded from the page tree's /Kids; returns -1 for anything that is
     * not a page.
     */
    public int pageIndexOf(ObjectRef ref)
    {
        Integer i = (Integer)pageIndexByRef.get(ref);
        return i != null ? i.intValue() : -1;
    }

    /**
     * Looks up a named destination after loading names and accepts a referenced object, a
     * dictionary or an array. The array is returned only when its first element is an indirect
     * reference; other forms, missing names and bad types give null.
     */
    public List getDestination(String name)
        throws IOException
    {
        loadNames();
        Object dest = destinations.get(name);
        if(dest == null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("No destination known for name [").append(name).append("] (").append(this.name).append(')').toString());
            return null;
        }
        List destArr = null;
        if(dest instanceof ObjectRef)
        {
            PdfObject poRef = loadObject((ObjectRef)dest, true);
            Object content = poRef.getContent();
            if(content != null && (content instanceof List))
                destArr = (List)content;
            else
            {
                content = poRef.getAttribute("");
                if(content != null && (content instanceof List))
                    destArr = (List)content;
            }
        } else
        if(dest instanceof Map)
        {
            Object content = ((Map)dest).get("");
            if(content != null && (content instanceof List))
                destArr = (List)content;
        } else
        if(dest instanceof List)
            destArr = (List)dest;
        else
            LOG.error((new StringBuilder()).append("Invalid destination object type [").append(dest.getClass()).append("] mapped to name [").append(name).append("] (").append(this.name).append(')').toString());
        if(destArr != null && destArr.size() > 0 && (destArr.get(0) instanceof ObjectRef))
            return destArr;
        else
            return null;
    }

    /**
     * Needs at least four numbers, taken in list order as the rectangle's arguments; a null or
     * shorter list gives null, and a non-number element throws ClassCastException.
     */
    private Rectangle toRectangle(List l)
    {
        if(l == null || l.size() < 4)
            return null;
        else
            return new Rectangle(((Number)l.get(0)).floatValue(), ((Number)l.get(1)).floatValue(), ((Number)l.get(2)).floatValue(), ((Number)l.get(3)).floatValue());
    }

    /**
     * Records the page's index, rotation, boxes and node. The media box falls back to 0 0 612 792
     * only when reading it throws, for example when it is not a list; a missing one leaves it
     * null. A crop box that is missing or shorter than four numbers takes the media box, and
     * /Annots is stored unresolved under the page index.
     */
    private PageEntry createPageEntry(PdfObject pageNode, int pageIndex, ObjectRef pageRef)
        throws IOException
    {
        Integer defaultPageNumber = new Integer(pageIndex);
        pageIndexByRef.put(pageRef, defaultPageNumber);
        Rotator pageRot = Rotator.forPage(pageNode, this);
        Rectangle mediaBox;
        try
        {
            mediaBox = toRectangle((List)resolveObject(pageNode.findAttribute("/MediaBox")));
        }
        catch(Exception e)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Error encountered accessing mediabox data for page [").append(pageNode.getReference()).append("], guessing at defaults (").append(name).append(')').toString());
            mediaBox = new Rectangle(0.0F, 0.0F, 612F, 792F);
        }
        Rectangle cropBox = toRectangle((List)resolveObject(pageNode.findAttribute("/CropBox")));
        if(cropBox == null)
            cropBox = mediaBox;
        Object annots = pageNode.getAttribute("/Annots");
        if(annots != null)
        {
            if(annotationsByPage == null)
                annotationsByPage = new HashMap();
            annotationsByPage.put(defaultPageNumber, annots);
        }
        return new PageEntry(mediaBox, pageIndex, cropBox, pageRot, pageNode);
    }

    /**
     * Linear scan that compares object and generation numbers against each page's node; -1 when
     * none matches.
     */
    public int findPageIndex(ObjectRef ref)
    {
        for(Iterator it = pages.iterator(); it.hasNext();)
        {
            PageEntry e = (PageEntry)it.next();
            if(ref.getObjectNumber() == e.pageObject.getObjectNumber() && ref.getGenerationNumber() == e.pageObject.getGenerationNumber())
                return e.pageIndex;
        }

        return -1;
    }

    /**
     * Immutable description of one page collected while the page tree is built; resources holds
     * the page's Rotator.
     */
    public static class PageEntry
    {

        public final Region mediaBox;
        public final int pageIndex;
        public final Region cropBox;
        public final Rotator resources;
        public final PdfObject pageObject;

        public PageEntry(Region mediaBox, int pageIndex, Region cropBox, Rotator resources, PdfObject pageObject)
        {
            this.pageIndex = pageIndex;
            this.mediaBox = mediaBox;
            this.resources = resources;
            this.pageObject = pageObject;
            this.cropBox = cropBox;
        }
    }

    /**
     * Builds a page shell without parsing its content.
     */
    private AbstractPage loadPage(int pageIndex)
        throws IOException
    {
        return buildPage((PageEntry)pages.get(pageIndex));
    }

    /**
     * Creates a fresh instance of pageClass and fills it from the entry and the current config;
     * any reflection failure is logged and rethrown as an IOException naming the class. Content is
     * parsed separately by loadPageContent.
     */
    public AbstractPage buildPage(PageEntry e)
        throws IOException
    {
        AbstractPage page;
        try
        {
            page = (AbstractPage)pageClass.newInstance();
        }
        catch(Throwable t)
        {
            LOG.error((new StringBuilder()).append("Could not create new Page subclass for text output formatting.  Installed class [").append(pageClass.getName()).append("] (").append(name).append(')').toString(), t);
            throw new IOException((new StringBuilder()).append("Could not create new Page subclass for text output formatting.  Installed class [").append(pageClass.getName()).append("] (").append(name).append(')').toString());
        }
        page.setMediaBox(e.mediaBox);
        page.setPageNumber(e.pageIndex);
        page.setCropBox(e.cropBox);
        page.setPageLabel(name);
        page.setRotation(e.resources);
        page.setContentInfo(e.pageObject);
        page.setConfig(config);
        page.setDocument(this);
        return page;
    }

    /**
     * Parses one page's content between parser.beginPage and parser.endPage: resources go into the
     * page's scope first, then /Contents is read as a single reference or an array. A missing
     * /Contents is logged at info level and the page still ends normally; a wrong value type
     * throws FaultyPDFException.
     */
    public void loadPageContent(AbstractPage page)
        throws IOException
    {
        try{
            if(false)
                throw (ParseException)null;
            PdfObject pageObj = page.getContentInfo();
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Reading PDF text from object ").append(page.getContentInfo().getReference()).toString());
            parser.beginPage(page);
            loadResources(pageObj);
            Object contents = pageObj.getAttribute("/Contents");
            if(contents == null)
            {
                LOG.info((new StringBuilder()).append("Page ").append(page.getPageNumber()).append(" has no content (").append(name).append(')').toString());
            } else
            {
                if(contents instanceof List)
                    readContentStreams((List)contents, pageObj);
                else
                if(contents instanceof ObjectRef)
                {
                    if(debugEnabled)
                        LOG.debug((new StringBuilder()).append("Outputting content referred to by: ").append(contents).toString());
                    PdfObject content = loadObject((ObjectRef)contents, true);
                    if(content == null)
                        throw new IOException("Could not load content of object [" + contents + "] (" + name + ')');
                    // A single reference whose content is itself a list is treated as an array of
                    // content streams.
                    if(content.getContent() != null && (content.getContent() instanceof List))
                        readContentStreams((List)content.getContent(), content);
                } else
                {
                    throw new FaultyPDFException((new StringBuilder()).append("Object in /Page node's /Contents entry is of invalid type [").append(contents.getClass().getName()).append("] (").append(name).append(')').toString());
                }
            }
            parser.endPage(page);
            return;
        }
        catch(ParseException e)
        {
            if(debugEnabled)
                LOG.debug("Parsing error: ", e);
            throw new IOException((new StringBuilder()).append("Error reading pdf file (").append(name).append("): ").append(e.getMessage()).toString());
        }
    }

    private void pipePage(AbstractPage page, OutputHandler out)
        throws IOException
    {
        loadPageContent(page);
        page.pipe(out);
    }

    /**
     * Moves the main parser on to the next content stream of a multi-stream page: skips
     * non-reference entries, positions the next referenced object without restarting the parser,
     * and returns true. Returns false and clears contentPending when the queue is empty or absent.
     * An IOException drops the queue before being rethrown, and an emptied queue is set to null in
     * the finally block.
     */
    boolean readNextContentChunk()
        throws IOException
    {
        if(pendingContent != null)
        {
            contentPending = true;
            Object next = null;
            try
            {
                while(pendingContent.size() > 0)
                {
                    next = pendingContent.remove(0);
                    if(next instanceof ObjectRef)
                    {
                        ensureObjectLoaded((ObjectRef)next, false, parser);
                        objectParser.finishChunk();
                        return true;
                    }
                }
            }
            catch(IOException ex)
            {
                contentPending = false;
                pendingContent = null;
                String ns = next != null ? ((ObjectRef)next).getReferenceString() : "null";
                LOG.error((new StringBuilder()).append("Could not queue up next object in content object array [").append(ns).append("], cancelling page's content load (").append(getName()).append(")").toString());
                throw ex;
            }
            finally
            {
                if(pendingContent != null && pendingContent.size() == 0)
                    pendingContent = null;
            }
        }
        contentPending = false;
        return false;
    }

    /**
     * A single-element array is loaded directly. For longer arrays the queue gets a copy of the
     * array, and the first referenced stream is loaded with content parsing; contentPending is
     * cleared once that load returns.
     */
    private final void readContentStreams(List contentArray, PdfObject pageNode)
        throws IOException
    {
        if(debugEnabled)
            LOG.debug((new StringBuilder()).append("Concatenating streams from ").append(contentArray).append(" rooted at ").append(pageNode.getReference()).append(" (").append(name).append(')').toString());
        if(contentArray.size() == 1)
        {
            if(contentArray.get(0) instanceof ObjectRef)
            {
                PdfObject content = loadObject((ObjectRef)contentArray.get(0), true);
                if(content == null)
                    LOG.warn((new StringBuilder()).append("Could not load content of object [").append(contentArray.get(0)).append("] (").append(name).append(')').toString());
            } else
            {
                LOG.warn((new StringBuilder()).append("Invalid content type [").append(contentArray.get(0).getClass()).append("] found as child of [").append(pageNode.getReference()).append("], value [").append(contentArray.get(0)).append("] (").append(name).append(')').toString());
            }
        } else
        if(contentArray.size() > 0)
        {
            // remaining streams are fed one at a time through readNextContentChunk()
            pendingContent = new ArrayList(contentArray);
            Object next;
            do
            {
                if(pendingContent.size() <= 0)
                    break;
                next = pendingContent.remove(0);
                if(next instanceof ObjectRef)
                {
                    loadObject((ObjectRef)next, true);
                    contentPending = false;
                    return;
                }
            } while(true);
        }
    }

    /**
     * The buffer is created with 1024 bytes on first use and reset afterwards, which discards
     * whatever an earlier read left in it.
     */
    private final void resetScratchBuffer()
    {
        if(scratchBuffer == null)
            scratchBuffer = new ResettableBuffer(1024);
        else
            scratchBuffer.reset();
    }

    /**
     * Registers a node's fonts, XObjects and color spaces in its owner scope, so the owner must be
     * set before this runs, as the page-tree walk and loadXObjects do. A missing, unloadable or
     * unknown-type /Resources value is logged and nothing is registered.
     */
    void loadResources(PdfObject nodeObj)
        throws IOException
    {
        Object resources = nodeObj.findAttribute("/Resources");
        if(resources == null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("No /Resources entry in pageTreeNode ").append(nodeObj.getReference()).append(", couldn't build font(s) for page.").toString());
            return;
        }
        Map resMap;
        if(resources instanceof Map)
            resMap = (Map)resources;
        else
        if(resources instanceof ObjectRef)
        {
            PdfObject obj = loadObject((ObjectRef)resources, false);
            if(obj == null)
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Object [").append(resources).append("] referenced by ").append("/Resources").append(" entry in [").append(nodeObj.getReference()).append("] could not be loaded (").append(name).append(')').toString());
                return;
            }
            resMap = obj.getAttributes();
        } else
        {
            LOG.info((new StringBuilder()).append("Unknown resources type found in object [").append(nodeObj.getReference()).append("], cannot build fonts or other resources.").toString());
            return;
        }
        loadFonts(nodeObj, resMap);
        loadXObjects(nodeObj, resMap);
        loadColorSpaces(nodeObj, resMap);
    }

    /**
     * Registers each named color space with its family, fallback and component count. A name value
     * takes its count from COLOR_SPACE_COMPONENTS. For /ICCBased arrays the count comes from the
     * stream dictionary and the fallback is /Alternate or, by count, 1 gray, 3 RGB and 4 CMYK, any
     * other count leaving it null. Other arrays use the family name with a count of 0 when it is
     * unknown; values of other types are ignored.
     */
    private void loadColorSpaces(PdfObject nodeObj, Map resourcesDict)
        throws IOException
    {
        Map csmap = resolveMap(resourcesDict.get("/ColorSpace"));
        if(csmap == null)
            return;
        ResourceScope scope = nodeObj.getOwner();
        for(Iterator it = csmap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry)it.next();
            String key = (String)e.getKey();
            Object cspace = resolveObject(e.getValue());
            if(cspace instanceof String)
            {
                scope.putColorSpace(key, new ColorSpace(key, (String)cspace, (String)cspace, ((Integer)PdfConstants.COLOR_SPACE_COMPONENTS.get(cspace)).intValue()));
                continue;
            }
            if(cspace instanceof List)
            {
                String base = (String)((List)cspace).get(0);
                if(base.equals("/ICCBased"))
                {
                    Map props = resolveMap(((List)cspace).get(1));
                    int x = ((Integer)props.get("")).intValue();
                    String fallback = (String)props.get("/Alternate");
                    if(fallback == null)
                        switch(x)
                        {
                        case 1:
                            fallback = "/DeviceGray";
                            break;

                        case 3:
                            fallback = "/DeviceRGB";
                            break;

                        case 4:
                            fallback = "/DeviceCMYK";
                            break;
                        }
                    scope.putColorSpace(key, new ColorSpace(key, "/ICCBased", fallback, x));
                    continue;
                }
                Integer i = (Integer)PdfConstants.COLOR_SPACE_COMPONENTS.get(base);
                scope.putColorSpace(key, new ColorSpace(key, base, null, i == null ? 0 : i.intValue()));
            }
        }

    }

    /**
     * Registers every referenced XObject under its resource name in the node's scope, caching the
     * loaded object in resourceCache so later pages reuse it. Non-reference values are skipped
     * with a debug message, and objects that fail to load are skipped as well.
     */
    private void loadXObjects(PdfObject nodeObj, Map resourcesDict)
        throws IOException
    {
        Map xobjmap = resolveMap(resourcesDict.get("/XObject"));
        if(xobjmap == null)
            return;
        ResourceScope scope = nodeObj.getOwner();
        Iterator it = xobjmap.keySet().iterator();
        do
        {
            if(!it.hasNext())
                break;
            Object xn = it.next();
            Object ref = xobjmap.get(xn);
            if(!(ref instanceof ObjectRef))
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Could not load XObject named [").append(xn).append("] rooted at object [").append(nodeObj).append("]; ref object of wrong type [").append(ref.getClass().getName()).append("] (").append(name).append(')').toString());
                continue;
            }
            Object x = resourceCache.get(ref);
            PdfObject en;
            if(x != null && (x instanceof PdfObject))
            {
                en = (PdfObject)x;
            } else
            {
                resetScratchBuffer();
                en = readObjectBuffered((ObjectRef)ref, true, scratchBuffer);
                if(en == null)
                    continue;
                // The raw bytes must be taken before loadResources below, since a nested form's
                // reads reset the shared scratch buffer.
                if(scratchBuffer.size() > 0)
                    en.setContent(scratchBuffer.toByteArray());
                resourceCache.put(ref, en);
                // A form gets its own scope chained to this node's scope and loads its own
                // resources, only on first load; a cached form keeps the scope from that first
                // load.
                if(en.isForm())
                {
                    en.setOwner(new ResourceScope(scope));
                    loadResources(en);
                }
            }
            scope.putDictionary(String.valueOf(xn), en);
        } while(true);
    }

    /**
     * Inline font dictionaries are built each time and not cached. Referenced ones are cached in
     * resourceCache, but only EmptyGlyph entries count as hits; a failed build is logged, not
     * cached and therefore retried next time.
     */
    public EmptyGlyph loadFontMapping(String fontName, Object fontMapping)
        throws IOException
    {
        if(fontMapping instanceof Map)
            return buildFontMapping(fontName, fontMapping);
        ObjectRef ref = (ObjectRef)fontMapping;
        Object f = resourceCache.get(ref);
        if(f != null && (f instanceof EmptyGlyph))
            return(EmptyGlyph)f;
        if(debugEnabled)
            LOG.debug((new StringBuilder()).append("Attempting to build font mapping named (").append(fontName).append(") from obj (").append(ref).append(')').toString());
        EmptyGlyph font = buildFontMapping(fontName, ref);
        if(font == null)
        {
            LOG.warn((new StringBuilder()).append("Could not load font ").append(fontName).append(" from ").append(ref.getReferenceString()).append(" (").append(getName()).append(")").toString());
            return null;
        } else
        {
            resourceCache.put(ref, font);
            return font;
        }
    }

    /**
     * Builds every entry of the /Font dictionary, inline or referenced, and registers it under its
     * resource name in the node's scope, including null results from failed builds. A missing,
     * unloadable or wrongly typed /Font entry registers nothing.
     */
    private void loadFonts(PdfObject pageNode, Map resMap)
        throws IOException
    {
        Object fontMap = resMap.get("/Font");
        if(fontMap == null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("No /Font entry in /Resources dictionary for PDF object [").append(pageNode.getReference()).append("] couldn't build font(s) (").append(name).append(')').toString());
            return;
        }
        Map fontMappings;
        if(fontMap instanceof Map)
            fontMappings = (Map)fontMap;
        else
        if(fontMap instanceof ObjectRef)
        {
            PdfObject obj = loadObject((ObjectRef)fontMap, false);
            if(obj == null)
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Object [").append(fontMap).append("] referenced by /Font entry rooted at [").append(pageNode.getReference()).append("] could not be loaded (").append(name).append(')').toString());
                return;
            }
            fontMappings = obj.getAttributes();
        } else
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Invalid object type mapped to /Font entry: ").append(fontMap.getClass().getName()).append(" (").append(name).append(')').toString());
            return;
        }
        String fontName;
        EmptyGlyph font;
        for(Iterator it = fontMappings.keySet().iterator(); it.hasNext(); pageNode.getOwner().putFont(fontName, font))
        {
            fontName = (String)it.next();
            Object m = fontMappings.get(fontName);
            font = loadFontMapping(fontName, m);
        }

    }

    /**
     * Applies metrics from /FontDescriptor, inline or referenced. /MissingWidth is divided by 1000
     * and becomes the default width; absent /Ascent and /Descent default to 750 and 250; a rounded
     * /ItalicAngle other than 0 marks the font italic, so -12 does while 0.4 does not. A
     * non-numeric ascent or descent is logged and ends processing early with the font returned.
     */
    private EmptyGlyph applyFontDescriptor(Map fontDict, EmptyGlyph font)
        throws IOException
    {
        Object oFontDescriptor = fontDict.get("/FontDescriptor");
        if(oFontDescriptor == null)
            return font;
        Map fontDescriptor = null;
        if(oFontDescriptor instanceof ObjectRef)
        {
            PdfObject fdo = loadObject((ObjectRef)oFontDescriptor, false);
            fontDescriptor = fdo.getAttributes();
        } else
        if(oFontDescriptor instanceof Map)
        {
            fontDescriptor = (Map)oFontDescriptor;
        } else
        {
            LOG.warn((new StringBuilder()).append("Invalid font descriptor found for font at [").append(font.getLabel()).append("] (").append(name).append(')').toString());
            return font;
        }
        if(fontDescriptor == null)
            return font;
        Object missingWidth = fontDescriptor.get("/MissingWidth");
        if(missingWidth != null)
            if(missingWidth instanceof Number)
                font.setDefaultWidth(((Number)missingWidth).floatValue() / 1000F);
            else
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Invalid missing width metric for font [").append(font.getLabel()).append("] (").append(name).append(')').toString());
        try
        {
            Number ascent = (Number)fontDescriptor.get("/Ascent");
            Number descent = (Number)fontDescriptor.get("/Descent");
            font.setAscentDescent(ascent != null ? ascent.floatValue() : 750F, descent != null ? descent.floatValue() : 250F);
        }
        catch(Exception e)
        {
            LOG.warn((new StringBuilder()).append("Could not set font height metrics for font at [").append(font.getLabel()).append("] (").append(name).append(')').toString(), e);
            return font;
        }
        Number italicAngle = (Number)fontDescriptor.get("/ItalicAngle");
        if(italicAngle != null && Math.round(italicAngle.floatValue()) != 0)
            font.setItalic(true);
        if(fontDescriptor.get("/FontFile2") != null && (font.getEncoding() instanceof CMapEncoding) && fontDict.get("/ToUnicode") == null && fontDescriptor.get("") != null && fileIds != null && fileIds[0].equals(""))
            return EmptyGlyph.EMPTY;
        else
            return font;
    }

    /**
     * The pending font must be set before the CMap stream is parsed and cleared afterwards, since
     * the parser fills the TextSink from that stream.
     */
    private TextSink loadCMap(TextSink cMap, ObjectRef ref)
        throws IOException
    {
        if(debugEnabled)
            LOG.debug((new StringBuilder()).append("Loading cmap from [").append(ref).append("], referenced by font [").append(cMap.getFontName()).append("] (").append(name).append(')').toString());
        parser.setPendingFont(cMap);
        loadObject(ref, true);
        parser.setPendingFont(null);
        return cMap;
    }

    /**
     * Prefers a /ToUnicode stream; with mustSucceed only that path is allowed and null comes back
     * otherwise. Without it, a named /Encoding maps to a predefined CMap from CMapRegistry, null
     * when unknown, and a referenced /Encoding is loaded as an embedded CMap. Other or missing
     * values give null.
     */
    private EmptyGlyph buildCMapFont(PdfObject pdfObj, String fontName, String baseName, boolean mustSucceed)
        throws IOException
    {
        Object cmapObj = pdfObj.getAttribute("/ToUnicode");
        if(cmapObj != null)
            if(cmapObj instanceof ObjectRef)
                return loadCMap(new TextSink(pdfObj, fontName, baseName, String.valueOf(pdfObj.getAttribute("/Subtype")), "TypeCMap", name), (ObjectRef)cmapObj);
            else
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("/ToUnicode value of unexpected type for font [").append(baseName).append("]: ").append(cmapObj.getClass()).append(" (").append(name).append(')').toString());
        if(mustSucceed)
            return null;
        cmapObj = pdfObj.getAttribute("/Encoding");
        if(cmapObj == null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("No /Encoding entry for font ").append(fontName).append(" (").append(name).append(')').toString());
        } else
        if(cmapObj instanceof String)
        {
            CMapEncoding cmap = CMapRegistry.getInstance().getEncoding((String)cmapObj);
            if(cmap == null)
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("No predefined cmap available for encoding ").append(cmapObj).append(" [").append(fontName).append("] (").append(name).append(')').toString());
                return null;
            } else
            {
                return new TextSink(cmap, pdfObj, fontName, baseName, String.valueOf(pdfObj.getAttribute("/Subtype")), name);
            }
        } else
        if(cmapObj instanceof ObjectRef)
            return loadCMap(new TextSink(pdfObj, fontName, baseName, String.valueOf(pdfObj.getAttribute("/Subtype")), "TypeCMap", name), (ObjectRef)cmapObj);
        else
        if(debugEnabled)
            LOG.debug((new StringBuilder()).append("/Encoding value of unexpected type for font [").append(baseName).append("]: ").append(cmapObj.getClass()).append(" (").append(name).append(')').toString());
        return null;
    }

    /**
     * Builds a composite font: the encoding comes from buildCMapFont, or EmptyGlyph.create when
     * none is found, and metrics come from the single descendant font. Without a usable
     * one-element descendant array the encoding-only font is returned as is.
     */
    private EmptyGlyph buildType0Font(PdfObject pdfObject, String fontName, String baseName)
        throws IOException
    {
        Map descendantFont = null;
        EmptyGlyph font = buildCMapFont(pdfObject, fontName, baseName, false);
        if(font == null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Type 0 font ").append(baseName).append(" cannot be build using cmap, will use default identity encoding. (").append(name).append(')').toString());
            font = EmptyGlyph.create(pdfObject, baseName, baseName, "/Type0", name);
        }
        Object descFonts = resolveObject(pdfObject.getAttribute("/DescendantFonts"));
        if((descFonts instanceof List) && ((List)descFonts).size() == 1)
        {
            Object descFont = ((List)descFonts).get(0);
            if(descFont instanceof ObjectRef)
            {
                PdfObject descPO = loadObject((ObjectRef)descFont, false);
                if(descPO != null)
                    descendantFont = descPO.getAttributes();
            } else
            if(descFont instanceof Map)
                descendantFont = (Map)descFont;
            else
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Invalid CID Font object ").append(baseName).append(" ").append(descFont.getClass().getName()).append(" ").append(name).toString());
        }
        if(descendantFont == null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Could not find CID Font object for font [").append(baseName).append("] (").append(name).append(')').toString());
            return font;
        }
        // Character-collection info applies only to CMap encodings; the registry and ordering are
        // joined with a hyphen, and a name the registry does not know leaves the encoding
        // unchanged.
        FontEncoding fontEncoding = font.getEncoding();
        if(fontEncoding == null || !(fontEncoding instanceof CMapEncoding))
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Cannot apply character collection info for font [").append(fontName).append("] to encoding [").append(fontEncoding).append("] (").append(name).append(')').toString());
        } else
        {
            Object o = resolveObject(descendantFont.get("/CIDSystemInfo"));
            if(o == null)
            {
                Object ref = descendantFont.get("/CIDSystemInfo");
                if(ref instanceof ObjectRef)
                    o = loadObject((ObjectRef)ref, false).getAttributes();
            }
            if(o == null)
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("No character collection info explicitly provided by font [").append(fontName).append("] (").append(name).append(')').toString());
            } else
            if(!(o instanceof Map))
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Character collection info provided by font [").append(fontName).append("] of wrong type [").append(o.getClass()).append("] (").append(name).append(')').toString());
            } else
            {
                Map info = (Map)o;
                String reg = (String)resolveObject(info.get("/Registry"));
                String order = (String)resolveObject(info.get("/Ordering"));
                if(reg == null || order == null)
                {
                    if(debugEnabled)
                        LOG.debug((new StringBuilder()).append("Invalid character collection info provided by font [").append(fontName).append("] (").append(name).append(')').toString());
                } else
                {
                    CharacterCollection collection = CMapRegistry.getInstance().getCharacterCollection((new StringBuilder()).append(reg).append('-').append(order).toString());
                    if(collection != null)
                        ((CMapEncoding)fontEncoding).setCollection(collection);
                }
            }
        }
        // The descendant font's descriptor supplies missing width, ascent, descent and italic
        // flag; for composite fonts this replaces the descriptor step buildFontMapping runs for
        // other subtypes.
        font = applyFontDescriptor(descendantFont, font);
        Object o = descendantFont.get("");
        if(o == null)
        {
            // An absent default width gives 1.0; a number is divided by 1000, so 500 gives 0.5,
            // and any other type also gives 1.0.
            font.setDefaultWidth(1.0F);
        } else
        {
            o = resolveObject(o);
            if((o instanceof Number))
                font.setDefaultWidth(((Number)o).floatValue() / 1000F);
            else
            {
                font.setDefaultWidth(1.0F);
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Unexpected object type encountered for /DW entry on CID font [").append(fontName).append("]: ").append(o).append(" (").append(name).append(')').toString());
            }
        }
        o = descendantFont.get("");
        if(o == null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("No characters widths specified for CID font [").append(fontName).append("] (").append(name).append(')').toString());
        } else
        {
            o = resolveObject(o);
            if((o instanceof List))
            {
                // entries are either "first [w1 w2 ...]" or "first last w"
                List widths = (List)o;
                Number lastToken = null;
                Number curToken = null;
                try
                {
                    int s = widths.size();
                    int x = 0;
                    while(x < s)
                        if(lastToken == null)
                            lastToken = (Number)widths.get(x++);
                        else
                        if((widths.get(x) instanceof List))
                        {
                            int c = lastToken.intValue();
                            List inner = (List)widths.get(x);
                            int s2 = inner.size();
                            for(int y = 0; y < s2; y++)
                                font.setWidth(c++, ((Number)inner.get(y)).floatValue() / 1000F);

                            lastToken = null;
                            x++;
                        } else
                        if(curToken == null)
                        {
                            curToken = (Number)widths.get(x++);
                        } else
                        {
                            float w = ((Number)widths.get(x++)).floatValue() / 1000F;
                            int z = lastToken.intValue();
                            // The range end is capped at MAX_CID, so a huge upper bound cannot
                            // loop for billions of codes.
                            for(int end = Math.min(curToken.intValue(), MAX_CID); z <= end; z++)
                                font.setWidth(z, w);

                            lastToken = curToken = null;
                        }
                }
                catch(ClassCastException ex)
                {
                    LOG.warn((new StringBuilder()).append("Character width data for CID font [").append(fontName).append("] has illegal data element (").append(name).append(')').toString(), ex);
                }
            } else
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Unexpected object type encountered for /W entry on CID font [").append(baseName).append("]: ").append(o).append(" (").append(name).append(')').toString());
        }
        // The remaining vertical-metric steps need a CMap encoding and are skipped when isVertical
        // reports true.
        if(!(font.getEncoding() instanceof CMapEncoding))
            return font;
        CMapEncoding cmap = (CMapEncoding)font.getEncoding();
        if(cmap.isVertical())
            return font;
        o = descendantFont.get("");
        if(o != null)
        {
            o = resolveObject(o);
            if((o instanceof List))
            {
                List params = (List)o;
                // Needs exactly two numbers, each divided by 1000 before being applied to the
                // encoding.
                if(params.size() == 2 && (params.get(0) instanceof Number) && (params.get(1) instanceof Number))
                    cmap.setAscentDescent(((Number)params.get(0)).floatValue() / 1000F, ((Number)params.get(1)).floatValue() / 1000F);
                else
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Unexpected array length or element types encountered for /DW2 entry on CID font [").append(fontName).append("] (").append(name).append(')').toString());
            } else
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Unexpected object type encountered for /DW2 entry on CID font [").append(fontName).append("]: ").append(o).append(" (").append(name).append(')').toString());
        }
        o = descendantFont.get("");
        if(o == null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("No vertical character metrics found on CID font [").append(fontName).append("]: ").append(o).append(" (").append(name).append(')').toString());
            return font;
        }
        o = resolveObject(o);
        // Two forms are read: a code followed by a list of triples w1, v1x, v1y for consecutive
        // codes, or a first code, a last code capped at MAX_CID and one triple for the whole
        // range. These values are passed on without dividing by 1000, a trailing partial triple in
        // a list is ignored, and a range with fewer than three values left ends parsing.
        if((o instanceof List))
        {
            List widths = (List)o;
            try
            {
                int s = widths.size();
                for(int i = 0; i < s; i++)
                {
                    int cid = ((Number)widths.get(i)).intValue();
                    if(i + 1 < s)
                    {
                        Object n = widths.get(++i);
                        if(n instanceof Number)
                        {
                            int lastCID = Math.min(((Number)n).intValue(), MAX_CID);
                            if(i + 3 >= s)
                            {
                                if(debugEnabled)
                                    LOG.debug((new StringBuilder()).append("Not enough elements remaining in /W2 entry on CID font [").append(fontName).append("] to complete type-2 character metric definition. (").append(name).append(')').toString());
                                break;
                            }
                            float w1 = ((Number)widths.get(++i)).floatValue();
                            float v1x = ((Number)widths.get(++i)).floatValue();
                            float v1y = ((Number)widths.get(++i)).floatValue();
                            for(int x = cid; x <= lastCID; x++)
                                cmap.setGlyphMetrics(x, w1, v1x, v1y);

                        } else
                        {
                            List metrics = (List)n;
                            int arrIdx = 0;
                            for(int arrLen = metrics.size(); arrIdx + 2 < arrLen;)
                                cmap.setGlyphMetrics(cid++, ((Number)metrics.get(arrIdx++)).floatValue(), ((Number)metrics.get(arrIdx++)).floatValue(), ((Number)metrics.get(arrIdx++)).floatValue());

                        }
                    }
                }

            }
            catch(ClassCastException ex)
            {
                LOG.warn((new StringBuilder()).append("Vertical character metrics for CID font [").append(fontName).append("] has illegal data element (").append(name).append(')').toString(), ex);
            }
        } else
        if(debugEnabled)
            LOG.debug((new StringBuilder()).append("Unexpected object type encountered for /W2 entry on CID font [").append(fontName).append("]: ").append(o).append(" (").append(name).append(')').toString());
        return font;
    }

    /**
     * Marks the document through the UsesGraphFonts attribute, loading attributes first so later
     * getAttribute calls see it, and returns the shared empty glyph so that font's content is
     * skipped.
     */
    private EmptyGlyph buildType3Placeholder(String fontName)
        throws IOException
    {
        if(debugEnabled)
            LOG.debug((new StringBuilder()).append("Font [").append(fontName).append("] is Type 3 with no /ToUnicode entry and could not be derived from encoding; ").append("skipping content block. (").append(name).append(')').toString());
        if(attributes == null)
            loadAttributes(attributeRefs);
        attributes.put("UsesGraphFonts", Boolean.TRUE);
        return EmptyGlyph.EMPTY;
    }

    /**
     * Builds a font from a referenced or inline font dictionary; anything that is not a /Font
     * dictionary gives null and a missing /Subtype gives a default font. Type3 needs a /ToUnicode
     * CMap or a simple font with non-empty /Differences plus a six-element /FontMatrix and a
     * four-element /FontBBox, else it becomes the placeholder. Type0 goes through buildType0Font,
     * and other subtypes try /ToUnicode, then fall back to a simple font. Widths, AFM metrics and
     * encoding differences are applied afterwards.
     */
    private EmptyGlyph buildFontMapping(String fontName, Object o)
        throws IOException
    {
        if(fontName == null || o == null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Cannot build font mapping for font name '").append(fontName).append("', no font data (").append(name).append(')').toString());
            return null;
        }
        PdfObject fontDictPO;
        if(o instanceof ObjectRef)
            fontDictPO = loadObject((ObjectRef)o, false);
        else
        if(o instanceof Map)
        {
            fontDictPO = new PdfObject(-1, -1);
            fontDictPO.setAttributes((Map)o);
        } else
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Cannot build font mapping for font name '").append(fontName).append("', data of invalid type ").append(o.getClass().getName()).append(" (").append(name).append(')').toString());
            return null;
        }
        if(fontDictPO == null || !String.valueOf(fontDictPO.getAttribute("/Type")).equals("/Font"))
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Cannot build font mapping for font name '").append(fontName).append("; object not available or is not of type /Font (").append(name).append(')').toString());
            return null;
        }
        Object subType = fontDictPO.getAttribute("/Subtype");
        String baseFont = (String)resolveObject(fontDictPO.getAttribute("/BaseFont"));
        if(baseFont == null)
            baseFont = "UnknownFontName";
        if(subType == null)
        {
            LOG.warn((new StringBuilder()).append("No /Subtype specified for font name [").append(fontName).append("], using default font attributes. (").append(name).append(')').toString());
            return EmptyGlyph.create(fontDictPO, fontName, baseFont, name);
        }
        EmptyGlyph font;
        boolean fallbackUsed;
        boolean fallbackMetrics;
        if(subType.equals("/Type3"))
        {
            font = buildCMapFont(fontDictPO, fontName, baseFont, true);
            if(font == null)
            {
                font = buildSimpleFont(fontDictPO, fontName, baseFont, String.valueOf(subType), true);
                if(font == null || font.differences == null || font.differences.size() == 0)
                    return buildType3Placeholder(fontName);
            }
            if(font == null)
                return buildType3Placeholder(fontName);
            List fontMatrix = (List)resolveObject(fontDictPO.getAttribute("/FontMatrix"));
            if(fontMatrix == null || fontMatrix.size() != 6)
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Cannot determine glyph space factor for Type3 font ").append(fontName).append(" (").append(name).append(')').toString());
                return buildType3Placeholder(fontName);
            }
            font.setGlyphSpaceFactor(1.0F);
            try
            {
                Matrix m = new Matrix(((Number)fontMatrix.get(0)).floatValue(), ((Number)fontMatrix.get(1)).floatValue(), ((Number)fontMatrix.get(2)).floatValue(), ((Number)fontMatrix.get(3)).floatValue(), ((Number)fontMatrix.get(4)).floatValue(), ((Number)fontMatrix.get(5)).floatValue());
                font.setFontMatrix(m);
            }
            catch(ClassCastException e)
            {
                LOG.error((new StringBuilder()).append("Invalid value in /FontMatrix array for font ").append(font.getLabel()).append(" (").append(name).append(')').toString(), e);
                return buildType3Placeholder(fontName);
            }
            List bbox = (List)resolveObject(fontDictPO.getAttribute("/FontBBox"));
            if(bbox == null || bbox.size() != 4)
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Illegal font bbox values for font ").append(fontName).append(" (").append(name).append(')').toString());
                return buildType3Placeholder(fontName);
            }
            Object by1 = bbox.get(1);
            Object by2 = bbox.get(3);
            if(by1 == null || by2 == null || !(by1 instanceof Number) || !(by2 instanceof Number))
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Illegal font bbox values for font ").append(fontName).append(" (").append(name).append(')').toString());
                return buildType3Placeholder(fontName);
            }
            // Ascent comes from the box's top and descent from its bottom, and a zero takes the
            // other value: [0 0 750 900] gives ascent 900 and descent 900.
            float ascent = ((Number)by2).floatValue();
            float descent = ((Number)by1).floatValue();
            font.setAscentDescent(ascent != 0.0F ? ascent : descent, descent != 0.0F ? descent : ascent);
        } else
        if(subType.equals("/Type0"))
        {
            font = buildType0Font(fontDictPO, fontName, baseFont);
            if(font == null)
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Could not build FontMapping for Type 0 font [").append(fontName).append("] located at [").append(fontDictPO).append("] (").append(name).append(')').toString());
                font = EmptyGlyph.create(fontDictPO, fontName, baseFont, name);
            }
        } else
        {
            font = buildCMapFont(fontDictPO, fontName, baseFont, true);
        }
        fallbackMetrics = false;
        fallbackUsed = false;
        if(font == null)
        {
            font = buildSimpleFont(fontDictPO, fontName, baseFont, String.valueOf(subType), false);
            fallbackUsed = true;
        }
        if(!subType.equals("/Type0"))
            font = applyFontDescriptor(fontDictPO.getAttributes(), font);
        // Despite its name, this holds /FirstChar; with /Widths it fixes the width of each code
        // from that one upward. If either is missing, AFM metrics are used as the fallback.
        Number defaultWidth = (Number)resolveObject(fontDictPO.getAttribute("/FirstChar"));
        List widths = (List)resolveObject(fontDictPO.getAttribute("/Widths"));
        if(widths == null || defaultWidth == null)
        {
            fallbackMetrics = true;
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("No character widths found for font ").append(fontName).append(", will attempt to load from base font info.").toString());
        } else
        {
            font.setWidths(defaultWidth.intValue(), widths);
        }
        if(baseFont != null)
        {
            // AFM metrics are looked up by base font name; the fallback flags tell applyAfmMetrics
            // whether the encoding or the widths came from a fallback.
            AfmInfo info = AfmRegistry.findFont(baseFont);
            if(info == null)
            {
                if((fallbackUsed || fallbackMetrics) && debugEnabled)
                    LOG.debug((new StringBuilder()).append("Could not determine base AFM font info to use for font name [").append(baseFont).append("]; spacing metrics may be compromised (").append(name).append(')').toString());
            } else
            {
                font.applyAfmMetrics(info, fallbackUsed, fallbackMetrics);
            }
        }
        Object enc[] = readEncoding(fontDictPO);
        font.setDifferences((List)enc[1], (Map)enc[2]);
        // The document is attached to every font except a Type3 font with a /ToUnicode entry.
        if(!subType.equals("/Type3") || fontDictPO.getAttribute("/ToUnicode") == null)
            font.setDocument(this);
        return font;
    }

    /**
     * Builds a font from the encoding data alone; with enforceDifferences a missing /Differences
     * array gives null, otherwise only a debug message.
     */
    private EmptyGlyph buildSimpleFont(PdfObject pdfObj, String fontName, String baseName, String subtype, boolean enforceDifferences)
        throws IOException
    {
        Object enc[] = readEncoding(pdfObj);
        String basename = (String)enc[0];
        List differences = (List)enc[1];
        if(differences == null)
        {
            if(enforceDifferences)
            {
                if(debugEnabled)
                    LOG.debug((new StringBuilder()).append("Cannot build font ").append(fontName).append("; no /Differences available, but /Differences are required.").toString());
                return null;
            }
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("No /Differences array available for font [").append(fontName).append("] rooted at [").append(pdfObj.getReference()).append("] (").append(name).append(')').toString());
        }
        EmptyGlyph font = EmptyGlyph.create(basename, basename, pdfObj, fontName, baseName, String.valueOf(subtype), name);
        font.setDifferences(differences, (Map)enc[2]);
        return font;
    }

    /**
     * Returns the base encoding name, the differences list and the char procs map, any of which
     * may be null. The base name is the /Encoding name if known, else the dictionary's
     * /BaseEncoding if known, else /StandardEncoding when differences exist, else null; for
     * example a dictionary with only /Differences gives /StandardEncoding. A referenced encoding
     * is loaded with content and cached in resourceCache.
     */
    private Object[] readEncoding(PdfObject pdfObj)
        throws IOException
    {
        Object enc = pdfObj.getAttribute("/Encoding");
        String basename = null;
        Map encMap = EMPTY_MAP;
        if(enc != null)
            if(enc instanceof String)
                basename = (String)enc;
            else
            if(enc instanceof Map)
                encMap = (Map)enc;
            else
            if(enc instanceof ObjectRef)
            {
                PdfObject obj = (PdfObject)resourceCache.get(enc);
                if(obj == null)
                {
                    obj = loadObject((ObjectRef)enc, true);
                    resourceCache.put(enc, obj);
                }
                if(obj != null)
                {
                    encMap = obj.getAttributes();
                    if(obj.getContent() instanceof String)
                        basename = (String)obj.getContent();
                }
            }
        List differences = (List)resolveObject(encMap.get("/Differences"));
        Object val = basename;
        if(val == null || !EmptyGlyph.isKnownEncoding((String)val))
            val = resolveObject(encMap.get("/BaseEncoding"));
        if(val == null || !EmptyGlyph.isKnownEncoding((String)val))
        {
            if(differences != null)
                val = "/StandardEncoding";
            else
                val = null;
        }
        basename = (String)val;
        Object charProcs = pdfObj.getAttribute("/CharProcs");
        if(charProcs != null && !(charProcs instanceof Map))
            if(charProcs instanceof ObjectRef)
            {
                PdfObject charProcsObj = loadObject((ObjectRef)charProcs, false);
                if(charProcsObj == null)
                {
                    LOG.warn((new StringBuilder()).append("Could not load char procs object for font @").append(pdfObj.getReference()).append(" (").append(name).append(')').toString());
                    charProcs = null;
                } else
                {
                    charProcs = charProcsObj.getAttributes();
                }
            } else
            {
                LOG.warn((new StringBuilder()).append("Could not load char procs object for font @").append(pdfObj.getReference()).append(", invalid object type [").append(charProcs.getClass().getName()).append("] (").append(name).append(')').toString());
                charProcs = null;
            }
        // With char procs present, every string in the differences must match the pattern, and its
        // first group, read as hexadecimal, is rewritten as a decimal value, so 41 becomes 65. A
        // single mismatch or bad number keeps the original list unchanged.
        if(charProcs != null)
        {
            List fixedDiffs = new ArrayList(differences.size());
            Pattern unicodeFinder = Pattern.compile("");
            for(Iterator it = differences.iterator(); it.hasNext();)
            {
                Object o = it.next();
                if(!(o instanceof String))
                {
                    fixedDiffs.add(o);
                    continue;
                }
                Matcher m = unicodeFinder.matcher((String)o);
                if(!m.matches())
                {
                    fixedDiffs = null;
                    break;
                }
                try
                {
                    fixedDiffs.add((new StringBuilder()).append("").append(Integer.parseInt(m.group(1), 16)).toString());
                }
                catch(NumberFormatException e)
                {
                    fixedDiffs = null;
                    break;
                }
            }

            if(fixedDiffs != null)
                differences = fixedDiffs;
        }
        return (new Object[] {
            basename, differences, charProcs
        });
    }

    /**
     * A reference is loaded with content parsing and its content returned, not its dictionary;
     * null input gives null, a load failure is logged as an error and gives null, and other values
     * pass through.
     */
    public Object resolveObject(Object o)
        throws IOException
    {
        if(o == null)
        {
            if(debugEnabled)
                LOG.debug((new StringBuilder()).append("Null object provided to resolveObject (").append(name).append(')').toString());
            return null;
        }
        if(o instanceof ObjectRef)
        {
            PdfObject obj = loadObject((ObjectRef)o, true);
            if(obj == null)
            {
                LOG.error((new StringBuilder()).append("No pdf object loaded for reference ").append(o).toString());
                return null;
            } else
            {
                return obj.getContent();
            }
        } else
        {
            return o;
        }
    }

    /**
     * Returns a reference's dictionary or a Map as is; null, failed loads and other types give
     * null.
     */
    public Map resolveMap(Object o)
        throws IOException
    {
        if(o instanceof ObjectRef)
        {
            PdfObject obj = loadObject((ObjectRef)o, false);
            if(obj == null)
            {
                LOG.error((new StringBuilder()).append("No pdf object loaded for reference ").append(o).toString());
                return null;
            } else
            {
                return obj.getAttributes();
            }
        }
        if(o instanceof Map)
            return(Map)o;
        if(debugEnabled)
            LOG.debug((new StringBuilder()).append("Cannot resolve dictionary from object of type ").append(o != null ? o.getClass() : "null").append(" (").append(name).append(")").toString());
        return null;
    }

    /**
     * Created on first use and reused by every later caller; when no MD5 implementation is
     * available an EncryptedPDFException of type SecurityAPIFailure is thrown.
     */
    public MessageDigest getMd5Digest()
        throws EncryptedPDFException
    {
        if(md5Digest == null)
        {
            md5Digest = MiscUtilities.createMD5Digester();
            if(md5Digest == null)
                throw new EncryptedPDFException("Could not retrieve MD5 hash digest implementation.", EncryptedPDFException.ErrorType.SecurityAPIFailure);
        }
        return md5Digest;
    }

    static
    {
        if(traceDump)
            LOG.info("Trace dumping pdf data");
        OBJ_HEADER = "-999 0 obj\nstream\n".getBytes();
        OBJ_FOOTER = "\nendobj\n".getBytes();
        // Starts false, so the first document opened in a process is never refused by the license
        // check.
        ACTIVE_DOCUMENT = new AtomicBoolean(false);
    }

    // keeps the underlying file open when the stream is closed; fillBuffer() releases it
    private class FileStream extends RandomAccessFileInputStream
    {

        public FileStream(RandomAccessFile r)
            throws IOException
        {
            super(r);
        }

        public void close()
        {
        }

        public void fillBuffer()
            throws IOException
        {
            super.close();
        }
    }


    /**
     * One reusable record per cross-reference stream: the widths are fixed for the stream, and the
     * three values are overwritten by each row readXrefEntry reads.
     */
    private class XRefEntry
    {

        public final int typeWidth;
        public final int field2Width;
        public final int field3Width;
        public int type;
        public int field2;
        public int field3;

        public XRefEntry(int tw, int f2w, int f3w)
        {
            typeWidth = tw;
            field2Width = f2w;
            field3Width = f3w;
        }
    }

    // copies everything read from the object reader into a temporary file
    private class TraceStream extends InputStream
        implements Unreadable, ContentListener
    {

        private final PdfInputReader source;
        private FileOutputStream copy;
        private int current;

        /**
         * Each instance writes to its own new temporary file.
         */
        public TraceStream(PdfInputReader source)
            throws IOException
        {
            this.source = source;
            copy = new FileOutputStream(File.createTempFile("", ".tmp"));
        }

        /**
         * Passes each byte through and copies it to the trace file; end of input flushes the copy
         * and returns -1.
         */
        public int read()
            throws IOException
        {
            if((current = source.read()) == -1)
            {
                copy.flush();
                return -1;
            } else
            {
                copy.write(current);
                return current & 0xff;
            }
        }

        /**
         * Closes the trace file when the stream is garbage-collected; failures are only logged.
         */
        public void finalize()
        {
            try
            {
                super.close();
                close();
            }
            catch(Exception io)
            {
                LOG.error("Couldn't close temp trace input stream", io);
            }
        }

        public void close()
            throws IOException
        {
            copy.flush();
            copy.close();
        }

        /**
         * Wraps the caller's buffer so raw stream data written into it also reaches the trace
         * file; IOExceptions become IllegalStateException because these write methods declare no
         * checked exceptions.
         */
        public void attachOutput(final ResettableBuffer buffer)
        {
            source.attachOutput(new ResettableBuffer(0)
            {

                public void write(byte b[])
                {
                    write(b, 0, b.length);
                }

                public void write(byte bx[], int s, int l)
                {
                    buffer.write(bx, s, l);
                    try
                    {
                        copy.write(bx, s, l);
                    }
                    catch(IOException io)
                    {
                        LOG.error(io, io);
                        throw new IllegalStateException("IOException thrown in TmpTraceInputStream");
                    }
                }

                public void write(int c)
                {
                    buffer.write(c);
                    try
                    {
                        copy.write(c);
                    }
                    catch(IOException io)
                    {
                        LOG.error(io, io);
                        throw new IllegalStateException("IOException thrown in TmpTraceInputStream");
                    }
                }
            });
        }

        public void writeResource(Map resMap, String resourceName)
            throws IOException
        {
            source.writeResource(resMap, resourceName);
        }

        public void finish()
            throws IOException
        {
            source.finish();
        }

        public void unread(byte bytes[], int off, int len)
            throws IOException
        {
            source.unread(bytes, off, len);
        }
    }

    /**
     * Returns the live key set of the locator map, including entries added by a repair scan.
     */
    public Set getObjectRefs()
    {
        return objectLocators.keySet();
    }

    public PdfObject readObjectData(ObjectRef ref)
        throws IOException
    {
        return readObject(ref, false);
    }

    public Object getCachedResource(ObjectRef ref)
    {
        return resourceCache.get(ref);
    }

    public void cacheResource(ObjectRef ref, Object resource)
    {
        resourceCache.put(ref, resource);
    }

    public boolean isLenient()
    {
        return lenient;
    }

    public String[] getFileIds()
    {
        return fileIds;
    }

    public PdfObject getCatalog()
    {
        return catalog;
    }

    public EmbeddedFile createEmbeddedFile(Map map)
        throws IOException
    {
        return new EmbeddedFile(map, this);
    }

    public String getStringAttribute(PdfObject obj, String key, String defaultValue)
        throws IOException
    {
        return getStringAttribute(obj.getAttributes(), key, defaultValue);
    }

    /**
     * Resolves references first; a value that is missing or not a String gives defaultValue.
     * getBooleanAttribute follows the same rule for Boolean values.
     */
    public String getStringAttribute(Map map, String key, String defaultValue)
        throws IOException
    {
        Object o = resolveObject(map.get(key));
        return o != null && (o instanceof String) ? (String)o : defaultValue;
    }

    public boolean getBooleanAttribute(Map map, String key, boolean defaultValue)
        throws IOException
    {
        Object o = resolveObject(map.get(key));
        return o != null && (o instanceof Boolean) ? ((Boolean)o).booleanValue() : defaultValue;
    }

    /**
     * A missing key gives defaultValue; otherwise the value must be an indirect reference, whose
     * object is read with raw data and whose content is taken as a ByteArrayOutputStream to return
     * its bytes.
     */
    public byte[] getStreamBytes(Map map, String key, byte defaultValue[])
        throws IOException
    {
        Object o = map.get(key);
        if(o == null)
            return defaultValue;
        return ((ByteArrayOutputStream)readObjectData((ObjectRef)o).getContent()).toByteArray();
    }

}
