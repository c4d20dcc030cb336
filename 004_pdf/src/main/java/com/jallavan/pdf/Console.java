/*
 * Command-line front end that opens a PDF file with PDF.open and then writes its text, saves its
 * images as files, or prints its attribute table. main picks a handler from the commands map by
 * the first argument and sorts the remaining arguments into options and file paths. The handlers
 * read those from static fields, so main must run before any handler. The first file path is the
 * input PDF, and an optional second one is the output target. Bad usage and unreadable input end
 * the process through System.exit(1), and a handler's nonzero return value becomes the exit
 * status.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Console
{
    /**
     * Maps the first command-line argument to its handler; each handler returns 0 on success and 1
     * on failure. Double-brace initialisation fills an anonymous HashMap subclass.
     */
    private static final Map<String, Callable<Integer>> commands = new HashMap<String, Callable<Integer>>()
    {
        {
            this.put("--text", new Callable<Integer>() {
                public Integer call()
                {
                    return extractText();
                }
            });

            this.put("--images", new Callable<Integer>() {
                public Integer call() throws IOException
                {
                    return extractImages();
                }
            });

            this.put("--attrs", new Callable<Integer>() {
                public Integer call()
                {
                    return printAttributes();
                }
            });
        }
    };

    /**
     * Filled by main from the arguments after the command: those beginning with "--" go to options
     * and the rest become files, each in its original order.
     */
    private static List<String> options;
    private static List<File> files;

    /**
     * Ends with System.exit(1), so code after a call to it is not reached in normal runs.
     */
    private static void printUsage()
    {
        System.out.println("Usage:");

        System.out.println(" java com.jallavan.pdf.Console --text [--vot] [pdfFile] [optional output path]");
        System.out.println("     [--vot] Optional, causes text to be extracted using VisualOutputTarget");
        System.out.println("             instead of the default OutputTarget, preserving horizontal");
        System.out.println("             whitespace and other visual layout characteristics.");
        System.out.println(" java com.jallavan.pdf.Console --images [pdfFile] [optional root output path]");
        System.out.println(" java com.jallavan.pdf.Console --attrs [pdfFile]");

        System.exit(1);
    }

    private Console() { }

    public static void main(String[] args) throws Exception
    {
        // The command name plus at least one more argument are needed, e.g. "--text a.pdf".
        if (args.length < 2)
        {
            printUsage();
        }

        options = new ArrayList<String>();
        files = new ArrayList<File>();

        // args[0] is the command, so only the rest is classified, and options and files may be
        // mixed; e.g. "--text a.pdf --vot out.txt" gives options [--vot] and files [a.pdf,
        // out.txt].
        for (String arg : Arrays.asList(args).subList(1, args.length))
        {
            if (arg.startsWith("--"))
            {
                options.add(arg);
            }
            else
            {
                files.add(new File(arg));
            }
        }

        Callable<Integer> command = commands.get(args[0]);
        // An unknown command, or a command followed only by options, ends with usage and status 1
        // before command is dereferenced.
        if (command == null || files.size() == 0)
        {
            printUsage();
        }

        // A zero status lets main return normally instead of calling System.exit.
        int status = command.call();
        if (status != 0)
        {
            System.exit(status);
        }
    }

    /**
     * Returns the first file argument after checking that it exists and is readable; otherwise
     * prints a message and exits with status 1, so in normal runs callers get a usable file.
     */
    private static File getInputFile()
    {
        if (files.size() == 0)
        {
            printUsage();
            return null;
        }
        else
        {
            File f = files.get(0);
            if (!f.exists())
            {
                System.out.println("Input PDF file does not exist: [" + f.getPath() + ']');
                System.exit(1);
            }
            else if (!f.canRead())
            {
                System.out.println("Input PDF file cannot be read, check permissions: [" +
                        f.getPath() + ']');
                System.exit(1);
            }

            return f;
        }
    }

    /**
     * The second file argument, or null when only an input file was given; further file arguments
     * are ignored.
     */
    private static File getOutputFile()
    {
        if (files.size() <= 1)
        {
            return null;
        }
        else
        {
            return files.get(1);
        }
    }

    /**
     * Writes every image of every page into a directory, one file per image, named
     * "<page>-<index>.<format>". Pages are shown one-based by adding 1 to getPageNumber, and index
     * counts the images extracted so far on that page, restarting on each page. E.g. the second
     * successfully extracted image on page number 0 goes to "1-2.<format>", with the format taken
     * in lower case from img.dataFormat.
     */
    static int extractImages() throws IOException
    {
        File pdf = getInputFile();
        File outTarget = getOutputFile();

        Document doc = PDF.open(pdf);

        if (outTarget == null)
        {
            // Without an output argument, images go beside the PDF in "<absolute pdf
            // path>.images".
            outTarget = new File(pdf.getAbsolutePath() + ".images");
        }

        // A regular file at that path cannot hold images, so the document is closed and status 1
        // returned; an existing directory is reused.
        if (outTarget.isFile())
        {
            System.err.println("Cannot write images to directory, path already exists as " +
            		"a regular file: " + outTarget.getAbsolutePath());
            doc.close();
            return 1;
        }
        else
        {
            // mkdir creates only the last element of the path and leaves an existing directory as
            // it is.
            outTarget.mkdir();
        }

        for (Page pg : doc.getPages())
        {
            int imgIdx = 0;
            Object data = null;
            for (Image img : pg.getImages())
            {
                try
                {
                    // imgIdx advances only after data() succeeds, so a failed image takes no
                    // number and the next success reuses it; the error message numbers the failed
                    // image as imgIdx + 1.
                    data = img.data();
                    ++imgIdx;
                }
                catch (Exception e)
                {
                    System.out.println("ERROR: Failed to extract image data: Image " + (imgIdx + 1) +
                            " on page #" + (pg.getPageNumber() + 1) + " in PDF file " +
                            pdf.getAbsolutePath());
                    e.printStackTrace();
                    continue;
                }

                try
                {
                    // A write failure is reported below, and the loop moves on to the next image
                    // instead of stopping the export.
                    CommonOps.writeFile(
                        new File(outTarget, String.format("%s-%s.%s",
                            pg.getPageNumber() + 1, imgIdx, img.dataFormat().toString().toLowerCase())),
                        (byte[])data);
                }
                catch (IOException e)
                {
                    System.out.println("ERROR: Failed to write image data: Image " + imgIdx +
                            " on page #" + (pg.getPageNumber() + 1) + " in PDF file " +
                            pdf.getAbsolutePath());
                    e.printStackTrace();
                }
            }
        }

        // Returns 0 even when some images failed, since those failures are only reported.
        doc.close();
        return 0;
    }

    /**
     * Streams the document's text as UTF-8 to the second file argument, or to standard output when
     * there is none; "--vot" among the options selects VisualOutputTarget instead of OutputTarget.
     */
    static int extractText()
    {
        BufferedWriter out;
        File f = getInputFile();
        File outF = getOutputFile();

        if (outF == null)
        {
            try
            {
                out = new BufferedWriter(new OutputStreamWriter(System.out, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // When UTF-8 is unavailable, OutputStreamWriter's default encoding is used
                // instead, and the fallback is reported on stderr.
                OutputStreamWriter outWriter = new OutputStreamWriter(System.out);
                out = new BufferedWriter(outWriter);
                System.err.println("Could not output to stdout as UTF-8; falling back to " + outWriter.getEncoding());
                e.printStackTrace(System.err);
            }
        }
        else
        {
            try
            {
                out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outF), "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                OutputStreamWriter outWriter = new OutputStreamWriter(System.out);
                out = new BufferedWriter(outWriter);
                System.err.println("Could not output to stdout as UTF-8; falling back to " + outWriter.getEncoding());
                e.printStackTrace(System.err);
            }
            catch (FileNotFoundException e)
            {
                System.out.println("Target output file path invalid: [" + outF + ']');
                return 1;
            }
            catch (IOException e)
            {
                System.out.println("Error occurred while preparing output file to recieve PDF text [" + outF + ']');
                e.printStackTrace(System.err);
                return 1;
            }
        }

        Document doc = null;
        try
        {
            doc = PDF.open(f);
            // out is a BufferedWriter, so the flush after closing the document pushes out any text
            // still held in its buffer.
            doc.pipe(options.contains("--vot") ? new VisualOutputTarget(out) : new OutputTarget(out));
            doc.close();
            out.flush();
            // Standard output is flushed but left open; only a writer on outF is closed.
            if (outF != null)
            {
                out.close();
            }

            return 0;
        }
        catch (Exception e)
        {
            System.out.println("Error encountered while extracting text from PDF file: " +
                    f.getAbsolutePath());
            e.printStackTrace(System.err);
            if (doc != null)
            {
                try { doc.close(); } catch (Exception ignored) { }
            }
            if (outF != null)
            {
                try { out.close(); } catch (IOException ignored) { }
            }
            return 1;
        }
    }

    /**
     * Prints each document attribute as "key = value", with keys right-aligned to the longest one.
     * The first pass over getAttributeKeys finds that width and the second prints; e.g. keys
     * "Title" and "Producer" give width 8, so "Title" gets three leading spaces. With no keys the
     * printing loop never runs.
     */
    static final int printAttributes()
    {
        File f = Console.getInputFile();
        Document doc = null;
        try
        {
            doc = PDF.open(f);
            int maxLen = 0;

            for (String key : doc.getAttributeKeys())
            {
                maxLen = Math.max(maxLen, key.length());
            }

            for (String key : doc.getAttributeKeys())
            {
                System.out.print(String.format("%" + maxLen + "s", key));
                System.out.print(" = ");
                System.out.println(doc.getAttribute(key));
            }

            doc.close();

            return 0;
        }
        catch (Exception e)
        {
            System.out.println("Error encountered while extracting document attributes from PDF file: " +
                    f.getAbsolutePath());
            e.printStackTrace(System.err);
            if (doc != null)
            {
                try { doc.close(); } catch (Exception ignored) { }
            }
            return 1;
        }
    }
}
