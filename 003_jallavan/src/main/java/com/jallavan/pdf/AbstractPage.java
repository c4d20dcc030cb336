package com.jallavan.pdf;

import com.jallavan.PDF;
import com.jallavan.pdf.layout.GLine;
import com.jallavan.pdf.layout.Image;
import com.jallavan.pdf.layout.RectImpl;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;
import com.jallavan.pdf.layout.TextUnitImpl;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** A base page implementation, handles everything that's not tightly tied to
  * specific layout logic.
  * @see Page
  * @see BasePageImpl **/
public abstract class AbstractPage implements Page {

	protected String pdfName;
	protected int pageNumber;
	protected int pageWidth;
	protected int pageHeight;
	protected Rotator rotator;
	protected PDFObj pageObject;
	protected Configuration config;
	protected PDFTextStream stream;
	protected ArrayList<Image> images = new ArrayList<Image>();

	public PDFObj getPageObject(){
		return pageObject;
	}
	
	void setPageObject(PDFObj p){
		pageObject = p;
	}
	
	/**
	 * Throws NullPointerException if no Rotator has been set.
	 */
	public int getRotationTheta(){
		return rotator.getTheta();
	}
	
	public Rotator getRotator(){
		return rotator;
	}
	
	public void setRotator(Rotator r){
		rotator = r;
	}

	public String getPdfName(){
		return pdfName;
	}

	public int getPageNumber(){
		return pageNumber;
	}

	public int getPageWidth(){
		return pageWidth;
	}

	public int getPageHeight(){
		return pageHeight;
	}


	void setPdfName(String pdfName){
		this.pdfName = pdfName;
	}

	void setPageNumber(int pageNumber){
		this.pageNumber = pageNumber;
	}

	void setPageWidth(int pageWidth){
		this.pageWidth = pageWidth;
	}

	void setPageHeight(int pageHeight){
		this.pageHeight = pageHeight;
	}
	
	public PDFTextStream getStream(){
		return stream;
	}

	public Document getDocument(){
		return stream;
	}

	/**
	 * The page's /CropBox, or its /MediaBox where it has none, as read from the page dictionary; a page whose
	 * box cannot be read gets one of its width and height at the origin.
	 */
	public Region getCropBox(){
		try {
			Object box = stream.resolveObject(pageObject.resolveDictEntry("/CropBox"));
			if (box == null) box = stream.resolveObject(pageObject.resolveDictEntry("/MediaBox"));
			List b = (List)box;
			return new Rectangle(((Number)stream.resolveObject(b.get(0))).floatValue(), ((Number)stream.resolveObject(b.get(1))).floatValue(),
				((Number)stream.resolveObject(b.get(2))).floatValue(), ((Number)stream.resolveObject(b.get(3))).floatValue());
		} catch (Exception e) {
			return new Rectangle(0, 0, pageWidth, pageHeight);
		}
	}
	public void setStream(PDFTextStream s){
		stream=s;
	}

	/** Gives a page made from the given one (a crop, a region) its document, number, size, rotation, object and config. */
	protected void copyPageInfo(AbstractPage p){
		pdfName = p.pdfName; pageNumber = p.pageNumber; pageWidth = p.pageWidth; pageHeight = p.pageHeight;
		rotator = p.rotator; pageObject = p.pageObject; config = p.config; stream = p.stream;
	}

	public final Collection<Image> getImages() {
		License.requireFeature(PDF.Feature.Images);
		if (images.size() > 1) {
			// Sorts the live field by top edge, highest first.
			Collections.sort(images, new Comparator() {
				public int compare(Object o1, Object o2) {
					return compareByTop((Image) o1, (Image) o2);
				}

				public int compareByTop(Image i1, Image i2) {
					return -Float.compare(i1.bounds().ty(), i2.bounds().ty());
				}
			});
			ArrayList<Image> aligned = new ArrayList<Image>();
			aligned.add(images.get(0));
			Region span = images.get(0).bounds();
			// Builds a vertical stack starting at the topmost image. A candidate joins when its
			// top is within 2 units of the stack's current bottom and its left and right edges
			// match within 2. Example: with a stack bottom of 500, a top of 499 joins, a top of
			// 497 ends the scan, and a top of 503 is skipped.
			for (Image i : images.subList(1, images.size())) {
				Region b = i.bounds();
				if (span.by() - b.ty() > 2) break;
				if (span.by() - b.ty() < -2) continue;
				if (Math.abs(span.lx() - b.lx()) < 2 && Math.abs(span.rx() - b.rx()) < 2) {
					aligned.add(i);
					span = b;
				}
			}
			// At most one group is formed per call. Its members are replaced by a single group
			// added at the end. The field itself is returned, so a later call may merge again.
			if (aligned.size() > 1) {
				images.removeAll(aligned);
				images.add(new PdfImage.CompositeImage(aligned, this.pdfName));
			}
		}
		return images;
	}

