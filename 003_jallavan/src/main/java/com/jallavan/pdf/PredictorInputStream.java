/*
 * Undoes PDF predictor filtering on a decoded byte stream, one row at a time. wrap reads
 * /Predictor, /Columns, /Colors and /BitsPerComponent from a parameter map and either returns the
 * source unchanged or wraps it. read serves bytes from an int row buffer and calls fillBuffer
 * whenever that buffer is used up. fillBuffer reverses the PNG filters for predictors 10 and
 * above, where each row carries a filter byte, and copies raw bytes for other predictors. It then
 * applies TIFF horizontal differencing when the predictor is 2. The buffer keeps the previous row
 * between calls, because the up, average and Paeth filters read it.
 */
package com.jallavan.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

class PredictorInputStream extends InputStream {

    private final InputStream source;
    private final int predictor;
    private final int columns;
    private final int colors;
    private final int bitsPerComponent;
    private final int samplesPerRow;
    /**
     * Bytes per whole pixel, rounded up; the PNG filters use it as the distance to the left
     * neighbour.
     */
    private final int bytesPerPixel;
    /**
     * One row of packed samples plus bytesPerPixel leading slots that stay zero, so the left
     * neighbour of the first byte reads as 0. Example: 5 columns, 3 colors and 8 bits give 15 + 3
     * = 18.
     */
    private final int rowBufferSize;
    /**
     * Holds ints rather than bytes, but each decoded value is kept to 0..255.
     */
    private final int[] buffer;
    /**
     * Next index that read returns; valid data runs from bytesPerPixel up to rowBufferSize.
     */
    private int bufferPos;

    private PredictorInputStream(final InputStream s, final int pr, final int co, final int cl, final int bs) {
        // Rejects non-positive sizes and any product large enough that the bit count plus rounding
        // would overflow an int.
        if (co < 1 || cl < 1 || bs < 1 || (long)co * cl * bs + 7L > Integer.MAX_VALUE - 8L) {
            throw new IllegalArgumentException("Invalid predictor parameters: /Columns " + co + ", colors " + cl + ", bits per component " + bs);
        }
        this.source = s;
        this.predictor = pr;
        this.columns = co;
        this.colors = cl;
        this.bitsPerComponent = bs;
        this.samplesPerRow = columns * colors;
        this.bytesPerPixel = (colors * bitsPerComponent + 7) >> 3;
        this.rowBufferSize = (samplesPerRow * bitsPerComponent + 7 >> 3) + bytesPerPixel;
        this.buffer = new int[rowBufferSize];
        bufferPos = rowBufferSize; // i.e. we need to fill the buffer
    }

    /**
     * No /DecodeParms or predictor 1 returns the stream as is. /Columns and /Colors default to 1,
     * /BitsPerComponent to 8.
     */
    public static InputStream wrap(final InputStream d, final PDFObj params) {
        // When the entry comes back null, the Map overload returns the stream unwrapped.
        return wrap(d, (Map)params.getDictEntry("/DecodeParms"));
    }

    static InputStream wrap(final InputStream d, final Map p) {
        if (p == null) return d;
        final Integer predictor = (Integer)p.get("/Predictor");
        // Predictor 1 means no prediction; any other value, including unknown ones, wraps the
        // stream.
        if (predictor == null || predictor.intValue() == 1) return d;
        final Integer columns = (Integer)p.get("/Columns");
        final Integer colors = (Integer)p.get("/Colors");
        final Integer bits = (Integer)p.get("/BitsPerComponent");
        return new PredictorInputStream(d, predictor.intValue(), columns == null ? 1 : columns.intValue(),
                colors == null ? 1 : colors.intValue(), bits == null ? 8 : bits.intValue());
    }

    // <10  - none
    // 10   - none
    // 11   - sub
    // 12   - up
    // 13   - average
    // 14   - Paeth

    public int read() throws IOException {
        // Rows are decoded lazily: once the last slot has been served, the next call decodes a
        // whole row, and a failed fill ends the stream with -1.
        if (bufferPos >= rowBufferSize) {
            if (!fillBuffer()) return -1;
        }
        return buffer[bufferPos++];
    }

