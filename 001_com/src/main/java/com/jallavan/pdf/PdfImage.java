/*
 * Turns PDF image XObjects into lazily decoded Image objects. create builds a PdfImage from the
 * stream dictionary, the caller's matrix and the page rotation, and works out the placed bounds at
 * once. Decoding waits until bitmap() or data() is called: decodeBitmap runs the stream through
 * filter classes listed in META-INF/services, builds a raster and color model from the
 * /ColorSpace, and merges any /SMask; applyTransforms then rotates or flips the result, and data()
 * encodes it in the format that chooseFormat picks. The decoder list and the CMYK ICC profile are
 * loaded once per class and shared by every instance. CompositeImage stitches several such images
 * into one PNG-backed image covering the union of their bounds.
 */
package com.jallavan.pdf;

import com.jallavan.PDF;
import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.pdf.image.ImageUtils;
import com.jallavan.pdf.layout.Image;
import com.jallavan.pdf.layout.Image.Format;
import com.jallavan.pdf.layout.RectImpl;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;
import com.jallavan.util.LazyValue;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.CMMException;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.ImagingOpException;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

/**
 * Builds {@link Image}s from PDF image XObjects, decoding their data into
 * {@link BufferedImage}s on demand.
 */
public class PdfImage {

    private static final Log log = LoggingRegistry.getLog(PdfImage.class);
    /**
     * Read once when the class loads, so the debug blocks below follow the log level that was in
     * force at that moment.
     */
    private static final boolean debugEnabled = log.isDebugEnabled();

    private static final Format defaultFormat = Format.PNG;
    /**
     * Holds one entry per non-blank line across every PdfFilter service file on the classpath.
     * Each class is only loaded when decodeStream first calls get(), so a missing class fails
     * during decoding rather than when this class loads.
     */
    private static final ArrayList<LazyValue<Class>> decoders = new ArrayList<LazyValue<Class>>();
    static {
        try {
            // getResources returns every matching file the class loader can see. Their order, and
            // the line order inside each file, becomes the order in which decodeStream tries
            // decoders.
            for (URL url : Collections.list(PdfImage.class.getClassLoader().getResources(
                    "META-INF/services/" + PdfFilter.class.getName()))) {
                BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
                try {
                String line;
                while ((line = r.readLine()) != null) {
                    // Drops everything from '#' onward, so comment lines and trailing notes
                    // vanish; for example "a.B  # note" becomes "a.B", and a line that is only a
                    // comment becomes empty and is skipped.
                    final String className = line.replaceAll("#.*", "").trim();
                    if (className.length() == 0) {
                        continue;
                    }
                    // Class.forName runs inside the callable, so a ClassNotFoundException surfaces
                    // from get() in decodeStream. There it is caught with no decoder created, and
                    // the entry is skipped.
                    decoders.add(new LazyValue<Class>(new Callable() {
                        public Object call() throws ClassNotFoundException {
                            return Class.forName(className);
                        }
                    }));
                }
                } finally {
                    r.close();
                }
            }
        } catch (IOException e) {
            // A read failure on any service file makes class initialization fail, so the class
            // never runs with a partly read decoder list.
            throw new Error("Could not discover image decoder implementations", e);
        }
    }

    /**
     * bounds is the placed rectangle in view coordinates, with top and bottom reordered for
     * flipped images. bitmapBounds is pixel space, from (0,0) to /Width by /Height.
     */
    private final Region bounds, bitmapBounds;
    private final PDFObj xObject;
    private final PDFTextStreamCallback document;
    private final Matrix matrix;
    private final Rotator context;
    /**
     * The paint color for /ImageMask images, taken from the graphics state's fill color at
     * creation time.
     */
    private final GraphicsState.BaseColor colorPalette;
    /**
     * The /SMask reference, or null when the dictionary has none; buildSoftMaskImage turns it into
     * a second PdfImage.
     */
    private final PDFObjRef softMask;
    /**
     * height is the /Height sample count, used by the vertical flip in applyTransforms. viewWidth
     * and viewHeight are passed on to the soft-mask image so that it is placed the same way.
     */
    private final int viewWidth, viewHeight, height;

    /**
     * True only on an unrotated page whose computed box has negative height, meaning the matrix
     * maps the image upside down; applyTransforms then mirrors the bitmap.
     */
    private final boolean flipped;
    /**
     * The output encoding, chosen on first use. Its callable performs the image feature license
     * check before inspecting /DecodeParms.
     */
    private final LazyValue<Format> lazyFormat;

    private PdfImage(final PDFObj xObject, boolean isSoftMask, GraphicsState.BaseColor colorPalette, Matrix matrix,
            Rotator pageSource, int viewWidth, int viewHeight, PDFTextStreamCallback document) {

        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;
        this.softMask = (PDFObjRef) xObject.getDictEntry("/SMask");
        this.colorPalette = colorPalette;
        this.xObject = xObject;
        this.document = document;
        this.height = ((Integer) xObject.getDictEntry("/Height")).intValue();
        this.context = pageSource;
        // Keeps a Matrix of its own, built from the caller's; it is used by applyTransforms and
        // handed to the soft-mask image.
        this.matrix = new Matrix(matrix);
        this.bitmapBounds = new Rectangle(0, 0, ((Number) xObject.getDictEntry("/Width")).intValue(), height);
        // Runs against the caller's matrix and page rotation, so the box already reflects the
        // page's turn. Only its sign on unrotated pages is used to decide flipping.
        RectImpl bbox = computeBounds(xObject, matrix, pageSource, viewWidth, viewHeight);
        // Deferred so that building an Image stays cheap; dataFormat(), data() and the ICC round
        // trip in decodeBitmap each trigger it.
        this.lazyFormat = new LazyValue<Format>(new Callable() {
            public Object call() throws IOException {
                License.requireFeature(PDF.Feature.Images);
                return chooseFormat(xObject.getDictionary());
            }
        });

        // With a page rotation, the box is stored as computed and flipped stays false, so only
        // theta 0 can produce a mirrored bitmap.
        if (pageSource.getTheta() == 0) {
            this.flipped = bbox.height() < 0;
            if (this.flipped) {
                // Reorders the vertical edges so that the stored bounds are not inverted. The
                // early return is needed because the final field bounds must be assigned exactly
                // once.
                this.bounds = new Rectangle(bbox.lx(), bbox.ty(), bbox.rx(), bbox.by());
                return;
            }
        } else {
            this.flipped = false;
        }
        this.bounds = new Rectangle(bbox);
    }

    /**
     * Builds a second PdfImage for the /SMask stream, with the same palette, matrix, page and view
     * size, so that the mask is decoded against the same geometry. It is called only from
     * decodeBitmap, so the mask stream is resolved only when the image itself is decoded.
     */
    private PdfImage buildSoftMaskImage() throws IOException {
        if (softMask == null) {
            return null;
        }
        return new PdfImage(document.getObj(softMask, false), true, colorPalette, matrix, context,
                viewWidth, viewHeight, document);
    }

