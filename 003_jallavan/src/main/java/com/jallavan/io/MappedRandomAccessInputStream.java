/*
 * Random-access stream over a file that is mapped into memory read-only in full and handed to the
 * superclass through init. close releases the superclass first, then the channel, then the file
 * stream, and finalize calls close and logs a warning on failure.
 */
package com.jallavan.io;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MappedRandomAccessInputStream
		extends RandomAccessByteBufferInputStream {

	private static final Log log = LoggingRegistry.getLog(MappedRandomAccessInputStream.class);
	
	private final FileChannel channel;
	private final FileInputStream inputStream;
	
	
	public MappedRandomAccessInputStream(final File file) throws IOException {
		super();
		inputStream = new FileInputStream(file);
		channel = inputStream.getChannel();
		init(channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length()));
	}
	
	
	public void close() throws IOException {
		super.close();
		if (channel != null) {
			channel.close();
		}
		if (inputStream != null) {
			inputStream.close();
		}
	}
	
	
	public void finalize() {
		try {
			close();
		}
		catch (Exception e) {
			log.warn("Could not close FileChannel ["+channel+"]", e);
		}
	}
	
	
}
