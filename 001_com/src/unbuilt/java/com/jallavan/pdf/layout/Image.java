package com.jallavan.pdf.layout;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * This class provides access to the raw data and bitmap of a single image.
 */
public interface Image extends Bounded {

    /** Defines the set of formats of raw image data. */
    public enum Format {
        /**
         * The order of these constants fixes their ordinal() values and values() order. Add new
         * formats at the end to keep existing ordinals.
         */
        JPEG,
        TIFF,
        GIF,
        PNG,
        BMP
    };

    /**
     * Returns an ID for the image.
     *
     * @return an ID for the image
     */
    public String id();

    /**
     * Returns the format of the raw image data returned by {@link #data()}.
     * @return the {@link Format} of the raw image data
     */
    public Format dataFormat();

    /**
     * Returns the raw image data.
     *
     * @return the raw image data encoded in the format returned by
     *          {@link #dataFormat()}.
     *
     * @throws IOException if the image data cannot be read
     */
    public byte[] data() throws IOException;

    /**
     * Returns the bitmap location for this {@link Image}.
     *
     * @return a {@link Region} describing the bitmap bounds for this
     *          {@link Image}
     */
    public Region bitmapBounds();

    /**
     * Returns a {@link BufferedImage} representing the bitmap of this {@link Image}.
     *
     * @return a {@link BufferedImage} representing the bitmap of this {@link Image}.
     * @throws IOException if the bitmap cannot be read or rendered
     */
    public BufferedImage bitmap() throws IOException;
}