    /**
     * Create a readable Image from the given PDF structure and context.
     * 
     * @param xObject The PDFObj representing the image stream
     * @param proxy The {@link com.jallavan.pdf.GraphicsState} supplying the paint color for image masks
     * @param matrix A {@link com.jallavan.pdf.Matrix} to transform the image into the resulting document
     * @param pageSource A {@link com.jallavan.pdf.Rotator} defining the page that this image is being added to
     * @param viewWidth The width of the view to which this image is being added
     * @param viewHeight The height of the view to which this image is being added
     * @param doc The owning PDFTextStreamCallback
     * @return An {@link Image}
     */
    public static Image create(final PDFObj xObject, GraphicsState proxy, Matrix matrix,
            Rotator pageSource, int viewWidth, int viewHeight, PDFTextStreamCallback doc) {

	// The fill color current at this moment is captured, so later changes to the graphics state do
	// not recolor an image mask.
	final PdfImage pdfImage = new PdfImage(xObject, false, proxy.getFillColor(), matrix,
                pageSource, viewWidth, viewHeight, doc);

        // Decoding and transforming are deferred until bitmap() or data() is first called. The
        // license check runs before any decoding work.
        final LazyValue bitmapLazy = new LazyValue(new Callable() {
            public Object call() throws IOException {
                License.requireFeature(PDF.Feature.Images);
                return pdfImage.applyTransforms();
            }
        });

        // data() depends on bitmapLazy, so asking for bytes also decodes the bitmap. A null
        // bitmap, for example when no filter produced content, yields null data rather than an
        // error.
        final LazyValue dataLazy = new LazyValue(new Callable() {
            public Object call() throws IOException {
                BufferedImage bitmap = (BufferedImage) bitmapLazy.get();
                return bitmap == null ? null : PdfImage.encode(bitmap, pdfImage.lazyFormat.get());
            }
        });

        // Object number and generation are joined with no separator; object 12 generation 0 gives
        // "120". CompositeImage sorts its tiles by this string and hashes it into its own id.
        final String id = xObject.getId() + "" + xObject.getGenNum();
        return new Image() {
            public Region bitmapBounds() {
                return pdfImage.bitmapBounds;
            }

            public Region bounds() {
                return pdfImage.bounds;
            }

            // Lazy evaluation reports failures as RuntimeException. ioCause digs out a wrapped
            // IOException so that callers see the declared exception type.
            public BufferedImage bitmap() throws IOException {
                try {
                    return (BufferedImage) bitmapLazy.get();
                } catch (RuntimeException e) {
                    throw ioCause(e);
                }
            }

            public byte[] data() throws IOException {
                try {
                    return (byte[]) dataLazy.get();
                } catch (RuntimeException e) {
                    throw ioCause(e);
                }
            }

            // This may run the license check and the /DecodeParms lookup on first call, even if
            // the bitmap is never decoded.
            public Format dataFormat() {
                return pdfImage.lazyFormat.get();
            }

            public String id() {
                return id;
            }
        };
    }


    /** The IOException behind a lazy value's RuntimeException; any other failure is rethrown as it is. */
    private static IOException ioCause(RuntimeException e) {
        Throwable cause = unwrapCause(e, IOException.class);
        if (cause instanceof IOException) {
            return (IOException) cause;
        }
        // Throwing here instead of returning keeps the original RuntimeException's type and stack
        // when no IOException is found in its chain.
        throw e;
    }

    /**
     * Follows getCause() through nested RuntimeExceptions and stops at the first cause that is not
     * one. That cause is returned only if it is of the expected class; otherwise e itself comes
     * back. For example, Runtime(Runtime(IOException)) yields the IOException, while
     * Runtime(Runtime()) with no cause yields the outer exception.
     */
    private static final Throwable unwrapCause(RuntimeException e, Class expected) {
        RuntimeException current = e;
        Throwable cause;
        // find the first cause that is not a RuntimeException
        while ((cause = current.getCause()) instanceof RuntimeException) {
            current = (RuntimeException) cause;
        }
        if (cause != null && expected.isAssignableFrom(cause.getClass())) {
            return cause;
        } else {
            return e;
        }
    }

    /**
     * Picks a concrete type for the rotated copy, because the BufferedImage(width, height, type)
     * constructor rejects TYPE_CUSTOM. Custom images with one color component map to gray,
     * translucent ones to ARGB, and everything else to RGB; standard types pass through unchanged.
     */
    private static final int imageTypeOf(BufferedImage original) {
        int type = original.getType();
        if (type == BufferedImage.TYPE_CUSTOM) {
            ColorModel cm = original.getColorModel();
            if (cm.getNumColorComponents() == 1) {
                type = BufferedImage.TYPE_BYTE_GRAY;
            } else if (cm.getTransparency() == Transparency.TRANSLUCENT) {
                type = BufferedImage.TYPE_INT_ARGB;
            } else {
                type = BufferedImage.TYPE_INT_RGB;
            }
        }
        return type;
    }

