package com.jallavan.pdf.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Utility for merging documents into one--particularly useful when you have a
 * list of invoices to print and want to do so with one request.
 */
public class MergeUtil {
	private MergeUtil() {
	}

	/**
	 * Merges all of the documents in {@code docs} into {@code out}. The given
	 * output file will be deleted in the event of a failure.
	 * 
	 * @param docs
	 *            The PDF documents to merge, in order, into {@code out}.
	 * @param out
	 *            The output file. This file will be deleted in the event of a
	 *            failure.
	 * @throws IOException
	 *             If there is an error writing to {@code out} or reading from
	 *             any of {@code docs}.
	 */
	public static void mergeDocuments(File[] docs, File out) throws IOException {
		// On an IOException the partial output is closed, the file is deleted, and the original
		// exception is rethrown.
		BufferedOutputStream o;
		o = new BufferedOutputStream(new FileOutputStream(out));
		try {
			mergeDocuments(docs, o);
			o.flush();
			o.close();
		} catch (IOException exc) {
			// Errors from closing are ignored so the caller sees the merge failure, not the close
			// failure.
			try {
				o.flush();
				o.close();
			} catch (Throwable t) {
			}
			out.delete();
			throw exc;
		}
	}

	/**
	 * Merges all of the documents in {@code docs} into {@code out}.
	 * 
	 * @param docs
	 *            The PDF documents to merge, in order, into {@code out}.
	 * @param out
	 *            The stream the merged document is written to.
	 * @throws IOException
	 *             If there is an error writing to {@code out} or reading from
	 *             any of {@code docs}.
	 */
	public static void mergeDocuments(File[] docs, OutputStream out)
			throws IOException {
		// The merge closes the stream when it is done (or fails).
		com.jallavan.pdf.MergeUtil.mergeDocuments(docs, out);
	}

	/**
	 * Meant to be run from the command line as follows:
	 * {@code java com.jallavan.pdf.util.MergeUtil 1.pdf 2.pdf 3.pdf All.pdf}
	 */
	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: java com.jallavan.pdf.util.MergeUtil 1.pdf 2.pdf [3.pdf ...] All.pdf");
			System.exit(1);
		}
		File out = null;
		BufferedOutputStream o = null;
		try {
			ArrayList<File> files = new ArrayList<File>();
			for (String s : args) {
				files.add(new File(s));
			}
			// The last argument is the output file, and the rest are inputs merged in the given
			// order.
			out = files.remove(files.size() - 1);
			o = new BufferedOutputStream(
					new FileOutputStream(out));
			mergeDocuments(files.toArray(new File[files.size()]), o);
			o.flush();
			o.close();
		} catch (IOException exc) {
			System.out.println(exc.getMessage());
			if (o != null) {
				try {
					o.close();
				} catch (IOException ignored) {
				}
			}
			out.delete();
			System.exit(1);
		}
	}
}
