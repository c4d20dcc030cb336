package com.jallavan.pdf.parser;

import com.jallavan.io.BackupInputStream;
import com.jallavan.io.ExposedByteArrayOutputStream;

import java.io.EOFException;
import java.io.IOException;

public final class ByteStream {

    private BackupInputStream        stream;

    private byte[]                      buffer, ownBuffer = new byte[256];
    /**
     * One shared EOFException is thrown on every end of input, so its stack trace does not show
     * where reading stopped.
     */
    private static final EOFException   eofException = new EOFException();
    private int                         pos;
    private int                         dataEnd;
    private int                         tokenBegin;
    private int                         tokenEnd;
    private boolean                     externalBuffer;
    private int                         bufferCapacity;
    private int                         lastByte;

    public ByteStream () {
    }

    public ByteStream (BackupInputStream s) {
        reset(s);
    }

    public final void reset (BackupInputStream s) {
        stream = s;
        tokenBegin = dataEnd = tokenEnd = pos = 0;
        externalBuffer = false;
        buffer = ownBuffer;
        bufferCapacity = buffer.length;
    }

    public final byte readChar () throws IOException {
        if (pos < dataEnd) return buffer[pos++];
        lastByte = stream.read();
        if (lastByte == - 1) {
            if (externalBuffer) {
                return readChar();
            } else {
                // only reached if EOF wasn't handled by the tokenizer
                throw eofException;
            }
        } else {            
            // The first byte read after an external buffer runs dry starts an empty own buffer at
            // position 0.
            if (externalBuffer) {
                // switch back to the own buffer
                setBuffer(ownBuffer, 0, 0, false);
            }
            // When the buffer is full and no token has ended, capacity doubles (256 becomes 512)
            // and all data is kept. Otherwise the bytes before tokenEnd are dropped, and pos,
            // tokenBegin and dataEnd shift down by tokenEnd.
            if (dataEnd == bufferCapacity) {
                if (tokenEnd == 0) {
                    bufferCapacity *= 2;
                    ownBuffer = new byte[bufferCapacity];
                    System.arraycopy(buffer, 0, ownBuffer, 0, dataEnd);
                    buffer = ownBuffer;
                } else {
                    System.arraycopy(buffer, tokenEnd, buffer, 0, dataEnd - tokenEnd);
                    backup(tokenEnd);
                    tokenBegin -= tokenEnd;
                    dataEnd -= tokenEnd;
                    tokenEnd = 0;
                }
            }
            dataEnd++;
            // The byte is kept so that backup() can reread it.
            return (buffer[pos++] = (byte) lastByte);
        }
    }

    public boolean hasStreamBuffer() {
        return this.externalBuffer;
    }

    public final void beginToken() {
        tokenBegin = pos;
    }

    public final void endToken() {
        tokenEnd = pos;
    }

    public final void backup (int amount) {
        pos -= amount;
    }

    public final void unread () throws IOException {
        // Pushes bytes that were read ahead but backed over, from pos to dataEnd, back into the
        // stream.
        stream.unread(buffer, pos, dataEnd - pos);
    }

    /**
     *  returns number of bytes copied
     */
    public int copyData (ExposedByteArrayOutputStream b) {
        // Copies through dataEnd, which includes any bytes read past pos.
        int amount = dataEnd - tokenBegin;
        b.write(buffer, tokenBegin, amount);
        return amount;
    }

    public void setBuffer(byte[] newBuffer, int newDataEnd, int newPos, boolean external) {
        buffer = newBuffer;
        tokenEnd = 0;
        pos = newPos;
        dataEnd = newDataEnd;
        tokenBegin = 0;
        bufferCapacity = buffer.length;
        externalBuffer = external;
    }

    public final byte[] getData () {
        return buffer;
    }

    public final int tokenLength () {
        return pos - tokenBegin;
    }

    public final int tokenStart () {
        return tokenBegin;
    }

    public final String getTokenImage () {
        return tokenLength() != 0 ? new String(buffer, tokenBegin, pos - tokenBegin) : "";
    }
}
