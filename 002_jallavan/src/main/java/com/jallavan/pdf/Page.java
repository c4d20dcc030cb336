package com.jallavan.pdf;

import com.jallavan.pdf.layout.BlockParent;
import com.jallavan.pdf.layout.Image;
import com.jallavan.pdf.layout.Region;
import com.jallavan.pdf.layout.TextUnit;

import java.io.IOException;
import java.util.Collection;

/**
 * Primary access point for all relevant page-level content,
 * which is largely contained as a hierarchical text block structure 
 * as well as a collection of all characters on the page, and 
 * a collection of all page images.
 * 
 * <br><br>{@code Page} instances are accessed using 
 * {@link com.jallavan.pdf.Document#getPage(int)}.
 * 
 */
public interface Page {
  
  /**
   * Negative sentinels passed to addColumnPartition in place of an explicit position.
   */
  public static final int COLUMN_POSITION_HALVES = -240;
  public static final int COLUMN_POSITION_THIRDS = -241;
  public static final int COLUMN_POSITION_QUARTERS = -242;
  
  /**
   * Accepts either an explicit position or one of the COLUMN_POSITION constants above.
   */
  public void addColumnPartition(int position);
  
  public Document getDocument ();
  
  public int getPageNumber ();
  
  public int getPageWidth ();
  
  public int getPageHeight ();
  
  public Region getCropBox ();
  
  public int getRotationTheta ();
  
  public void pipe (final OutputHandler out) throws IOException;
  
  public BlockParent getTextContent ();
  
  public Collection<TextUnit> getCharacters ();
  
  public Collection<Image> getImages ();
  
  public Configuration getConfig ();
  
  /**
   * Returns a Page limited to the given region. Callers use the returned value rather than this
   * instance.
   */
  public Page crop (Region area);

}
