package com.jallavan.pdf.util;

import com.jallavan.pdf.DocumentMerger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MergeUtil {
	
	private MergeUtil() {
		super();
	}
	
	/**Merge the named PDF files and write the result to the specified location.
	 * 
	 * @param documents the files to merge
	 * @param destination the name of the file to write the merged document to
	 * @throws IOException if an error occurs
	 */
	public static void mergeDocuments(File[] documents, File destination) throws IOException {
		// On an IOException the stream is closed, the partly written destination file is deleted,
		// and the original exception is rethrown.
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destination));
		try {
			DocumentMerger.mergeFiles(documents, out);
			out.flush();
			out.close();
		} catch (IOException io) {
			try {
				out.flush();
				out.close();
			} catch (Throwable t) {}
			destination.delete();
			throw io;
		}
	}
	
	/**Merge the named PDF files and write the result to the specified stream.
	 * 
	 * @param documents the files to merge
	 * @param destination the stream to write the merged document to
	 * @throws IOException if an error occurs
	 */
	public static void mergeDocuments(File[] documents, OutputStream destination) throws IOException {
		// The caller owns the stream: it is neither flushed nor closed here.
		DocumentMerger.mergeFiles(documents, destination);
	}

	/**
	 * The last argument names the output file, and every earlier argument is an input file, passed
	 * on in order.
	 */
	public static void main(String[] args) {
		File dest = null;
		BufferedOutputStream out = null;
		try {
			List<File> docs = new ArrayList<File>();
			for (String file : args) docs.add(new File(file));
			dest = docs.remove(docs.size() - 1);
			out = new BufferedOutputStream(new FileOutputStream(dest));
			mergeDocuments(docs.toArray(new File[docs.size()]), (OutputStream) out);
			out.flush();
			out.close();	
		} catch (IOException e) {
			System.err.println(e.getMessage());
			// The partial output file is removed and the process exits with status 1.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {}
			}
			dest.delete();
			System.exit(1);
		}
	}
}
