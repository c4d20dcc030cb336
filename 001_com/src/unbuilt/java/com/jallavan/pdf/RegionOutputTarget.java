/*
 * Splits each page's text by rectangles the caller registers. addRegion records the rectangles;
 * startPage builds one layout block per rectangle from the page's config and boxes; textUnit hands
 * every unit to every block, and each block keeps the units whose bounds overlap its rectangle.
 * endPage pipes each block through a delegate handler that writes into one shared buffer, then
 * stores the result by region index and by name. Regions must be added before startPage to take
 * part in that page, and the getters return the text of the latest page.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.layout.LayoutLine;
import com.jallavan.pdf.layout.PageImpl;
import com.jallavan.pdf.layout.PositionedTextUnit;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;
import com.jallavan.pdf.layout.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class RegionOutputTarget extends OutputHandler {

    /**
     * Regions in the order added; each NamedRegion's index is its position in this list.
     */
    private final ArrayList regions;
    private final ArrayList regionBlocks;
    private final HashMap textByName;
    /**
     * Text per region, in the same order as regions, filled by endPage.
     */
    private final ArrayList regionTexts;
    private final HashSet<String> regionNames;
    /**
     * Shared with the delegate: endPage empties it before each block and reads it afterwards.
     */
    private final StringBuilder textBuffer;
    private final OutputHandler delegate;

    public RegionOutputTarget() {
        this(true);
    }

    /**
     * visual picks VisualOutputTarget over OutputTarget as the delegate; both write into
     * textBuffer.
     */
    public RegionOutputTarget(boolean visual) {
        this.regions = new ArrayList();
        this.regionBlocks = new ArrayList();
        this.textByName = new HashMap();
        this.regionTexts = new ArrayList();
        this.regionNames = new HashSet();
        this.textBuffer = new StringBuilder(1024);
        if (visual)
            this.delegate = new VisualOutputTarget(this.textBuffer);
        else
            this.delegate = new OutputTarget(this.textBuffer);
    }

    public void addRegion(float x, float y, float width, float height) {
        addRegion(x, y, width, height, null);
    }

    public void addRegion(float x, float y, float width, float height, String name) {
        // Stores corners, not a size: addRegion(10, 20, 100, 50) gives lx 10, by 20, rx 110, ty
        // 70.
        this.regions.add(new NamedRegion(x, y, x + width, y + height, name, this.regions.size()));
        // An unnamed region puts null into the name set.
        this.regionNames.add(name);
    }

    public String getRegionText(int index) {
        return (String) this.regionTexts.get(index);
    }

    /**
     * Null for an unknown name or before endPage has run; with duplicate names the later region's
     * text wins, because endPage writes in index order.
     */
    public String getRegionText(String name) {
        return (String) this.textByName.get(name);
    }

    public Set<String> getRegionNames() {
        return Collections.unmodifiableSet(this.regionNames);
    }

    public int getRegionCnt() {
        return this.regions.size();
    }

    @Override
    public void startPage(Page page) {
        // Results from the previous page are dropped here, so the getters reflect only the page
        // now being processed.
        this.regionBlocks.clear();
        this.textByName.clear();
        this.regionTexts.clear();
        // The cast requires the page to be a BasePage for its media box.
        int i = this.regions.size();
        for (int j = 0; j < i; j++)
            this.regionBlocks.add(new RegionTextBlock((NamedRegion) this.regions.get(j), page.getConfig(), ((BasePage) page).getMediaBox(), page.getCropBox()));
    }

    @Override
    public void textUnit(TextUnit unit) {
        // The cast requires every unit to be a PositionedTextUnit.
        int i = this.regionBlocks.size();
        for (int j = 0; j < i; j++)
            ((RegionTextBlock) this.regionBlocks.get(j)).addTextUnit((PositionedTextUnit) unit);
    }

    @Override
    public void endPage(Page page) {
        int i = this.regionBlocks.size();
        for (int j = 0; j < i; j++) {
            RegionTextBlock block = (RegionTextBlock) this.regionBlocks.get(j);
            // Emptied for each block so that each stored string holds only that region's text.
            this.textBuffer.delete(0, this.textBuffer.length());
            try {
                // If piping throws IOException, whatever reached the buffer by then is still
                // stored.
                block.pipe(this.delegate);
            }
            catch (IOException e) {
            }
            String text = this.textBuffer.toString();
            this.regionTexts.add(text);
            // Unnamed regions can be read only by index.
            if (block.region.name != null)
                this.textByName.put(block.region.name, text);
        }
    }

    private static class NamedRegion extends Rectangle {
        final String name;
        final int index;

        public NamedRegion(float lx, float by, float rx, float ty, String name, int index) {
            super(lx, by, rx, ty);
            this.name = name;
            this.index = index;
        }
    }

    private static class RegionTextBlock extends PageImpl {
        final RegionOutputTarget.NamedRegion region;

        private RegionTextBlock(RegionOutputTarget.NamedRegion region, Configuration config, Region mediaBox, Region cropBox) {
            this.region = region;
            setConfig(config);
            setMediaBox(mediaBox);
            setCropBox(cropBox);
        }

        /**
         * True when region and bounds overlap on both axes by intervalsOverlap: lx..rx against
         * xpos..endxpos, and by..ty against ypos..endypos.
         */
        private boolean overlaps(Region bounds) {
            return (intervalsOverlap(this.region.lx(), this.region.rx(), bounds.xpos(), bounds.endxpos())) && (intervalsOverlap(this.region.by(), this.region.ty(), bounds.ypos(), bounds.endypos()));
        }

        // Only text units that fall inside the region are collected.
        @Override
        public void addTextUnit(PositionedTextUnit unit) {
            if (overlaps(unit.bounds()))
                super.addTextUnit(unit);
        }

        /**
         * Any line handed to the block is dropped without being stored.
         */
        @Override
        public void addLine(LayoutLine line) {
        }
    }
}
