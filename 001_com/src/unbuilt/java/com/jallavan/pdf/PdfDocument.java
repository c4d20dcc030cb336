/*
 * Opens a PDF from a stream, a file or a byte buffer and builds a map from each object reference
 * to either a byte offset or a slot in an object stream. It builds that map by following the
 * cross-reference chain from the end of the file, or, when that fails, by scanning the whole file
 * for "n g obj" headers. It then reads the catalog and walks the page tree into an ordered list of
 * page records. Objects are read on demand through locate, which positions one of two content
 * processors and, for encrypted files, attaches per-object decryptors configured from the trailer.
 * Reading a page loads its inherited fonts, XObjects and color spaces into a chain of resource
 * scopes, with fonts and XObjects cached by reference; names, annotations, attributes and
 * bookmarks load on first request. Most stream reads go through one shared byte buffer, so each
 * caller must consume it before the next read.
 */
package com.jallavan.pdf;

import com.jallavan.InsufficientLicenseException;
import com.jallavan.PDF;
import com.jallavan.io.CommonOps;
import com.jallavan.io.ByteBufferInput;
import com.jallavan.io.SeekableInput;
import com.jallavan.pdf.afm.FontDescriptor;
import com.jallavan.pdf.annot.Annotation;
import com.jallavan.pdf.annot.FileAttachmentAnnotation;
import com.jallavan.pdf.content.ContentStreamProcessor;
import com.jallavan.pdf.forms.Form;
import com.jallavan.pdf.layout.Image;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;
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
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The readers share one input position, one parser and one buffer, and only close is synchronized,
 * so calls on one instance should not run concurrently.
 */
public class PdfDocument implements Document {

	final static Log LOG = LoggingRegistry.getLog(PdfDocument.class);
	/**
	 * Captured once when the class loads, so changing the log level later does not turn debug
	 * output on or off for this class.
	 */
	private final static boolean debugEnabled = LOG.isDebugEnabled();
	
	private final License license;
	boolean valid = true;
	
	/**
	 * Copied into every page at build time, so setConfig only affects pages built afterwards.
	 */
	private Configuration config;
	private String name;
	/**
	 * Upper bound for every offset check (seekTo, isObjectAt, isXrefTableAt, findXrefBefore) and
	 * the starting point of the backwards startxref search.
	 */
	private long fileSize;
	/**
	 * Instantiated by reflection in buildPage, so it must be a BasePage subclass with an
	 * accessible no-argument constructor.
	 */
	Class pageClass = com.jallavan.pdf.layout.PageImpl.class;

	/**
	 * Non-null only while this instance owns a temporary copy of the input; close deletes it and
	 * clears the field, so the caller's own file is never deleted.
	 */
	private File tempFile;
	private final File sourceFile;
	/**
	 * objectReader handles normal reads, decryption and page content; scanReader is used by
	 * dereference for side lookups that must not disturb objectReader's state.
	 */
	private ContentStreamProcessor objectReader,  scanReader;
	private SeekableInput input;
	private PDFInputStream pdfParser;
	private boolean closed = false;
	/**
	 * Remaining entries of a multi-stream /Contents array, consumed one at a time by
	 * loadNextContent; null when nothing is queued.
	 */
	private java.util.List pendingContent;
	/**
	 * While true, seekTo positions the parser without restarting content processing, so queued
	 * streams continue the current page's content.
	 */
	private boolean loadingContent;
	/**
	 * Maps ObjectRef to ObjectLocator (direct byte offset) or ObjectStreamLocator (object stream
	 * number plus index); the first entry stored for a ref wins during xref reading, and a rebuild
	 * overwrites direct entries.
	 */
	HashMap objectLocators = new HashMap();
	/**
	 * Set by rebuildXref; it limits the whole-file rescan to one per document, which bounds the
	 * retry loops in parseDocument and locate.
	 */
	private boolean repaired = false;
	/**
	 * Parsed object streams, keyed by the locator object found in objectLocators, so each
	 * container is decoded at most once.
	 */
	private HashMap objectStreams = new HashMap();
	private long firstXrefOffset;
	/**
	 * Every xref offset already read; /Prev chains that loop back to a seen offset stop here
	 * instead of recursing forever.
	 */
	private final HashSet<Long> xrefOffsetsRead = new HashSet<Long>();
	private ObjectRef rootRef;
	private Map trailer;
	private final byte[] userPassword;
	private EncryptionInfo encryptionInfo;
	private String[] fileIds;
	private HashMap<String, Object> attributes;
	/**
	 * /Info references in the order the xref sections were read, newest first; loadAttributes
	 * walks this list.
	 */
	ArrayList attributeRefs = new ArrayList();
	private ObjectRef metadataRef;
	private Bookmark bookmarks;
	private boolean namesLoaded = false;
	private Map namedDests;
	private Map pageAnnots;
	private Map embeddedFileMap;
	/**
	 * Holds mixed values keyed by ObjectRef: PdfObject for XObjects and encoding objects,
	 * FontMapping for fonts, plus whatever callers store through cacheResource.
	 */
	HashMap resourceCache = new HashMap();
	PdfObject catalog;
	PdfObject pageTreeRoot;
	/**
	 * Page records in page-tree order; a record's index equals its pageNumber, counting from 0.
	 */
	ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
	private HashMap pageIndexByRef = new HashMap();
	/**
	 * The shared stream-data buffer; resetBuffer clears it, and loadObjectStream refills it, so
	 * data collected there by an earlier call is replaced.
	 */
	private com.jallavan.pdf.util.ExposedByteArrayOutputStream buffer;
	/**
	 * Set by locate to the last direct locator used.
	 */
	private ObjectLocator currentLocator;
	private MessageDigest md5;
	
	/**
	 * Counts load calls across all instances while unlicensed; because of the short-circuit in
	 * load, licensed opens never increment it.
	 */
	private static int openCount = 0;

	/**
	 * Joined into the message of the exception load throws once the unlicensed open count is
	 * reached.
	 */
	public static final String[] LICENSE_NOTICE = {"This PDFxStream runtime is unlicensed, and will therefore only open 500 PDF documents. This count is reset each time you restart your application / program. ",
			"Email us <help@pdf-vendor.example> to obtain a license file that will remove this restriction for the duration of your development and testing. ",
			"When you're ready, visit https://www.pdf-vendor.example/purchasing to purchase production deployment licenses."};

	/**
	 * Copies the whole stream into a temporary file first, so parsing can seek freely; the stream
	 * is read to its end before any parsing starts.
	 */
	public PdfDocument(InputStream pdf, String name, byte[] pw_user, com.jallavan.pdf.Configuration cfg, License lic) throws IOException {
		if (cfg == null) throw new NullPointerException("Cannot use null Configuration");
		this.license = lic;
		config = cfg;
		this.name = name;
		userPassword = pw_user;
		// Both fields point to the copy, so getPDFFile and the output handlers see the temporary
		// file, which close removes.
		tempFile = sourceFile = File.createTempFile("pdfxstream", null);
		tempFile.deleteOnExit();
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
		CommonOps.redirect(pdf, out, true);
		out.close();
		load(openSource(tempFile));
	}

	/**
	 * Reads the caller's file in place; tempFile stays null so close never deletes it.
	 */
	public PdfDocument(File pdf, byte[] pw_user, com.jallavan.pdf.Configuration cfg, License lic) throws IOException {
		if (cfg == null) throw new NullPointerException("Cannot use null Configuration");
		this.license = lic;
		config = cfg;
		tempFile = null;
		this.sourceFile = pdf;
		name = pdf.getName();
		userPassword = pw_user;
		load(openSource(pdf));
	}

	/**
	 * Parses straight from the buffer with no file behind it, so getPDFFile returns null for such
	 * documents.
	 */
	public PdfDocument(ByteBuffer pdf, String name, byte[] pw_user, com.jallavan.pdf.Configuration cfg, License lic) throws IOException {
		if (cfg == null) throw new NullPointerException("Cannot use null Configuration");
		this.license = lic;
		config = cfg;
		sourceFile = tempFile = null;
		this.name = name;
		userPassword = pw_user;
		// capacity rather than remaining bytes is taken as the file size, so all offset checks are
		// made against the buffer's full capacity.
		fileSize = pdf.capacity();
		load(new ByteBufferInput(pdf));
	}

	/**
	 * Sets fileSize as a side effect; it has to run before load because every offset check and the
	 * startxref search read fileSize.
	 */
	private SeekableInput openSource(File pdf) throws IOException {
		fileSize = pdf.length();
		return new com.jallavan.io.RandomAccessInput(new RandomAccessFile(pdf, ""));
	}

	private void load(SeekableInput source) throws IOException {
		// With an unlicensed runtime the first 500 loads see openCount values 0 to 499 and pass;
		// the next sees 500 and throws, and the counter still grows on each refused attempt.
		if (!license.isLicensed() && (openCount++ >= 500)) {
			StringBuilder msg = new StringBuilder();
			for (String s : LICENSE_NOTICE) msg.append(s);
			throw new InsufficientLicenseException(msg.toString());
		}
		// close runs whenever parsing throws, so a failed constructor leaves no open input or
		// temporary file behind.
		boolean ok = false;
		try {
			ok = parseDocument(source);
		} finally {
			if (!ok) close();
		}
	}

	/**
	 * Reads the xref data, then the trailer, the catalog and the page tree; any step that cannot
	 * proceed throws FaultyPDFException, and true is returned only when everything succeeded.
	 */
	private boolean parseDocument(SeekableInput source) throws IOException {
		objectReader = new ContentStreamProcessor(this, name);
		scanReader = new ContentStreamProcessor(this, name);
		ContentStreamProcessor reader = objectReader;
		input = source;
		pdfParser = new PDFInputStream(this, reader, input, name);
		// -1 when no startxref keyword is found; the checks below then all fail their range tests
		// and the final branch handles it.
		firstXrefOffset = findStartXrefOffset();
		if (debugEnabled) LOG.debug("First xref/cross reference object offset [" + firstXrefOffset + "] (" + name + ')');
		// Skip mode stays on only while xref sections are read and is switched off before objects
		// are loaded.
		objectReader.setSkipMode(true);
		Object[] rootObj;
		// An object header at the offset means a cross-reference stream; "xref" means a classic
		// table; otherwise the code looks for "xref" just before the offset, and failing that
		// reads a table from the startxref offset again, which falls into the repair scan if no
		// table is there.
		if (isObjectAt(firstXrefOffset)) {
			rootObj = readXrefStream(firstXrefOffset, attributeRefs);			
		} else if (isXrefTableAt(firstXrefOffset)) {
			rootObj =  readXrefTable(firstXrefOffset, attributeRefs, true);
		} else if (-1 != (firstXrefOffset = findXrefBefore(firstXrefOffset))) {
			rootObj =  readXrefTable(firstXrefOffset, attributeRefs, true);
		} else {
			long off = findStartXrefOffset();
			rootObj =  readXrefTable(off, attributeRefs, true);
		}
		objectReader.setSkipMode(false);
		// Hands the parser a sorted set of the start offset of every directly located object;
		// object-stream members have no offset of their own and are left out.
		TreeSet offs = new TreeSet();
		for (Object pdfObjLoc : objectLocators.values()) {
			if (pdfObjLoc instanceof ObjectLocator) {
				offs.add(new Long(((ObjectLocator) pdfObjLoc).offset));
			}
		}
		pdfParser.setObjectOffsets(offs);
		if (rootObj != null && rootObj[0] != null)
			rootRef = (ObjectRef) rootObj[0];
		else
			throw new FaultyPDFException("Root pdf object reference not found (" + name + ')');
		// The trailer is loaded first because it configures decryption, which the catalog read
		// below depends on.
		loadTrailer(trailer = (Map) rootObj[1]);
		// Runs at most twice: a bad catalog triggers one rebuildXref, which sets repaired, and a
		// second bad catalog throws.
		do {
			try {
				catalog = loadObject(rootRef, false);
			} catch (Throwable e) {
				if (debugEnabled) LOG.debug("Parsing error: ", e);
				throw new FaultyPDFException("Error reading root PDF object; set log level to DEBUG for details (" + name + ')');
			}
			// A catalog is accepted when /Type is absent or equals /Catalog and a /Pages entry
			// exists.
			if ((catalog.get("/Type") == null || catalog.get("/Type").equals("/Catalog")) && catalog.get("/Pages") != null) {
				break;
			} else if (repaired) {
				throw new FaultyPDFException("Root PDF object's /Type is not /Catalog [" + catalog.get("/Type") + "] (" + name + ")");
			} else {
				rebuildXref();
				catalog = null;
			}
		} while (catalog == null);
		metadataRef = (ObjectRef) catalog.get("/Metadata");
		Object pageTreeRootRef = catalog.get("/Pages");
		if (pageTreeRootRef == null)
			throw new FaultyPDFException("Root PDF object has no /Pages entry (" + name + ')');
		// Only an indirect /Pages entry is accepted; a direct dictionary goes to the else branch
		// and throws.
		if (pageTreeRootRef instanceof ObjectRef) {
			ObjectRef rootPageRef = (ObjectRef) pageTreeRootRef;
			PdfObject pageObj;
			try {
				pageObj = loadObject(rootPageRef, false);
			} catch(Throwable e) {
				if (debugEnabled) LOG.debug("Parsing error: ", e);
				throw new FaultyPDFException("Could not read root of page tree; set log level to DEBUG for details (" + name + ')');
			}
			if (pageObj == null)
				throw new FaultyPDFException("Could not read root of page tree (" + name + ')');
			else {
				// The root scope has no parent; every node below gets a child scope, so resources
				// resolve upwards through the tree.
				pageObj.setScope(new ResourceScope(null));
				walkPageTree(pageObj, rootPageRef, new AtomicInteger(0));
				pageTreeRoot = pageObj;
			}
		} else {
			throw new FaultyPDFException("/Pages entry in root PDF object is of invalid type ["
					+ pageTreeRootRef.getClass().getName() + "] (" + name + ')');
		}
		return true;
	}

