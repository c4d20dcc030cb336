package com.jallavan.pdf;

import com.jallavan.pdf.annot.Annotation;
import com.jallavan.pdf.forms.Form;
import com.jallavan.pdf.layout.Image;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Document extends Closeable {
	public static final String ATTR_TITLE = "Title", ATTR_AUTHOR= "Author", 
			ATTR_SUBJECT = "Subject", ATTR_KEYWORDS = "Keywords", ATTR_CREATOR="Creator", ATTR_PRODUCER ="Producer",
			ATTR_CREATION_DATE = "CreationDate", ATTR_MOD_DATE = "ModDate", ATTR_TRAPPED = "Trapped",
			ATTR_USES_GRAPH_FONTS = "UsesGraphFonts";
	
	void setConfig(Configuration newConfig);
	/**
	 * @return The configuration for this document.
	 */
	Configuration getConfig();
	
	void pipe(OutputHandler t) throws IOException;
	
	Collection<Image> getImages() throws IOException;
	
	/**
	 * @return PDF file size in bytes
	 */
	long getPdfFileSize();
	int getPageCnt();
	Page getPage(int pageIdx) throws IOException;
	List<Page> getPages();
	String getName();
	File getPDFFile();
	Form getFormData() throws IOException;
	List<EmbeddedFile> getEmbeddedFiles() throws IOException;
	List<EmbeddedFile> getAllEmbeddedFiles() throws IOException;
	Bookmark getBookmarks() throws IOException;
	List<Annotation> getAnnotations(int pg) throws IOException;
	List<Annotation> getAllAnnotations() throws IOException;
	int getAllAnnotations(List annotationList) throws IOException;
	PDFVersion getPDFVersion() throws IOException;
	/**
	 * Returns the document's encryption metadata.
	 */
	EncryptionInfo getEncryptionInfo();
	byte[] getXmlMetadata() throws IOException;

	/**
	 * Retrieve a single document attribute.
	 * Common attributes have convenient constants defined.
	 * Available attributes vary for each document.
	 */
	Object getAttribute(String key) throws IOException;
	
	/**
	 * Retrieve the set of keys that appear in the document info hash.
	 * 
	 * @return Keys in the Document Info dictionary. 
	 */
	Set<String> getAttributeKeys() throws IOException;
	
	/**
	 * Retrieve a Map of all document attributes.
	 * Common attributes have convenient constants defined.
	 * Available attributes vary for each document.
	 * 
	 * @return A Map populated with all document attributes.
	 */
	Map<String, Object> getAttributeMap() throws IOException;
}