    boolean fillBuffer() throws IOException {
        int pa, pb, pc;
        // Allocated per row, with at least four entries so the TIFF branch can use corner[0..3] as
        // a sample history.
        final int[] corner = new int[Math.max(4, bytesPerPixel + 1)];
        int pred, bytesPerLine, bytesPerLineCount, foo, bar;
        if (predictor >= 10) {
            // With PNG predictors each row starts with a filter-type byte 0..4, and adding 10 maps
            // it onto cases 10..14; any other byte falls to the raw-copy default. Predictor 2 and
            // values below 10 copy raw bytes in this loop.
            pred = source.read();
            if (pred == -1) return false;
            pred += 10;
        }
        else pred = predictor;

        // corner keeps the last bytesPerPixel + 1 (at least four) previous-row bytes, so
        // corner[bytesPerPixel] is the upper-left value for Paeth.
        corner[3] = 0;
        corner[2] = 0;
        corner[1] = 0;
        corner[0] = 0;
        bytesPerLineCount = bytesPerPixel;
        for (; bytesPerLineCount < rowBufferSize; bytesPerLineCount++) {
            System.arraycopy(corner, 0, corner, 1, corner.length - 1);
            // Captures the previous row's byte at this index before it is overwritten; after
            // bytesPerPixel more shifts it becomes the upper-left value.
            corner[0] = buffer[bytesPerLineCount];
            foo = source.read();
            if (foo == -1) {
                // An incomplete row is not served: bufferPos stays at the end and read returns -1.
                return false;
            }
            switch (pred) {
                case (11):
                    // Sub: adds the already decoded byte one pixel to the left.
                    buffer[bytesPerLineCount] = buffer[bytesPerLineCount - bytesPerPixel] + foo;
                    break;
                case (12):
                    // Up: the slot still holds the previous row's byte at this position.
                    buffer[bytesPerLineCount] = buffer[bytesPerLineCount] + foo;
                    break;
                case (13):
                    // Average: the floor of the mean of left and up, plus the raw byte.
                    buffer[bytesPerLineCount] = ((buffer[bytesPerLineCount - bytesPerPixel] + buffer[bytesPerLineCount]) >> 1) + foo;
                    break;
                case (14):
                    bar = buffer[bytesPerLineCount - bytesPerPixel];
                    bytesPerLine = buffer[bytesPerLineCount];
                    final int ppx = corner[bytesPerPixel];
                    // Paeth: pa first holds the estimate left + up - upper-left. pb, pc and the
                    // final pa then become its distances to left, up and upper-left, and the
                    // closest one wins, with ties going to left, then up. Example: left 10, up 20
                    // and upper-left 15 give an estimate of 15 and distances 5, 5 and 0, so
                    // upper-left is used.
                    pa = bar + bytesPerLine - ppx;
                    pb = pa - bar;
                    if (pb < 0) pb = -pb;
                    pc = pa - bytesPerLine;
                    if (pc < 0) pc = -pc;
                    pa = pa - ppx;
                    if (pa < 0) pa = -pa;
                    if (pb <= pc && pb <= pa) buffer[bytesPerLineCount] = bar + foo;
                    else if (pc <= pa) buffer[bytesPerLineCount] = bytesPerLine + foo;
                    else buffer[bytesPerLineCount] = ppx + foo;
                    break;
                default: // PNG_FILTER_NONE or something previously unrecognized
                    buffer[bytesPerLineCount] = foo;
                    break;
            }
            // Kept to a byte, as the next pixel and the next row predict from it.
            buffer[bytesPerLineCount] &= 0xFF;
        }

        // TIFF predictor 2 works on the raw bytes copied above and adds each sample to the one
        // colors samples earlier in the same row.
        if (predictor == 2) { // TIFF
            if (bitsPerComponent == 1) {
                // Starts from the zero padding byte, so the first pixel's bits are XORed with
                // zero.
                int accum = buffer[bytesPerPixel - 1];
                bytesPerLineCount = bytesPerPixel;
                for (; bytesPerLineCount < rowBufferSize; bytesPerLineCount++) {
                    // accum holds the decoded bits; each bit is XORed with the one colors bits back.
                    for (int bit = 7; bit >= 0; bit--) {
                        accum = (accum << 1) | (((buffer[bytesPerLineCount] >> bit) ^ (accum >> (colors - 1))) & 1);
                    }
                    buffer[bytesPerLineCount] = accum & 0xFF;
                }
            }
            else if (bitsPerComponent == 8) {
                bytesPerLineCount = bytesPerPixel;
                for (; bytesPerLineCount < rowBufferSize; bytesPerLineCount++) {
                    // With 8 bits, bytesPerPixel equals colors, so the first pixel reads the zero
                    // padding.
                    buffer[bytesPerLineCount] = (buffer[bytesPerLineCount] + buffer[bytesPerLineCount - colors]) & 0xFF;
                }
            }
            else {
                corner[3] = 0;
                corner[2] = 0;
                corner[1] = 0;
                corner[0] = 0;
                // Other depths: samples are unpacked MSB first through accum, summed with the
                // sample colors places back (kept in corner), masked to the depth and repacked
                // into bytesPerLine. Example with 4 bits and 1 color: bytes 0x12 0x34 hold 1, 2,
                // 3, 4, give running sums 1, 3, 6, 10 and come out as 0x13 0x6A.
                final int colorMask = (1 << bitsPerComponent) - 1;
                int accum = 0;
                int pipepos = 0;
                int compBits = 0;
                int outPos = bytesPerPixel;
                bytesPerLine = 0;
                bytesPerLineCount = bytesPerPixel;
                for (int sampleCount = 0; sampleCount < samplesPerRow; sampleCount++) {
                    // Loads another byte only when fewer than bitsPerComponent bits are waiting;
                    // remainder counts the bits left below the current sample.
                    if (pipepos < bitsPerComponent) {
                        accum = (accum << 8) | (0xFF & buffer[bytesPerLineCount++]);
                        pipepos += 8;
                    }
                    int remainder = pipepos - bitsPerComponent;
                    corner[3] = corner[2];
                    corner[2] = corner[1];
                    corner[1] = corner[0];
                    // After the shift, corner[colors] is the decoded sample colors positions
                    // earlier, or 0 for the first pixel.
                    corner[0] = (corner[colors] + (accum >> remainder)) & colorMask;
                    bytesPerLine = (bytesPerLine << bitsPerComponent) | corner[0];
                    pipepos = remainder;
                    compBits += bitsPerComponent;
                    if (compBits >= 8) {
                        compBits -= 8;
                        buffer[outPos++] = (bytesPerLine >> compBits) & 0xFF;
                    }
                }
                if (compBits > 0) {
                    // A partial last byte is left-aligned, with zero low bits.
                    buffer[outPos++] = (bytesPerLine << (8 - compBits)) & 0xFF;
                }
            }
        }

        // Skips the padding slots so that read starts at the row's first byte.
        bufferPos = bytesPerPixel;
        return true;
    }
}
