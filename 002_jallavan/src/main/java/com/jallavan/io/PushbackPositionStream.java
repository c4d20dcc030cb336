/*
 * A pushback stream whose getPosition gives zero when nothing is pushed back, else minus the
 * pushed-back count.
 */
package com.jallavan.io;

import java.io.InputStream;
import java.io.PushbackInputStream;

public class PushbackPositionStream extends PushbackInputStream implements Unreadable{

	public PushbackPositionStream(InputStream in, int size) {
		super(in, size);
	}
	
	public int getPosition(){
		return super.pos - super.buf.length;
	}
}
