package com.jallavan.pdf;

/**
 * Identity of an indirect object (object and generation number), under the names 002's object
 * model uses; 003's PDFObjRef holds the same role and gives equals and hashCode by the two numbers,
 * so a reference equals any object (PdfObject included) with the same numbers.
 */
public class ObjectReference extends PDFObjRef {

	protected final int objectNumber;
	protected final int generationNumber;

	public ObjectReference(int objectNumber, int generationNumber) {
		super(objectNumber, generationNumber);
		this.objectNumber = objectNumber;
		this.generationNumber = generationNumber;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGenerationNumber() {
		return generationNumber;
	}

	/**
	 * The reference as written in a PDF file, e.g. "12 0 R".
	 */
	public String getReference() {
		return getKeyedString();
	}
}
