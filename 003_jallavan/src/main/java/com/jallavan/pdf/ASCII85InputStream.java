package com.jallavan.pdf;

import com.jallavan.io.CommonOps;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes ASCII base-85 data (the /ASCII85Decode filter): each group of five characters '!'..'u'
 * gives four bytes, 'z' alone gives four zero bytes, whitespace is skipped and "~>" ends the data.
 * A last group of n (2 to 4) characters gives n - 1 bytes. For example, "9jqo^~>" yields "Man ".
 */
public class ASCII85InputStream extends FilterInputStream {

    private static final Log log = LoggingRegistry.getLog(ASCII85InputStream.class);

    private static final boolean debugEnabled = log.isDebugEnabled();

    private final byte[] decoded = new byte[4];

    private final int[] digits = new int[5];

    private int decodedPos = 0;

    private int decodedLength = 0;

    private boolean endOfData = false;

    public ASCII85InputStream(InputStream in) {
        super(in);
    }

    public final int read() throws IOException {
        while (decodedPos == decodedLength) {
            if (endOfData) {
                return -1;
            }
            decodeGroup();
        }
        return decoded[decodedPos++] & 0xff;
    }

    /**
     * Passes this stream, not the wrapped one, so bulk reads see decoded bytes.
     */
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        return CommonOps.readIntoBuffer(this, buffer, offset, length);
    }

    /**
     * Reads the next group into decoded. The end of the wrapped stream counts as the end of data.
     */
    private void decodeGroup() throws IOException {
        decodedPos = decodedLength = 0;
        int n = 0;
        int c;
        while (n < 5) {
            c = in.read();
            if (c == -1 || c == '~') {
                // '~' is the first half of the "~>" end marker; the '>' is not needed to stop
                endOfData = true;
                break;
            }
            if (isWhitespace(c)) {
                continue;
            }
            if (c == 'z' && n == 0) {
                decoded[0] = decoded[1] = decoded[2] = decoded[3] = 0;
                decodedLength = 4;
                return;
            }
            if (c < '!' || c > 'u') {
                if (debugEnabled) {
                    log.debug("Illegal character in ASCII85 data: " + c + ", treated as end of data");
                }
                endOfData = true;
                break;
            }
            digits[n++] = c - '!';
        }
        if (n < 2) {
            // a single leftover character holds less than one byte
            return;
        }
        // A short last group is padded with the highest digit ('u'); only n - 1 bytes are kept.
        for (int i = n; i < 5; i++) {
            digits[i] = 84;
        }
        long value = 0;
        for (int i = 0; i < 5; i++) {
            value = value * 85 + digits[i];
        }
        decoded[0] = (byte) (value >>> 24);
        decoded[1] = (byte) (value >>> 16);
        decoded[2] = (byte) (value >>> 8);
        decoded[3] = (byte) value;
        decodedLength = n - 1;
    }

    /**
     * The PDF whitespace characters: NUL, tab, line feed, form feed, carriage return and space.
     */
    private static boolean isWhitespace(int c) {
        return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
    }
}
