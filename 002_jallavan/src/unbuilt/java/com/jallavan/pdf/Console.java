/*
 * A command-line front end. It validates the input PDF path, records the input and optional output
 * File in per-thread holders, picks a routine from CommandMap using the first argument, and exits
 * with that routine's integer status. The routines extract images to a directory, stream text as
 * UTF-8 to a file or stdout, or print document attributes. Each one opens the Document itself and
 * closes it on both success and failure. Each returns 1 on failure after printing diagnostics.
 */
package com.jallavan.pdf;

import com.jallavan.PDF;
import com.jallavan.io.CommonOps;
import com.jallavan.pdf.layout.Image;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressWarnings("rawtypes")
public class Console {
	/**
	 * These ThreadLocals are filled by main before the command runs. outputFile stays unset when
	 * no third argument is given.
	 */
	static final ThreadLocal<File> inputFile = new ThreadLocal<File>();
	static final ThreadLocal<File> outputFile = new ThreadLocal<File>();
	
	private static final Map<String, Callable<Integer>> commands = new CommandMap();
	
	private static void printUsage() {
		System.out.println("Usage:");
		System.out.println(" java com.jallavan.pdf.Console --text [pdfFile] [optional output path]");
		System.out.println(" java com.jallavan.pdf.Console --images [pdfFile] [optional root output path]");
		System.out.println(" java com.jallavan.pdf.Console --attrs [pdfFile]");
		// System.exit ends the JVM here, so callers never continue past printUsage.
		System.exit(1);
	}
	
	private Console(){}
	
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		// At least a command and an input path are required. The input file is checked before the
		// command name is looked up.
		if (args.length < 2) {
			printUsage();
		}
		
		File input = new File(args[1]);
		if (!input.exists()) {
			System.out.println("Input PDF file does not exist: [" + args[1] + ']');
			System.exit(1);
		} else if (! input.canRead()) {
			System.out.println("Input PDF file cannot be read, check permissions: [" + args[1] + ']');
			System.exit(1);
		}
		inputFile.set(input);

		if (args.length > 2) {
			File output = new File(args[2]);
			outputFile.set(output);
		}
		
		Callable<Integer> command = commands.get(args[0]);
		if (command == null) {
			printUsage();
		}
		
