/*
 * A plain holder for a document's encryption metadata. Callers outside the package can only read
 * the names, version and bit length. Setters and both keys are package-private, so only package
 * code can fill this in or read the keys. Unset ints read 0 and unset references read null.
 */
package com.jallavan.pdf;

public class EncryptionInfo {
	private EncryptionKey primaryKey;
	private EncryptionKey secondaryKey;
	private String filterName, subfilterName, pdfName;
	private int version, bitLength;
	
	public String getPdfName() {
		return pdfName;
	}
	void setPdfName(String pdfName) {
		this.pdfName = pdfName;
	}
	public String getFilterName() {
		return filterName;
	}
	void setFilterName(String filterName) {
		this.filterName = filterName;
	}
	public String getSubfilterName() {
		return subfilterName;
	}
	void setSubfilterName(String subfilterName) {
		this.subfilterName = subfilterName;
	}
	/**
	 * Returns the value stored by setVersion.
	 */
	public int getV() {
		return version;
	}
	void setVersion(int version) {
		this.version = version;
	}
	public int getBitLength() {
		return bitLength;
	}
	void setBitLength(int bitLength) {
		this.bitLength = bitLength;
	}
	EncryptionKey getPrimaryKey() {
		return primaryKey;
	}
	void setPrimaryKey(EncryptionKey primaryKey) {
		this.primaryKey = primaryKey;
	}
	EncryptionKey getSecondaryKey() {
		return secondaryKey;
	}
	void setSecondaryKey(EncryptionKey secondaryKey) {
		this.secondaryKey = secondaryKey;
	}
}