	public void setConfig(com.jallavan.pdf.Configuration cfg) {
		if (cfg == null) throw new NullPointerException("Cannot set null Configuration");
		config = cfg;
	}

	public com.jallavan.pdf.Configuration getConfig() {
		return config;
	}

	/**
	 * Returns an empty map for a missing or unusable root, never null, so callers can test size
	 * directly.
	 */
	private Map readNameTree(Object node) throws IOException {
		HashMap names = new HashMap();
		if (node == null) {
			if (debugEnabled) LOG.debug("PDF does not contain name tree (" + name + ")");
			return names;
		}
		Map root;
		if (node instanceof Map) {
			root = (Map) node;
		} else if (node instanceof ObjectRef) {
			root = loadObject((ObjectRef) node, false).getDictionary();
		} else {
			LOG.error("Invalid name tree root object type [" +node.getClass() + "] (" + name + ')');
			return names;
		}
		collectNameTree(root, names);
		return names;
	}

	/**
	 * Walks child nodes before this node's own /Names array, merging every leaf pair into names; a
	 * key seen again later replaces the earlier value.
	 */
	private void collectNameTree(Map tree, Map names) throws IOException {
		Object obj = resolveObject(tree.get("/Kids"));
		if (obj != null) {
			if (obj instanceof List) {
				List kidRefs = (List) obj;
				for (int i = 0, x = kidRefs.size(); i < x; i++) {
					obj = kidRefs.get(i);
					if (obj instanceof ObjectRef) {
						collectNameTree(loadObject((ObjectRef) obj, false).getDictionary(), names);
					} else {
						LOG.error("Invalid child node reference object type ["
								+ obj.getClass() + "] in name tree (" + name + ')');
					}
				}
			} else {
				LOG.error("Invalid name tree /Kids object type [" + obj.getClass()
						+ "] (" + name + ')');
			}
		}
		obj = resolveObject(tree.get("/Names"));
		if (obj != null) {
			if (obj instanceof List) {
				List l = (List) obj;
				// Reads the array as key/value pairs: [(a) v1 (b) v2] gives i = 1 and 3, storing
				// a→v1 and b→v2.
				for (int i = 1, x = l.size(); i <= x; i += 2)
					names.put(l.get(i - 1), l.get(i));
			} else {
				LOG.error("Invalid name tree /Names object type [" + obj.getClass()
						+ "] (" + name + ')');
			}
		}
	}

	/**
	 * Reads the 100 bytes before off, steps back over trailing whitespace and checks whether they
	 * end in "xref", returning the offset of its 'x'. For example, with off 1000, "xref" at bytes
	 * 995 to 998 and a newline at 999, idx stops at 2 and 1000 - 2 - 3 = 995 is returned.
	 */
	private long findXrefBefore(long off) throws IOException {
		if (off < 0 || off >= fileSize) return -1;
		byte[] b = new byte[100];
		input.seek(Math.max(off - b.length, 0));
		input.read(b);
		int idx = 1;
		while (Character.isWhitespace(((char) b[b.length - idx])) && idx <= b.length) idx++;
		if (idx > 97) return -1;
		else if ((((char) b[b.length - idx]) == 'f') && (((char) b[b.length - idx - 1]) == 'e')
				&& (((char) b[b.length - idx - 2]) == 'r') && (((char) b[b.length - idx - 3]) == 'x'))
			return off - idx - 3;
		else
			return -1;
	}

	/**
	 * Skips leading whitespace, then needs the four bytes x, r, e, f in sequence.
	 */
	private boolean isXrefTableAt(long off) throws IOException {
		if (off < 0 || off >= fileSize) return false;
		input.seek(off);
		char c = ((char) input.read());
		while (Character.isWhitespace(c)) c = (char) input.read();
		return c == 'x' && ((char) input.read()) == 'r' && ((char) input.read()) == 'e' && ((char) input.read()) == 'f';
	}

	/**
	 * Matches the header form "digits whitespace digits whitespace obj", e.g. " 12 0 obj"; the
	 * loop runs twice, once for the object number and once for the generation.
	 */
	private boolean isObjectAt(long off) throws IOException {
		if (off < 0 || off >= fileSize) return false;
		input.seek(off);
		char c = (char) input.read();
		while (Character.isWhitespace(c)) c = (char) input.read();
		for (int i = 0; i < 2; i++) {
			if (!Character.isDigit(c)) return false;
			while (Character.isDigit(c)) c = (char) input.read();
			if (!Character.isWhitespace(c)) return false;
			while (Character.isWhitespace(c)) c = (char) input.read();
		}
		return c == 'o' && ((char) input.read()) == 'b' && ((char) input.read()) == 'j';
	}

	@Override
	public void pipe(OutputHandler handler) throws IOException {
		handler.startPDF(name, sourceFile);
		for (com.jallavan.pdf.PdfDocument.PageInfo info : pages) {
			if (debugEnabled) LOG.debug("Piping page " + info.pageNumber + " to OutputHandler [" + getName() + ']');
			pipePage(buildPage(info), handler);
		}
		handler.endPDF(name, sourceFile);
	}

	@Override
	public Collection<Image> getImages() throws IOException {
		ArrayList<Image> imgs = new ArrayList<Image>();
		for (int i = 0, x = getPageCnt(); i < x; i++) imgs.addAll(getPage(i).getImages());
		return imgs;
	}

	@Override
	public long getPdfFileSize() {
		return fileSize;
	}

	@Override
	public int getPageCnt() {
		return pages.size();
	}

	@Override
	public Page getPage(int pageNum) throws IOException {
		BasePage p = buildPage(pages.get(pageNum));
		readPageContent(p);
		return p;
	}

