package com.jallavan;

import com.jallavan.pdf.Configuration;
import com.jallavan.pdf.Document;
import com.jallavan.pdf.License;
import com.jallavan.pdf.PDFTextStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Entry point of the library: opens PDF documents and answers licence questions. Whether the library is
 * licensed is decided when PDFTextStream loads its licence file; the features a licence grants come from
 * {@link License#instance}. Passwords are the user passwords of encrypted documents.
 */
public final class PDF
{
    /** The parts of the library a licence can grant; every licence grants Base. */
    public static enum Feature
    {
        Base, Text, Images, Forms
    }

    private PDF() { }

    public static Document open(File pdf) throws IOException
    {
        return new PDFTextStream(pdf);
    }

    public static Document open(File pdf, byte[] password, Configuration config) throws IOException
    {
        return new PDFTextStream(pdf, password, config == null ? Configuration.getDefault() : config);
    }

    public static Document open(String path, byte[] password, Configuration config) throws IOException
    {
        return open(new File(path), password, config);
    }

    public static Document open(InputStream in, String name) throws IOException
    {
        return new PDFTextStream(in, name);
    }

    public static Document open(InputStream in, String name, byte[] password, Configuration config) throws IOException
    {
        return new PDFTextStream(in, name, password, config == null ? Configuration.getDefault() : config);
    }

    public static Document open(ByteBuffer buf, String name, byte[] password, Configuration config) throws IOException
    {
        return new PDFTextStream(buf, name, password, config == null ? Configuration.getDefault() : config);
    }

    public static boolean isLicensed()
    {
        return PDFTextStream.isLicensed();
    }

    /** True if the current licence is valid and grants the feature. */
    public static boolean hasFeature(Feature feature)
    {
        License license = License.instance;
        return license.isValid() && license.hasFeature(feature);
    }

    /** Loads the licence file at path, replacing the current licence; true if it is valid. */
    public static boolean loadLicense(String path)
    {
        return loadLicense(PDFTextStream.loadLicense(path), new File(path).toURI().toString());
    }

    /** Loads the licence file at url, replacing the current licence; true if it is valid. */
    public static boolean loadLicense(URL url)
    {
        return loadLicense(PDFTextStream.loadLicense(url), url.toExternalForm());
    }

    private static boolean loadLicense(boolean valid, String url)
    {
        License.instance = License.unlicensed();
        if (valid)
        {
            InputStream in = null;
            try
            {
                in = new URL(url).openStream();
                License.instance = License.load(in, url);
            }
            catch (Exception e)
            {
                License.instance = License.unlicensed();
            }
            finally
            {
                try
                {
                    if (in != null)
                        in.close();
                }
                catch (IOException ioe) {}
            }
        }
        return valid;
    }
}