	public final void addImage(Image i) {
		images.add(i);
	}

	/** Given a Region's bounding box, determine if this rect intersects
	  * with this page.
	  * @param loc Region to check
	  * @return <b>true</b> if the <code>loc</code> intersects with this page **/
	public final boolean isOnPage(Region loc){
		// A region that only partly covers the page counts as on it. Edges equal to the page
		// bounds also count.
		return (loc.xpos() <= pageWidth) && (loc.endxpos() >= 0) && (loc.ypos() <= pageHeight) && (loc.endypos() >= 0);
	}

	/** Given a point on the plane, determine if that point is located on
	  * this page.
	  * @param xpos The plane x offset
	  * @param ypos The plane y offset
	  * @see #isOnPage(Region) **/
	public final boolean isOnPage(float xpos, float ypos){
		// Both ranges include their end points: 0..pageWidth and 0..pageHeight.
		return (xpos <= pageWidth) && (xpos >= 0) && (ypos >= 0) && (ypos <= pageHeight);
	}

	
	
	/**
	 * Overlap as a fraction of the shorter range. [0,10] and [5,20] overlap by 5; the shorter
	 * length is 10, giving 0.5. The early return also avoids 0/0 when a range is empty.
	 */
	public static float calcOverlapPct(float start1, float end1, float start2, float end2){
		float ovlen = calcOverlap(start1, end1, start2, end2);
		if (ovlen == 0f) return 0f;
		return ovlen / Math.min(end1 - start1, end2 - start2);
	}
	
	/** Calculate the overlap of two ranges, expressed as two floats 
	  * representing the start and end of each range.
	  * @param start1 The start of the first range
	  * @param end1 The end of the first range
	  * @param start2 The start of the second range
	  * @param end2 The end of the second range
	  * @return The length of the overlap between the two ranges **/
	public static final float calcOverlap(float start1, float end1, float start2, float end2){
		// Orders the ranges so the first passed to overlapLength starts no later than the second.
		// On equal starts, the second pair goes first.
		return (start1 < start2) ? overlapLength(start1, end1, start2, end2) : overlapLength(start2, end2, start1, end1);
	}
	
	/**
	 * Requires start1 <= start2. [0,10] and [3,6] give 3, and [0,10] and [5,20] give 5. Touching
	 * ranges give 0.
	 */
	private static final float overlapLength(float start1, float end1, float start2, float end2){
		if (start2 > end1) return 0f;
		return (end2 < end1) ? end2 - start2 : end1 - start2;
	}

	/** Calculate whether two ranges have a non-zero overlap, and return true or
	  * false.
	  * @param start1 The start of the first range
	  * @param end1 The end of the first range
	  * @param start2 The start of the second range
	  * @param end2 The end of the second range
	  * @return <code>true</code> iff the two ranges have a non-0 overlap, else <code>false</code> **/
	public static boolean doesOverlap(float start1, float end1, float start2, float end2){
		// Strict comparisons, so ranges that only touch, such as [0,5] and [5,9], do not overlap.
		return start1 < end2 && start2 < end1;
	}
	
	/** Add a text unit to this Page. */
	public abstract void add(TextUnitImpl rgn);
	public abstract void line(GLine line);
	public abstract void rect(RectImpl rect);
	public abstract void path(GeneralPath p);

	public abstract void prepareLayout();

	public abstract boolean isUnderlined(TextUnitImpl rgn);

	public void setConfig(Configuration c){
		config = c;
	}
	
	public Configuration getConfig(){
		return config;
	}

}
