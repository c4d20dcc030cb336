/*
 * Decodes an LZW-compressed stream eagerly. The constructor reads the wrapped stream to its end
 * and decodes the whole buffer into memory; read, skip, mark and reset then serve bytes from that
 * decoded array. Codes are read most-significant bit first, starting at 9 bits and widening to 12
 * as the table fills. Code 256 clears the table, and either 257 (0x101) or running out of input
 * ends the data. Malformed codes raise IOException during construction.
 */
package com.jallavan.pdf;

import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class LZWInputStream extends FilterInputStream {

    private static final Log log = LoggingRegistry.getLog(LZWInputStream.class);
    
    private static final boolean debugEnabled = log.isDebugEnabled();

    private final byte[] data;
    private byte[] decoded;
    private int decodedLength;
    private int readPos = 0;
    private int markPos = 0;
    private byte[][] codeTable;
    private int nextCode;
    private int codeWidth = 9;
    private int inputPos = 0;
    private int bitBuffer = 0;
    private int bitCount = 0;
    /**
     * Indexed by codeWidth - 9, giving the low 9, 10, 11 or 12 bits of the bit buffer.
     */
    private static int[] bitMasks = new int[] {511, 1023, 2047, 4095};

    /**
     * The wrapped stream is read to its end and fully decoded before the constructor returns, so
     * an IOException from the input or from a bad code surfaces here rather than in read.
     */
    public LZWInputStream(InputStream in) throws IOException {
        super(in);
        ExposedByteArrayOutputStream bos = new ExposedByteArrayOutputStream(512);
        byte[] buf = new byte[1024];
        int read;
        while ( (read = in.read(buf, 0, buf.length)) != -1) {
            bos.write(buf, 0, read);
        }
        bos.flush();
        data = bos.toByteArray();
        decode();
    }

    public void close() throws IOException {
        if(in != null) { in.close(); }
    }

    public int read() throws IOException {
        if(readPos == decodedLength) return -1;
        return decoded[readPos++] & 0xff;
    }

    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * At end of data this returns -1 even when len is 0; otherwise it copies at most what remains.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        if(readPos == decodedLength) return -1;
        int read = Math.min(len, (decodedLength - readPos));
        System.arraycopy(decoded, readPos, buf, off, read);
        readPos += read;
        return read;
    }

    public long skip(long n) throws IOException {
        if(n <= 0) return 0;
        int skipped = (int)Math.min(n, (long)(decodedLength - readPos));
        readPos += skipped;
        return skipped;
    }

    public int available() throws IOException {
        return decodedLength - readPos;
    }

    public boolean markSupported() {
        return true;
    }

    /**
     * readlimit is ignored because the decoded bytes stay in memory, so reset can rewind to the
     * mark from any distance.
     */
    public void mark(int readlimit) {
        markPos = readPos;
    }

    public void reset() throws IOException {
        readPos = markPos;
    }

    private void decode() throws IOException {
        if(decoded != null) return;
        if(data.length >= 2 && data[0]==0 && data[1]==1){
            throw new IOException("Invalid LZW compression type -- probably TIFF");
        }
        resetTable();

        ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream((int)(data.length*1.5));
        // -1 means no previous code yet; the first code after a reset sets it without adding an
        // entry.
        int oldCode = -1;
        for(int code; (code = readCode()) != 0x101;) {
            if(code == 256) { // signals a table reset
                resetTable();
                if((code = readCode()) == 0x101) break;
                out.write(tableEntry(code));
                oldCode = code;
            } else if(code < nextCode) {
                byte[] old = tableEntry(code);
                out.write(old);
                if(oldCode >= 0) addEntry(codeTable[oldCode], old[0]);
                oldCode = code;
            } else {
                byte[] old = tableEntry(oldCode);
                byte[] nw = extendString(old, old[0]);
                out.write(nw);
                addToTable(nw);
                oldCode = code;
            }
        }
        decoded = out.getBytes();
        decodedLength = out.size();
    }

    private byte[] tableEntry(int code) throws IOException {
        if(code < 0 || code >= codeTable.length || codeTable[code] == null) {
            throw new IOException("Invalid LZW code [" + code + ']');
        }
        return codeTable[code];
    }

    public void resetTable(){
        // 8192 slots; codes 256 (reset) and 257 (end) stay empty, so tableEntry rejects them as
        // data, and new entries start at 258.
        codeTable = new byte[8192][];
        for(int i=0; i < 256; i++){
            codeTable[i] = new byte[1];
            codeTable[i][0] = (byte)i;
        }
        nextCode = 258;
        codeWidth = 9;
    }

    public void addEntry(byte[] old, byte append){
        int len;
        byte[] nw;
        if (old != null) {
            len = old.length;
            nw = new byte[len+1];
            System.arraycopy(old, 0, nw, 0, len);
        } else {
            if (debugEnabled) {
                log.debug("Null old string encountered, table index " + nextCode);
            }
            len = 0;
            nw = new byte[len+1];
        }
        nw[len] = append;
        addToTable(nw);
    }

    public void addToTable(byte[] nw){
        // When the table is full, further entries are dropped without error.
        if(nextCode >= codeTable.length) return;
        codeTable[nextCode++] = nw;
        // Widths grow one code early: once entry 510 is added, nextCode is 511 and the next code
        // is read with 10 bits.
        if(nextCode == 511) codeWidth = 10;
        else if(nextCode==1023) codeWidth = 11;
        else if(nextCode==2047) codeWidth = 12;
    }

    public byte[] extendString(byte[] old, byte append){
        int len = old.length;
        byte[] nw = new byte[len+1];
        System.arraycopy(old, 0, nw, 0, len);
        nw[len] = append;
        return nw;
    }

    /**
     * Takes one byte, or two when fewer bits than the width are buffered, and returns the top
     * codeWidth of the bitCount valid bits. E.g. at 9 bits from an empty buffer, two bytes give 16
     * bits, 9 are returned and 7 remain, so the next read needs one byte. Running past the end of
     * data returns 0x101, ending decode.
     */
    public int readCode() {
        int ps = codeWidth;
        try {
            bitBuffer = (bitBuffer<<8) | ((int)data[inputPos++] & 0xff);
            bitCount += 8;
            if(bitCount < ps) {
                bitBuffer = bitBuffer<<8 | ((int)data[inputPos++] & 0xff);
                bitCount += 8;
            }
            int mask = bitMasks[ps-9];
            int idx = bitBuffer >> (bitCount - ps) & mask;
            bitCount -= ps;
            return idx;
        } catch (ArrayIndexOutOfBoundsException t) {
            return 0x101;
        }
    }

}
