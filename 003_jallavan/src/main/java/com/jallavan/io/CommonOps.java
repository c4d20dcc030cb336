/*
 * Static helpers that move whole files and streams: they write a byte array or an encoded string
 * to a file, read a file back as decoded text or as bytes, copy a stream or reader into a sink,
 * and fill part of an array one byte at a time. Byte reads of a file first pass checkReadable,
 * then go through readStream, which copies via copyStream into an ExposedByteArrayOutputStream
 * whose initial size comes from the file length. Methods that open a file close it before
 * returning, readStream closes the input it is given, and redirect closes its input once copying
 * ends normally.
 */
package com.jallavan.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public final class CommonOps {
	
	
	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private CommonOps() { }
	
	public static final void writeFile(final File file, final byte[] content)
		throws IOException {
		
		if (content == null) {
			throw new IOException("Cannot write null content.");
		}
		else if (file == null) {
			throw new IOException("Cannot write using null File reference.");
		}
		
		FileOutputStream fos = new FileOutputStream(file);
		// The stream is closed in finally, so a failing write still releases the file handle.
		try {
			fos.write(content, 0, content.length);
			fos.flush();
		}
		finally {
			fos.close();
		}
	}
	
	public static final void writeFile(final File file, 
								 final String content,
								 final String encoding) throws IOException {
		
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// The encoding name is resolved by OutputStreamWriter; an unknown name fails with
			// UnsupportedEncodingException, which is an IOException.
			Writer writer = new OutputStreamWriter(fos, encoding);
			writer.write(content);
			writer.flush();
			writer.close();
		}
		finally {
			fos.close();
		}
	}
	
	public static String readFile(final File file, final String encoding)
		throws IOException {
	
		// Rejects missing, directory or unreadable paths with a descriptive message before any
		// stream is opened.
		checkReadable(file);
		
		if (encoding == null) {
			throw new IOException("Cannot read file with null encoding.");
		}
		
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
		// Initial capacity is half the byte length, e.g. a 1000-byte file starts with room for 500
		// chars; the buffer grows as needed.
		StringBuffer content = new StringBuffer((int) (file.length() / 2));
		char[] c = new char[512];
		int read = 0;
		try {
			// Only -1 ends the loop; a zero-length read just repeats it.
			while ((read = br.read(c, 0, c.length)) > -1) {
				content.append(c, 0, read);
			}
		}
		finally {
			br.close();
		}
		return content.toString();
	}
	
	public static final byte[] readFile(final File file) throws IOException {
		
		checkReadable(file);
		
		long filesize = file.length();
		int bufferSz;
		// Picks the initial output capacity: a 100-byte file gets 256, a 10000-byte file gets
		// exactly 10000, and a length of Integer.MAX_VALUE or more falls back to 8192, since it
		// cannot fit an int.
		if (filesize < 256) {
			bufferSz = 256;
		}
		else if (filesize >= Integer.MAX_VALUE) {
			bufferSz = 8192;
		}
		else {
			bufferSz = (int) filesize;
		}
		
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		
		return readStream(in, bufferSz);
	}
	
	
	/**
	 * Checks run in order null, existence, directory, permission, so each failure gets its own
	 * message.
	 */
	private static void checkReadable(final File file) throws IOException {
		if (file == null) {
			throw new IOException("Cannot read from null File reference.");
		}
		else if (!file.exists()) {
			throw new IOException("File '" + file.getAbsolutePath() + "' does not exist.");
		}
		else if (file.isDirectory()) {
			throw new IOException(file.getAbsolutePath() + " is a directory, cannot be read.");
		}
		else if (!file.canRead()) {
			throw new IOException("Cannot read " + file.getAbsolutePath() + ", check permissions.");
		}
	}

	
	public static final long redirect(final InputStream in,
						final OutputStream out, 
						final boolean autoCloseOutputStream)
		throws IOException {
		try {
			long totalCopied = 0;
			byte[] c = new byte[1024];
			int read;
			// Copies in 1024-byte chunks and returns the total, e.g. a 2500-byte source is written
			// as 1024, 1024 and 452 bytes and returns 2500.
			while ((read = in.read(c, 0, c.length)) > -1) {
				out.write(c, 0, read);
				totalCopied += read;
			}
			out.flush();
			// The input is closed only when the loop finishes normally; the output is closed in
			// finally when requested, even if copying fails.
			in.close();
			return totalCopied;
		}
		finally {
			if (autoCloseOutputStream) {
				out.close();
			}
		}
	}

	
	public static final long redirect(final Reader read,
					  final Writer writ, final boolean autoCloseWriter)
		throws IOException {
		try {
			long totalRead = 0;
			char[] c = new char[1024];
			int len;
			// Same pattern as the byte version, in 1024-char chunks, with the total returned as a
			// char count.
			while ((len = read.read(c, 0, c.length)) != -1) {
				totalRead += len;
				writ.write(c, 0, len);
			}
			read.close();
			writ.flush();
			return totalRead;
		}
		finally {
			if (autoCloseWriter) {
				writ.close();
			}
		}
	}

    
    public static final byte[] readStream(final InputStream in)
        throws IOException {
        return readStream(in, 1024);
    }
    
    public static final byte[] readStream(final InputStream in, 
                                    final int bufferSz)
        throws IOException {
        ExposedByteArrayOutputStream bos = new ExposedByteArrayOutputStream(bufferSz);
        copyStream(in, bos);
        bos.close();
        // When the written size equals the length of the array getBytes returns, that array is
        // returned itself instead of calling toByteArray.
        return (bos.size() == bos.getBytes().length) 
        		? bos.getBytes()
        		: bos.toByteArray();
    }
    
    private static final long copyStream(final InputStream in,
                            final OutputStream out) throws IOException {
    	long totalRead = 0;
        try {
            if (in == null) {
                throw new IllegalArgumentException(
                    "Cannot read from null inputstream.");
            }
            byte[] s = new byte[1024];
            int read;
            while ((read = in.read(s, 0, s.length)) > -1) {
                out.write(s, 0, read);
                totalRead += read;
            }
        }
        finally {
            // The input is closed in finally whether or not copying succeeds.
            in.close();
        }
        return totalRead;
    }


	/**
	 * Returns -1 only when the first byte is already end of stream; otherwise it returns how many
	 * bytes were stored, from 1 up to length, e.g. length 4 on a stream holding 2 bytes returns 2.
	 */
	public static final int readIntoBuffer(final InputStream in, final byte[] buffer, final int off, 
					final int length) throws IOException {
		int nextByte = in.read();
		if (nextByte == -1) {
			return -1;
		}
		buffer[off] = (byte) nextByte;
		int read = 1;
		while (read < length) { // already read one
			nextByte = in.read();
			if (nextByte == -1) {
				break;
			}
			buffer[off + read++] = (byte) nextByte;
		}
		return read;
	}
	
	
}