    /**
     * Decodes the bitmap and then collects rotate-and-translate pairs: first one that undoes the
     * matrix rotation, then one for the page's theta. Each 90-degree step swaps the target width
     * and height, so a 200x100 bitmap with a single 90-degree turn becomes 100x200. The flip, if
     * needed, is added last, and all the transforms are concatenated in list order.
     */
    private BufferedImage applyTransforms() throws IOException {
        BufferedImage lazy = decodeBitmap();
        if (lazy == null) {
            return null;
        }
        int newWidth = lazy.getWidth(), newHeight = lazy.getHeight();

        ArrayList at = new ArrayList();
        // Only exact values of -90, 90 and 180 add transforms; 0 and any other value fall to
        // default and add nothing.
        for (int currentRotation : new int[] { -matrix.getRotation(), context.getTheta() }) {
            switch (currentRotation) {
            case -90: {
                at.add(AffineTransform.getRotateInstance(Math.toRadians(currentRotation)));
                // Taken alone, this pair maps pixel (x,y) to (y, w - x), so for w = 200 the pixel
                // (0,0) lands at (0,200), inside the swapped 100x200 canvas.
                at.add(AffineTransform.getTranslateInstance(-newWidth, 0));
                int hold = newWidth;
                newWidth = newHeight;
                newHeight = hold;
                break;
            }
            case 90: {
                at.add(AffineTransform.getRotateInstance(Math.toRadians(currentRotation)));
                // Taken alone, the pair maps pixel (x,y) to (h - y, x), keeping every pixel in the
                // positive quadrant of the swapped canvas.
                at.add(AffineTransform.getTranslateInstance(0, -newHeight));
                int hold = newWidth;
                newWidth = newHeight;
                newHeight = hold;
                break;
            }
            case 180: {
                at.add(AffineTransform.getRotateInstance(Math.PI));
                // Taken alone, the pair maps pixel (x,y) to (w - x, h - y), so the canvas size is
                // unchanged.
                at.add(AffineTransform.getTranslateInstance(-newWidth, -newHeight));
                break;
            }
            default:
                break;
            }
        }

        // This transform maps y to height - y using the /Height sample count, mirroring the bitmap
        // to match the reordered bounds.
        if (flipped) {
            // the bounds were inverted, so flip the bitmap vertically
            at.add(new AffineTransform(1, 0, 0, -1, 0, height));
        }

        // The first transform in the list serves as the accumulator and is modified in place by
        // concatenate. When nothing was added, the decoded bitmap is returned as it is.
        if (!at.isEmpty()) {
            AffineTransform aggregate = null;
            for (Iterator i = at.iterator(); i.hasNext(); ) {
                AffineTransform t = (AffineTransform) i.next();
                if (aggregate == null) {
                    aggregate = t;
                } else {
                    aggregate.concatenate(t);
                }
            }
            Graphics2D graphics;
            // The canvas uses the post-rotation size and a standard type from imageTypeOf, so the
            // drawImage call below has a concrete destination.
            BufferedImage transformed = new BufferedImage(newWidth, newHeight, imageTypeOf(lazy));
            graphics = transformed.createGraphics();
            try {
                graphics.drawImage(lazy, aggregate, null);
            } catch (ImagingOpException e) {
                if (debugEnabled) {
                    log.debug("Native code couldn't transform image, producing transformable image...");
                }
                graphics.drawImage(toPackedRgb(lazy), aggregate, null);
            } finally {
                graphics.dispose();
            }
            lazy = transformed;
        }
        // When the license reports invalid, ImageUtils replaces the bitmap with a watermarked copy
        // after all transforms, so the mark appears in both bitmap() and data().
        if (!License.instance.isValid()) {
            lazy = ImageUtils.drawWatermark(lazy, "PDFxStream");
        }
        return lazy;
    }

    /**
     * Returns null when ImageIO.write finds no writer for this format and image. An IIOException
     * carrying the native writeImage message triggers a PNG round trip; any other IIOException is
     * rethrown.
     */
    private static byte[] encode(BufferedImage image, Format format) throws IOException {
        byte[] data;
        ExposedByteArrayOutputStream output = new ExposedByteArrayOutputStream(8192);
        try {
            // Format.toString() supplies the ImageIO format name, so each Format constant's string
            // must be a name that ImageIO recognizes.
            if (!ImageIO.write(image, format.toString(), output)) {
                data = null;
            } else {
                data = output.toByteArray();
            }
        } catch (IIOException e) {
            if (e.getMessage().contains("Invalid argument to native writeImage")) {
                if (debugEnabled) {
                    log.debug("Could not write directly to " + format.toString()
                            + " native writeImage error; failing over to PNG round-tripping to compensate", e);
                }
                // write a PNG copy and read it back before retrying the requested format
                // reset the output stream
                output.reset();
                // Writes PNG first and reads it back, so the retry gets an image with the layout
                // the PNG reader produces instead of the one the native writer rejected. If PNG
                // also cannot be written, the result is null.
                if (ImageIO.write(image, "PNG", output)) {
                    // getBytes exposes the stream's buffer, and size() limits the read to the
                    // bytes actually written.
                    image = ImageIO.read(new ByteArrayInputStream(output.getBytes(), 0, output.size()));
                    output.reset();
                    if (!ImageIO.write(image, format.toString(), output)) {
                        data = null;
                    } else {
                        data = output.toByteArray();
                    }
                } else {
                    data = null;
                }
            } else {
                throw e;
            }

        }
        return data;
    }

    /**
     * Combines the caller's matrix with a unit-square mapping (scale 1/width and -1/height, shift
     * 1 in y), maps the pixel corners (0, height) and (width, 0) through the result, and turns
     * both corners into page view coordinates. Because the y scale is negative, a matrix that
     * draws the image upside down produces a box with negative height, which the constructor
     * detects.
     */
    private static RectImpl computeBounds(PDFObj xObject, Matrix matrix, Rotator pageSource,
            int viewWidth, int viewHeight) {
        int width = ((Integer) xObject.getDictEntry("/Width")).intValue();
        int height = ((Integer) xObject.getDictEntry("/Height")).intValue();

        Matrix m = new Matrix(matrix);
        m.setProduct(new Matrix(1f / width, 0, 0, -1f / height, 0, 1), m);
        // The terms multiplied by 0 spell out the corner coordinates: the first point is (0,
        // height) and the second is (width, 0).
        Region concatBounds = new RectImpl(
                m.scaleX * 0 + m.shearX * height + m.translateX,
                m.shearY * 0 + m.scaleY * height + m.translateY,
                m.scaleX * width + m.shearX * 0 + m.translateX,
                m.shearY * width + m.scaleY * 0 + m.translateY
                );

        // Lower-left and upper-right corners are rotated separately with the view size, so on a
        // turned page the returned box may have its edges in any order.
        Point p1 = new FloatPoint(concatBounds.lx(), concatBounds.by());
        pageSource.rotate(p1, viewWidth, viewHeight);
        Point p2 = new FloatPoint(concatBounds.rx(), concatBounds.ty());
        pageSource.rotate(p2, viewWidth, viewHeight);
        return new RectImpl(p1.xpos(), p1.ypos(), p2.xpos(), p2.ypos());
    }

    /**
     * Returns JPEG when /DecodeParms, whether a single dictionary or any entry in an array of
     * them, contains /Predictor; in every other case it returns PNG. Array entries are resolved
     * through document.resolveMap, and entries that resolve to null are skipped.
     */
    private Format chooseFormat(Map dict) throws IOException {
        if (dict.containsKey("/DecodeParms")) {
            Object o = dict.get("/DecodeParms");
            if (o instanceof Map) {
                if (((Map) o).containsKey("/Predictor")) {
                    return Format.JPEG;
                }
            } else if (o instanceof List) {
                for (Iterator i = ((List) o).iterator(); i.hasNext(); ) {
                    Map m = document.resolveMap(i.next());
                    if (m != null && m.containsKey("/Predictor")) {
                        return Format.JPEG;
                    }
                }
            }
        }
        return defaultFormat;
    }

