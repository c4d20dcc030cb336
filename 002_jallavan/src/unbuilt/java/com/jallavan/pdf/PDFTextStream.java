/*
 * Public entry point that opens a PDF through the static PDF.open overloads and keeps the
 * resulting Document. Every Document method here forwards unchanged to that delegate. The
 * constructors differ only in their source (file, path string, input stream or byte buffer) and in
 * which of password, key and configuration they pass, filling gaps with null or
 * Configuration.getDefault(). The static initialiser calls PDF.isLicensed when the class loads and
 * discards the result.
 */
package com.jallavan.pdf;

import com.jallavan.PDF;
import com.jallavan.pdf.annot.Annotation;
import com.jallavan.pdf.forms.Form;
import com.jallavan.pdf.layout.Image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The primary public class for using the PDFxStream text extraction engine.  {@code PDFTextStream} is
 * the object representation of a PDF file, from which pages, text, images, forms, attachments, 
 * annotations, and all other forms of PDF-wrapped content are accessed.
 * 
 * <br><br>{@code PDFTextStream} may be constructed using a local {@link java.io.File} reference, from a 
 * {@link java.io.InputStream}, or {@link java.nio.ByteBuffer}.
 * Constructors take an optional user password argument, and many also take a 'key' argument
 * along with an optional {@link Configuration}.
 * 
 */
public class PDFTextStream implements Document {

  static {
    // check license state when the class loads
    PDF.isLicensed();
  }
  
  /**
   * Set once by whichever constructor runs. If PDF.open throws, the constructor throws and no
   * instance is created.
   */
  private final Document delegate;
  
  /**
   * Both loadLicense overloads and isLicensed are static passthroughs to PDF, so they can be
   * called before any document is opened.
   */
  public static boolean loadLicense (final String str) {
    return PDF.loadLicense(str);
  }
  
  public static boolean loadLicense (final URL url) {
    return PDF.loadLicense(url);
  }
  
  public static boolean isLicensed () {
    return PDF.isLicensed();
  }
 
  /**
   * Passes only the stream and password, leaving key and configuration to the two-argument
   * PDF.open overload.
   */
  public PDFTextStream(InputStream in, String userPW) throws IOException {
    this.delegate = PDF.open(in, userPW);
  }

  /**
   * Opens with a null key and the default configuration.
   */
  public PDFTextStream(File pdf) throws IOException {
    this.delegate = PDF.open(pdf, null, Configuration.getDefault());
  }
  
  /**
   * Wraps the path in a File and calls the one-argument open. The File constructor above, by
   * contrast, passes the null key and default configuration itself.
   */
  public PDFTextStream(String pdf) throws IOException {
    this.delegate = PDF.open(new File(pdf));
  }
  
  public PDFTextStream(InputStream in, String userPW, byte[] key, Configuration config) throws IOException {
    this.delegate = PDF.open(in, userPW, key, config);
  }
  
  public PDFTextStream(InputStream in, String userPW, byte[] key) throws IOException {
    this.delegate = PDF.open(in, userPW, key, Configuration.getDefault());
  }

  public PDFTextStream(File pdf, byte[] key, Configuration config) throws IOException {
    this.delegate = PDF.open(pdf, key, config);
  }
  
  public PDFTextStream(String pdf, byte[] key, Configuration config) throws IOException {
    this.delegate = PDF.open(new File(pdf), key, config);
  }
  
  public PDFTextStream(File pdf, byte[] key) throws IOException {
    this.delegate = PDF.open(pdf, key, Configuration.getDefault());
  }
  
  /**
   * Passes the path string straight to PDF.open instead of wrapping it in a File, as the String
   * constructor with a configuration does.
   */
  public PDFTextStream(String pdf, byte[] key) throws IOException {
    this.delegate = PDF.open(pdf, key, Configuration.getDefault());
  }
  
  public PDFTextStream(ByteBuffer in, String userPW, byte[] key, Configuration config) throws IOException {
    this.delegate = PDF.open(in, userPW, key, config);
  }
  
  public PDFTextStream(ByteBuffer in, String userPW, byte[] key) throws IOException {
    this.delegate = PDF.open(in, userPW, key, Configuration.getDefault());
  } 
  
  /**
   * Password only: passes a null key and the default configuration.
   */
  public PDFTextStream(ByteBuffer in, String userPW) throws IOException {
    this.delegate = PDF.open(in, userPW, null, Configuration.getDefault());
  }
  
  
  //
  // DELEGATE OUT TO ACTUAL IMPL
  //
  
  public void setConfig (final Configuration cfg) {
    // This wrapper keeps no configuration of its own, so getConfig reports whatever the delegate
    // holds after this call.
    this.delegate.setConfig(cfg);
  }
  
  public Configuration getConfig () {
    return this.delegate.getConfig();
  }
  
  public void pipe (final OutputHandler out) throws IOException {
    this.delegate.pipe(out);
  }
  
  public Collection<Image> getImages () throws IOException {
    return this.delegate.getImages();
  }
  
  public long getPdfFileSize () {
    return this.delegate.getPdfFileSize();
  }
  
  public int getPageCnt () {
    return this.delegate.getPageCnt();
  }
  
  /**
   * The index is passed as given, and its base and range checks belong to the delegate.
   */
  public Page getPage (final int index) throws IOException {
    return this.delegate.getPage(index);
  }
  
  public String getName () {
    return this.delegate.getName();
  }
  
  public File getPDFFile () {
    return this.delegate.getPDFFile();
  }
  
  /**
   * The wrapper holds no resources of its own, so closing is left entirely to the delegate.
   */
  public void close () throws IOException {
    this.delegate.close();
  }
  
  public Form getFormData () throws IOException {
    return this.delegate.getFormData();
  }
  
  public List<EmbeddedFile> getEmbeddedFiles () throws IOException {
    return this.delegate.getEmbeddedFiles();
  }
  
  public List<EmbeddedFile> getAllEmbeddedFiles () throws IOException {
    return this.delegate.getAllEmbeddedFiles();
  }
  
  public Bookmark getBookmarks () throws IOException {
    return this.delegate.getBookmarks();
  }
  
  public List<Annotation> getAnnotations (final int pageNum) throws IOException {
    return this.delegate.getAnnotations(pageNum);
  }
  
  public List<Annotation> getAllAnnotations () throws IOException {
    return this.delegate.getAllAnnotations();
  }
  
  /**
   * Hands the caller's list to the delegate and returns its int result unchanged.
   */
  public int getAllAnnotations (final List targetList) throws IOException {
    return this.delegate.getAllAnnotations(targetList);
  }
  
  public PDFVersion getPDFVersion () throws IOException {
    return this.delegate.getPDFVersion();
  }
  
  public EncryptionInfo getEncryptionInfo () {
    return this.delegate.getEncryptionInfo();
  }
  
  public byte[] getXmlMetadata () throws IOException {
    return this.delegate.getXmlMetadata();
  }
  
  public Object getAttribute (final String name) throws IOException {
    return this.delegate.getAttribute(name);
  }
  
  public Set<String> getAttributeKeys () throws IOException {
    return this.delegate.getAttributeKeys();
  }
  
  public Map<String, Object> getAttributeMap () throws IOException {
    return this.delegate.getAttributeMap();
  }

  public List<Page> getPages () {
    return this.delegate.getPages();
  }
  
}
