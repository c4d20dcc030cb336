package com.jallavan.pdf;

/** Represents a sequence of characters in a PDF file.  Characters themselves
  * are chars and only chars, so no surrogate pairs or anything more complex
  * are supported.
  *
  * <p>A CharacterSeq differs from a <code>String</code> in that it does not
  * support indexOf() or length() or any of a <code>String</code>'s operations. */
public class CharacterSeq {

	/** Character storage, not necessarily that the array length is equal to
	  * the <b>seqLength</b> */
	public final char[] sequence;

	/** Number of valid, sequential characters in <b>sequence</b> */
	public final int seqLength;

	public CharacterSeq(char[] chs){
		this.sequence = chs;
		this.seqLength = chs.length;
	}

	/**
	 * len may be smaller than chs.length. The array is held by reference, not copied.
	 */
	public CharacterSeq(char[] chs, int len){
		this.sequence = chs;
		this.seqLength = len;
	}

	/**
	 * 'A' and 'B' print as {A(65),B(66)}. The trailing comma is removed, which is why the empty
	 * case returns early.
	 */
	public String toString(){
		if (seqLength == 0) return "{}";
		StringBuffer sb = new StringBuffer("{");
		int i=0;
		for (; i<seqLength; i++){
			sb.append(sequence[i]);
			sb.append('(');
			sb.append((int)sequence[i]);
			sb.append(')');
			sb.append(',');
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append('}');
		return sb.toString();
	}
	
}
