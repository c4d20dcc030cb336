package com.jallavan.pdf.lexer;

import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.io.Unreadable;

import java.io.EOFException;
import java.io.IOException;

/**
 * Maintains a self-resizing byte buffer, and allows a character
 * stream to be emitted for the current token. The buffer must
 * be reset with a {@link Unreadable} prior to use.
 *
 */
public final class LexerBuffer {

    private static final EOFException EOF_EXCEPTION = new EOFException();

    /** Backing array owned by this buffer */
    private byte[] spareBuffer = new byte[256];
    /** Current buffer (may be {@link #spareBuffer}) */
    private byte[] buffer;
    /** Capacity of buffer (initially {@link #spareBuffer} length) */
    private int bufferLimit;

    /** The current input device */
    private Unreadable input;
    /** Index in buffer marking start of token */
    private int tokenStart;
    /** Index in buffer marking start of mark */
    private int markStart;
    /** Index in buffer marking end of valid data */
    private int validEnd;
    /** Index in buffer of current position (to be read) */
    private int position;


    /** Last byte read from input */
    private int lastByte;
    /** Whether to return last byte at EOF */
    private boolean repeating;

    public LexerBuffer() {
    }

    public LexerBuffer(Unreadable in) {
        reset(in);
    }

    public final void reset(Unreadable in) {
        input = in;
        tokenStart = validEnd = markStart = position = 0;
        repeating = false;
        buffer = spareBuffer;
        bufferLimit = buffer.length;
    }

    public final byte nextByte() throws IOException {
        if (position < validEnd) {
            return buffer[position++];    
        }

        lastByte = input.read();
        if (lastByte == -1) {
            if (repeating) {
                // Retry once on the own buffer unless the input set a new buffer while reading.
                if (position >= validEnd) setBuffer(spareBuffer, 0, 0, false);
                return nextByte();
            }

            throw EOF_EXCEPTION;
        }

        // Switch back to the spare buffer if repeating
        if (repeating) {
            setBuffer(spareBuffer, 0, 0, false);
        }

        // Shift (or increase if need be) buffer size if needed
        if (validEnd == bufferLimit) {
            if (markStart == 0) {
                spareBuffer = new byte[bufferLimit *= 2];
                System.arraycopy(buffer, 0, spareBuffer, 0, validEnd);
                buffer = spareBuffer;
            } else {
                System.arraycopy(buffer, markStart, buffer,
                        0, validEnd-markStart);
                position -= markStart;
                tokenStart -= markStart;
                validEnd -= markStart;
                markStart = 0;
            }
        }

        validEnd++;
        return buffer[position++] = (byte)lastByte;
    }

    public boolean isRepeating() {
        return repeating;
    }

    public final void setTokenStart() {
        tokenStart = position;
    }

    public final void mark() {
        markStart = position;
    }

    public final void rewind(int amount) {
        position -= amount;
    }

    public final void pushBack() throws IOException {
        input.unread(buffer, position, validEnd-position);
    }

    /**
     * Writes the buffered data from the token start to the end of valid
     * data to the passed output. The return value gives the number of
     * bytes written.
     */
    public int writeTo(ExposedByteArrayOutputStream out) {
        int len = validEnd - tokenStart;
        out.write(buffer, tokenStart, len);
        return len;
    }

    public void setBuffer(byte[] newBuff, int validLen, int start, boolean repeat) {
        buffer = newBuff;
        validEnd = validLen;
        tokenStart = 0;
        markStart = 0;
        position = start;
        bufferLimit = buffer.length;
        repeating = repeat;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final int getTokenLength() {
        return position - tokenStart;
    }

    public final int getTokenStart() {
        return tokenStart;
    }

    public final String getToken() {
        return new String(buffer, tokenStart, position - tokenStart);
    }

}