		// The command's Integer status becomes the process exit code: 0 on success, 1 on failure.
		System.exit(command.call());
	}
	
	static int extractImages(File f, File rootImagePath) throws IOException {
		Document doc = PDF.open(f);
		try {
		if (rootImagePath == null) {
			// With no target given, images go next to the PDF. For example, /tmp/a.pdf writes into
			// /tmp/a.pdf.images.
			rootImagePath = new File(f.getAbsolutePath() + ".images");
		}
		
		if (rootImagePath.isFile()) {
			System.err.println("Cannot write images to directory, path already exists as a regular file: " + rootImagePath.getAbsolutePath());
			return 1;
		}
		// The result of mkdir is ignored, so an existing directory is reused. If creation fails,
		// the error only shows up later as per-image write errors.
		rootImagePath.mkdir();
		for (Page page : doc.getPages()) {
			int imgCnt = 0;
			for (Image image : page.getImages()) {
				byte[] data = null;
				try {
					data = image.data();
					// imgCnt counts only images whose data was read. The failure message therefore
					// uses imgCnt + 1, and a later good image takes that number.
					imgCnt += 1;
				} catch (Exception e) {
					System.out.println("ERROR: Failed to extract image data: Image " + (imgCnt + 1) + " on page #" + (page.getPageNumber() + 1) + " in PDF file " + f.getAbsolutePath());
					e.printStackTrace();
					continue;
				}
				
				String ext = image.dataFormat().toString().toLowerCase();
				// The file name is the 1-based page number, a dash, the per-page image ordinal,
				// and the lowercased format name. For example, the second image on page index 0 in
				// PNG format gives "1-2.png".
				File out = new File(rootImagePath, String.format("%s-%s.%s", page.getPageNumber() + 1, imgCnt, ext));
				try {
					CommonOps.writeFile(out, data);
				} catch (IOException e) {
					System.out.println("ERROR: Failed to write image data: Image " + imgCnt + " on page #" + (page.getPageNumber() + 1) + " in PDF file " + f.getAbsolutePath());
					e.printStackTrace();
				}
			}
		}
		return 0;
		} finally {
			// The finally block closes the document even on the early return 1 for a path that is
			// a regular file.
			doc.close();
		}
	}
	
	static int extractText(File f, File outputFile) {
		BufferedWriter out = null;
		
		// Technically we always want to output UTF-8, so we need a real encoder.  If the output
		// target is a file, simple, just give that file encoder.
		if (outputFile == null) {
			try {
				// When stdout is the target, the writer is only flushed and never closed, so
				// System.out is left open.
				out = new BufferedWriter(new OutputStreamWriter(System.out, "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				// Fall back to the platform default encoding and report that on stderr.
				OutputStreamWriter osw = new OutputStreamWriter(System.out);
				out = new BufferedWriter(osw);
				System.err.println("Could not output to stdout as UTF-8; falling back to " + osw.getEncoding());
				e.printStackTrace(System.err);
			}
		} else {
			try {
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// In this branch the fallback writer targets stdout in the platform encoding, so
				// text then goes to stdout instead of the file.
				OutputStreamWriter osw = new OutputStreamWriter(System.out);
				out = new BufferedWriter(osw);
				System.err.println("Could not output to stdout as UTF-8; falling back to " + osw.getEncoding());
				e.printStackTrace(System.err);
			} catch (FileNotFoundException e) {
				System.out.println("Target output file path invalid: [" + outputFile + ']');
				return 1;
			} catch (IOException e) {
				System.out.println("Error occurred while preparing output file to recieve PDF text [" + outputFile + ']');
				e.printStackTrace(System.err);
				return 1;
			}
		}
		
		Document doc = null;
		try {
			doc = PDF.open(f);				
			// Stream the text straight into the writer through an OutputTarget.
			doc.pipe(new OutputTarget(out));
			
			// clean up
			doc.close();
			out.flush();
			// Only a file-backed writer is closed.
			if (outputFile != null) {
				out.close();
			}
		} catch (Exception e) {
			System.out.println("Error encountered while extracting text from PDF file: " + f.getAbsolutePath());
			e.printStackTrace(System.err);
			if (doc != null) {
				try {
					doc.close();
				} catch (Exception ce) {
					ce.printStackTrace(System.err);
				}
			}
			// On failure, any text already written is flushed, so partial output is kept.
			try {
				out.flush();
				if (outputFile != null) {
					out.close();
				}
			} catch (IOException ce) {
				ce.printStackTrace(System.err);
			}
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Prints all document attributes, one per line, with the keys right-aligned.
	 */
	static final int printAttributes(File f) {
		Document doc = null;
		try {
			doc = PDF.open(f);
			int maxKeyLen = 0;
			// The first pass finds the widest key. For example, with "Title" (5) and
			// "CreationDate" (12) the width is 12. With no keys, neither loop prints anything.
			for (String key : doc.getAttributeKeys()) {
				maxKeyLen = Math.max(maxKeyLen, key.length());
			}
			for (String key : doc.getAttributeKeys()) {
				// "%12s" right-aligns each key in the computed width, so "Title" gets seven
				// leading spaces and all the " = " separators line up.
				System.out.print(String.format("%" + maxKeyLen + "s", key));
				System.out.print(" = ");
				System.out.println(doc.getAttribute(key));
			}
			doc.close();
			return 0;
		} catch (Exception e) {
			System.out.println("Error encountered while extracting document attributes from PDF file: " + f.getAbsolutePath());
			e.printStackTrace(System.err);
			if (doc != null) {
				try {
					doc.close();
				} catch (Exception ce) {
					ce.printStackTrace(System.err);
				}
			}
			return 1;
		}
	}
}
