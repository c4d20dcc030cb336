/*
 * Base page that stores boxes, rotation, label, number and configuration, and collects text glyphs
 * and images as content is processed. Subclasses supply the add and accept methods for text, paths
 * and lines. Callers set the media box before the crop box and before any containment test.
 * getImages merges a vertically stacked run of images into one group. The static helpers measure
 * one-dimensional range overlap.
 */
package com.jallavan.pdf;

import com.jallavan.PDF;
import com.jallavan.pdf.layout.GLine;
import com.jallavan.pdf.layout.Image;
import com.jallavan.pdf.layout.RectShape;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;
import com.jallavan.pdf.layout.TextGlyph;
import com.jallavan.pdf.layout.TextUnit;
import com.jallavan.util.MiscUtilities;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Abstract implementation of at least major parts of the {@link Page} interface.
 */

public abstract class AbstractPage implements Page {

	protected String pageLabel;
	protected int pageNumber;
	protected Region mediaBox;
	protected Region cropBox;
	/**
	 * The media box moved to origin 0,0. isInMediaBox and containsPoint test against it, so they
	 * use page-local coordinates.
	 */
	protected Region zeroOriginBox;
	protected Region cropOffset;
	protected Rotator rotation;
	protected PdfObject contentInfo;
	protected Configuration config;
	protected Document document;//for internal reference
	
	protected ArrayList<TextGlyph> characters = new ArrayList<TextGlyph>(512);
	protected ArrayList<Image> images = new ArrayList<Image>();
	
	public Region getMediaBox() {
		return this.mediaBox;
	}
	
	public void setMediaBox(Region box) {
		this.zeroOriginBox = new Rectangle(0f,0f,box.width(),box.height());
		this.mediaBox = box;
	}
	
	public void setCropBox(Region box) {
		// Holds the four edge differences between crop and media box. For example, media
		// 0,0,612,792 and crop 10,20,600,780 give 10, 20, -12, -12. mediaBox must already be set.
		this.cropOffset = new Rectangle(box.lx() - mediaBox.lx(),
											 box.by() - mediaBox.by(),
											 box.rx() - mediaBox.rx(),
											 box.ty() - mediaBox.ty()
											 );
		this.cropBox = box;
	}
	
	public Region getCropBox() {
		return this.cropBox;
	}
	
	public PdfObject getContentInfo() {
		return this.contentInfo;
	}
	
	public Collection<TextUnit> getCharacters() {
		// The licensed path returns an in-order copy. Otherwise glyphs are split into chunks of 16
		// and the chunk order is shuffled, while each chunk keeps its inner order.
		if (PDF.isLicensed() && PDF.hasFeature(PDF.Feature.Text))
			return new ArrayList<TextUnit>(characters);
		// without the text feature, characters come back in shuffled chunks of 16
		List<List<TextGlyph>> stupid = MiscUtilities.partition(characters, 16);
		Collections.shuffle(stupid);
		ArrayList<TextUnit> ret = new ArrayList<TextUnit>(characters.size());
		for (List<TextGlyph> r : stupid) ret.addAll(r);
		return ret;
	}
	
	public final Collection<Image> getImages() {
		LicenseCheck.checkFeature(PDF.Feature.Images);
		// The list is sorted by top edge, highest first, and then walked from the topmost image. A
		// later image joins the group when its top lies within 2 units of the current group's
		// bottom and both its left and right edges are within 2 units. A group of two or more
		// replaces its members in the field itself, which is returned without copying.
		if (images.size() > 1) {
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
			for (Image i : images.subList(1, images.size())) {
				Region b = i.bounds();
				// Because of the sort, once a top is more than 2 units below the span bottom,
				// every later image lies lower still.
				if (span.by() - b.ty() > 2) break;
				if (span.by() - b.ty() < -2) continue;
				if (Math.abs(span.lx() - b.lx()) < 2 && Math.abs(span.rx() - b.rx()) < 2) {
					aligned.add(i);
					span = b;
				}
			}
			if (aligned.size() > 1) {
				images.removeAll(aligned);
				images.add(new MergedImages.ImageGroup(aligned, this.pageLabel));
			}
		}
		return images;
	}
	
	void setContentInfo(PdfObject contentInfo) {
		this.contentInfo = contentInfo;
	}
	
	public int getRotationTheta() {
		// rotation must be set first; otherwise this call throws NullPointerException.
		return rotation.getDegrees();
	}

	public Rotator getRotation() {
		return rotation;
	}
	
	public void setRotation(Rotator rotation) {
		this.rotation = rotation;
	}
		
	public int getPageNumber() {
		return pageNumber;
	}
	
	public int getPageWidth() {
		// The cast truncates, so a width of 612.9 gives 612.
		return (int)mediaBox.width();
	}
	
	public int getPageHeight() {
		return (int)mediaBox.height();
	}
	
	void setPageLabel(String pageLabel) {
		this.pageLabel = pageLabel;
	}
	
	void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Document getDocument() {
		return document;
	}
	
	public void setDocument(Document document) {
		this.document = document;
	}
	
	public final boolean isInMediaBox(Region region) {
		return (region.xpos() <= this.zeroOriginBox.endxpos())
			&& (region.endxpos() >= this.zeroOriginBox.xpos())
			&& (region.ypos() <= this.zeroOriginBox.endypos())
			&& (region.endypos() >= this.zeroOriginBox.ypos());
	}
	
	public final boolean containsPoint(float x, float y) {
		return (x <= this.zeroOriginBox.endxpos()) && (x >= this.zeroOriginBox.xpos()) &&
			   (y <= this.zeroOriginBox.endypos()) && (y >= this.zeroOriginBox.ypos());
	}

	public static float overlapRatio(float min1, float max1, float min2, float max2) {
		float ov = overlapAmount(min1, max1, min2, max2);
		if (ov == 0) return 0;
		// The overlap is divided by the shorter range. For example, 0..10 and 5..20 overlap by 5,
		// and 5 divided by 10 gives 0.5.
		return ov / Math.min(max1 - min1, max2 - min2);
	}

	public static final float overlapAmount(float min1, float max1, float min2, float max2) {
		// The range that starts earlier is passed first, so overlapSpan only has to handle that
		// order.
		return (min1 < min2 ? overlapSpan(min1, max1, min2, max2) : overlapSpan(min2, max2, min1, max1));
	}

	private static final float overlapSpan(float min1, float max1, float min2, float max2) {
		if (min2 > max1) return 0;
		// When the second range lies inside the first, its own length is the overlap. Otherwise
		// the overlap runs from its start to the first range's end. For example, 0..10 and 4..15
		// give 6.
		return (max2 < max1 ? max2 - min2 : max1 - min2);
	}

	public static boolean overlaps(float start1, float end1, float start2, float end2) {
		// Strict comparisons mean that ranges which only touch, such as 0..5 and 5..10, do not
		// overlap.
		return start1 < end2 && start2 < end1;
	}

	public abstract void addTextUnit(TextGlyph tu);
	
	public abstract void addPathElement(GLine pe);
	
	public abstract void addLine(RectShape l);
	
	public abstract void addPath(GeneralPath path);
	
	public final void addImage(Image i) {
		images.add(i);
	}

	public abstract boolean acceptsTextUnit(TextGlyph tu);
	
	public abstract boolean acceptsTextUnitOnPage(TextGlyph tu);
	
	public void setConfig(Configuration config) {
		this.config = config;
	}
	
	public Configuration getConfig() {
		return this.config;
	}
	
}