	@Override
	public java.util.List<Page> getPages() {
		return new AbstractList() {
			public Page pageAt(int p) {
				try {
					return getPage(p);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			public int size() {
				return getPageCnt();
			}
			public Object get(int index) {
				return pageAt(index);
			}
		};
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public File getPDFFile() {
		return sourceFile;
	}

	@SuppressWarnings("all")
	@Override
	public void finalize() {
		try {
			close();
		} catch (Exception e) {
			LOG.warn("Error encountered while closing garbage-collected PDFxStream Document instance.", e);
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if (closed) return;
		if (input != null) {
			input.close();
			input = null;
		}
		if (tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}
		if (pageTreeRoot != null) pageTreeRoot.release();
		closed = true;
	}

	/**
	 * Decryptors are keyed by the object and generation numbers of ref; the stream filter goes to
	 * the parser and the string filter is attached to objectReader.
	 */
	private void applyDecryption(ObjectRef ref) throws EncryptedPDFException {
		pdfParser.setDecryptor(EncryptionParser.createDecryptor(encryptionInfo.getStreamFilter(), ref.getObjNum(), ref.getGenNum(), this));
		objectReader.attachSink(EncryptionParser.createDecryptor(encryptionInfo.getStringFilter(), ref.getObjNum(), ref.getGenNum(), this));
	}

	/**
	 * Reads through scanReader and restores the input position afterwards, so it can be called in
	 * the middle of another read; any exception is logged and turned into a null result.
	 */
	public final Object dereference(Object o) throws IOException {
		if (o instanceof ObjectRef) {
			long pos = input.getPosition();
			try {
				return readObjectInternal((ObjectRef) o, true, null, true, scanReader, false);
			} catch (Exception e) {
				if (debugEnabled) LOG.error("Could not dereference stream info at [" + ((ObjectRef) o).toRefString() + "] "
						+ '(' + name + ')');
				return null;
			} finally {
				input.seek(pos);
			}
		}
		return o;
	}

	/**
	 * Returns null for null input; anything that does not resolve to a dictionary, including a
	 * failed dereference, throws IOException.
	 */
	public final Map resolveDict(Object val) throws IOException {
		if (val == null) return null;
		Object resolved = dereference(val);
		if (resolved instanceof Map)
			return (Map) resolved;
		else if (resolved instanceof PdfObject)
			return ((PdfObject) resolved).getDictionary();
		else
			throw new IOException(String.format(
					"Could not resolve dictionary from %s %s (%s)",
					val.getClass(),
					val,
					name));
	}

	/**
	 * Indirect values that load as a PdfObject are replaced by that object's value; everything
	 * else is returned as given.
	 */
	public final Object resolveStreamValue(Object val) throws IOException {
		val = dereference(val);
		if (val instanceof PdfObject)
			return ((PdfObject) val).getValue();
		return val;
	}

	/**
	 * Positions stm for reading ref. A missing locator triggers one whole-file rebuild and a
	 * retry; after that it logs and returns false. Object-stream members need no seek because
	 * their container is parsed once and cached here.
	 */
	private boolean locate(ObjectRef ref, boolean applyDecryptor, ContentStreamProcessor stm) throws IOException {
		Object locator = objectLocators.get(ref);
		if (locator == null) {
			if (!repaired) {
				rebuildXref();
				return locate(ref, applyDecryptor, stm);
			}
			LOG.warn("No object locator available for object reference: " + ref.toRefString() + " (" + name + ')');
			return false;
		}
		if (locator instanceof ObjectLocator) {
			currentLocator = (ObjectLocator) locator;
			if (seekTo(currentLocator.offset, true, applyDecryptor, stm)) {
				// scanReader never receives decryptors, so lookups through dereference see the raw
				// bytes.
				if (encryptionInfo != null && stm != scanReader) {
					applyDecryption(ref);
				}
				if (debugEnabled) LOG.debug("Ready to read object [" + ref.toRefString() + "]");
				return true;
			} else {
				LOG.warn("Object reference [" + ref.toRefString() + "] refers to illegal byte offset: "
						+ currentLocator.offset + ' ' + name);
				return false;
			}
		} else if (locator instanceof ObjectStreamLocator) {
			if (!objectStreams.containsKey(locator))
				loadObjectStream((ObjectStreamLocator) locator, stm);
			return true;
		} else {
			LOG.warn("Invalid PDF object locator [" + locator + "] mapped to PDF object ref [" + ref.toRefString() + "] (" + name + ')');
			return false;
		}
	}

	/**
	 * Reads the container stream with inline data into the shared buffer, then parses its member
	 * objects from the buffer's bytes; the buffer is reset first, so earlier contents are lost.
	 */
	private void loadObjectStream(ObjectStreamLocator osl, ContentStreamProcessor stm) throws IOException {
		try {
			resetBuffer();
			PdfObject objStmNode = readObjectInternal(new ObjectRef(osl.getObjNum(), osl.getGenNum()), true, buffer, true, stm, false);
			if (objStmNode == null)
				throw new IOException("Could not retrieve object stream [" + osl.toRefString() + "] (" + name + ')');
			ObjectStream objStm = new ObjectStream(objStmNode, name);
			objStm.readObjects(new com.jallavan.io.ByteArrayInput(buffer.getBuffer(), 0, buffer.size()), stm);
			objectStreams.put(osl, objStm);
		} catch (IOException e) {
			if (debugEnabled) LOG.debug("Could not retrieve object stream [" + osl.toRefString() + "] (" + name + ')', e);
			throw e;
		}
	}

	/**
	 * Returns false for offsets outside the file before the closed check, so an out-of-range seek
	 * on a closed document does not throw. With scanMode and objectReader the parser is re-sourced
	 * and content restarted unless queued content is being loaded; other readers discard output
	 * through ContentSink.NONE.
	 */
	private boolean seekTo(long off, boolean scanMode, boolean applyDecryptor, ContentStreamProcessor stm) throws IOException {
		if (off < 0 || off >= fileSize) return false;
		if (closed) throw new IOException("This PDFxStream Document instance ["
				+ getName() + "] has already been closed.");
		input.seek(off);
		if (scanMode) {
			if (stm == objectReader) {
				pdfParser.setSource(input);
				if (!loadingContent) stm.startContent(pdfParser, pdfParser, applyDecryptor);
			} else {
				stm.startContent(input, ContentSink.NONE, applyDecryptor);
			}
		} else {
			stm.startContent(input, pdfParser, applyDecryptor);
		}
		if (debugEnabled) LOG.debug("Reader positioned at offset " + off);
		return true;
	}

	/**
	 * isPlainStream turns off decoding in the buffer; the stream data is attached only to directly
	 * located objects, because for object-stream members the buffer may hold the container's
	 * bytes.
	 */
	public PdfObject readObject(ObjectRef ref, boolean isPlainStream) throws IOException {
		resetBuffer();
		buffer.setDecoding(!isPlainStream);
		PdfObject obj = readObjectInternal(ref, true, buffer, true, objectReader, true);
		if (buffer.size() > 0 && !(objectLocators.get(ref) instanceof ObjectStreamLocator))
			obj.setStreamData(buffer);
		return obj;
	}

	/**
	 * Reads with objectReader and no data buffer; inlineData asks the reader to parse the object
	 * body.
	 */
	public PdfObject loadObject(ObjectRef ref, boolean inlineData) throws IOException {
		return readObjectBuffered(ref, inlineData, (com.jallavan.pdf.util.ExposedByteArrayOutputStream) null);
	}

	private PdfObject readObjectBuffered(ObjectRef ref, boolean inlineData, com.jallavan.pdf.util.ExposedByteArrayOutputStream data) throws IOException {
		return readObjectInternal(ref, inlineData, data, true, objectReader, false);
	}

	/**
	 * Decrypts whenever applyDecryptor is set; scanMode requests stream-only reading.
	 * Object-stream members come from the cached ObjectStream by object number and index, and a
	 * missing member logs and yields null.
	 */
	private PdfObject readObjectInternal(ObjectRef ref, boolean inlineData, com.jallavan.pdf.util.ExposedByteArrayOutputStream data, boolean applyDecryptor, ContentStreamProcessor stm, boolean scanMode) throws IOException {
		if (!locate(ref, applyDecryptor, stm)) {
			LOG.warn("Could not read pdf object [" + ref.toRefString() + "], extraction may be compromised (" + name + ')');
			return null;
		}
		// Looked up again after locate because locate may have rebuilt objectLocators.
		Object locator = objectLocators.get(ref);
		if (locator instanceof ObjectStreamLocator) {
			ObjectStream osm = (ObjectStream) objectStreams.get(locator);
			if (osm == null) {
				LOG.warn("Object stream not built up, cannot read [" + ref + "], text may be compromised (" + name + ')');
				return null;
			} else {
				PdfObject po = osm.getObject(ref.getObjNum(), ((ObjectStreamLocator) locator).getIndex());
				if (po == null)
					LOG.warn("PDF object [" + ref + "], not found in object stream [" + osm + "], text may be compromised (" + name + ')');
				return po;
			}
		} else {
			if (debugEnabled)
				LOG.debug("Reading object with content (" + inlineData
						+ "), collecting raw stream data (" + (data != null) + ')');
			try {
				int opts = 0;
				if (inlineData) opts |= ContentStreamProcessor.FLAG_PARSE_BODY;
				if (scanMode) opts |= ContentStreamProcessor.FLAG_STREAM_ONLY;
				return stm.readObject(ref, opts, data);
			} catch (IOException e) {
				LOG.error("An error occurred while retrieving pdf obj [" + ref.toRefString() + "] (" + name + ')', e);
				throw e;
			}
		}
	}

	/**
	 * Searches backwards from the end of the file in 512-byte windows that step back 448 bytes, so
	 * each window overlaps the next by 64 bytes and a keyword split across windows is still found.
	 * With fileSize 1000, the first window starts at 552 and the second at 104.
	 */
	private long findStartXrefOffset() throws IOException {
		byte[] buf = new byte[512];
		int last;
		long off = fileSize;
		do {
			off = Math.max(0, off - (buf.length - 64));
			input.seek(off);
			int read = input.read(buf, 0, buf.length);
			last = MiscUtilities.findWordBackwards(PdfTokens.STARTXREF, 9, buf, read);
		} while (last == -1 && off > 0);
		if (last < 0)
			return -1;
		else if (debugEnabled)
			LOG.debug("Found startxref at byte " + last + " (" + name + ')');
		// Skips the keyword, which the code takes as 9 bytes long, then bytes up to 0x20, and
		// collects the following run of bytes above 0x20; a non-numeric token makes parseLong
		// throw NumberFormatException.
		int pos = last + 9;
		while (pos < buf.length && buf[pos] < 0x21) pos++;
		StringBuilder sb = new StringBuilder(32);
		while (pos < buf.length && buf[pos] > 0x20) sb.append((char) buf[pos++]);
		return Long.parseLong(sb.toString(), 10);
	}

	/**
	 * Holds the three field widths from the xref stream dictionary and the three values of the
	 * entry most recently decoded by readXrefEntry.
	 */
	private class XrefStreamState {
		public final int typeWidth, field2Width, field3Width;
		public int type, field2, field3;

		public XrefStreamState(int typewidth, int field2width, int field3width) {
			typeWidth = typewidth;
			field2Width = field2width;
			field3Width = field3width;
		}
	}

	/**
	 * Fills s with one entry and returns 1, or -1 when the stream ends. A type width of 0 defaults
	 * the type to 1 and a third-field width of 0 defaults that field to 0, but a second-field
	 * width of 0 has no default and throws.
	 */
	private int readXrefEntry(InputStream in, XrefStreamState s) throws IOException {
		if (s.typeWidth == 0) {
			s.type = 1;
		} else {
			s.type = readXrefField(in, s.typeWidth);
			if (s.type == -1) return -1;
		}
		if (s.field2Width == 0)
			throw new FaultyPDFException("No default value available for cross reference stream entry #2 (" + name + ')');
		else {
			s.field2 = readXrefField(in, s.field2Width);
			if (s.field2 == -1) return -1;
		}
		if (s.field3Width == 0) {
			s.field3 = 0;
		} else {
			s.field3 = readXrefField(in, s.field3Width);
			if (s.field3 == -1) return -1;
		}
		return 1;
	}

	/**
	 * Decodes a big-endian unsigned field of 1 to 4 bytes: width 2 with bytes 0x01 0x2C gives
	 * 1*256 + 44 = 300; other widths throw.
	 */
	private int readXrefField(InputStream _in, int width) throws IOException {
		int in = _in.read();
		if (in == -1) return -1;
		switch (width) {
		case 1 :
			return (0xFF & in);
		case 2 :
			return (0xFF & in) * 0x100 + (0xFF & _in.read());
		case 3 :
			return (0xFF & in) * 0x10000 + (0xFF & _in.read()) * 0x100 + (0xFF & _in.read());
		case 4 :
			return (0xFF & in) * 0x1000000 + (0xFF & _in.read()) * 0x10000 + (0xFF & _in.read())
					* 0x100 + (0xFF & _in.read());
		default :
			throw new FaultyPDFException("Invalid code length found in cross reference stream [" + width + "] (" + name
					+ ')');
		}
	}

	/**
	 * Decodes one cross-reference stream and then follows its /Prev chain. It returns {root ref,
	 * trailer dictionary}, taking the root from an older section only when this one has none.
	 */
	private Object[] readXrefStream(long off, ArrayList oRefList) throws IOException {
		xrefOffsetsRead.add(Long.valueOf(off));
		if (!seekTo(off, true, true, objectReader))
			throw new IOException(
					"Illegal offset encountered while attempting to find object cross-reference object [" + off + "] ("
							+ name + ')');
		PdfObject xrefStream;
		resetBuffer();
		try {
			xrefStream = objectReader.readObject(null, ContentStreamProcessor.FLAG_PARSE_BODY, buffer);
		} catch (IOException e) {
			throw new FaultyPDFException("Could not load initial cross reference at offset [" + off + "] (" + name + ')');
		}
		// A non-/XRef type throws; a missing /Type makes the equals call throw
		// NullPointerException.
		if (!xrefStream.get("/Type").equals("/XRef"))
			throw new FaultyPDFException("Initial cross reference object, located at offset [" + off
					+ "], has unexpected type [" + xrefStream.get("/Type") + "] (" + name + ')');
		// The first three entries of this list give the byte widths of the type, second and third
		// fields.
		List widths = (List) xrefStream.get("");
		XrefStreamState state = new XrefStreamState(((Integer) widths.get(0)).intValue(), ((Integer) widths
				.get(1)).intValue(), ((Integer) widths.get(2)).intValue());
		Number totalEntries = (Number) xrefStream.get("/Size");
		// Without /Index the whole range 0 to /Size-1 is read; /Index [0 5 10 3] reads objects 0
		// to 4 and then 10 to 12.
		java.util.List indexSpecs = (java.util.List) xrefStream.get("/Index");
		int[] indexSpecArr;
		if (indexSpecs == null) {
			indexSpecArr = new int[] { 0, totalEntries.intValue() };
		} else {
			indexSpecArr = new int[indexSpecs.size()];
			Integer tmp;
			for (int i = 0, x = indexSpecs.size(); i < x; i++) {
				tmp = (Integer) indexSpecs.get(i);
				indexSpecArr[i] = tmp.intValue();
			}
		}
		// The raw stream bytes collected in the shared buffer are run through PredictorInputStream
		// using the parameters of the xref stream's dictionary.
		InputStream xrefStm = PredictorInputStream.decode(
				new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.size()),
				xrefStream);
		int objNum;
		for (int i = 0, x = indexSpecArr.length; i < x; i += 2) {
			objNum = indexSpecArr[i];
			for (int j = 0, y = indexSpecArr[i + 1]; j < y; j++) {
				if (readXrefEntry(xrefStm, state) == -1) break;
				// Type 0 entries are skipped, type 1 gives a byte offset (second field) and
				// generation (third field), type 2 gives an object stream number and index with
				// generation 0; unknown types are skipped but still consume an object number.
				switch (state.type) {
				case 0 :
					objNum++;
					continue;
				case 1 :
					ObjectRef objRef = new ObjectRef(objNum++, state.field3);
					// The newest section is read first, so an entry already present overrides the
					// same object in older /Prev sections.
					if (!objectLocators.containsKey(objRef))
						objectLocators.put(objRef, new ObjectLocator(state.field2));
					continue;
				case 2 :
					objRef = new ObjectRef(objNum++, 0);
					if (!objectLocators.containsKey(objRef))
						objectLocators.put(objRef, new ObjectStreamLocator(state.field2, state.field3));
					continue;
				default :
					if (debugEnabled) LOG.debug("Encountered invalid cross reference entry type [" + state.type
							+ "] in cross ref obj [" + xrefStream.toRefString() + "] (" + name + ')');
					objNum++;
					continue;
				}
			}
		}
		// The /Info ref, possibly null, is collected for loadAttributes before older sections are
		// read, keeping the list newest first.
		oRefList.add(xrefStream.get("/Info"));
		Object[] refs = new Object[] { xrefStream.get("/Root"), xrefStream.getDictionary() };
		Number prevXRef = (Number) xrefStream.get("/Prev");
		// An offset already in xrefOffsetsRead ends the chain, which stops cyclic /Prev links.
		if (prevXRef != null && xrefOffsetsRead.contains(Long.valueOf(prevXRef.longValue()))) {
			if (debugEnabled) LOG.debug("Previous cross reference object offset already read: " + prevXRef + " (" + name
					+ ')');
		} else if (prevXRef != null) {
			if (debugEnabled) LOG.debug("Found previous cross reference object offset: " + prevXRef + " (" + name
					+ ')');
			if (refs[0] == null)
				refs = readXrefStream(prevXRef.longValue(), oRefList);
			else
				readXrefStream(prevXRef.longValue(), oRefList);
		} else {
			if (debugEnabled)
				LOG.debug("No previous cross reference object offset found, ending xref loading process (" + name + ')');
		}
		return refs;
	}

	/**
	 * Reads a classic table and its trailer, or falls into the whole-file repair scan when the
	 * offset does not hold "xref". checkPrev lets reading go on from the current position even
	 * when the seek fails.
	 */
	private Object[] readXrefTable(long off, ArrayList oRefList, boolean checkPrev) throws IOException {
		xrefOffsetsRead.add(Long.valueOf(off));
		// When the seek fails, the character read below comes from wherever the input was last
		// left, and unless those bytes spell "xref" the repair branch runs.
		boolean contTableLoad = seekTo(off, false, true, objectReader) || checkPrev;
		if (!contTableLoad) {
			if (off >= 0 && off < fileSize)
				throw new FaultyPDFException(
						"Illegal offset encountered while attempting to find object cross-reference table [" + off
								+ "] (" + name + ')');
			else
				return new Object[2];
		}
		char c = 0;
		if (contTableLoad) {
			do {
				c = (char) input.read();
			} while (Character.isWhitespace(c));
		}
		Map obj;
		boolean tableLoadSuccessful;
		// The first non-whitespace byte is already in c; the next three bytes must complete
		// "xref".
		if (c == 'x' && input.read() == 'r' && input.read() == 'e' && input.read() == 'f') {
			tableLoadSuccessful = true;
			try {
				objectReader.readObjectOffsets(objectLocators);
				obj = objectReader.readTrailer();
			} catch (Throwable e) {
				if (debugEnabled) LOG.debug("Parsing error: ", e);
				throw new FaultyPDFException("Could not parse PDF file: pdf xref table not readable ("
						+ name + ')');
			}
		} else {
			tableLoadSuccessful = false;
			rebuildXref();
			seekTo(0, false, true, objectReader);
			ArrayList trailers = new ArrayList();
			try {
				while (objectReader.seekSequence(PdfTokens.TRAILER))
					try {
						trailers.add(objectReader.readTrailer());
					} catch (Throwable e) {
						if (debugEnabled) LOG.debug("Parsing error: ", e);
						throw new FaultyPDFException("Could not parse PDF file: pdf trailer not readable; "
								+ "set log level to DEBUG for details (" + name + ')');
					}
			} catch (IOException e) {
				if (!(e instanceof EOFException)) throw e;
			}
			if (trailers.isEmpty()) throw new FaultyPDFException("Could not find trailer entry while repairing ("
					+ name + ')');
			obj = null;
			// The last trailer that has /Root wins, which in a file with incremental updates is
			// the newest one.
			for (Object _trm : trailers) {
				Map trailerMap = (Map) _trm;
				if (trailerMap.containsKey("/Root")) obj = trailerMap;
			}
			if (obj == null) throw new FaultyPDFException("Could not find trailer entry while repairing (" + name
					+ ')');
		}
		oRefList.add(obj.get("/Info"));
		Object[] ret = new Object[] { obj.get("/Root"), obj };
		// /Prev is followed only after a real table; older tables are read with checkPrev false
		// just to merge their entries, unless this trailer had no /Root.
		if (tableLoadSuccessful) {
			Number prevXRef = (Number) obj.get("/Prev");
			if (prevXRef != null && xrefOffsetsRead.contains(Long.valueOf(prevXRef.longValue()))) {
				if (debugEnabled) LOG.debug("Previous xref offset already read: " + prevXRef + " (" + name + ')');
			} else if (prevXRef != null) {
				if (debugEnabled) LOG.debug("Found previous xref offset: " + prevXRef + " (" + name + ')');
				if (ret[0] == null) {
					ret = readXrefTable(prevXRef.longValue(), oRefList, true);
				} else {
					readXrefTable(prevXRef.longValue(), oRefList, false);
				}
			} else {
				if (debugEnabled) LOG.debug("No previous xref offset found, ending xref loading process (" + name + ')');
			}
		}
		return ret;
	}

	/**
	 * Drops every direct locator but keeps object-stream locators, then scans the file byte by
	 * byte for "n g obj" and records the offset where the object number starts. A later definition
	 * of the same ref overwrites an earlier one.
	 */
	private void rebuildXref() throws IOException {
		repaired = true;
		for (java.util.Iterator it = objectLocators.values().iterator(); it.hasNext();)
			if (!(it.next() instanceof ObjectStreamLocator)) it.remove();
		long pointer = 0;
		input.seek(pointer);
		int readState = 0;
		int objID = -1, genNum = -1, r;
		int beginObjPointer = -1;
		StringBuilder sb = new StringBuilder(32);
		// readState counts progress: 0 object number, 1 generation, 2 waiting for 'o', 3 'b', 4
		// 'j'. "12 0 obj" at offset 500 records ref 12 0 at 500; '%' comments are skipped to the
		// end of the line and restart the match.
		do {
			r = input.read();
			if (r == '%') {
				do {
					r = input.read();
					pointer++;
				} while (!((r == 0x0A || r == 0x0D) || r == -1));
				readState = 0;
			}
			switch (readState) {
			case 0 :
			case 1 :
				if (r > 0x2f && r < 0x3a) {
					if (readState == 0 && sb.length() == 0) {
						beginObjPointer = (int) pointer;
					}
					sb.append((char) r);
				} else if (Character.isWhitespace((char) r)) {
					if (sb.length() > 0) {
						try {
							if (readState == 0)
								objID = Integer.parseInt(sb.toString());
							else
								genNum = Integer.parseInt(sb.toString());
						} catch (NumberFormatException nfe) {
							// A number too long for int marks both numbers -1 instead of aborting
							// the scan.
							objID = genNum = -1;
						}
						readState++;
					}
					// The digit buffer is cleared after every separator, so only the latest run of
					// digits is parsed.
					sb.delete(0, Integer.MAX_VALUE);
				} else {
					readState = 0;
					sb.delete(0, Integer.MAX_VALUE);
				}
				break;
			case 2 :
				if (r == 0x6f)
					readState++;
				else if (!Character.isWhitespace((char) r))
					readState = 0;
				break;
			case 3 :
				if (r == 0x62)
					readState++;
				else
					readState = 0;
				break;
			case 4 :
				if (r == 0x6a) {
					objectLocators.put(new ObjectRef(objID, genNum), new ObjectLocator(beginObjPointer));
				}
				readState = 0;
				break;
			}
		} while (pointer++ < fileSize);
	}

	/**
	 * Keeps the trailer's file ID list only when it has exactly two elements, and configures
	 * decryption from /Encrypt once, using the user password; skip mode is restored in finally
	 * even when setup throws.
	 */
	private final void loadTrailer(Map trailerMap) throws IOException {
		try {
			objectReader.setSkipMode(true);
			Object fID = resolveObject(trailerMap.get(""));
			if (fID != null) {
				if (fID instanceof List) {
					List l = (List) fID;
					if (l.size() == 2) {
						fileIds = new String[] { (String) l.get(0), (String) l.get(1) };
					} else if (debugEnabled) {
						LOG.debug("PDF file ID array is wrong size [" + l.size() + "] (" + name + ')');
					}
				} else if (debugEnabled) {
					LOG.debug("PDF file ID is unexpected type [" + fID.getClass().getName() + "] (" + name + ')');
				}
			}
			if (trailerMap == null) return;
			ObjectRef crypt = (ObjectRef) trailerMap.get("/Encrypt");
			// Encryption is configured only once, so older trailers read afterwards cannot replace
			// it.
			if (crypt != null && encryptionInfo == null) {
				if (debugEnabled) LOG.debug("Attempting to configure decryption using /Encrypt object at ["
						+ crypt + "] (" + name + ')');
				PdfObject encryptDict;
				try {
					encryptDict = loadObject(crypt, false);
				} catch (Throwable e) {
					if (debugEnabled) LOG.debug("Parsing error: ", e);
					throw new EncryptedPDFException("Could not read encryption parameters"
							, EncryptedPDFException.ErrorType.Syntax);
				}
				EncryptionParser ePar = new EncryptionParser(name);
				ePar.parse(encryptDict, userPassword, this);
				encryptionInfo = ePar.getEncryptionInfo();
			}
		} finally {
			objectReader.setSkipMode(false);
		}
	}

	@Override
	public Form getFormData() throws IOException {
		License.requireFeature(PDF.Feature.Forms);
		Object afd = catalog.get("/AcroForm");
		if (afd == null) return null;
		Map afdMap;
		if (afd instanceof Map)
			afdMap = (Map) afd;
		else if (afd instanceof ObjectRef) {
			PdfObject formDataObj = loadObject((ObjectRef) afd, false);
			if (formDataObj == null)
				throw new IOException("Failed to load top-level form data object at ["
						+ afd + "], could not retrieve form data (" + name + ')');
			afdMap = formDataObj.getDictionary();
		} else
			throw new FaultyPDFException("Cannot load PDF form data; invalid data type ["
					+ afd.getClass().getName() + "] mapped to " + "/AcroForm" + " entry in PDF document catalog ("
					+ name + ')');
		return new com.jallavan.pdf.forms.AcroFormImpl(afdMap, this);
	}

	/**
	 * The flag is set before loading, so a failure part-way is not retried on later calls.
	 */
	private void loadNames() throws IOException {
		if (namesLoaded) return;
		namesLoaded = true;
		Object names = catalog.get("/Names");
		if (names != null) {
			Map map = null;
			if (names instanceof Map)
				map = (Map) names;
			else if (names instanceof ObjectRef) {
				PdfObject po = loadObject((ObjectRef) names, false);
				if (po != null)
					map = po.getDictionary();
				else {
					LOG.warn("Could not load /Names object for reference " +
								((ObjectRef) names).toRefString() + " (" + name + ')');
				}
			} else {
				LOG
						.error("Invalid object type " + names.getClass()
								+ " for " + "/Names"
								+ " in document catalog (" + name + ')');
				return;
			}
			if (map != null) {
				// Both name trees are read from the /Names dictionary; readNameTree returns empty
				// maps when the trees are missing.
				namedDests = readNameTree(map.get("/Dests"));
				embeddedFileMap = readNameTree(map.get("/EmbeddedFiles"));
			}
		}
		// Falls back to the catalog's /Dests dictionary when the name tree gave nothing; a
		// referenced dictionary is copied into a new HashMap.
		if (namedDests == null || namedDests.size() == 0) {
			Object dests = catalog.get("/Dests");
			if (dests != null) {
				if (dests instanceof Map) namedDests = (Map) dests;
				else if (dests instanceof ObjectRef) {
					PdfObject po = loadObject((ObjectRef) dests, false);
					if (po != null) namedDests = new HashMap(po.getDictionary());
				}
			}
		}
	}

	@Override
	public java.util.List<EmbeddedFile> getEmbeddedFiles() throws IOException {
		loadNames();
		ArrayList ret = new ArrayList();
		if (embeddedFileMap != null) {
			for (Object oEf : embeddedFileMap.values()) {
				Map ef = resolveMap(oEf);
				ret.add(new EmbeddedFile(ef, this));
			}
		}
		return ret;
	}

	@Override
	public java.util.List<EmbeddedFile> getAllEmbeddedFiles() throws IOException {
		java.util.List<EmbeddedFile> files = getEmbeddedFiles();
		for (int i = 0, x = getPageCnt(); i < x; i++) {
			for (Annotation a : getAnnotations(i)) {
				if (a instanceof FileAttachmentAnnotation) {
					EmbeddedFile ef = ((FileAttachmentAnnotation) a).getAttachment();
					if (ef != null) files.add(ef);
				}
			}
		}
		return files;
	}
	
	@Override
	public Bookmark getBookmarks() throws IOException {
		if (bookmarks == null) {
			loadNames();
			bookmarks = Bookmark.create(catalog.get("/Outlines"), this);
		}
		return bookmarks;
	}

	/**
	 * Returns the first page whose /Annots list contains oRef, built without reading its content,
	 * or null when no page records annotations.
	 */
	public BasePage findPageForAnnotation(ObjectRef oRef) throws IOException {
		if (pageAnnots == null) return null;
		for (int i = 0, x = getPageCnt(); i < x; i++) {
			Object annots = pageAnnots.get(new Integer(i));
			if (annots != null) {
				annots = resolveObject(annots);
				if (annots != null && (annots instanceof List)) {
					if (((List) annots).contains(oRef))
						return loadPageAt(i);
				} else if (debugEnabled) LOG.debug("Invalid /Annots value associated with page " + i + " (" + getName() + ")");
			}
		}
		return null;
	}

	@Override
	public java.util.List<Annotation> getAnnotations(int pageNum) throws IOException {
		if (pageAnnots == null) return new ArrayList<Annotation>(0);
		Object annots = pageAnnots.get(new Integer(pageNum));
		if (annots == null) {
			return new ArrayList<Annotation>(0);
		} else {
			loadNames();
			ArrayList ret = new ArrayList();
			com.jallavan.pdf.annot.AnnotationLoader.load(annots, pageNum, this, ret);
			return ret;
		}
	}

	@Override
	public java.util.List getAllAnnotations() throws IOException {
		ArrayList ret = new ArrayList();
		getAllAnnotations(ret);
		return ret;
	}

	@Override
	public int getAllAnnotations(java.util.List accumulator) throws IOException {
		if (pageAnnots == null) return 0;
		loadNames();
		int cnt = 0;
		for (Object k : pageAnnots.keySet()) {
			int page = ((Integer) k).intValue();
			Object annots = pageAnnots.get(k);
			cnt += com.jallavan.pdf.annot.AnnotationLoader.load(annots, page, this, accumulator);
		}
		return cnt;
	}

	@Override
	public PDFVersion getPDFVersion() throws IOException {
		Object catalogVer = catalog.get("/Version");
		if (catalogVer != null && (catalogVer instanceof String)) {
			String v = (String) catalogVer;
			if (v.startsWith("/")) {
				PDFVersion ver = PDFVersion.fromString(v.substring(1));
				if (ver != PDFVersion.V_OTHER)
					return ver;
			}
		}
		input.seek(0);
		String c;
		try {
			do {
				c = ContentStreamProcessor.readComment(input).trim();
			} while (!c.startsWith(""));
			return PDFVersion.fromString(c.substring(5));
		} catch (IOException e) {
			LOG.error("No PDF comment present at offset 0, could not determine PDF spec version ("
					+ name + ')', e);
			return PDFVersion.V_OTHER;
		}
	}

	@Override
	public EncryptionInfo getEncryptionInfo() {
		return encryptionInfo;
	}

	@Override
	public byte[] getXmlMetadata() throws IOException {
		if (metadataRef == null) return null;
		if (closed) throw new IOException(
				"Cannot retrieve XML metadata after PDFxStream Document instance has been closed ("
				+ name + ')');
		resetBuffer();
		readObjectBuffered(metadataRef, true, buffer);
		return buffer.toByteArray();
	}

	@Override
	public Object getAttribute(String s) throws IOException {
		if (attributes == null) loadAttributes(attributeRefs);
		return attributes.get(s);
	}

	@Override
	public Set<String> getAttributeKeys() throws IOException {
		if (attributes == null) loadAttributes(attributeRefs);
		// Returns the live key set of the attribute map, unlike getAttributeMap, which returns a
		// copy.
		return attributes.keySet();
	}

	@Override
	public Map<String, Object> getAttributeMap() throws IOException {
		if (attributes == null) loadAttributes(attributeRefs);
		return new HashMap<String, Object>(attributes);
	}

	/**
	 * Keeps the first value stored for a key; since /Info refs are listed newest first, the newest
	 * section's value wins.
	 */
	private void putAttribute(String k, Object v) {
		if (!attributes.containsKey(k)) {
			attributes.put(k, v);
		}
	}

	/**
	 * Each key loses its first character, so "/Title" becomes "Title", and values are resolved
	 * deeply; null refs, missing objects and non-string keys are skipped.
	 */
	private void loadAttributes(java.util.List oRefList) throws IOException {
		attributes = new HashMap<String, Object>();
		for (Object o : oRefList) {
			if (o != null && (o instanceof ObjectRef)) {
				PdfObject attrObj = loadObject(((ObjectRef) o), false);
				if (attrObj == null || attrObj.getDictionary() == null) {
					if (debugEnabled) LOG.debug("Attribute object or its dictionary was null for object ["
							+ o + "] (" + name + ')');
					continue;
				}
				for (Object ok : attrObj.getDictionary().keySet()) {
					if (ok instanceof String) {
						putAttribute(((String) ok).substring(1)
								, resolveDeep(attrObj.get(ok)));
					} else if (debugEnabled) {
						LOG.debug("Non-string key in new attribute map: " +
								ok.getClass().getName() + ", " + ok + " (" + name + ')');
					}
				}
			} else {
				if (debugEnabled) LOG.debug("Null or non-PDFObjRef object in attribute object refs list: " + o);
			}
		}
	}

	/**
	 * Depth-first walk that appends leaf pages in tree order. pageIdx is shared across recursion
	 * so numbering continues between subtrees, and intermediate nodes have their resources loaded
	 * into their own scope. A root with no /Kids is itself the only page.
	 */
	private void walkPageTree(PdfObject pageRoot, ObjectRef ref,
			AtomicInteger pageIdx) throws IOException {
		Object pgKids = resolveObject(pageRoot.get("/Kids"));
		if (pgKids != null) {
			if (debugEnabled) LOG.debug("Found child pages(" + name + "), rooted at obj(" + pageRoot.getObjNum() + ','
					+ pageRoot.getGenNum() + ")");
			loadResources(pageRoot);
			List pageKids = (List) pgKids;
			PdfObject c;
			ObjectRef oRef;
			for (int i = 0, x = pageKids.size(); i < x; i++) {
				oRef = (ObjectRef) pageKids.get(i);
				c = loadObject(oRef, false);
				// A child that cannot be loaded is skipped without taking a page number, so later
				// pages shift down by one.
				if (c == null) {
					LOG.warn("Could not load page tree node object [" + pageKids.get(i) + "], some text may be compromised (" + name + ')');
				} else {
					pageRoot.addChild(c);
					c.setScope(new ResourceScope(pageRoot.getScope()));
					if (debugEnabled) LOG.debug("Adding page tree node [" + c.toRefString() + "] to parent ["
							+ pageRoot.toRefString() + ']');
					if (c.hasKey("/Kids"))
						walkPageTree(c, oRef, pageIdx);
					else
						pages.add(createPageInfo(c, pageIdx.getAndIncrement(), oRef));
				}
			}
		} else {
			pages.add(createPageInfo(pageRoot, pageIdx.getAndIncrement(), ref));
		}
	}

	/**
	 * Looks up the page number recorded by createPageInfo for that exact ref, or -1.
	 */
	public int pageIndexOf(ObjectRef oRef) {
		Integer pageNum = (Integer) pageIndexByRef.get(oRef);
		return (pageNum == null) ? -1 : pageNum.intValue();
	}

	/**
	 * The name parameter shadows the document name field, so this.name is used in messages. The
	 * entry may be a reference, a dictionary or an array.
	 */
	public java.util.List getDestination(String name) throws IOException {
		loadNames();
		Object d = namedDests == null ? null : namedDests.get(name);
		java.util.List wrapper = null;
		if (d == null) {
			if (debugEnabled)
				LOG.debug("No destination known for name [" + name + "] (" + this.name + ')');
			return null;
		} else if (d instanceof ObjectRef) {
			PdfObject p = loadObject((ObjectRef) d, true);
			Object oArr = p.getValue();
			if (oArr != null && oArr instanceof java.util.List)
				wrapper = (java.util.List) oArr;
			else {
				oArr = p.get("");
				if (oArr != null && oArr instanceof java.util.List)
					wrapper = (java.util.List) oArr;
			}
		} else if (d instanceof Map) {
			Object oArr = ((Map) d).get("");
			if (oArr != null && oArr instanceof java.util.List)
				wrapper = (java.util.List) oArr;
		} else if (d instanceof List)
			wrapper = (java.util.List) d;
		else
			LOG.error("Invalid destination object type [" + d.getClass()
					+ "] mapped to name [" + name + "] (" + this.name
					+ ')');
		// Only a non-empty list whose first element is a page reference is returned; every other
		// result becomes null.
		return (wrapper == null || wrapper.size() <= 0 || !(wrapper.get(0) instanceof ObjectRef)) ? null
				: wrapper;
	}

	/**
	 * Needs at least four numeric entries, taken in the stored order; shorter or null lists give
	 * null, and non-numbers throw ClassCastException.
	 */
	private Rectangle toRectangle(java.util.List mb) {
		if (mb != null && mb.size() >= 4) {
			return new Rectangle(((Number) mb.get(0)).floatValue(), ((Number) mb.get(1)).floatValue(),
					((Number) mb.get(2)).floatValue(), ((Number) mb.get(3)).floatValue());
		}
		return null;
	}

	/**
	 * Records the ref to page-number mapping and any /Annots value, and reads the inherited
	 * /MediaBox and /CropBox; a failing media box falls back to a fixed default rectangle, and a
	 * missing crop box reuses the media box.
	 */
	private PageInfo createPageInfo(PdfObject pageObj, int pg, ObjectRef oRef) throws IOException {
		Integer pgNum = new Integer(pg);
		pageIndexByRef.put(oRef, pgNum);
		PageSource rotator = PageSource.create(pageObj, this);
		Rectangle b;
		try {
			b = toRectangle((java.util.List) resolveObject(pageObj.getInherited("/MediaBox")));
		} catch (Exception e) {
			if (debugEnabled) LOG.debug("Error encountered accessing mediabox data for page ["
					+ pageObj.toRefString() + "], guessing at defaults (" + name + ')');
			b = new Rectangle(0f, 0f, 612, 792);
		}
		Rectangle crop = toRectangle((java.util.List) resolveObject(pageObj.getInherited("/CropBox")));
		if (crop == null) crop = b;
		Object annots = pageObj.get("/Annots");
		if (annots != null) {
			if (pageAnnots == null) pageAnnots = new HashMap();
			pageAnnots.put(pgNum, annots);
		}
		return new PageInfo(b, pg, crop, rotator, pageObj);
	}

	/**
	 * Linear scan comparing object and generation numbers of each page node; -1 when none match.
	 */
	public int findPageNumber(ObjectRef oref) {
		for (PageInfo p : pages) {
			if (oref.getObjNum() == p.node.getObjNum() && oref.getGenNum() == p.node.getGenNum()) return p.pageNumber;
		}
		return -1;
	}

	/**
	 * Immutable record of one page's geometry, number, page source and page tree node, from which
	 * buildPage makes fresh page objects.
	 */
	public static class PageInfo {

		public final Region bounds;
		public final int pageNumber;
		public final Region cropBox;
		public final PageSource resources;
		public final PdfObject node;

		public PageInfo(Region b, int page, Region crop, PageSource r,
				PdfObject n) {
			pageNumber = page;
			bounds = b;
			resources = r;
			node = n;
			cropBox = crop;
		}
	}

	private BasePage loadPageAt(int pg) throws IOException {
		return buildPage(pages.get(pg));
	}

	/**
	 * Creates an unparsed page; content is read separately by readPageContent, so callers that
	 * need text call both.
	 */
	public BasePage buildPage(PdfDocument.PageInfo p) throws IOException {
		BasePage n;
		try {
			n = (BasePage) pageClass.newInstance();
		} catch (Throwable e) {
			LOG.error("Could not create new Page instance.  Installed class ["
							+ pageClass.getName() + "] (" + name + ')',
					e);
			throw new IOException("Could not create new Page instance.  Installed class ["
					+ pageClass.getName() + "] (" + name + ')');
		}
		n.setMediaBox(p.bounds);
		n.setPageNumber(p.pageNumber);
		n.setCropBox(p.cropBox);
		n.setLabel(name);
		n.setRotator(p.resources);
		n.setResources(p.node);
		n.setConfig(config);
		n.setDocument(this);
		return n;
	}

	/**
	 * Brackets content reading with beginPage and endPage on objectReader and loads the page's
	 * resources into its scope first. /Contents may be an array, a reference to a stream, or a
	 * reference to an array of streams.
	 */
	public void readPageContent(BasePage page) throws IOException {
		PdfObject pageTreeNode = page.getResources();
		if (debugEnabled) LOG.debug("Reading PDF text from object " + page.getResources().toRefString());
		objectReader.beginPage(page);
		loadResources(pageTreeNode);
		Object cont = pageTreeNode.get("/Contents");
		if (cont == null) LOG.info("Page " + page.getPageNumber() + " has no content (" + name + ')');
		else if (cont instanceof java.util.List) loadContentStreams((java.util.List) cont, pageTreeNode);
		else if (cont instanceof ObjectRef) {
			if (debugEnabled) LOG.debug("Outputting content referred to by: " + cont);
			PdfObject contObj = loadObject((ObjectRef) cont, true);
			if (contObj != null) {
				if (contObj.getValue() != null && contObj.getValue() instanceof java.util.List) {
					loadContentStreams((java.util.List) contObj.getValue(), contObj);
				}
			} else
				throw new IOException("Could not load content of object [" + cont + "] (" + name + ')');
		} else
			throw new FaultyPDFException("Object in /Page node's /Contents entry is of invalid type ["
					+ cont.getClass().getName() + "] (" + name + ')');
		objectReader.endPage(page);
	}

	private void pipePage(BasePage p, OutputHandler sink) throws IOException {
		readPageContent(p);
		p.pipe(sink);
	}

	/**
	 * Moves to the next queued /Contents stream: non-reference entries are skipped, and true means
	 * the reader is positioned on the next one. An IOException clears the queue and cancels the
	 * rest of the page, and the finally step drops an emptied queue.
	 */
	boolean loadNextContent() throws IOException {
		if (pendingContent != null) {
			loadingContent = true;
			Object o = null;
			try {
				while (pendingContent.size() > 0) {
					o = pendingContent.remove(0);
					if (o instanceof ObjectRef) {
						locate((ObjectRef) o, false, objectReader);
						pdfParser.skipToEndOfStream();
						return true;
					} else
						continue;
				}
			} catch (IOException e) {
				loadingContent = false;
				pendingContent = null;
				String ref = o == null ? "null" : ((ObjectRef) o).toRefString();
				LOG.error("Could not queue up next object in content object array [" + ref
						+ "], cancelling page's content load (" + getName() + ")");

				throw e;
			} finally {
				if (pendingContent != null && pendingContent.size() == 0) pendingContent = null;
			}
		}
		loadingContent = false;
		return false;
	}

	/**
	 * A single stream is loaded directly. With several, the list is copied into pendingContent and
	 * only the first reference is loaded; the rest are taken later through loadNextContent.
	 */
	private final void loadContentStreams(java.util.List contObj, PdfObject cont) throws IOException {
		if (debugEnabled)
			LOG.debug("Concatenating streams from " + contObj + " rooted at " + cont.toRefString() + " (" + name + ')');
		if (contObj.size() == 1) {
			if (contObj.get(0) instanceof ObjectRef) {
				if (loadObject((ObjectRef) contObj.get(0), true) == null) {
					LOG.warn("Could not load content of object [" + contObj.get(0) + "] (" + name + ')');
				}
			} else {
				LOG.warn("Invalid content type [" + contObj.get(0).getClass() + "] found as child of [" + cont.toRefString()
						+ "], value [" + contObj.get(0) + "] (" + name + ')');
			}
		} else if (contObj.size() > 0) {
			pendingContent = new ArrayList(contObj);
			Object c;
			while (pendingContent.size() > 0) {
				c = pendingContent.remove(0);
				if (c instanceof ObjectRef) {
					loadObject((ObjectRef) c, true);
					loadingContent = false;
					return;
				}
			}
		}
	}

	/**
	 * Creates the buffer with 1024 bytes of initial capacity on first use, and afterwards only
	 * resets it, so the same buffer object is reused for every read.
	 */
	private final void resetBuffer() {
		if (buffer == null)
			buffer = new com.jallavan.pdf.util.ExposedByteArrayOutputStream(1024);
		else
			buffer.reset();
	}

	/**
	 * Uses the inherited /Resources entry, direct or indirect, and loads its fonts, XObjects and
	 * color spaces into node's scope in that order; a missing or unreadable dictionary returns
	 * without touching the scope.
	 */
	void loadResources(PdfObject node) throws IOException {
		Object fd = node.getInherited("/Resources");
		if (fd == null) {
			if (debugEnabled) LOG.debug("No /Resources entry in pageTreeNode " + node.toRefString()
					+ ", couldn't build font(s) for page.");
			return;
		}
		Map fonts = null;
		if (fd instanceof Map)
			fonts = (Map) fd;
		else if (fd instanceof ObjectRef) {
			PdfObject fdObj = loadObject((ObjectRef) fd, false);
			if (fdObj == null) {
				if (debugEnabled) LOG.debug("Object [" + fd + "] referenced by " + "/Resources"
						+ " entry in [" + node.toRefString() + "] could not be loaded (" + name + ')');
				return;
			}
			fonts = fdObj.getDictionary();
		} else {
			LOG.info("Unknown resources type found in object [" + node.toRefString() + "], cannot build fonts or other resources.");
			return;
		}
		loadFonts(node, fonts);
		loadXObjects(node, fonts);
		loadColorSpaces(node, fonts);
	}

	/**
	 * pages holds the resources dictionary. A name value takes its component count from
	 * PdfTokens.COMPONENT_COUNTS. For /ICCBased the count is read from the ICC stream dictionary
	 * and a missing /Alternate is chosen from it, for example 3 giving /DeviceRGB. Other arrays
	 * use the count table or 0.
	 */
	private void loadColorSpaces(PdfObject node, Map pages) throws IOException {
		Map spaceMap = resolveMap(pages.get("/ColorSpace"));
		if (spaceMap == null) return;
		ResourceScope scope = node.getScope();
		for (Object o : spaceMap.entrySet()) {
			Map.Entry space = (Map.Entry) o;
			Object val  = resolveObject(space.getValue());
			if (val instanceof String) {
				scope.putColorSpace((String) space.getKey(), new ColorSpace2((String) space.getKey(),
						 (String) val, (String)  val, PdfTokens.COMPONENT_COUNTS.get(val).intValue()));
			} else if (val instanceof List) {
				String type = (String) (((List) val).get(0));
				if (type.equals("/ICCBased")) {
					Map icc = resolveMap(((List) val).get(1));
					int deviceCompName = ((Integer) icc.get("")).intValue();
					String alternate = (String) icc.get("/Alternate");
					if (alternate == null) switch (deviceCompName) {
						case 1 : alternate = "/DeviceGray"; break;
						case 3 : alternate = "/DeviceRGB"; break;
						case 4 : alternate = "/DeviceCMYK"; break;
						default : alternate = null;
					}
					scope.putColorSpace((String) space.getKey(), new ColorSpace2((String) space.getKey(), "/ICCBased"
							, alternate, deviceCompName));
				} else {
					Integer comps = (Integer) PdfTokens.COMPONENT_COUNTS.get(type);
					scope.putColorSpace((String) space.getKey(), new ColorSpace2((String) space.getKey(), type, null
							, comps == null ? 0 : comps.intValue()));
				}
			}
		}

	}
	
	/**
	 * fonts holds the resources dictionary. Each referenced XObject is cached by ref with its
	 * stream bytes copied out of the shared buffer; form XObjects get a child scope and have their
	 * own resources loaded recursively, only on first load.
	 */
	private void loadXObjects(PdfObject node, Map fonts) throws IOException {
		Map xobjs = resolveMap(fonts.get("/XObject"));
		if (xobjs == null) return;
		ResourceScope scope = node.getScope();
		for (Object k : xobjs.keySet()) {
			Object oRef = xobjs.get(k);
			if (!(oRef instanceof ObjectRef)) {
				if (debugEnabled) LOG.debug("Could not load XObject named [" + k + "] rooted at object [" + node
						+ "]; ref object of wrong type [" + oRef.getClass().getName() + "] (" + name + ')');
				continue;
			}
			Object cache = resourceCache.get(oRef);
			PdfObject pdfObj;
			// A cached value that is not a PdfObject, such as a FontMapping stored under the same
			// ref, is replaced by a fresh load.
			if (cache == null || !(cache instanceof PdfObject)) {
				resetBuffer();
				pdfObj = readObjectBuffered(((ObjectRef) oRef), true,
					buffer);
				if (pdfObj == null) continue;
				if (buffer.size() > 0) pdfObj.setStreamBytes(buffer.toByteArray());
				resourceCache.put(oRef, pdfObj);
				if (pdfObj.isForm()) {
					pdfObj.setScope(new ResourceScope(scope));
					loadResources(pdfObj);
				}
			} else {
				pdfObj = (PdfObject) cache;
			}
			scope.putXObject(String.valueOf(k), pdfObj);
		}
	}
	
	/**
	 * Direct font dictionaries are built every time, while referenced fonts are cached by ref; a
	 * null mapping is not cached, so a failing font is rebuilt on each request.
	 */
	public FontMapping loadFont(String fontName, Object fontObj) throws IOException {
		if (fontObj instanceof Map) {
			return buildFont(fontName, fontObj);
		} else {
			ObjectRef fontRef = (ObjectRef) fontObj;
			Object o = resourceCache.get(fontRef);
			if (o != null && (o instanceof FontMapping)) return (FontMapping) o;
			if (debugEnabled) LOG.debug("Attempting to build font mapping named (" + fontName + ") from obj ("
					+ fontRef + ')');
			FontMapping fm = buildFont(fontName, fontRef);
			if (fm != null)
				resourceCache.put(fontRef, fm);
			else {
				LOG.warn("Could not load font " + fontName + " from " + fontRef.toRefString() + " (" + getName() + ")");
			}
			return fm;
		}
	}

	/**
	 * Every entry of the font dictionary is stored in node's scope under its resource name,
	 * including null mappings for fonts that could not be built.
	 */
	private void loadFonts(PdfObject node, Map fonts) throws IOException {
		Object fd = fonts.get("/Font");
		if (fd == null) {
			if (debugEnabled)
				LOG.debug("No /Font entry in /Resources dictionary for PDF object [" + node.toRefString()
						+ "] couldn't build font(s) (" + name + ')');
			return;
		} else {
			Map fontMap;
			if (fd instanceof Map) {
				fontMap = (Map) fd;
			} else if (fd instanceof ObjectRef) {
				PdfObject fdObj = loadObject((ObjectRef) fd, false);
				if (fdObj == null) {
					if (debugEnabled) LOG.debug("Object [" + fd + "] referenced by /Font entry rooted at ["
							+ node.toRefString() + "] could not be loaded (" + name + ')');
					return;
				} else {
					fontMap = fdObj.getDictionary();
				}
			} else {
				if (debugEnabled) LOG.debug("Invalid object type mapped to /Font entry: " + fd.getClass().getName()
						+ " (" + name + ')');
				return;
			}
			FontMapping fm;
			for (Object fontName : fontMap.keySet()) {
				fm = loadFont((String) fontName, fontMap.get(fontName));
				node.getScope().putFont((String) fontName, fm);
			}
		}
	}

	/**
	 * /MissingWidth is in thousandths, so 500 becomes 0.5. Ascent and descent default to 750 and
	 * 250. A rounded italic angle other than 0 marks the font italic: -12.3 rounds to -12 and is
	 * italic, 0.4 rounds to 0 and is not. Under a further condition it returns the Type 3
	 * placeholder.
	 */
	private FontMapping applyFontDescriptor(Map fontMap, FontMapping fm) throws IOException {
		Object fdOb = fontMap.get("/FontDescriptor");
		if (fdOb != null) {
			Map fontD;
			if (fdOb instanceof ObjectRef)
				fontD = loadObject((ObjectRef) fdOb, false).getDictionary();
			else if (fdOb instanceof Map)
				fontD = (Map) fdOb;
			else {
				LOG.warn("Invalid font descriptor found for font at [" + fm.getEncodingName() + "] (" + name + ')');
				return fm;
			}
			if (fontD != null) {
				Object missingWidth = fontD.get("/MissingWidth");
				if (missingWidth != null) {
					if (missingWidth instanceof Number)
						fm .setEncodingWidth(((Number) missingWidth).floatValue() / 1000f);
					else if (debugEnabled)
						LOG.debug("Invalid missing width metric for font [" + fm.getEncodingName() + "] (" + name
								+ ')');
				}
				try {
					Number hAsc = (Number) fontD.get("/Ascent");
					Number hDesc = (Number) fontD.get("/Descent");
					fm .setDefaultSize((hAsc == null) ? 750f : hAsc.floatValue(),
							(hDesc == null) ? 250f : hDesc.floatValue());
				} catch (Exception e) {
					LOG.warn("Could not set font height metrics for font at [" + fm.getEncodingName() + "] (" + name
							+ ')', e);
					return fm;
				}
				Number italicAngle = (Number) fontD.get("/ItalicAngle");
				if (italicAngle != null && (Math.round(italicAngle.floatValue()) != 0)) {
					fm .setItalic(true);
				}
				if (fontD.get("/FontFile2") != null && fm .getEncoding() instanceof com.jallavan.pdf.font.CMap
						&& fontMap.get("/ToUnicode") == null) {
					if (fontD.get("") != null && fileIds != null && fileIds[0].equals("")) {
						return FontMapping.type3PlaceholderMapping;
					}
				}
			}
		}
		return fm;
	}

	/**
	 * The font is set on objectReader only while the CMap stream is read with inline data, so the
	 * parser feeds that CMap, and it is cleared afterwards so later content is not fed into it.
	 */
	private CMapSource loadCMap(CMapSource map) throws IOException {
		if (debugEnabled) LOG.debug("Loading cmap from [" + map.getRef() + "], referenced by font ["
				+ map.getFontName() + "] (" + name + ')');
		objectReader.setFont(map);
		loadObject(map.getRef(), true);
		objectReader.setFont((CMapSource) null);
		return map;
	}

	/**
	 * A named encoding is looked up in the registry and a referenced one is parsed as a CMap
	 * stream; any other form, or a failed lookup, gives null so the caller falls back to identity.
	 */
	private FontMapping loadEncodingCMap(PdfObject fontObj, String fontName, String fontSubtype) throws IOException {
		Object encoding = fontObj.get("/Encoding");
		com.jallavan.pdf.font.CMap cmap = null;
		if (encoding == null) {
			if (debugEnabled) LOG.debug("No /Encoding entry for font " + fontName + " (" + name + ')');
		} else if (encoding instanceof String) {
			cmap = com.jallavan.pdf.font.CMapRegistry.lookup((String) encoding, true);
			if (cmap == null && debugEnabled) LOG.debug("No predefined cmap available for encoding "
					+ encoding + " [" + fontName + "] (" + name + ')');
		} else if (encoding instanceof ObjectRef) {
			cmap = loadCMap(new CMapSource((ObjectRef) encoding)).getCMap();
		} else if (debugEnabled)
			LOG.debug("/Encoding value of unexpected type for font [" + fontSubtype + "]: "
					+ encoding.getClass()  + " (" + name + ')');
		return cmap == null ? null : new FontMapping(cmap, fontObj, fontName, fontSubtype,
				String.valueOf(fontObj.get("/Subtype")), name);
	}

	/**
	 * Only an indirect /ToUnicode is used; its CMap becomes the fallback encoding of fontMap.
	 */
	private void loadToUnicode(FontMapping fontMap, PdfObject fontObj, String fontSubtype) throws IOException {
		Object toUnicode = fontObj.get("/ToUnicode");
		com.jallavan.pdf.font.CMap cmap = null;
		if (toUnicode instanceof ObjectRef) {
			cmap = loadCMap(new CMapSource((ObjectRef) toUnicode)).getCMap();
		} else {
			if (toUnicode == null) return;
			LOG.debug("/ToUnicode value of unexpected type for font [" + fontSubtype + "]: "
					+ toUnicode.getClass()  + " (" + name + ')');
			return;
		}
		if (cmap == null) return;
		fontMap.setFallbackEncoding(cmap);
	}

	/**
	 * Registry-ordering keys for which buildType0Font looks up a predefined CMap as fallback
	 * encoding when the font's own CMap is not identity.
	 */
	private static final HashSet<String> CID_COLLECTIONS = new HashSet<String>();

	static {
		CID_COLLECTIONS.add("Adobe-GB1");
		CID_COLLECTIONS.add("Adobe-CNS1");
		CID_COLLECTIONS.add("Adobe-Japan1");
		CID_COLLECTIONS.add("Adobe-Korea1");
	}

	/**
	 * Starts from the encoding CMap or an identity mapping, then takes the single descendant font
	 * to set the character collection, fallback encoding, descriptor metrics, default and per-code
	 * widths, and vertical metrics for non-horizontal CMaps. Without exactly one readable
	 * descendant, the mapping is returned as it stands.
	 */
	private FontMapping buildType0Font(PdfObject fontObj, String fontName, String fontSubtype) throws IOException {
		FontMapping fm = loadEncodingCMap(fontObj, fontName, fontSubtype);
		if (fm == null) {
			if (debugEnabled)
				LOG.debug("Type 0 font " + fontSubtype + " cannot be build using cmap, will use default identity encoding. ("
						+ name + ')');
			fm = FontMapping.createIdentity(fontObj, fontSubtype, fontSubtype,
					"/Type0", name);
		}
		Object dfList = (fontObj.get("/DescendantFonts"));
		dfList = resolveObject(dfList);
		Map cidFontDict = null;
		if (dfList instanceof List) {
			List l = (List) dfList;
			if (l.size() == 1) {
				dfList = l.get(0);
				if (dfList instanceof ObjectRef) {
					PdfObject df = loadObject((ObjectRef) dfList, false);
					if (df != null) cidFontDict = df.getDictionary();
				} else if (dfList instanceof Map) {
					cidFontDict = (Map) dfList;
				} else if (debugEnabled)
					LOG.debug("Invalid CID Font object " + fontSubtype + " " + dfList.getClass().getName()
							+ " " + name);
			}
		}
		if (cidFontDict == null) {
			if (debugEnabled)
				LOG.debug("Could not find CID Font object for font [" + fontSubtype + "] (" + name + ')');
			return fm;
		} else {
			Object o;
			Map descendantFontList = null;
			com.jallavan.pdf.font.Encoding enc = fm.getEncoding();
			String sysReg = null;
			String sysOrd = null;
			// Collection and fallback handling apply only when the encoding is a CMap.
			if (enc != null && enc instanceof com.jallavan.pdf.font.CMap) {
				com.jallavan.pdf.font.CMap cmap = (com.jallavan.pdf.font.CMap) enc;
				o = resolveObject(cidFontDict.get("/CIDSystemInfo"));
				if (o == null) {
					Object tmp = cidFontDict.get("/CIDSystemInfo");
					if (tmp instanceof ObjectRef) {
						o = loadObject((ObjectRef) tmp, false).getDictionary();
					}
				}
				if (o != null) {
					if (o instanceof Map) {
						descendantFontList = (Map) o;
						sysReg = (String) resolveObject(descendantFontList.get("/Registry"));
						sysOrd = (String) resolveObject(descendantFontList.get("/Ordering"));
						Number sysSup = (Number) resolveObject(descendantFontList.get("/Supplement"));
						if (sysReg == null || sysOrd == null) {
							if (debugEnabled)
								LOG.debug("Invalid character collection info provided by font [" + fontName + "] (" + name
										+ ')');
						} else {
							com.jallavan.pdf.font.CharacterCollection coll = com.jallavan.pdf.font.CMapRegistry.findCollection(sysReg, sysOrd,
									sysSup);
							if (coll != null) cmap.setCollection(coll);
						}
					} else if (debugEnabled) {
						LOG.debug("Character collection info provided by font [" + fontName
								+ "] of wrong type [" + o.getClass() + "] (" + name
								+ ')');
					}
				} else if (debugEnabled) {
					LOG.debug("No character collection info explicitly provided by font [" + fontName + "] (" + name
							+ ')');
				}
				// An explicit /ToUnicode fallback set earlier takes precedence; otherwise an
				// identity CMap uses the registry and ordering of its system info, and a
				// non-identity CMap only uses one of the keys in CID_COLLECTIONS.
				if (fm.getFallbackEncoding() == null) {
					if (cmap.isIdentity()) {
						if (cidFontDict == null) {
							CMapSource cspecific = cmap.getSource();
							fm.setFallbackEncoding(com.jallavan.pdf.font.CMapRegistry.lookup(
									cspecific.getEntry("/Registry") + "-"
									+ cspecific.getEntry("/Ordering") + "", false));
						} else {
							Map csys = resolveMap(cidFontDict.get("/CIDSystemInfo"));
							fm.setFallbackEncoding(com.jallavan.pdf.font.CMapRegistry.lookup(
									csys.get("/Registry") + "-"
									+ csys.get("/Ordering") + "", false));
						}
					} else if (sysReg != null && sysOrd != null) {
						String key = sysReg + '-' + sysOrd;
						if (CID_COLLECTIONS.contains(key))
							fm.setFallbackEncoding(com.jallavan.pdf.font.CMapRegistry.lookup(key + "", false));
					}
				}
			}
			// The descriptor comes from the descendant font, which is why buildFont skips
			// applyFontDescriptor for Type 0 fonts.
			fm = applyFontDescriptor(cidFontDict, fm);
			o = cidFontDict.get("");
			if (o == null) {
				// A missing or non-numeric default width gives 1; a number is in thousandths, so
				// 1000 gives 1.0.
				fm.setEncodingWidth(1f);
			} else {
				o = resolveObject(o);
				if (o instanceof Number) {
					fm.setEncodingWidth(((Number) o).floatValue() / 1000);
				} else {
					fm.setEncodingWidth(1);
					if (debugEnabled)
						LOG.debug("Unexpected object type encountered for /DW entry on CID font [" + fontName
								+ "]: " + o + " (" + name + ')');
				}
			}
			o = cidFontDict.get("");
			if (o == null) {
				if (debugEnabled) LOG.debug("No characters widths specified for CID font [" + fontName + "] (" + name
						+ ')');
			} else {
				o = resolveObject(o);
				// Two forms are read: "c [w1 w2 ...]" sets consecutive codes, and "first last w"
				// sets a range. [120 [400 500] 200 210 600] sets 120→0.4, 121→0.5 and 200 to
				// 210→0.6; a non-number element stops the loop through ClassCastException and
				// keeps the widths already set.
				if (o instanceof List) {
					List w = (List) o;
					Number firstCode = null;
					Number secondCode = null;
					List codeList;
					try {
						Object cur;
						for (int i = 0, x = w.size(); i < x; i++) {
							cur = w.get(i);
							if (firstCode == null) firstCode = (Number) cur;
							else if (w.get(i) instanceof List) {
								int code = firstCode.intValue();
								codeList = (List) w.get(i);
								for (int j = 0, y = codeList.size(); j < y; j++) {
									fm.setWidth(code++, ((Number) codeList.get(j)).floatValue()
											/ 1000);
								}
								firstCode = null;
							} else {
								if (secondCode == null) secondCode = (Number) cur;
								else {
									float width = ((Number) w.get(i)).floatValue() / 1000;
									for (long startI = firstCode.intValue(), endI = secondCode.intValue();
											startI <= endI;
											startI++) {
										fm.setWidth((int) startI, width);
									}
									firstCode = secondCode = null;
								}
							}
						}
					} catch (ClassCastException e) {
						LOG.warn("Character width data for CID font [" + fontName + "] has illegal data element ("
								+ name + ')', e);
					}
				} else if (debugEnabled) {
					LOG.debug("Unexpected object type encountered for /W entry on CID font [" + fontSubtype + "]: " + o
							+ " (" + name + ')');	
				}
			}
			if (fm.getEncoding() instanceof com.jallavan.pdf.font.CMap) {
				com.jallavan.pdf.font.CMap cmap = (com.jallavan.pdf.font.CMap) fm.getEncoding();
				// Horizontal CMaps have no vertical metrics, so the mapping is returned here.
				if (cmap.isHorizontal()) return fm;
				o = cidFontDict.get("");
				if (o != null) {
					o = resolveObject(o);
					if (o instanceof List) {
						List dw2 = (List) o;
						if (dw2.size() == 2 && dw2.get(0) instanceof Number
								&& dw2.get(1) instanceof Number) {
							// Two numbers in thousandths become the CMap's default vertical
							// metrics.
							cmap.setDefaultVerticalMetrics(((Number) dw2.get(0)).floatValue() / 1000,
									((Number) dw2.get(1)).floatValue() / 1000);
						} else if (debugEnabled)
							LOG.debug("Unexpected array length or element types encountered for /DW2 entry on CID font [" + fontName
									+ "] (" + name + ')');
					} else if (debugEnabled)
						LOG.debug("Unexpected object type encountered for /DW2 entry on CID font [" + fontName + "]: "
								+ o + " (" + name + ')');
				}
				o = cidFontDict.get("");
				if (o == null) {
					if (debugEnabled)
						LOG.debug("No vertical character metrics found on CID font [" + fontName + "]: " + o + " ("
								+ name + ')');
				} else {
					o = resolveObject(o);
					if (o instanceof List) {
						List w2 = (List) o;
						try {
							Object cur;
							// The range form "first last v1 v2 v3" applies three values to every
							// code in the range: [10 20 -1000 500 880] sets codes 10 to 20; a
							// range without three values after it ends processing and returns the
							// mapping.
							for (int i = 0, x = w2.size(); i < x; i++) {
								cur = w2.get(i);
								int code = ((Number) cur).intValue();
								if (i + 1 < x) {
									if (w2.get(i + 1) instanceof Number) {
										int end = ((Number) w2.get(i + 1)).intValue();
										i++;
										if ((i + 3) < x) {
											float val1 = ((Number) w2.get(++i)).floatValue();
											float val2 = ((Number) w2.get(++i)).floatValue();
											float val3 = ((Number) w2.get(++i)).floatValue();
											for (long codeI = code, endI = end; codeI <= endI; ++codeI) {
												cmap.setVerticalMetrics((int) codeI, val1, val2, val3);
											}
										} else {
											if (debugEnabled)
												LOG
														.debug("Not enough elements remaining in /W2 entry on CID font ["
																+ fontName
																+ "] to complete type-2 character metric definition. ("
																+ name + ')');
											return fm;
										}
									} else {
										i++;
										codeList = (List) w2.get(i);
										// each code in the array form takes three consecutive values
										for (int j = 0, y = codeList.size(); j + 2 < y; j += 3)
											cmap.setVerticalMetrics(code++, ((Number) codeList.get(j)).floatValue(),
													((Number) codeList.get(j + 1)).floatValue(), ((Number) codeList
															.get(j + 2)).floatValue());
									}
								}
							}
						} catch (ClassCastException e) {
							LOG.warn("Vertical character metrics for CID font [" + fontName + "] has illegal data element ("
									+ name + ')', e);
						}
					} else if (debugEnabled) {
						LOG.debug("Unexpected object type encountered for /W2 entry on CID font [" + fontName + "]: "
								+ o + " (" + name + ')');
					}
				}
			}
			return fm;
		}
	}

	/**
	 * Records in the attributes that the document uses such fonts, overwriting any earlier value,
	 * and returns the shared placeholder mapping.
	 */
	private FontMapping skipType3Font(String type3name) throws IOException {
		if (debugEnabled)
			LOG.debug("Font [" + type3name + "] is Type 3 with no /ToUnicode entry and could not be derived from encoding; "
					+ "skipping content block. (" + name + ')');
		// Attributes have to be loaded first, otherwise the later lazy load would skip this flag.
		if (attributes == null) loadAttributes(attributeRefs);
		attributes.put("UsesGraphFonts", Boolean.TRUE);
		return FontMapping.type3PlaceholderMapping;
	}

	/**
	 * fontSubtype here holds the /BaseFont value. Type 3 fonts need encoding differences, a
	 * six-entry /FontMatrix and a four-entry /FontBBox, or they become the placeholder. Type 0
	 * goes through buildType0Font, and every other subtype is built from its encoding. /ToUnicode,
	 * descriptor metrics, widths, base-font metrics from the metrics library and differences are
	 * then applied to all of them.
	 */
	private FontMapping buildFont(String fontNameSpace, Object flm) throws IOException {
		if (fontNameSpace == null || flm == null) {
			if (debugEnabled) LOG.debug("Cannot build font mapping for font name '" + fontNameSpace
					+ "', no font data (" + name + ')');
			return null;
		}
		PdfObject fontObj;
		if (flm instanceof ObjectRef)
			fontObj = loadObject((ObjectRef) flm, false);
		else if (flm instanceof Map) {
			// A direct dictionary is wrapped in a PdfObject with object and generation numbers -1.
			fontObj = new PdfObject(-1, -1);
			fontObj.setDictionary((Map) flm);
		} else {
			if (debugEnabled) LOG.debug("Cannot build font mapping for font name '" + fontNameSpace
					+ "', data of invalid type " + flm.getClass().getName()
					+ " (" + name + ')');
			return null;
		}
		// Anything that is not /Type /Font, including a failed load, gives null.
		if (fontObj == null || !String.valueOf(fontObj.get("/Type")).equals("/Font")) {
			if (debugEnabled) LOG.debug("Cannot build font mapping for font name '" + fontNameSpace
					+ "; object not available or is not of type /Font (" + name + ')');
			return null;
		}
		Object oMapType = fontObj.get("/Subtype");
		String fontSubtype = (String) resolveObject(fontObj.get("/BaseFont"));
		if (fontSubtype == null) fontSubtype = "UnknownFontName";
		boolean applyBaseWidths = false, applyDiffs = false;
		FontMapping fm;
		if (oMapType == null) {
			LOG.warn("No /Subtype specified for font name [" + fontNameSpace
					+ "], using default font attributes. (" + name + ')');
			return FontMapping.fromStandardEncoding(fontObj, fontNameSpace, fontSubtype, name);
		}
		if (oMapType.equals("/Type3")) {
			fm = buildFontFromEncoding(fontObj, fontNameSpace, fontSubtype, String.valueOf(oMapType), true);
			if (fm == null || fm.differences == null || fm.differences.size() == 0)
				return skipType3Font(fontNameSpace);
			java.util.List fontMat = (java.util.List) resolveObject(fontObj.get("/FontMatrix"));
			if (fontMat == null || fontMat.size() != 6) {
				if (debugEnabled) LOG.debug("Cannot determine glyph space factor for Type3 font " + fontNameSpace
						+ " (" + name + ')');
				return skipType3Font(fontNameSpace);
			}
			fm.setScale(1);
			try {
				fm.setFontFile(new Matrix(((Number) fontMat.get(0)).floatValue(), ((Number) fontMat.get(1))
						.floatValue(), ((Number) fontMat.get(2)).floatValue(), ((Number) fontMat.get(3)).floatValue(),
						((Number) fontMat.get(4)).floatValue(), ((Number) fontMat.get(5)).floatValue()));
			} catch (ClassCastException e) {
				LOG.error("Invalid value in /FontMatrix array for font " + fm.getEncodingName() + " (" + name + ')', e);
				return skipType3Font(fontNameSpace);
			}
			java.util.List fontBBox = (java.util.List) resolveObject(fontObj.get("/FontBBox"));
			if (fontBBox == null || fontBBox.size() != 4) {
				if (debugEnabled) LOG.debug("Illegal font bbox values for font " + fontNameSpace + " ("
						+ name + ')');
				return skipType3Font(fontNameSpace);
			}
			Object yStart = fontBBox.get(1);
			Object yEnd = fontBBox.get(3);
			if (yStart == null || yEnd == null || !(yStart instanceof Number) || !(yEnd instanceof Number)) {
				if (debugEnabled) LOG.debug("Illegal font bbox values for font " + fontNameSpace
						+ " (" + name + ')');
				return skipType3Font(fontNameSpace);
			}
			// Vertical size comes from the bounding box's y values, with one standing in for the
			// other when it is 0: [0 -200 1000 800] gives 800 and -200, [0 0 1000 800] gives 800
			// and 800.
			float ascender = ((Number) yEnd).floatValue();
			float descender = ((Number) yStart).floatValue();
			fm.setDefaultSize(ascender == 0 ? descender : ascender, descender == 0 ? ascender
					: descender);
		} else if (oMapType.equals("/Type0")) {
			fm = buildType0Font(fontObj, fontNameSpace, fontSubtype);
			if (fm == null) {
				if (debugEnabled) LOG.debug("Could not build FontMapping for Type 0 font [" + fontNameSpace
						+ "] located at [" + fontObj + "] (" + name + ')');
				fm = FontMapping.fromStandardEncoding(fontObj, fontNameSpace, fontSubtype, name);
			}
		} else {
			fm = buildFontFromEncoding(fontObj, fontNameSpace, fontSubtype, String.valueOf(oMapType), false);
			applyDiffs = true;
		}
		loadToUnicode(fm, fontObj, fontSubtype);
		if (!oMapType.equals("/Type0"))
			fm = applyFontDescriptor(fontObj.getDictionary(), fm);
		// Explicit /FirstChar and /Widths win; without them non-Type 0 fonts take widths from the
		// base-font metrics below.
		Number fc = (Number) resolveObject(fontObj.get("/FirstChar"));
		java.util.List fw = (java.util.List) resolveObject(fontObj.get("/Widths"));
		if (fw != null && fc != null)
			fm.setWidths(fc.intValue(), fw);
		else if (!oMapType.equals("/Type0")) {
			applyBaseWidths = true;
			if (debugEnabled)
				LOG.debug("No character widths found for font " + fontNameSpace
						+ ", will attempt to load from base font info.");
		}
		if (fontSubtype != null) {
			FontDescriptor afmFont = com.jallavan.pdf.afm.AfmFontLibrary.find(fontSubtype);
			if (afmFont == null) {
				if (applyDiffs || applyBaseWidths)
					if (debugEnabled) LOG.debug("Could not determine base AFM font info to use for font name ["
								+ fontSubtype + "]; spacing metrics may be compromised (" + name + ')');
			} else
				fm.applyAfmMetrics(afmFont, applyDiffs, applyBaseWidths);
		}
		// The encoding is read again so the final differences and CharProcs replace those set
		// earlier; a Type 3 font with /ToUnicode keeps them without applying them.
		Object[] baseEnc = readFontEncoding(fontObj);
		fm.setDifferences((List) baseEnc[1], (Map) baseEnc[2]);
		if (oMapType.equals("/Type3") && (fontObj.get("/ToUnicode") != null)) {
			//don't apply the encoding diffs, we have the unicode mapping
		} else {
			fm.applyDifferences(this);
		}
		return fm;
	}

	/**
	 * Returns null only when differences are required and missing; otherwise it creates the
	 * mapping from the resolved base encoding and stores the differences and CharProcs.
	 */
	private FontMapping buildFontFromEncoding(PdfObject fontObj, String fontName, String baseFont,
			String fontSubtype, boolean mustHaveDifferences) throws IOException {
		Object[] val = readFontEncoding(fontObj);
		String baseEnc = (String) val[0];
		List differences = (List) val[1];
		if (differences == null) {
			if (mustHaveDifferences) {
				if (debugEnabled) LOG.debug("Cannot build font " + fontName + "; no /Differences available, but "
						+ "/Differences are required.");
				return null;
			} else if (debugEnabled)
				LOG.debug("No /Differences array available for font [" + fontName + "] rooted at ["
						+ fontObj.toRefString() + "] (" + name + ')');
		}
		FontMapping fm = FontMapping.create(baseEnc, baseEnc, fontObj, fontName,
				baseFont, String.valueOf(fontSubtype), name);
		fm.setDifferences(differences, (Map) val[2]);
		return fm;
	}

	/**
	 * Returns {base encoding name, differences list, CharProcs dictionary}. A referenced encoding
	 * object is cached in resourceCache. The base name falls back to /BaseEncoding, then to null
	 * for /Type1 fonts or /StandardEncoding for all others.
	 */
	private Object[] readFontEncoding(PdfObject fontObj) throws IOException {
		Object fe = fontObj.get("/Encoding");
		String baseEnc = null;
		Map encDict = new HashMap();
		if (fe != null) {
			if (fe instanceof String)
				baseEnc = (String) fe;
			else if (fe instanceof Map)
				encDict = (Map) fe;
			else if (fe instanceof ObjectRef) {
				PdfObject encObj = (PdfObject) resourceCache.get(fe);
				if (encObj == null) {
					encObj = loadObject((ObjectRef) fe, true);
					resourceCache.put(fe, encObj);
				}
				if (encObj != null) {
					encDict = encObj.getDictionary();
					if (encDict == null) encDict = new HashMap();
					if (encObj.getValue() instanceof String) baseEnc = (String) encObj.getValue();
				}
			}
		}
		List differences = (List) resolveObject(encDict.get("/Differences"));
		if (baseEnc == null || !FontMapping.hasEncoding(baseEnc))
			baseEnc = (String) resolveObject(encDict.get("/BaseEncoding"));
		if (baseEnc == null || !FontMapping.hasEncoding(baseEnc)) {
			if (fontObj.get("/Subtype").equals("/Type1"))
				baseEnc = null;
			else
				baseEnc = "/StandardEncoding";
		}
		// A referenced CharProcs dictionary is resolved; a missing object or any other type
		// becomes null.
		Object charProcs = fontObj.get("/CharProcs");
		if (charProcs != null && !(charProcs instanceof Map)) {
			if (charProcs instanceof ObjectRef) {
				PdfObject tmp = loadObject(((ObjectRef) charProcs), false);
				if (tmp == null) {
					LOG.warn("Could not load char procs object for font @" + fontObj.toRefString() + " (" + name + ')');
					charProcs = null;
				} else charProcs = tmp.getDictionary();
			} else {
				LOG.warn("Could not load char procs object for font @" + fontObj.toRefString() + ", invalid object type ["
						+ charProcs.getClass().getName() + "] (" + name + ')');
				charProcs = null;
			}
		}
		// The rewrite is all or nothing: when every string entry matches the pattern, each becomes
		// the decimal form of its base-16 group; any mismatch or parse failure keeps the original
		// list.
		if (charProcs != null && differences != null) {
			ArrayList newDiffs = new ArrayList(differences.size());
			Pattern hex = Pattern.compile("");
			Matcher m;
			Object cD;
			for (int i = 0, x = differences.size(); i < x; i++) {
				cD = differences.get(i);
				if (!(cD instanceof String)) {
					newDiffs.add(cD);
					continue;
				}
				m = hex.matcher((String) cD);
				if (!m.matches()) {
					newDiffs = null;
					break;
				} else {
					try {
						newDiffs.add("" + Integer.parseInt(m.group(1), 16));
					} catch (NumberFormatException nfe) {
						newDiffs = null;
						break;
					}
				}
			} if (newDiffs != null) differences = newDiffs;
		}
		return new Object[] { baseEnc, differences, charProcs };
	}

	/**
	 * References are loaded with inline data and replaced by the object's value, which may be null
	 * for dictionary-only objects; a failed load logs and gives null.
	 */
	public Object resolveObject(Object o) throws IOException {
		if (o == null) {
			if (debugEnabled) LOG.debug("Null object provided to resolveObject (" + name + ')');
			return null;
		}
		if (o instanceof ObjectRef) {
			PdfObject po = loadObject((ObjectRef) o, true);
			if (po == null) {
				LOG.error("No pdf object loaded for reference " + o);
				return null;
			} else {
				return po.getValue();
			}
		}
		return o;
	}

	/**
	 * Follows references and copies lists and maps recursively, stripping the first character of
	 * every string key; an object with no value resolves to its dictionary.
	 */
	public Object resolveDeep(Object o) throws IOException {
		Object ret;
		if (o instanceof ObjectRef) {
			PdfObject obr = loadObject((ObjectRef) o, true);
			if (obr == null) {
				ret = null;
			} else if (obr.getValue() != null) {
				ret = obr.getValue();
			} else ret = obr.getDictionary();
		} else ret = o;
		if (ret instanceof List) {
			List l = (List) ret;
			ArrayList retVal = new ArrayList(l.size());
			for (Object x : l) retVal.add(resolveDeep(x));
			return retVal;
		} else if (ret instanceof Map) {
			Map m = (Map) ret;
			HashMap retVal = new HashMap();
			for (Object k : m.entrySet()) {
				Map.Entry e = (Map.Entry) k;
				Object kV = e.getKey();
				if (kV instanceof String) kV = ((String) kV).substring(1);
				retVal.put(kV, resolveDeep(e.getValue()));
			}
			return retVal;
		} else {
			return ret;
		}
	}

	/**
	 * References resolve to the object's dictionary and maps are returned as they are; any other
	 * input, including null, gives null.
	 */
	public Map resolveMap(Object o) throws IOException {
		if (o instanceof ObjectRef) {
			PdfObject po = loadObject((ObjectRef) o, false);
			if (po == null) {
				LOG.error("No pdf object loaded for reference " + o);
				return null;
			} else {
				return po.getDictionary();
			}
		} else if (o instanceof Map) {
			return (Map) o;
		} else {
			if (debugEnabled) LOG.debug("Cannot resolve dictionary from object of type "
					+ (o == null ? "null" : o.getClass()) + " (" + name + ')');
			return null;
		}
	}

	/**
	 * Created on first use and then reused, so every caller shares the same digest instance.
	 */
	public MessageDigest getMd5Digest() throws EncryptedPDFException {
		if (md5 == null) {
			md5 = MiscUtilities.createMD5Digester();
			if (md5 == null) throw new EncryptedPDFException("Could not retrieve MD5 hash digest implementation."
					, EncryptedPDFException.ErrorType.SecurityAPIFailure);
		}
		return md5;
	}
	
	/**
	 * Returns the live key set of objectLocators, which changes if a rebuild runs later.
	 */
	public Set getObjectRefs(){
		return objectLocators.keySet();	
	}
	public PdfObject readObjectRef(ObjectRef ref) throws IOException{
		// Reads with decoding on, so stream data is decoded.
		return readObject(ref, false);
	}
	public Object getCachedResource(ObjectRef oRef){
		return resourceCache.get(oRef);
	}
	public void cacheResource(ObjectRef oRef, Object o){
		resourceCache.put(oRef, o);
	}
	public boolean isValid() {
		return valid;
	}

	public String[] getFileIds() {
		return fileIds;
	}

	public PdfObject getCatalog() {
		return catalog;
	}

	public EmbeddedFile createEmbeddedFile(Map m) throws IOException{
		return new EmbeddedFile(m, this);
	}
	/**
	 * The String and Boolean helpers resolve references first and return def when the entry is
	 * missing or of another type.
	 */
	public String getStringEntry(PdfObject o, String key, String def)
			throws IOException {
		return getStringEntry(o.getDictionary(), key, def);
	}
	public String getStringEntry(Map m, String key, String def)
			throws IOException {
		Object o = resolveObject(m.get(key));
		return (o != null && o instanceof String) ? (String) o : def;
	}
	public boolean getBooleanEntry(Map m, String key, boolean def)
			throws IOException {
		Object o = resolveObject(m.get(key));
		return (o != null && o instanceof Boolean) ? ((Boolean) o).booleanValue() : def;
	}

	/**
	 * A present value must be a reference whose decoded object value is a ByteArrayOutputStream;
	 * its bytes are returned as a new array.
	 */
	public byte[] getBytesEntry(Map m, String key, byte[] def) throws IOException {
		Object o = m.get(key);
		if(o == null) return def;
		else {
			ObjectRef oRef = (ObjectRef) o;
			PdfObject pdfObj = readObjectRef(oRef);
			
			return ((ByteArrayOutputStream)pdfObj.getValue()).toByteArray();
		}
	}
}
