/*
 * A FontMapping whose encoding is a MultiByteEncoding. It keeps that encoding in a typed field, so
 * code-to-characters and code-to-CID mappings can be written into it and its writing direction
 * read back. The same encoding object is handed to the superclass, so both see the mappings.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.fonts.MultiByteEncoding;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

public class CMapFont extends FontMapping {

	private static final Log log2 = LoggingRegistry.getLog(CMapFont.loggerClass == null ? (CMapFont.loggerClass = classForName("com.jallavan.pdf.CMapFont")) : CMapFont.loggerClass);

	private static final boolean debugEnabled2 = log2.isDebugEnabled();
	    
	private MultiByteEncoding encoding;

	/**
	 * Builds a new MultiByteEncoding from the CMap name and hands it to the other constructor.
	 */
	public CMapFont(PDFObjRef fontRef, String baseFont, String type, String subtype, String cmapName, String missingEncoding){
		this(new MultiByteEncoding(cmapName), fontRef, baseFont, type, subtype, missingEncoding);
	}

	public CMapFont(MultiByteEncoding _enc, PDFObjRef fontRef, String baseFont, String type, String subtype, String missingEncoding){
		super(_enc, fontRef, baseFont, type, subtype, missingEncoding);
		// Keeps the same object passed to super, so updates made here are visible through the
		// superclass.
		encoding = _enc;
	}

	public MultiByteEncoding getMBEncoding(){
		return encoding;
	}

	/**
	 * CharacterSeq stores the array itself, so only the first len chars count, and later changes
	 * to c show up in the mapping.
	 */
	public void mapCodeToChars(int code, char[] c, int len){
		encoding.setCharsForCode(code, new CharacterSeq(c, len));
	}

	public void mapCodeToCID(int code, int cid){
		encoding.setCIDForCode(code, cid);
	}

	public boolean isHorizontal(){
		return encoding.isHorizontal();
	}
	
	static Class loggerClass;

	/**
	 * Looks up a class by name and rethrows ClassNotFoundException as NoClassDefFoundError,
	 * keeping the original as its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
