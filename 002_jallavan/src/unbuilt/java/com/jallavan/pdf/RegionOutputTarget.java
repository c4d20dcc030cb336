package com.jallavan.pdf;

import com.jallavan.pdf.layout.GLine;
import com.jallavan.pdf.layout.LayoutBuilder;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;
import com.jallavan.pdf.layout.TextGlyph;
import com.jallavan.pdf.layout.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Special {@link OutputHandler} implementation that filters output to the bounds
 * of predefined regions on a page.  Each {@code Region} added to the {@code OutputHandler}
 * is available via the region's offset in the regions collection, or a region
 * name, if the region was initialized with one.
 * 
 */
public class RegionOutputTarget extends OutputHandler {

  /**
   * Regions persist across pages. The filters and texts below are rebuilt on every startPage.
   */
  private final ArrayList regions;
  private final ArrayList regionFilters;
  private final HashMap regionTextByName;
  private final ArrayList regionTexts;
  private final HashSet<String> regionNames;
  private final StringBuilder buffer;
  /**
   * Writes into buffer, which endPage reads back once per region.
   */
  private final OutputHandler delegate;
  
  public RegionOutputTarget () {
    this(true);
  }
  
  /**
   * visual picks VisualOutputTarget, otherwise OutputTarget. Both write into the same buffer.
   */
  public RegionOutputTarget (boolean visual) {
    super();
    this.regions = new ArrayList();
    this.regionFilters = new ArrayList();
    this.regionTextByName = new HashMap();
    this.regionTexts = new ArrayList();
    this.regionNames = new HashSet<String>();
    this.buffer = new StringBuilder(1024);
    if (visual) {
      this.delegate = new VisualOutputTarget(this.buffer);
    }
    else
    {
      this.delegate = new OutputTarget(this.buffer);
    }
  }
  
  /**
   * Adds a region specified by the rectangle defined by {@code x,y} and {@code width,height}.
   * The added region will be an unnamed region, though it will still be available through its zero-based
   * index via {@code getRegionText(int)}.
   */
  public void addRegion (float x, float y, float width, float height) {
    this.addRegion(x, y, width, height, null);
  }
  
  /**
   * Adds a named region specified by the rectangle defined by {@code x,y} and {@code width,height}.
   * The added region will be an named region, though it will also still be available through its zero-based
   * index via {@code getRegionText(int)}.
   */
  public void addRegion (float x, float y, float width, float height, String name) {
    // Width and height become corner coordinates: x=10, width=50 gives 10..60. The index equals
    // the region's position in regions, matching getRegionText(int).
    this.regions.add(new NamedRegion(x, y, x + width, y + height, name, this.regions.size()));
    if (name != null) {
      // A repeated name keeps one entry here. In regionTextByName, the text of the later region
      // with that name overwrites the earlier one.
      this.regionNames.add(name);
    }
  }
  
  /**
   * Retrieves the extracted text of the region at the given offset index.
   */
  public String getRegionText (int index) {
    // Filled only by endPage. Before that, or for an index outside the region count, ArrayList.get
    // throws IndexOutOfBoundsException.
    return (String)this.regionTexts.get(index);
  }
  
  /**
   * Retrieves the extracted text of a specifically-named region.
   */
  public String getRegionText (String name) {
    // Null for an unknown name or before any endPage.
    return (String)this.regionTextByName.get(name);
  }
  
  /**
   * Returns all named region names added to this {@code RegionOutputTarget} instance.
   */
  public Set<String> getRegionNames () {
    return Collections.unmodifiableSet(this.regionNames);
  }
  
  /**
   * Returns a count of all regions (named or unnamed) added to this {@code RegionOutputTarget} instance.
   */
  public int getRegionCnt () {
    return this.regions.size();
  }
  
  /*
   * OVERRIDDEN TARGET METHODS
   */
  
  public void startPage (Page page) {
    // Cleared per page, so the texts always describe only the most recent page.
    this.regionFilters.clear();
    this.regionTextByName.clear();
    this.regionTexts.clear();
    RegionFilter filter;
    for (int i = 0, len = this.regions.size(); i < len; i++) {
      // The page is cast to PdfPage for its media box, so any other Page implementation fails with
      // ClassCastException.
      filter = new RegionFilter((NamedRegion)this.regions.get(i),
                                page.getConfig(),
                                ((PdfPage)page).getMediaBox(),
                                page.getCropBox());
      this.regionFilters.add(filter);
    }
  }
  
  public void textUnit (TextUnit n) {
    // Every glyph is offered to every filter, so a glyph inside overlapping regions appears in
    // each region's text.
    for (int i = 0, len = this.regionFilters.size(); i < len; i++) {
      ((RegionFilter)this.regionFilters.get(i)).accept((TextGlyph)n);
    }
  }
  
  public void endPage (Page page) {
    String txt;
    RegionFilter f;
    for (int i = 0, len = this.regionFilters.size(); i < len; i++) {
      f = (RegionFilter)this.regionFilters.get(i);
      // Reset so each region's text starts from an empty buffer.
      this.buffer.delete(0, this.buffer.length());
      try {
        // On IOException, whatever was written before the failure is still recorded as the
        // region's text.
        f.pipe(this.delegate);
      }
      catch (IOException e) {
        // ignored
      }
      txt = this.buffer.toString();
      this.regionTexts.add(txt);
      if (f.region.name != null) {
        this.regionTextByName.put(f.region.name, txt);
      }
    }
  }
  
  /*
   * INNER STATIC CLASS IMPLEMENTATION
   */
  
  private static class RegionFilter extends LayoutBuilder {

    final NamedRegion region;
    
    private RegionFilter (final NamedRegion r,
                          final Configuration cfg, final Region mediaBox, final Region cropArea) {
      super();
      this.region = r;
      this.setConfig(cfg);
      this.setMediaBox(mediaBox);
      this.setCropBox(cropArea);
    }
    
    private boolean matchesRegion (final Region reg) {
      return this.overlaps(this.region.lx(), this.region.rx(), reg.xpos(), reg.endxpos())
          && this.overlaps(this.region.by(), this.region.ty(), reg.ypos(), reg.endypos());
    }

    @Override
    public void accept (final TextGlyph n) {
      if (this.matchesRegion(n.bounds())) {
        super.accept(n);
      }
    }

    @Override
    public void ignore (final GLine n) {
      // eat
    }
    
  }
  
  private static class NamedRegion extends Rectangle {

    final String name;
    final int index;
    
    /**
     * index is the region's position in the regions list at the time it was added.
     */
    public NamedRegion (float x1, float y1, float x2, float y2, String name, int index) {
      super(x1, y1, x2, y2);
      this.name = name;
      this.index = index;
    }

  }

}
