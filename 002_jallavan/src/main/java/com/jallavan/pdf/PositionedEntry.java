/*
 * An object reference with generation fixed at zero that also carries an index, which toString
 * prints after "@".
 */
package com.jallavan.pdf;

class PositionedEntry extends ObjectReference {
	
	private final int index;
	
	public PositionedEntry(int objectNum, int index) {
		super(objectNum, 0);
		this.index = index;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public String toString() {
		return super.toString() + " @" + index; 
	}

}
