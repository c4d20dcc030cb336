/*
 * Shared constants for PDF parsing: a banner string, a table of color-space component counts, byte
 * and char forms of the structural keywords a scanner matches, and a set of dictionary type names.
 * Every field is static and final in an interface, so implementing classes can read them
 * unqualified.
 */
package com.jallavan.pdf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public interface PdfConstants {

  /**
   * Built once when the interface initialises, by appending the string VersionInfo returns.
   */
  public static final String BANNER = "PDFxStream " + VersionInfo.getVersion();
  
  /**
   * Gives the number of color components per sample for each color-space name. For example,
   * "/DeviceCMYK" gives 4 and "/DeviceRGB" gives 3, and a name not listed returns null from get.
   */
  public static final HashMap<String, Integer> COLOR_SPACE_COMPONENTS = new HashMap<String, Integer>(){{
    this.put("/DeviceCMYK", 4);
    this.put("/DeviceGray", 1);
    this.put("/CalGray", 1);
    this.put("/Separation", 1);
    this.put("/Indexed", 1);
    this.put("/Pattern", 1);
    this.put("/DeviceRGB", 3);
    this.put("/Lab", 3);
    this.put("/CalRGB", 3);
  }};
  
  public static final byte[] END_STREAM_BYTES = "endstream".getBytes();
  public static final char[] END_STREAM_CHARS = "endstream".toCharArray();
  /**
   * The three stream-keyword forms cover the three end-of-line conventions that can follow
   * "stream": CR LF, LF alone, and CR alone.
   */
  public static final byte[] STREAM_CRLF_BYTES = "stream\r\n".getBytes();
  public static final byte[] STREAM_LF_BYTES = "stream\n".getBytes();
  public static final byte[] STREAM_CR_BYTES = "stream\r".getBytes();
  public static final byte[] END_OBJ_BYTES = "endobj".getBytes();
  public static final char[] TRAILER_CHARS = "trailer".toCharArray();
  public static final byte[] STARTXREF_BYTES = "startxref".getBytes();
  public static final char[] XREF_CHARS = "xref".toCharArray();
  
  static class KnownKeys extends HashSet {
  
    public KnownKeys () {
      super();
      final String[] keys = new String[]{
      "/Action",
      "/Annot",
      "/Bead",
      "/Border",
      "/CryptFilter",
      "/CryptFilterDecodeParams",
      "/ExtGState",
      "/Filespec",
      "/Font",
      "/FontDescriptor",
      "/FWParams",
      "/Group",
      "/Halftone",
      "/Image",
      "/Mask",
      "/MCR",
      "/MediaClip",
      "/MediaDuration",
      "/MediaOffset",
      "/MediaPermissions",
      "/MediaPlayParams",
      "/MediaPlayerInfo",
      "/MediaPlayers",
      "/MediaScreenParams",
      "/MinBitDepth",
      "/MinScreenSize",
      "/NavNode",
      "/OBJR",
      "/OPI",
      "/Outlines",
      "/OutputIntent",
      "/PageLabel",
      "/Pattern",
      "/Rendition",
      "/Sig",
      "/SigFieldLock",
      "/SigRef",
      "/SlideShow",
      "/SoftwareIdentifier",
      "/Sound",
      "/SpiderContentSet",
      "/StructElem",
      "/StructTreeRoot",
      "/SVCert",
      "/Template",
      "/Thread",
      "/Timespan",
      "/Trans",
      "/TransformParams",
      };
      // The set is filled once, in the constructor, and RESERVED_KEYS below is the only instance
      // created here.
      for (int i = 0; i < keys.length; i++) {
        this.add(keys[i]);
      }
    }
    
  }
  
  public static final Set RESERVED_KEYS = new KnownKeys();
  
}
