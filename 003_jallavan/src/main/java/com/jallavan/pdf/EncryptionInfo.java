/*
 * Holds the encryption settings of one document as plain fields, with no checks and no derived
 * values: the filter and subfilter names, pdfName, v, revision, bitLength, the stream and string
 * crypt filter names and objects, and the key set. Every getter returns whatever a setter last
 * stored, and a field never set reads as null or 0.
 */
package com.jallavan.pdf;

/**
 * Encryption parameters of a document. Getters are public, but every setter and the key set and
 * crypt filter accessors are package-private, so only this package fills them in.
 */
public class EncryptionInfo {
	
	
	private StandardSecurityHandler.KeySet keySet;
	private String pdfName;
	private String filterName;
	private String subfilterName;
	private int v;
	private int revision;
	private int bitLength;
	private String stmFName;
	/**
	 * stmFName, strFName and the two CryptFilter objects below each have their own setter, so
	 * nothing here keeps a filter name and its filter object in step.
	 */
	private String strFName;
	private CryptFilter streamFilter;
	private CryptFilter stringFilter;
	
	
	public String getPdfName() {return pdfName;}
	
	
	void setPdfName(String pdfName) {this.pdfName = pdfName;}
	
	
	public String getFilterName() {return filterName;}
	
	
	void setFilterName(String filterName) {this.filterName = filterName;}
	
	
	public String getSubfilterName() {return subfilterName;}
	
	
	void setSubfilterName(String subfilterName) {this.subfilterName = subfilterName;}
	
	
	public int getV() {return v;}
	
	
	void setV(int v) {this.v = v;}
	
	
	public int getRevision() {return revision;}
	
	
	void setRevision(int revision) {this.revision = revision;}
	
	
	public int getBitLength() {return bitLength;}
	
	
	void setBitLength(int bitLength) {this.bitLength = bitLength;}
	
	
	public String getStmFName() {return stmFName;}
	
	
	void setStmFName(String stmFName) {this.stmFName = stmFName;}
	
	
	public String getStrFName() {return strFName;}
	
	
	void setStrFName(String strFName) {this.strFName = strFName;}
	
	
	StandardSecurityHandler.KeySet getKeySet() {return keySet;}
	
	
	void setKeySet(StandardSecurityHandler.KeySet keySet) {this.keySet = keySet;}
	
	
	CryptFilter getStreamFilter() {return streamFilter;}
	
	
	void setStreamFilter(CryptFilter streamFilter) {this.streamFilter = streamFilter;}
	
	
	CryptFilter getStringFilter() {return stringFilter;}
	
	
	void setStringFilter(CryptFilter stringFilter) {this.stringFilter = stringFilter;}

}
