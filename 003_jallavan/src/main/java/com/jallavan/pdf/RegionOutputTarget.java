/*
 * Collects the text that falls inside each of a set of rectangles on a page. Regions are
 * registered first. startPage creates one layout per region, and textUnit offers every unit to all
 * of them; each keeps only units that overlap its rectangle. endPage lays out each region, renders
 * it through the target into the shared buffer, and records the text by position and, if named, by
 * name. Each startPage clears the results, so they hold only the latest page.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.layout.BlockLayout;
import com.jallavan.pdf.layout.GLine;
import com.jallavan.pdf.layout.RectImpl;
import com.jallavan.pdf.layout.Region;
import com.jallavan.pdf.layout.TextUnit;
import com.jallavan.pdf.layout.TextUnitImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class RegionOutputTarget extends OutputHandler {
	private final ArrayList regions = new ArrayList();
	private final ArrayList activePages = new ArrayList();
	private final HashMap regionTexts = new HashMap();
	private final ArrayList regionTextList = new ArrayList();
	private final HashSet regionNames = new HashSet();
	private final StringBuffer buffer = new StringBuffer(1024);
	private final OutputHandler target;
	
	public RegionOutputTarget() {
		this(true);
	}
	
	/**
	 * Both kinds of target write into the same buffer, which endPage empties before it renders
	 * each region.
	 */
	public RegionOutputTarget(boolean useVisualTarget) {
		if (useVisualTarget)
			target = new VisualOutputTarget(buffer);
		else
			target = new OutputTarget(buffer);
	}
	
	public void addRegion(float x, float y, float width, float height) {
		addRegion(x, y, width, height, null);
	}
	
	public void addRegion(float x, float y, float width, float height, String name) {
		// Stores corners, not a size: addRegion(10, 20, 100, 50) spans 10,20 to 110,70. The index
		// is the list size before the add, so it matches the region's position for
		// getRegionText(int).
		regions.add(new NamedRect(x, y, x + width, y + height, name, regions.size()));
		if (name != null) regionNames.add(name);
	}
	
	public String getRegionText(int regionIndex) {
		return (String)regionTextList.get(regionIndex);
	}
	
	/**
	 * Returns null for an unknown name. When two regions share a name, the later one wins, because
	 * endPage stores the regions in order.
	 */
	public String getRegionText(String regionName) {
		return (String)regionTexts.get(regionName);
	}
	
	public Set getRegionNames() {
		return Collections.unmodifiableSet(regionNames);
	}
	
	public int getRegionCnt() {
		return regions.size();
	}
	
	public void startPage(Page page) {
		activePages.clear();
		regionTexts.clear();
		regionTextList.clear();
		for (int i = 0, l = regions.size(); i < l; i++) {
			RegionRestrictedPage pg = new RegionRestrictedPage((NamedRect)regions.get(i));
			pg.copyPageInfo((AbstractPage)page);
			activePages.add(pg);
		}
	}
	
	public void textUnit(TextUnit unit) {
		for (int i = 0, l = activePages.size(); i < l; i++) {
			((RegionRestrictedPage)activePages.get(i)).add((TextUnitImpl)unit);
		}
	}
	
	public void endPage(Page page) {
		for (int i = 0, l = activePages.size(); i < l; i++) {
			RegionRestrictedPage pg = (RegionRestrictedPage)activePages.get(i);
			pg.prepareLayout();
			this.buffer.delete(0, this.buffer.length());
			try {
				pg.pipe(target);
			}
			catch (IOException e) {
				// will never throw for a buffer
			}
			String txt = this.buffer.toString();
			this.regionTextList.add(txt);
			if (pg.region.name != null) this.regionTexts.put(pg.region.name, txt);
		}
	}
	
	private static class NamedRect extends RectImpl {
		final String name;
		final int index;
		
		public NamedRect(float x, float y, float x2, float y2, String name, int index) {
			super(x, y, x2, y2);
			this.name = name;
			this.index = index;
		}
	}
	
	private static class RegionRestrictedPage extends BlockLayout {
		final NamedRect region;
		
		public RegionRestrictedPage(NamedRect region) {
			this.region = region;
		}
		
		/**
		 * A unit qualifies only if its extent overlaps the region on both the x and the y axis.
		 */
		private boolean overlapsRegion(Region piece) {
			return 	doesOverlap(region.x, region.x2, piece.xpos(), piece.endxpos()) &&
					doesOverlap(region.y, region.y2, piece.ypos(), piece.endypos());
		}
		
		public void add(TextUnitImpl unit) {
			if (overlapsRegion(unit)) super.add(unit);
		}
		
		/**
		 * These overrides do nothing, so lines and rectangles never enter a region's layout.
		 */
		public void line(GLine line) {}
		public void rect(RectImpl rect) {}
	}
}
