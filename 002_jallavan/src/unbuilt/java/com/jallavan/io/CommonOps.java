/*
 * Static helpers for whole-file and whole-stream IO: writing bytes or encoded text to a file,
 * reading a file into a String or byte array, and copying one stream to another. Byte reads go
 * through readStream, which drains the input via copyStream into a growable buffer, and
 * checkReadable guards both readFile variants before any stream is opened. Each helper closes the
 * streams it opens itself, and the copy helpers also close the input they are handed, redirect
 * only after a successful copy.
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

public final class CommonOps{

	private CommonOps(){}
	
	public static final void writeFile(File f, byte[] content) throws IOException{
		if(content == null) throw new IOException("Cannot write null content.");
		if(f == null) throw new IOException("Cannot write using null File reference.");
		FileOutputStream fos = new FileOutputStream(f);
		try{
			fos.write(content, 0, content.length);
			fos.flush();
		}finally{
			// Closing in finally releases the file handle even when write or flush throws.
			fos.close();
		}
	}
	
	public static final void writeFile(File f, String content, String encoding) throws IOException{
		FileOutputStream fos = new FileOutputStream(f);
		try{
			Writer out = new OutputStreamWriter(fos, encoding);
			out.write(content);
			out.flush();
			// Closing the writer also closes fos; the close in finally covers a failure before
			// this point.
			out.close();
		}finally{
			fos.close();
		}
	}

    public static String readFile(File read, String encoding) throws IOException{
        checkReadable(read);
        if(encoding == null)
            throw new IOException("Cannot read file with null encoding.");
            
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(read), encoding));
            
        try{
            // Half the file's byte length is only a starting capacity; the builder grows as
            // needed.
            StringBuilder b = new StringBuilder((int)(read.length() / 2));
            char[] s = new char[512];
            for(int read2 = 0; (read2 = in.read(s, 0, 512)) > -1;) 
                b.append(s, 0, read2);
            
            return b.toString();
        }finally{
            in.close();
        }
    }
	
	public static final byte[] readFile(File read) throws IOException{
		checkReadable(read);
		
		long fsize = read.length();
		// Example: a 100-byte file gives 256, a 5000-byte file gives 5000, and a length at or
		// above Integer.MAX_VALUE gives 8192. A 5000-byte file exactly fills its 5000-byte buffer,
		// so readStream can return that array uncopied.
		int buffsize = fsize < 256 ? 256 : (fsize < Integer.MAX_VALUE ? (int)fsize : 8192);
		return readStream(new BufferedInputStream(new FileInputStream(read)), buffsize);
	}
	
	private static void checkReadable(File read) throws IOException{
		if(read == null)
			throw new IOException("Cannot read from null File reference.");
		
		if(!read.exists()) throw new IOException("File '" + read.getAbsolutePath() + "' does not exist.");
		if(read.isDirectory()) throw new IOException(read.getAbsolutePath() + " is a directory, cannot be read.");
		if(!read.canRead()) throw new IOException("Cannot read " + read.getAbsolutePath() + ", check permissions.");
	}
	
	public static final long redirect(InputStream inputStream, OutputStream outputStream, boolean closeOutput) throws IOException{
		try{
			long bytesSent = 0;
			byte[] buffer = new byte[1024];
			for(int read = 0; (read = inputStream.read(buffer, 0, 1024)) > -1;){
				outputStream.write(buffer, 0, read);
				bytesSent += read;
			}
			outputStream.flush();
			// The input is closed only when the copy finishes; on an exception only the output may
			// be closed, as closeOutput says.
			inputStream.close();
			return bytesSent;
		}finally{
			if(closeOutput) outputStream.close();
		}
	}
	
	public static final long redirect(final Reader in, final Writer out, final boolean closeOutput) throws IOException{
		try{
			long charsRead = 0;
			final char[] cbuf = new char[1024];
			// The count is added in the loop update, after each write succeeds.
			for(int count; (count = in.read(cbuf, 0, 1024)) != -1; charsRead += count)
				out.write(cbuf, 0, count);
			in.close();
			out.flush();
			return charsRead;
		}finally{
			if(closeOutput) out.close();
		}
	}
	
	public static final byte[] readStream(InputStream inputStream) throws IOException{
		return readStream(inputStream, 1024);
	}
	
	public static final byte[] readStream(InputStream inputStream, int buffersize) throws IOException{
		ExposedByteArrayOutputStream bb = new ExposedByteArrayOutputStream(buffersize);
		// copyStream closes inputStream, so callers must not reuse it afterward.
		copyStream(inputStream, bb);
		bb.close();
		// hand out the backing array directly when it is exactly filled, avoiding a copy
		return bb.size() == bb.getBuffer().length ? bb.getBuffer() : bb.toByteArray();
	}
	
	/**
	 * Reads from the given InputStream and writes to the given OutputStream 
	 * until no more data is available to be read.  Note: this method WILL
	 * close the given inputStream.
	 * 
	 */
	private static final long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException{
		try{
			if(inputStream == null)
				throw new IllegalArgumentException("Cannot read from null inputstream.");
			
			byte[] buffer = new byte[1024];
			long bytesSent = 0;
			for(int read = 0; (read = inputStream.read(buffer, 0, 1024)) > -1;){
				outputStream.write(buffer, 0, read);
				bytesSent += read;
			}
			return bytesSent;
		}finally{
			// Closing in finally means the input is closed even when a read or write fails.
			inputStream.close();
		}
	}
	
	public static final int readIntoBuffer(InputStream inputStream, byte[] intoBuffer, int atOffset, int numBytes) throws IOException{
		int toRead, bytesRead;
		// Returns -1 only when no byte at all is available; a stream that ends later yields the
		// smaller count instead.
		if((toRead = inputStream.read()) == -1) return -1;
		
		intoBuffer[atOffset] = (byte)(toRead & 0xFF);
		// Reads one byte at a time until numBytes are filled or the stream ends; for example,
		// numBytes 4 with 2 bytes left stores both and returns 2.
		for(bytesRead = 1; (bytesRead < numBytes) && (toRead = inputStream.read()) != -1; bytesRead++)
			intoBuffer[atOffset + bytesRead] = (byte)(toRead & 0xFF);
		
		return bytesRead;
	}

}
