/*
 * Names an indirect PDF object by its object number and generation number, both fixed at
 * construction. equals and hashCode use only those two numbers and accept any PDFObjRef subclass,
 * so a PDFObj and a bare reference with the same pair are equal and hit the same map key.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

public class PDFObjRef {
	private static final Log log = LoggingRegistry.getLog(PDFObjRef.class);
	private final static boolean debugEnabled = log.isDebugEnabled();
	
	protected final int id, genNum;
	
	public PDFObjRef(int id, int genNum) {
		this.id = id;
		this.genNum = genNum;
	}
	
	public int getId() {
		return id;
	}
	public int getGenNum() {
		return genNum;
	}
	public String getKeyedString() {
		return PDFObj.getKeyedString(id, genNum);
	}
	public String toString() {
		return getKeyedString();
	}
	
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Example: generation 0, id 7 gives 31 * (31 * 1 + 0) + 7 = 968.
		result = PRIME * result + genNum;
		result = PRIME * result + id;
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PDFObjRef))
			return false;
		
		final PDFObjRef other = (PDFObjRef) obj;
		if (genNum != other.genNum)
			return false;
		if (id != other.id)
			return false;
		return true;
	}
}