    /**
     * Has three outcomes. A filter may return a finished BufferedImage, which is used as it is
     * with no soft mask applied. DCT data is read by ImageIO and then soft-masked. Any other byte
     * result is treated as raw samples and built into a raster. A null from decodeStream, meaning
     * no stream content, gives a null bitmap.
     */
    private BufferedImage decodeBitmap() throws IOException {
        PDFObj xObject = document.resolveStream(this.xObject);
        if (debugEnabled) {
            log.debug("Constructing Image XObject " + this.xObject + " " + xObject.getDictionary());
        }
        Object o = decodeStream(xObject);
        BufferedImage result;
        if (o instanceof BufferedImage) {
            result = (BufferedImage) o;
        } else if (o instanceof byte[]) {
            byte[] data = (byte[]) o;
            // DCT streams hold complete JPEG files, so ImageIO reads them whole and the raster
            // path below is skipped.
            if (ImageUtils.isDctEncoded(xObject.getDictionary())) {
                result = applySoftMask(readImage(xObject, data), buildSoftMaskImage(), document);
            } else {
                int width = ((Integer) xObject.getDictEntry("/Width")).intValue();
                int height = ((Integer) xObject.getDictEntry("/Height")).intValue();

                boolean imageMask = xObject.hasDictEntry("/ImageMask");
                Object o2 = xObject.getDictEntry("/BitsPerComponent");
                // A missing /BitsPerComponent defaults to 1, which suits /ImageMask streams that
                // may omit it.
                int bitsPerComp = (o2 == null ? 1 : ((Integer) o2).intValue());
                // Zero or negative sizes are rejected here, before they can be used to size the
                // sample model or the buffer.
                if (width <= 0 || height <= 0 || bitsPerComp <= 0) {
                    throw new IOException("Invalid image dimensions (" + width + "x" + height + ", "
                            + bitsPerComp + " bits per component) in " + xObject.getKeyedString());
                }


                Object colorSpaceValue = xObject.getDictEntry("/ColorSpace");

                // An image mask is always read as one component, whatever /ColorSpace says.
                int components = (imageMask ? 1 : componentCount(colorSpaceValue));

                // readDecodeArray returns 2 x components entries, so only single-component images
                // can match [1 0]. The inversion flips every bit of every byte; for example 0x0F
                // becomes 0xF0, which for 1-bit data swaps each sample between 0 and 1.
                if (xObject.hasDictEntry("/Decode")) {
                    int[] decodeArray = readDecodeArray(xObject, components);
                    // only Array{1,0} has a known meaning so far
                    if (decodeArray.length == 2 && decodeArray[0] == 1 && decodeArray[1] == 0) {
                        for (int ci = 0; ci < data.length; ci++) {
                            data[ci] ^= 0xff;
                        }
                    } else {
                        if (debugEnabled) {
                            log.debug("Decode array is not [1 0]. Assuming that it's [0 n ...]");
                        }
                    }
                }
                // createSampleModel decides how the bytes are laid out per pixel, and the color
                // model chosen below must agree with that layout.
                SampleModel sm = createSampleModel(bitsPerComp, components, width, height);

                ColorModel cm;
                if (imageMask) {
                    byte[] paint = colorPalette.toRgbBytes();
                    // The two-entry palette maps sample 0 to the fill color and sample 1 to white,
                    // so set bits in the mask are left white.
                    cm = new IndexColorModel(8, 2, new byte[] { paint[0], (byte)255 }, new byte[] { paint[1], (byte)255 }, new byte[] { paint[2], (byte)255 });
                } else {
                    cm = colorModelFor(bitsPerComp, components, colorSpaceValue);
                }
                // Flags any ICC-backed color model, including the CMYK model from
                // defaultColorModel. The flag enables the device-model fallback below and forces
                // the encode-and-reread step after the soft mask.
                boolean badIc = ((cm.getColorSpace() instanceof ICC_ColorSpace));

                // Pad the image data with zeros when it is shorter than
                // width * height * components * bits / 8
                long expectedLength = (long) width * height * cm.getNumComponents() * bitsPerComp / 8;
                // The product is computed in long so that large images do not wrap. For example,
                // 50000 x 50000 x 3 components x 8 bits / 8 is 7.5 billion bytes, which exceeds
                // Integer.MAX_VALUE and is rejected.
                if (expectedLength > Integer.MAX_VALUE) {
                    throw new IOException("Image data size too large (" + expectedLength + " bytes) in "
                            + xObject.getKeyedString());
                }
                int targetLength = (int) expectedLength;
                if (data.length < targetLength) {
                    if (debugEnabled) {
                        log.debug(String.format("Data underrun in image data, expected %s bytes, decoded %s "
                                + "(%s, %s)", targetLength, data.length, this.xObject.getKeyedString(), document.getName()));
                    }
                    // Short data is zero-padded, so pixels with no data read as sample value 0.
                    // Longer data is kept, but the buffer below exposes only targetLength bytes.
                    byte[] correct = new byte[targetLength];
                    System.arraycopy(data, 0, correct, 0, data.length);
                    data = correct;
                }
                // The data buffer wraps the byte array directly, so any later writes to the raster
                // change data.
                WritableRaster wr = Raster.createWritableRaster(sm, new DataBufferByte(data, targetLength), null);

                try {
                    result = new BufferedImage(cm, wr, true, null);
                } catch (IllegalArgumentException e) {
                    // Only the "raster incompatible with ColorModel" error from an ICC model is
                    // retried, using the device model for the same component count; every other
                    // IllegalArgumentException propagates.
                    if (!badIc || !e.getMessage().matches("^Raster.+is incompatible with ColorModel.+$")) {
                        throw e;
                    }
                    // the ICC color model rejected the raster; fall back to a device color model
                    cm = defaultColorModel(bitsPerComp, components);
                    result = new BufferedImage(cm, wr, true, null);
                }
                // The soft mask is merged before the ICC round trip below, so the re-encoded copy
                // already carries the mask's effect.
                result = applySoftMask(result, buildSoftMaskImage(), document);

                // ICC images are encoded and decoded again so that the result has a layout ImageIO
                // itself produced. The chosen format is tried first, then each Format constant in
                // declaration order until one returns bytes; the last exception is kept for the
                // error log. If every attempt fails, the result is null and the image is treated
                // as unavailable.
                if (badIc) {
                    byte[] test = encode(result, lazyFormat.get());
                    Exception grab = null;
                    if (test == null) {
                        Format f = lazyFormat.get();
                        for (Format format : Format.values()) {
                            try {
                                test = encode(result, format);
                            } catch (Exception e) {
                                grab = e;
                            }
                            if (test != null) {
                                break;
                            }
                        }
                    }
                    if (test == null) {
                        log.error("Could not round-trip ICC colorspace image data in " + xObject.getKeyedString() + " ("
                                + document.getName() + ")", grab);
                        result = null;
                    } else {
                        // decode the re-encoded data back through ImageIO
                        result = ImageIO.read(new ByteArrayInputStream(test));
                    }
                }
            }
        } else if (o == null) {
            result = null;
        } else {
            throw new IOException("Unexpected image data decoded for " + xObject.getKeyedString());
        }
        return result;
    }

