/*
 * Keeps the state shared by every page implementation: media and crop boxes, rotator, resources,
 * configuration, owning document, and the text units and images gathered while the page's content
 * is processed. setMediaBox has to run before setCropBox and before any overlap or containment
 * test, because the crop offset and the origin-based normalizedBox both come from the media box.
 * Subclasses receive shapes through the abstract draw methods. Images arrive through addImage and
 * are merged only when getImages is called. getCharacters returns a copy whose order depends on
 * the licensed text feature, and static interval helpers measure one-dimensional overlap.
 */
package com.jallavan.pdf;

import com.jallavan.PDF;
import com.jallavan.pdf.layout.Image;
import com.jallavan.pdf.layout.LayoutLine;
import com.jallavan.pdf.layout.PositionedTextUnit;
import com.jallavan.pdf.layout.RectImpl;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;
import com.jallavan.pdf.layout.TextUnit;
import com.jallavan.util.MiscUtilities;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class BasePage implements Page {
    protected String label;
    protected int pageNumber;
    /**
     * normalizedBox is the media box moved to the origin and is used for every page hit test.
     * cropOffset holds the four edge differences between crop box and media box rather than a box
     * of its own.
     */
    protected Region mediaBox, cropBox, normalizedBox, cropOffset;
    protected Rotator rotator;
    protected PdfObject resources;
    protected Configuration config;
    protected Document document;
    /**
     * Text units for this page in arrival order, sized for 512 up front; getCharacters never hands
     * out this list itself.
     */
    protected ArrayList<PositionedTextUnit> characters = new ArrayList<PositionedTextUnit>(512);
    protected ArrayList<Image> images = new ArrayList<Image>();
    
    
    public Region getMediaBox() {
        return mediaBox;
    }
    
    public void setMediaBox(Region mediaBox) {
        // Only width and height are kept, so a media box of (10, 20)–(610, 820) becomes (0,
        // 0)–(600, 800), the origin-based space that overlapsPage and containsPoint compare
        // against.
        normalizedBox = new Rectangle(0f, 0f, mediaBox.width(), mediaBox.height());
        this.mediaBox = mediaBox;
    }
    
    public void setCropBox(Region cropBox) {
        // Reads mediaBox, so setMediaBox must have run first. Example: media (0, 0, 612, 792) with
        // crop (10, 10, 602, 782) gives offsets 10, 10, -10, -10.
        cropOffset = new Rectangle(cropBox.lx() - mediaBox.lx(), cropBox.by() - mediaBox.by(),
                cropBox.rx() - mediaBox.rx(), cropBox.ty() - mediaBox.ty());
        this.cropBox = cropBox;
    }
    
    public Region getCropBox() {
        return cropBox;
    }
    
    public PdfObject getResources() {
        return resources;
    }
    
    /**
     * With the text feature licensed, callers get a fresh copy they can change without touching
     * the page's list.
     */
    public Collection<TextUnit> getCharacters() {
        if (PDF.isLicensed() && PDF.hasFeature(PDF.Feature.Text)) {
            return new ArrayList<TextUnit> (characters);
        }
        /*
         * Without a license for text, the characters are returned
         * in shuffled blocks of 16.
         */    	
        List lists = MiscUtilities.partition(characters, 16);
        // Only the order of the blocks changes; units inside a block keep their order, so 40
        // characters come back as blocks of 16, 16 and 8 in random sequence.
        Collections.shuffle(lists);
        ArrayList list = new ArrayList(characters.size());
        for (Iterator i = lists.iterator(); i.hasNext(); ) {
            list.addAll((List) i.next());
        }    	
        return list;
    }
    
    /**
     * Sorting and merging work on the images field itself, so each call rearranges the page's
     * list, and a composite built by an earlier call can take part in a later merge.
     */
    public final Collection<Image> getImages() {
        License.requireFeature(PDF.Feature.Images);    	
        
        if (images.size() > 1) {
            /*
             * Images stacked directly below one another with aligned left and
             * right edges, starting from the topmost, are merged into one
             * composite image.
             */
            Collections.sort(images, new Comparator() {
                public int compareTop(Image i, Image j) {
                    // Negated so the highest top edge sorts first, giving a top-to-bottom order.
                    return -Float.compare(i.bounds().ty(), j.bounds().ty());
                }
                
                public int compare(Object o1, Object o2) {
                    return compareTop((Image) o1, (Image) o2);
                }
            });

            ArrayList toBeComposited = new ArrayList();
            // The chain always starts at the topmost image, so images that line up only with one
            // another further down are never merged.
            toBeComposited.add(images.get(0));
            Region previous = images.get(0).bounds();            
            for (Image image : images.subList(1, images.size())) {
                Region bounds = image.bounds();
                // The gap is the previous bottom minus the current top. Above 2 units the scan
                // ends, since later images start no higher. Below -2 the image overlaps the
                // previous one and is skipped. In between it is a candidate. Example: with a
                // previous bottom of 500, a top of 497 stops the scan and a top of 499 is a
                // candidate.
                if (previous.by() - bounds.ty() > 2f) {
                    break;
                } else if ((previous.by() - bounds.ty() < -2f)) {
                    /* Overlap condition */
                } else {
                    // Both side edges must match within 2 units. previous moves to each merged
                    // image, so the tolerance is measured against the last one added.
                    if (Math.abs(previous.lx() - bounds.lx()) < 2f 
                            && Math.abs(previous.rx() - bounds.rx()) < 2f) {
                        toBeComposited.add(image);
                        previous = bounds;
                    }
                }
            }
            // A lone image is left alone; two or more are replaced by one composite, appended at
            // the end of the list and tagged with the page label.
            if (toBeComposited.size() > 1) {
                images.removeAll(toBeComposited);
                images.add(new PdfImage.CompositeImage(toBeComposited, label));
            }
        }
        return images;
    }
    
    
    void setResources(PdfObject resources) {
        this.resources = resources;
    }
    
    public int getRotationTheta() {
        return rotator.getTheta();
    }
    
    public Rotator getRotator() {
        return rotator;
    }
    
    public void setRotator(Rotator rotator) {
        this.rotator = rotator;
    }
    
    public int getPageNumber() {
        return pageNumber;
    }
    
    public int getPageWidth() {
        return (int) mediaBox.width();
    }
    
    public int getPageHeight() {
        return (int) mediaBox.height();
    }
    
    void setLabel(String s) {
        label = s;
    }
    
    void setPageNumber(int n) {
        pageNumber = n;
    }
    
    public Document getDocument() {
        return document;
    }
    
    public void setDocument(Document doc) {
        document = doc;
    }
    
    /**
     * Inclusive on every side, so a region that just touches the page edge counts as overlapping;
     * coordinates are in the origin-based normalizedBox space.
     */
    public final boolean overlapsPage(Region r) {
        return r.xpos() <= normalizedBox.endxpos() && r.endxpos() >= normalizedBox.xpos()
                && r.ypos() <= normalizedBox.endypos() && r.endypos() >= normalizedBox.ypos();
    }
    
    /**
     * Uses the same inclusive bounds as overlapsPage, so a point exactly on the edge is inside.
     */
    public final boolean containsPoint(float x, float y) {
        return x <= normalizedBox.endxpos() && x >= normalizedBox.xpos()
                && y <= normalizedBox.endypos() && y >= normalizedBox.ypos();
    }
    
    /**
     * Overlap length divided by the shorter interval's length. Example: [0, 10] and [5, 20]
     * overlap by 5, and the shorter length is 10, so the result is 0.5. The early return keeps
     * zero-overlap cases from dividing.
     */
    public static float intervalDistance(float s1, float e1, float s2, float e2) {
        float dist = intervalGap(s1, e1, s2, e2);
        if (dist == 0f) return 0f;
        return dist / Math.min(e1 - s1, e2 - s2);
    }    
    
    /**
     * Puts the earlier-starting interval first; with equal starts the second ordering is used,
     * which gives the same overlap.
     */
    public static final float intervalGap(float s1, float e1, float s2, float e2) {
        if (s1 < s2) {
            return partialGap(s1, e1, s2, e2);
        } else {
            return partialGap(s2, e2, s1, e1);
        }
    }


    /**
     * Returns the overlap of two intervals, given s1 <= s2. It is 0 when the second starts after
     * the first ends, the second's whole length when it lies inside the first, and otherwise e1 -
     * s2. Example: [0, 10] with [2, 4] gives 2, with [8, 15] gives 2, and with [12, 15] gives 0.
     */
    private static final float partialGap(float s1, float e1, float s2, float e2) {
        if (s2 > e1) {
            return 0f;
        } else if (e2 < e1) {
            return e2 - s2;
        }
        return e1 - s2; 
    }
    
    /**
     * Strict comparisons, so intervals [f, g] and [lx, rx] that share only an endpoint do not
     * overlap.
     */
    public static boolean overlaps(float f, float g, float lx, float rx) {
        return f < rx && lx < g;
    }
    
    /**
     * TextContentProcessor calls these with coordinates already mapped into page space and
     * rotated; lines are also clamped to the rotated page size.
     */
    public abstract void drawText(PositionedTextUnit u);
    public abstract void drawLineShape(LayoutLine ls);
    public abstract void drawRect(RectImpl rectSegment);
    public abstract void drawGeneralPath(GeneralPath path);
    
    /**
     * Images are stored as they arrive; merging of stacked images waits until getImages.
     */
    public final void addImage(Image image) {
        images.add(image);
    }
    
    public abstract boolean acceptsText(PositionedTextUnit text);
    public abstract boolean acceptsTextRun(PositionedTextUnit run);

    public void setConfig(Configuration resultantConfig) {
        config = resultantConfig;
    }
    
    public Configuration getConfig() {
        return config;
    }
}
