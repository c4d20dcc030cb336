package com.jallavan.pdf;

import com.jallavan.io.CommonOps;
import com.jallavan.io.ExposedByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.InflaterInputStream;

/**
 * One handle bound to a single PDFTextStream, exposing its object lookup, shared cache, trailer,
 * catalog, file IDs and config; as ObjectResolver it reads the dictionaries of embedded files.
 */
public class PDFTextStreamCallback implements ObjectResolver {
	
	private final PDFTextStream stream;
	
	public PDFTextStreamCallback(PDFTextStream stream) {
		this.stream = stream;
	}

	public PDFTextStream getStream() {
		return stream;
	}
	
	/**
	 * Refs of every object the stream holds a locator for.
	 */
	public Set getAllObjRefs() {
		return stream.objectLocators.keySet();
	}
	
	public PDFObj getObj(PDFObjRef ref, boolean includeStream) throws IOException {
		return stream.readObject(ref, includeStream);
	}
	public PDFObj getObjStream(PDFObjRef ref) throws IOException {
		return stream.readObjectWithStream(ref, false);
	}
	public PDFObj getObjStream(PDFObjRef ref, boolean full) throws IOException {
		return stream.readObjectWithStream(ref, full);
	}
	/**
	 * The image XObject obj read again with its stream data, for PdfImage: the filters the stream
	 * decoder knows (Flate, LZW, ASCII85, ASCIIHex) are undone with their predictors up to the first
	 * image filter (DCT, JPX, CCITT, JBIG2, ...), which is left with the rest to the image reader.
	 */
	public PDFObj resolveStream(PDFObj obj) throws IOException {
		PDFObj full = stream.readObjectWithStream(obj.getRef(), true);
		if (!(full.getContent() instanceof ExposedByteArrayOutputStream)) {
			full.setContent(null);
			return full;
		}
		InputStream in = new ByteArrayInputStream(((ExposedByteArrayOutputStream) full.getContent()).toByteArray());
		Object filter = resolveObject(full.getDictEntry("/Filter"));
		Object parms = full.getDictEntry("/DecodeParms");
		List filters = filter instanceof List ? (List) filter : filter == null ? Collections.EMPTY_LIST : Collections.singletonList(filter);
		for (int i = 0; i < filters.size(); i++) {
			String name = String.valueOf(resolveObject(filters.get(i)));
			if (name.equals("/FlateDecode") || name.equals("/Fl")) in = new InflaterInputStream(in);
			else if (name.equals("/LZWDecode") || name.equals("/LZW")) in = new LZWInputStream(in);
			else if (name.equals("/ASCII85Decode") || name.equals("/A85")) in = new ASCII85InputStream(in);
			else if (name.equals("/ASCIIHexDecode") || name.equals("/AHx")) in = new ASCIIHexInputStream(in);
			else break;
			in = PredictorInputStream.wrap(in, resolveMap(parms instanceof List ? ((List) parms).get(i) : parms));
		}
		full.setContent(new ExposedByteArrayOutputStream(CommonOps.readStream(in)));
		return full;
	}
	public int getPageNumber(PDFObjRef ref) {
		return stream.getPageIndex(ref);
	}
	public int getPageNumber(String dest) throws IOException {
		return stream.getPageIndexForDest(dest);
	}
	public Object resolveObject(Object o) throws IOException {
		return stream.resolveObject(o);
	}
	public String getName() {
		return stream.getName();
	}
	/**
	 * Reads the stream's own objectCache by ref; putSharedObject writes to the same cache, so
	 * entries are visible to the stream and to every callback on it.
	 */
	public Object getSharedObject(PDFObjRef ref) {
		return stream.objectCache.get(ref);
	}
	public void putSharedObject(PDFObjRef ref, Object ob) {
		stream.objectCache.put(ref, ob);
	}
	public int getStreamLength(PDFObjRef objRef) throws IOException {
		return stream.getStreamLength(objRef);
	}
	/**
	 * True once the stream has finished initializing.
	 */
	public boolean takeShortcuts() {
		return stream.initialized;
	}
	public boolean mungeStrings() {
		return !PDFTextStream.licensed;
	}
	public String mungeString(String s) {
		return LicenseInfo.scramble(s);
	}
	/**
	 * Returns null when the digest cannot be obtained; the EncryptedPDFException is logged, not
	 * propagated.
	 */
	public MessageDigest getMD5Digester() {
		try {
			return stream.getMd5Digest();
		}
		catch (EncryptedPDFException e){
			PDFTextStream.LOG.error("Could not retrieve MD5 implementation:", e);
		}
		return null;
	}
	
	public long copyPDFDocumentTo(OutputStream os) throws IOException {
		return stream.input.copyTo(os);
	}
	public String[] getFileID() {
		return stream.fileIds;
	}
	public long getFirstXrefOffset() {
		return stream.xrefOffset;
	}
	public PDFObj getDocumentCatalog() {
		return stream.catalog;
	}
	public PDFObjRef getRootObjRef() {
		return stream.rootRef;
	}
	public Map getTrailerDict() {
		return stream.trailer;
	}
	public AbstractPage findPageWithAnnotation(PDFObjRef ref) throws IOException {
		return stream.getPageForAnnotation(ref);
	}
	public AbstractPage getAppearancePage(PDFObjRef appearanceRef) throws IOException {
		return stream.getAppearancePage(appearanceRef);
	}
	public FontMapping getFont(String name, Object resolvedFontCandidate) throws IOException {
		return stream.loadFontMapping(name, resolvedFontCandidate);
	}
	public Configuration getConfig() {
		return stream.config;
	}
	public EmbeddedFile createEmbeddedFile(Map fileSpec) throws IOException {
		return new EmbeddedFile(fileSpec, this);
	}
	/**
	 * The dictionary of a referenced object, or the given map; null for anything else.
	 */
	public Map resolveMap(Object value) throws IOException {
		if (value instanceof PDFObjRef) {
			PDFObj obj = stream.readObject((PDFObjRef)value, false);
			return obj == null ? null : obj.getDictionary();
		}
		return value instanceof Map ? (Map)value : null;
	}
	public String getString(Map dict, String key, String defaultValue) throws IOException {
		Object o = stream.resolveObject(dict.get(key));
		return o instanceof String ? (String)o : defaultValue;
	}
	public boolean getBoolean(Map dict, String key, boolean defaultValue) throws IOException {
		Object o = stream.resolveObject(dict.get(key));
		return o instanceof Boolean ? ((Boolean)o).booleanValue() : defaultValue;
	}
	/**
	 * Reads with shortcuts off (as MergeUtil does), since text extraction skips the data of streams
	 * such as /Type /EmbeddedFile; copies the decoded data out of the stream's shared redirect
	 * buffer, which the next read reuses.
	 */
	public byte[] getBytes(Map dict, String key, byte[] defaultValue) throws IOException {
		Object ref = dict.get(key);
		if (!(ref instanceof PDFObjRef))
			return defaultValue;
		boolean shortcuts = stream.initialized;
		stream.initialized = false;
		try {
			PDFObj obj = stream.readObjectWithStream((PDFObjRef)ref, false);
			Object content = obj == null ? null : obj.getContent();
			return content instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream)content).toByteArray() : defaultValue;
		} finally {
			stream.initialized = shortcuts;
		}
	}
}
