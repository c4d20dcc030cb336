package com.jallavan.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;

/**
 * One handle bound to a single PDFTextStream, exposing its object lookup, shared cache, trailer,
 * catalog, file IDs and config.
 */
public class PDFTextStreamCallback {
	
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
}
