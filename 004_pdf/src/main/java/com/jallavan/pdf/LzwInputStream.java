/*
 * Decodes LZW-compressed data, reading the whole underlying stream into memory and decoding all of
 * it in the constructor. decode drives readCode, which pulls variable-width codes of 9 to 12 bits,
 * most significant bit first. It grows the string table through addExtendedEntry, concatBytes and
 * addToTable, and addToTable also widens the code size. The read, skip, mark and reset methods
 * then serve bytes from the decoded array, so the underlying stream is needed again only by close.
 */
package com.jallavan.pdf;

import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class LzwInputStream extends FilterInputStream
{
    private static final Log log = LoggingRegistry.getLog(LzwInputStream.class);
    private static final boolean debugEnabled = log.isDebugEnabled();

    private final byte[] compressed;
    private byte[] decoded;
    private int decodedLength;
    private int readPos = 0;
    private int markPos = 0;
    
    private byte[][] table;
    private int nextCode;
    
    private int codeBits = 9;
    private int inPos = 0;
    private int bitBuffer = 0;
    private int bitCount = 0;
    
    /**
     * Masks for code widths 9 to 12, indexed by codeBits - 9.
     */
    private static int[] maskTable = { 0x01FF, 0x03FF, 0x07FF, 0x0FFF };
    
    public LzwInputStream(InputStream in) throws IOException
    {
        super(in);
        ExposedByteArrayOutputStream accum = new ExposedByteArrayOutputStream(512);
        byte[] readBuf = new byte[1024];
        int read;
        while ((read = in.read(readBuf, 0, readBuf.length)) != -1)
        {
            accum.write(readBuf, 0, read);
        }
        accum.flush();

        compressed = accum.toByteArray();
        decode();
    }
    
    @Override
    public void close() throws IOException
    {
        if (this.in != null)
        {
            this.in.close();
        }
    }

    @Override
    public int read()
    {
        if (readPos == decodedLength)
        {
            return -1;
        }
        else
        {
            return decoded[readPos++] & 0xFF;
        }
    }
    
    @Override
    public int read(byte[] b)
    {
        return read(b, 0, b.length);
    }
    
    @Override
    public int read(byte[] b, int off, int len)
    {
        if (readPos == decodedLength)
        {
            return -1;
        }
        else
        {
            // Returns fewer than len bytes when the decoded data runs out, and 0 for a len of 0
            // before the end.
            int read = Math.min(len, decodedLength - readPos);
            System.arraycopy(decoded, readPos, b, off, read);
            readPos += read;
            return read;
        }
    }
    
    @Override
    public long skip(long n)
    {
        if (n <= 0)
        {
            return 0;
        }
        int skipped = (int)Math.min(n, decodedLength - readPos);
        readPos += skipped;
        return skipped;
    }

    @Override
    public int available()
    {
        return decodedLength - readPos;
    }

    @Override
    public boolean markSupported()
    {
        return true;
    }

    @Override
    public void mark(int readlimit)
    {
        // readlimit is ignored because all decoded bytes stay in memory; a reset before any mark
        // returns to the start, since markPos starts at 0.
        markPos = readPos;
    }

    @Override
    public void reset()
    {
        readPos = markPos;
    }

    private void decode() throws IOException
    {
        if (decoded != null)
        {
            return;
        }

        // Data starting with the bytes 0 then 1 is rejected before decoding, as the exception
        // message states.
        if (compressed.length >= 2 && compressed[0] == 0 && compressed[1] == 1)
        {
            throw new IOException("Invalid LZW compression type -- probably TIFF");
        }
        
        resetTable();
        ExposedByteArrayOutputStream accum = new ExposedByteArrayOutputStream((int)(compressed.length * 1.5));
        int old = -1;
        int code = 0;

        // Code 257 ends the data, and readCode also returns 257 when the input runs out, so
        // truncated data ends decoding without an error.
        while ((code = readCode()) != 257)
        {
            // After a clear, the next code is written out directly without adding an entry,
            // because there is no previous string to extend.
            if (code == 256)
            {
                resetTable();
                
                code = readCode();
                if (code == 257)
                {
                    break;
                }
                else
                {
                    byte[] prev = table[code];
                    // Codes with no table entry, such as 256 or an unassigned code, are skipped,
                    // and old is left unchanged.
                    if (prev == null)
                    {
                        continue;
                    }

                    accum.write(prev);
                    old = code;
                }
            }
            else if (code < nextCode)
            {
                byte[] next = table[code];
                if (next == null)
                {
                    continue;
                }

                accum.write(next);
                // For a known code, the new entry is the previous string plus the first byte of
                // this one; e.g. old "A" followed by the code for "B" adds "AB".
                if (old >= 0)
                {
                    addExtendedEntry(table[old], next[0]);
                }
                old = code;
            }
            else
            {
                // For a code not yet in the table, its string must be the previous string plus
                // that string's own first byte; e.g. old "AB" yields and adds "ABA".
                byte[] prev = old < 0 ? null : table[old];
                if (prev == null)
                {
                    continue;
                }
                
                byte[] next = concatBytes(prev, prev[0]);
                accum.write(next);
                addToTable(next);
                old = code;
            }
        }

        decoded = accum.getBytes();
        decodedLength = accum.size();
    }
    
    public void resetTable()
    {
        // Has 8192 slots, while 12-bit codes stop at 4095.
        table = new byte[8192][];
        for (int i = 0; i < 256; i++)
        {
            table[i] = new byte[1];
            table[i][0] = (byte)i;
        }
        
        // 256 and 257 are the clear and end codes, so the first new entry goes to 258.
        nextCode = 258;
        codeBits = 9;
    }
    
    public void addExtendedEntry(byte[] base, byte next)
    {
        if (base == null)
        {
            if (debugEnabled)
            {
                log.debug("Null old string encountered, table index " + nextCode);
            }
            base = new byte[0];
        }

        int len = base.length;
        byte[] entry = new byte[len + 1];
        System.arraycopy(base, 0, entry, 0, len);
        entry[len] = next;
        addToTable(entry);
    }
    
    /**
     * Once the table is full, entries are dropped silently. The width grows one code early: when
     * nextCode reaches 511, the following codes are read with 10 bits, at 1023 with 11 and at 2047
     * with 12.
     */
    public void addToTable(byte[] entry)
    {
        if (nextCode >= table.length)
        {
            return;
        }
        table[nextCode++] = entry;
        if (nextCode == 511)
        {
            codeBits = 10;
        }
        else if (nextCode == 1023)
        {
            codeBits = 11;
        }
        else if (nextCode == 2047)
        {
            codeBits = 12;
        }
    }
    
    public byte[] concatBytes(byte[] base, byte next)
    {
        int len = base.length;
        byte[] entry = new byte[len + 1];
        System.arraycopy(base, 0, entry, 0, len);
        entry[len] = next;

        return entry;
    }
    
    /**
     * Shifts whole bytes into bitBuffer until at least codeBits bits are held, then takes the top
     * codeBits of them; fewer than 8 leftover bits stay for the next call. E.g. with 9-bit codes
     * and first bytes 0x80 0x00, bitBuffer is 0x8000 holding 16 bits, and shifting right by 7
     * gives 256, a clear code, leaving 7 bits.
     */
    public int readCode()
    {
        try
        {
            bitBuffer = (bitBuffer << 8) | (compressed[inPos++] & 0xFF);
            bitCount += 8;
            if (bitCount < codeBits)
            {
                bitBuffer = (bitBuffer << 8) | (compressed[inPos++] & 0xFF);
                bitCount += 8;
            }
            
            int code = (bitBuffer >> (bitCount - codeBits));
            code &= maskTable[codeBits - 9];
            bitCount -= codeBits;
            return code;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return 257;
        }
    }
}