    /**
     * The mask is decoded with mask.decodeBitmap, without rotation or flipping, and is scaled to
     * the base size if the sizes differ. Each base pixel keeps its RGB bits and ORs in the
     * difference between the matte value and the mask pixel. A null mask, a null base, or a mask
     * that decodes to null returns the base unchanged.
     */
    private static BufferedImage applySoftMask(BufferedImage result, PdfImage mask, PDFTextStreamCallback document)
            throws IOException {
        if (mask == null || result == null) {
            return result;
        }
        int baseWidth = result.getWidth(), baseHeight = result.getHeight();
        BufferedImage maskImage = mask.decodeBitmap();
        if (maskImage == null) {
            return result;
        }
        // A mask with a different size is drawn stretched onto an RGB canvas of the base size, so
        // the per-pixel arrays below line up index for index.
        if (maskImage.getWidth() != baseWidth || maskImage.getHeight() != baseHeight) {
            BufferedImage scaled = new BufferedImage(baseWidth, baseHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(maskImage, 0, 0, baseWidth, baseHeight, null);
            g.dispose();
            maskImage = scaled;
        }
        int[] baseData = result.getRGB(0, 0, baseWidth, baseHeight, null, 0, baseWidth);
        int[] maskData = maskImage.getRGB(0, 0, baseWidth, baseHeight, null, 0, baseWidth);
        int[] emptyInts = new int[0];
        int matteColor = 0xffffffff;
        // /Matte is read from the mask's own dictionary. Its components are converted through the
        // base image's color space and inverted per channel as 255 - v*255, so 1.0 gives 0 and 0.0
        // gives 255, then packed with a full alpha byte. Without /Matte, the value is all ones.
        List matteColorArray = (List) document.resolveObject(mask.xObject.getDictEntry("/Matte"));
        if (matteColorArray != null) {
            float[] mca = new float[matteColorArray.size()];
            for (int i = 0; i < mca.length; i++) {
                mca[i] = ((Number) matteColorArray.get(i)).floatValue();
            }
            float[] rgb = result.getColorModel().getColorSpace().toRGB(mca);
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = (255f - (rgb[i] * 255f));
            }
            matteColor = 0xff << 24 | ((int) rgb[0]) << 16 | ((int) rgb[1]) << 8 | ((int) rgb[2]);
        }
        for (int i = 0; i < baseData.length; i++) {
            baseData[i] = (baseData[i] & 0xffffff) | (matteColor - maskData[i]);
        }
        // The base image is modified in place and returned, so the bitmap passed in and the result
        // are the same object.
        result.setRGB(0, 0, baseWidth, baseHeight, baseData, 0, baseWidth);
        return result;
    }

    /**
     * Shared by every CMYK color model. It is filled on first use by cmykProfile.
     */
    private static ICC_Profile cmykProfileCache;

    /**
     * Synchronized so that concurrent first calls load the bundled profile only once; later calls
     * return the cached profile.
     */
    private static synchronized ICC_Profile cmykProfile() throws IOException {
        if (cmykProfileCache == null) {
            InputStream in = PdfImage.class.getResourceAsStream("/com/jallavan/pdf/images/CMYK.pf");
            try {
                cmykProfileCache = ICC_Profile.getInstance(in);
            } finally {
                in.close();
            }
        }
        return cmykProfileCache;
    }

    /**
     * One component gives a gray model honoring bitsPerComp. Three give sRGB and four give CMYK
     * through the bundled ICC profile, both with 8-bit byte components. Any other count returns
     * null.
     */
    private static ColorModel defaultColorModel(int bitsPerComp, int components) throws IOException {
        switch (components) {
        case 1:
            return ImageTypeSpecifier.createGrayscale(bitsPerComp, DataBuffer.TYPE_BYTE, false).getColorModel();
        case 3:
            return new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, true,
                    Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        case 4:
            return new ComponentColorModel(new ICC_ColorSpace(cmykProfile()),
                            false, true, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        default:
            return null;
        }
    }

    /**
     * The result always has 2 x components entries. A shorter /Decode leaves trailing zeros and a
     * longer one is cut off, and values are truncated by intValue, so 0.5 becomes 0.
     */
    private static int[] readDecodeArray(PDFObj xObject, int components) {
        int[] result = new int[components * 2];
        List o = (List) xObject.getDictEntry("/Decode");
        for (int i = 0; i < Math.min(result.length, o.size()); i++) {
            result[i] = ((Number) o.get(i)).intValue();
        }
        return result;
    }

    /**
     * Applies /Filter, either a single name or an array, in order. For each filter, every
     * discovered decoder class is instantiated fresh and asked whether it accepts the name. A
     * byte[] result replaces the working bytes and moves on to the next filter; a BufferedImage
     * ends the chain at once. A filter that no decoder handles leaves the bytes unchanged.
     */
    private Object decodeStream(PDFObj xObject) throws IOException {
        ExposedByteArrayOutputStream eo = (ExposedByteArrayOutputStream) xObject.getContent();
        Object filter = document.resolveObject(xObject.getDictEntry("/Filter"));
        List filters = new ArrayList();
        if (filter != null) {
            if (filter instanceof List) {
                filters = (List) filter;
            } else if (filter instanceof String) {
                filters.add((String) filter);
            } else {
                throw new IOException("Unexpected filter value in " + xObject.getKeyedString() + ": " + filter.getClass());
            }
        }
        // Checked after the filter value is parsed, so an unexpected /Filter type still throws.
        // Missing content gives null with an info log instead of an error.
        if (eo == null) {
            log.info(String.format("Could not decode image data, filters unsupported: %s (%s, %s)",
                    filters, this.xObject.getKeyedString(), document.getName()));
            return null;
        }
        byte[] bytes = eo.toByteArray();
        for (Iterator i = filters.iterator(); i.hasNext(); ) {
            String name = (String) i.next();
            for (final LazyValue el : decoders) {
                PdfFilter decoder = null;
                try {
                    // Instantiation needs an accessible no-argument constructor. If loading or
                    // construction fails, decoder is still null, and the catch below logs and
                    // skips that class.
                    decoder = (PdfFilter) (((Class) el.get()).newInstance());

                    if (!decoder.accepts(name)) {
                        continue;
                    }

                    // A null result, or one that is neither bytes nor an image, means this decoder
                    // declined, and the next class is tried for the same filter name.
                    Object delegateResult = decoder.decode(document, xObject, bytes);
                    if (delegateResult == null) {
                        continue;
                    }

                    if (!(delegateResult instanceof BufferedImage)) {
                        if (delegateResult instanceof byte[]) {
                            bytes = ((byte[]) delegateResult);
                            break;
                        }
                        continue;
                    }

                    return delegateResult;
                } catch (Throwable e) {
                    // Once a decoder exists, any failure inside accepts or decode is fatal for
                    // this image and is wrapped with the stream's key.
                    if (decoder != null) {
                        throw new IOException("Could not decode image data in " + xObject.getKeyedString(), e);
                    }
                    if (debugEnabled) {
                        log.debug("Failed to load image decoder " + el.get(), e);
                    }
                    continue;
                }
            }
        }
        return bytes;
    }

    // copies the image into a packed RGB raster that can be transformed
    public static BufferedImage toPackedRgb(BufferedImage original) {
        // getRGB converts every pixel to default sRGB ARGB ints. The packed sample model and the
        // 24-bit DirectColorModel keep only the RGB bits, so alpha is dropped, and the new image
        // wraps that int array directly.
        int width = original.getWidth();
        int height = original.getHeight();

        int[] data = original.getRGB(0, 0, width, height, (int[]) null, 0, width);
        DataBufferInt dbi = new DataBufferInt(data, data.length);
        WritableRaster gr = Raster.createWritableRaster(new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT,
                width, height, new int[] { 0xff << (8 * 2), 0xff << (8 * 1), 0xff << (8 * 0) }), dbi, null);
        DirectColorModel model = new DirectColorModel(8 * 3, 0xff << (8 * 2), // red
                // mask
                0xff << (8 * 1), // green mask
                0xff << (8 * 0) // blue mask
                );
        return new BufferedImage(model, gr, true, null);
    }

