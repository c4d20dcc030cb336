package com.jallavan.pdf;

/** Wrapper for an offset position in a document, encoded as bytes 
  * from the beginning of the document data. */
public class ByteOffset {
	
	/** Integer value of the offset. */
	public final long value;
	
	public ByteOffset(long o){
		value = o;
	}
	
	/**
	 * An offset of 1024 prints as "ByteOffset:1024".
	 */
	public String toString(){
		return "ByteOffset"+':'+value;
	}
}
