/*
 * Base for input streams that can jump to an absolute offset and report their current one.
 */
package com.jallavan.io;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream implements Unreadable{
	public abstract void seek(long off) throws IOException;
	public abstract long getPosition() throws IOException;
}