    /**
     * Maps the /ColorSpace value to the number of samples per pixel. Names are looked up directly,
     * references are resolved to their stream content and examined again, /ICCBased reads /N from
     * the profile stream, and /Indexed and /Separation count as 1. Any other array falls back to
     * its head name; for example [/CalRGB <<...>>] gives 3. An unknown name or type throws.
     */
    private int componentCount(Object colorSpace) throws IOException {
        if (colorSpace instanceof String) {
            if ("/CalGray".equals(colorSpace)) {
                return 1;
            } else if ("/CalRGB".equals(colorSpace)) {
                return 3;
            } else if ("/DeviceCMYK".equals(colorSpace)) {
                return 4;
            } else if ("/DeviceGray".equals(colorSpace)) {
                return 1;
            } else if ("/DeviceRGB".equals(colorSpace)) {
                return 3;
            }
            throw new IOException("String ColorSpace unrecognized: " + colorSpace + " in PDF " + document.getName());
        } else if (colorSpace instanceof PDFObjRef) {
            PDFObj actual = document.getObjStream((PDFObjRef) colorSpace);
            Object value = actual.getContent();
            return componentCount(value);
        } else if (colorSpace instanceof List) {
            Object listColorSpace = ((List) colorSpace).get(0);

            if ("/ICCBased".equals(listColorSpace)) {
                Object o = ((List) colorSpace).get(1);
                if (o instanceof PDFObjRef) {
                    Number i = (Number) document.getObjStream((PDFObjRef) o).getDictEntry("/N");
                    return i.intValue();
                } else {
                    throw new IOException("Malformed ICC ColorSpace: " + o + " in PDF " + document.getName());
                }
            } else if ("/Indexed".equals(listColorSpace)) {
                return 1;
            } else if ("/Separation".equals(listColorSpace)) {
                return 1;
            }
            return componentCount(listColorSpace);
        }
        throw new IOException("Malformed color space: number of components undefined");
    }

    /**
     * Below 8 bits, several one-component pixels are packed into each byte. At 8 bits with one
     * component, each row is width bytes. Otherwise samples are interleaved: pixelStride is
     * components and the offsets are 0..n-1, so RGB pixel x occupies bytes 3x, 3x+1 and 3x+2 of
     * its row.
     */
    private static SampleModel createSampleModel(int bitsPerComp, int components, int width, int height) {
        SampleModel sm;
        if (bitsPerComp < 8) {
            sm = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, bitsPerComp);
        } else if (bitsPerComp == 8 && components == 1) {
            sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1, width,
                    new int[] { 0 });
        } else {
            int[] bankIndices = new int[components];
            for (int ii = 0; ii < bankIndices.length; ii++) {
                bankIndices[ii] = ii;
            }
            sm = new ComponentSampleModel(DataBuffer.TYPE_BYTE, width, height, components, components * width,
                    bankIndices);
        }
        return sm;
    }

    /**
     * ImageIO.read returns null when no reader recognizes the data. A reader failure raised as
     * IIOException instead sends the bytes to readRaster.
     */
    private static BufferedImage readImage(PDFObj xObject, byte[] data) throws IOException {
        try {
            return (ImageIO.read(new ByteArrayInputStream(data)));
        } catch (IIOException e) {
            // fall back to reading the raster directly as 4-sample JPEG data
            if (debugEnabled) {
                log.debug("Caught IIOException, decoding as 4-sample JPEG " + xObject.getKeyedString(), e);
            }
            return readRaster(xObject, data);
        }
    }

    /**
     * Tries each reader that can return a raw Raster, logging failures and moving on to the next.
     * The first successful raster is converted by cmykToRgb; if none succeeds, an IOException is
     * thrown.
     */
    private static BufferedImage readRaster(PDFObj xObject, byte[] data) throws IOException {
        ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        try {
        for (Iterator it = ImageIO.getImageReaders(iis); it.hasNext(); ) {
            ImageReader r = (ImageReader) it.next();
            r.setInput(iis);
            try {
                if (r.canReadRaster()) {
                    // A byte at the fixed offset 17 of the stream equal to 2 selects the YCCK
                    // conversion; any other value uses plain CMYK.
                    return cmykToRgb(r.readRaster(0, null), data[17] == 2);
                }
            } catch (Exception e) {
                log.error("Attempt to decode image failed, trying next decode strategy " + xObject.getKeyedString(), e);
            } finally {
                r.dispose();
            }
        }
        } finally {
            iis.close();
        }
        // unable to decode image stream with a known ImageReader
        throw new IOException("Could not decode image @ " + xObject.getKeyedString());
    }

    /**
     * Converts a four-sample raster into an 8-bit interleaved sRGB image. For YCCK, with y = 128,
     * cb = cr = 128 and black = 28, each channel is 128 - 28 = 100. For CMYK, c = 100 with k = 50
     * gives red 255 - 150 = 105.
     */
    private static BufferedImage cmykToRgb(Raster raster, boolean adobeTransform) {
        // 4-component raster in a DCTDecode stream
        int w = raster.getWidth(), h = raster.getHeight();
        byte[] rgb = new byte[w * h * 3];
        if (adobeTransform) { // YCCK
            float[] samples1 = raster.getSamples(0, 0, w, h, 0, (float[]) null);
            float[] samples2 = raster.getSamples(0, 0, w, h, 1, (float[]) null);
            float[] samples3 = raster.getSamples(0, 0, w, h, 2, (float[]) null);
            float[] samples4 = raster.getSamples(0, 0, w, h, 3, (float[]) null);
            double r, g, b;
            float y, cb, cr, black;
            for (int ii = 0, jj = 0, l = samples1.length; ii < l; ii++, jj += 3) {
                // YCbCr to RGB, then subtract black
                black = samples4[ii];
                y = samples1[ii];
                cb = samples2[ii];
                cr = samples3[ii];
                
                r = y + 1.402 * (cr - 128) - black;
                // Negative values clamp to 0, values above 255 clamp to 255, and the rest round
                // half up. A value like 200 is stored as a negative byte but reads back as 200
                // unsigned.
                rgb[jj] = r < 0. ? 0 : r > 255. ? (byte)255 : (byte)(r+0.5);
                g = y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128) - black;
                rgb[jj + 1] = g < 0. ? 0 : g > 255. ? (byte)255 : (byte)(g+0.5);
                b = y + 1.772 * (cb - 128) - black;
                rgb[jj + 2] = b < 0. ? 0 : b > 255. ? (byte)255 : (byte)(b+0.5);
            }
        } else {
            // CMYK raster
            int[] samples1 = raster.getSamples(0, 0, w, h, 0, (int[]) null);
            int[] samples2 = raster.getSamples(0, 0, w, h, 1, (int[]) null);
            int[] samples3 = raster.getSamples(0, 0, w, h, 2, (int[]) null);
            int[] samples4 = raster.getSamples(0, 0, w, h, 3, (int[]) null);
            int black;
            for (int ii = 0, jj = 0, l = samples1.length; ii < l; ii++, jj += 3) {
                // remove black from CMY
                black = samples4[ii];
                // Math.min caps C + K at 255, so a heavy black can never push a channel below 0.
                rgb[jj] = (byte) (255 - Math.min(255, (samples1[ii] + black)));
                rgb[jj + 1] = (byte) (255 - Math.min(255, (samples2[ii] + black)));
                rgb[jj + 2] = (byte) (255 - Math.min(255, (samples3[ii] + black)));
            }
        }
        WritableRaster wr = Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length), w, h, w * 3, 3,
                new int[] { 0, 1, 2 }, null);

        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);

        ComponentColorModel cm = new ComponentColorModel(cs, false, // use
                // alpha
                true, // alpha premultiplied
                Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        return new BufferedImage(cm, wr, true, null);
    }

    /**
     * Mirrors componentCount. The device names map through defaultColorModel and references are
     * resolved to their stream content. Arrays pick ICC, indexed, gray, sRGB or a one-channel
     * model based on their head name, and unknown heads throw.
     */
    private ColorModel colorModelFor(int bitsPerComp, int components, Object colorSpace) throws IOException {
        if (colorSpace instanceof String) {
            if ("/DeviceCMYK".equals(colorSpace)) {
                return defaultColorModel(bitsPerComp, 4);
            } else if ("/DeviceGray".equals(colorSpace)) {
                return defaultColorModel(bitsPerComp, 1);
            } else if ("/DeviceRGB".equals(colorSpace)) {
                return defaultColorModel(bitsPerComp, 3);
            }
            throw new IOException("String ColorSpace unrecognized: " + colorSpace + " in PDF " + document.getName());
        } else if (colorSpace instanceof PDFObjRef) {
            PDFObj actual = document.getObjStream((PDFObjRef) colorSpace);
            Object value = actual.getContent();
            return colorModelFor(bitsPerComp, components, value);
        } else if (colorSpace instanceof List) {
            List colorSpaceList = (List) colorSpace;

            Object listColorSpace = colorSpaceList.get(0);
            ColorModel cm;

            // ICC models are returned directly, while the other branches share the single return
            // below.
            if ("/ICCBased".equals(listColorSpace)) {
                return iccColorModel(bitsPerComp, components, colorSpaceList);
            } else if ("/Indexed".equals(listColorSpace)) {
                cm = indexedColorModel(bitsPerComp, components, colorSpaceList);
            } else if ("/CalGray".equals(listColorSpace)) {
                cm = ImageTypeSpecifier.createGrayscale(bitsPerComp, DataBuffer.TYPE_BYTE, false).getColorModel();
            } else if ("/CalRGB".equals(listColorSpace)) {
                cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, true,
                        Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            } else if ("/Separation".equals(listColorSpace)) {
                cm = defaultColorModel(bitsPerComp, 1);
            } else {
                throw new IOException("Unrecognized list colorspace. Head was " + listColorSpace + " in PDF "
                        + document.getName());
            }
            return cm;
        }

        throw new IOException("Malformed color space: color model undefined");
    }

    /**
     * Builds the profile from the referenced stream's bytes as an 8-bit, opaque, non-alpha model.
     * If profile construction fails with IllegalArgumentException or CMMException,
     * fallbackColorModel is used; bitsPerComp and components matter only in that path.
     */
    private ColorModel iccColorModel(int bitsPerComp, int components, List colorSpaceList) throws IOException {

        Object o = colorSpaceList.get(1);
        if (o instanceof PDFObjRef) {
            PDFObj iccObject = document.getObjStream((PDFObjRef) o);

            try {
                ICC_Profile p = ICC_Profile.getInstance(((ExposedByteArrayOutputStream) iccObject.getContent())
                        .toByteArray());
                return new ComponentColorModel(new ICC_ColorSpace(p), false, false, Transparency.OPAQUE,
                        DataBuffer.TYPE_BYTE);
            } catch (IllegalArgumentException e) {
                return fallbackColorModel(iccObject, bitsPerComp, components, colorSpaceList, e);
            } catch (CMMException e) {
                return fallbackColorModel(iccObject, bitsPerComp, components, colorSpaceList, e);
            }
        } else {
            throw new IOException("ICCBased Colorspace is malformed in " + document.getName());
        }
    }

    private ColorModel fallbackColorModel(PDFObj iccObject, int bitsPerComp, int components,
            List colorSpaceList, Exception e) throws IOException {
        if (debugEnabled) {
            log.debug("ICC Profile construction/use failed. Looking up /Alternate...", e);
        }
        // /Alternate is resolved through colorModelFor, so it may itself be any supported color
        // space. Without /Alternate, a device model is chosen by component count alone.
        return iccObject.hasDictEntry("/Alternate") ? colorModelFor(bitsPerComp, components, iccObject.getDictEntry("/Alternate"))
                : defaultColorModel(bitsPerComp, components);
    }

    private ColorModel indexedColorModel(int bitsPerComp, int components, List colorSpaceList) throws IOException {
        // hival is capped at the largest index the sample size can express; with 4 bits and
        // /Indexed hival 255, only 16 palette entries are built.
        int hival = Math.min((1 << bitsPerComp) - 1, ((Number) colorSpaceList.get(2)).intValue());
        Object lookup = colorSpaceList.get(3);
        byte[] lookupData = null;
        if (lookup instanceof PDFObjRef) {
            PDFObj lookupObject = document.getObjStream((PDFObjRef) lookup);
            lookupData = ((ExposedByteArrayOutputStream) lookupObject.getContent()).toByteArray();
        } else if (lookup instanceof String) {
            // A string lookup table takes the low byte of each char, one byte per char.
            String s = (String) lookup;
            lookupData = new byte[s.length()];
            for (int ii = 0; ii < lookupData.length; ii++) {
                lookupData[ii] = (byte) (s.charAt(ii));
            }
        } else {
            throw new IOException("Unrecognized lookup type: " + lookup + " in " + document.getName());
        }
        ColorModel baseColorModel = colorModelFor(bitsPerComp, components, colorSpaceList.get(1));
        byte[] r = new byte[hival + 1], g = new byte[hival + 1], b = new byte[hival + 1];

        // When the /DeviceGray base model is an IndexColorModel, each palette entry is read as one
        // byte; otherwise the base model's component count sets the entry width.
        int nComps = ((baseColorModel instanceof IndexColorModel && colorSpaceList.get(1).equals("/DeviceGray")) ? 1
                : baseColorModel.getNumComponents());

        byte[] currentInput = new byte[nComps];
        for (int ii = 0; ii < (hival + 1); ii++) {
            for (int jj = 0; jj < nComps; jj++) {
                // Entry ii begins at byte ii x nComps; with a DeviceRGB base, entry 2 reads bytes
                // 6 to 8 of the lookup table.
                currentInput[jj] = lookupData[(ii * nComps) + jj];
            }
            // The base model turns each entry into packed sRGB, which is split into the three
            // palette arrays.
            int rgb = baseColorModel.getRGB(currentInput);
            r[ii] = (byte) ((rgb >> (8 * 2)) & 0xff);
            g[ii] = (byte) ((rgb >> (8 * 1)) & 0xff);
            b[ii] = (byte) ((rgb >> (8 * 0)) & 0xff);
        }
        return new IndexColorModel(bitsPerComp, hival + 1, r, g, b);
    }

    /**
     * Stitches several image tiles into a single image covering the union of
     * their bounds.
     */
    public static final class CompositeImage implements Image {

        private Region bounds;
        private final Region bitmapBounds;
        /**
         * Set to null once composition finishes, leaving the tile images unreferenced here.
         */
        private List<Image> tiles;
        private final LazyValue composedBitmap;
        private final LazyValue pngData;
        private final String id;

        /**
         * Create a composite Image from the given tiles.
         * 
         * @param tiles A List of image tiles; it is sorted by tile id.
         * @param id A label used in log messages about this composite.
         */
        public CompositeImage(ArrayList<Image> tiles, String id) {
            // Sorts the caller's list in place by tile id, so the drawing order and the hash below
            // do not depend on the order the tiles were passed in.
            Collections.sort(tiles, new Comparator<Image>() {
                public int compare(Image o1, Image o2) {
                    return o1.id().compareTo(o2.id());
                }
            });
            this.bounds = tiles.get(0).bounds();
            float scale = 0;
            MessageDigest md = MiscUtilities.createMD5Digester();
            for (Image tile : tiles) {
                this.bounds = Rectangle.union(this.bounds, tile.bounds());
                // scale is the largest ratio of pixels to layout units across all tiles. A tile
                // with 200 pixels over 100 units gives 2, so no tile is drawn below its native
                // resolution.
                scale = Math.max(scale, Math.max(tile.bitmapBounds().width() / tile.bounds().width(), tile
                        .bitmapBounds().height()
                        / tile.bounds().height()));
                try {
                    // The ids are hashed in sorted order, so the same set of tiles always yields
                    // the same composite id.
                    md.update(tile.id().getBytes("ASCII"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            this.id = MiscUtilities.toHex(md.digest());
            final float scale_final = scale;

            // The composite canvas is the union size multiplied by scale; a 150x100 union at scale
            // 2 gives 300x200 pixels.
            this.bitmapBounds = new Rectangle(0, 0, this.bounds.width() * scale, this.bounds.height() * scale);
            this.tiles = tiles;
            this.composedBitmap = new LazyValue(new Callable() {
                public Object call() throws IOException {
                    float upperY = bitmapBounds.height();
                    float upperX = bitmapBounds.width();

                    BufferedImage composed = new BufferedImage(Math.round(upperX), Math.round(upperY),
                            BufferedImage.TYPE_INT_ARGB);
                    Graphics2D graphics = composed.createGraphics();
                    for (Iterator i = CompositeImage.this.tiles.iterator(); i.hasNext(); ) {
                        Image tile = (Image) i.next();
                        // A tile whose bitmap is null is skipped with a warning, leaving its area
                        // transparent on the ARGB canvas.
                        BufferedImage tileBmp = tile.bitmap();
                        if (tileBmp == null) {
                            log.warn("Could not compose tile, no image available (" + id + ")");
                            continue;
                        }
                        // Each tile is stretched into the destination box from scale x (tile.lx -
                        // lx) to upperX - scale x (rx - tile.rx), with the vertical edges set the
                        // same way from ty and by. For example, with a union from 0 to 200, a tile
                        // from 100 to 200 and scale 2, it spans x from 200 to 400.
                        graphics.drawImage(tileBmp, Math.round(scale_final * (tile.bounds().lx() - bounds.lx())),
                                Math.round(scale_final * (bounds.ty() - tile.bounds().ty())), Math
                                        .round(upperX
                                                - (scale_final * (bounds.rx() - tile.bounds().rx()))), Math
                                        .round(upperY
                                                - (scale_final * (tile.bounds().by() - bounds.by()))), 0, 0,
                                tileBmp.getWidth(), tileBmp.getHeight(), null);
                    }
                    CompositeImage.this.tiles = null;
                    graphics.dispose();
                    return composed;
                }
            });
            // The encoded bytes depend on the composed bitmap, so data() also triggers
            // composition; the output is always PNG.
            this.pngData = new LazyValue(new Callable() {
                public Object call() throws IOException {
                    BufferedImage bmp = (BufferedImage) composedBitmap.get();
                    return bmp == null ? null : PdfImage.encode(bmp, Format.PNG);
                }
            });
        }

        public Region bounds() {
            return bounds;
        }

        /**
         * Generate the composited BufferedImage.
         */
        public BufferedImage bitmap() {
            return (BufferedImage) composedBitmap.get();
        }

        public Region bitmapBounds() {
            return bitmapBounds;
        }

        /**
         * Generate the composited byte[] of image data.
         */
        public byte[] data() {
            return (byte[]) pngData.get();
        }

        public Format dataFormat() {
            return Format.PNG;
        }

        public String id() {
            return id;
        }

    }

}
