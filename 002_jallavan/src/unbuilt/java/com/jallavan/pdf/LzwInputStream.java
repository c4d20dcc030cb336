/*
 * Decodes an LZW-compressed stream entirely in the constructor. It reads all input into memory and
 * expands it into a byte buffer, which the read, skip, available and mark/reset methods then serve
 * from. Codes are read most-significant bit first, starting at 9 bits and growing to 12. Code 256
 * clears the table, and code 257 or running out of input ends decoding.
 */
package com.jallavan.pdf;

import com.jallavan.io.FastByteArrayOutputStream;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class LzwInputStream extends FilterInputStream {
	private static final Log log = LoggingRegistry.getLog(LzwInputStream.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
		
	/**
	 * The fully buffered input. readCode consumes it through inPos.
	 */
	private final byte[] compressed;
	private byte[] decoded;
	private int decodedLength;
	private int readPos = 0;
	private int markPos = 0;
	
	private byte[][] dictionary;
	private int nextCode, codeWidth = 9;

	// position of the next compressed byte to read
	private int inPos = 0;

	// bit buffer used for reading codes
	private int inBuf = 0, inBufLen = 0;

	/**
	 * mask[i] keeps the low (9 + i) bits. For example, 0777 is nine one-bits, for 9-bit codes.
	 */
	private static int[] mask;
	
	public LzwInputStream(InputStream raw) throws IOException {
		super(raw);
		
		// The whole compressed stream is read into memory before decoding.
		FastByteArrayOutputStream baos = new FastByteArrayOutputStream(512);
		byte[] buf = new byte[1024];
		int rd;
		while ((rd = raw.read(buf, 0, buf.length)) != -1) {
			baos.write(buf, 0, rd);
		}
		baos.flush();
		this.compressed = baos.toByteArray();
		decode();
	}
	
	public void close() throws IOException {
	    if(in != null) {
            in.close();
        }
	}
	
	public int read() {
		// Returning -1 once readPos reaches decodedLength marks end of stream.
		if (readPos == decodedLength) {
			return -1;
		}
		
		// Masking with 0xff maps bytes to 0..255, so byte 0xFF is not mistaken for -1 at end of
		// stream.
		return decoded[readPos++] & 0xff;
	}
	
	public int read(byte[] bytes) {
		return read(bytes, 0, bytes.length);
	}
	
	public int read(byte[] bytes, int offset, int length) {
		if (readPos == decodedLength) {
			return -1;
		}
		int cplen = Math.min(length, decodedLength - readPos);
		
		System.arraycopy(decoded, readPos, bytes, offset, cplen);
		readPos += cplen;
		return cplen;
	}
	
	public long skip(long n) {
		if (n <= 0) {
			return 0;
		}
		// The remaining count fits in an int, so casting the smaller of the two values is exact.
		int skipped = (int) Math.min(n, decodedLength - readPos);
		readPos += skipped;
		return skipped;
	}
	
	public int available() {
		return decodedLength - readPos;
	}
	
	public boolean markSupported() {
		return true;
	}
	
	/**
	 * readlimit is ignored because all decoded data stays in memory, so reset can always return to
	 * the mark.
	 */
	public void mark(int readlimit) {
		markPos = readPos;
	}
	
	public void reset() {
		readPos = markPos;
	}
	
	
	private void decode() throws IOException {
		if (decoded != null) {
			return;
		}
		// Input starting with bytes 0 and 1 is rejected before decoding, as the message states.
		if (compressed.length >= 2 && compressed[0] == 0 && compressed[1] == 1) {
			throw new IOException("Invalid LZW compression type -- probably TIFF");
		}
		
		int prevIdx;
		byte[] work, prevWork;
		int code;
		
		resetDictionary();		
		// The initial capacity of 1.5 times the compressed size is only a sizing guess, and the
		// buffer grows as needed.
		FastByteArrayOutputStream baos = new FastByteArrayOutputStream((int)(compressed.length * 1.5));
		prevIdx = -1;
		while (true) {
			code = readCode();
			if (code == 257) {
				break; // EOD
			} else if (code == 256) {
				resetDictionary();
				code = readCode();
				if (code == 257) {
					break; // EOD after a clear
				} else if ((work = dictionary[code]) == null) {
					// Right after a clear, the first code is output without adding an entry,
					// because there is no previous string to extend.
					continue;
				}
				baos.write(work);
				prevIdx = code;
			} else {
				if (code < nextCode) {
					// Null slots, such as 256 and 257, are skipped without output.
					if ((work = dictionary[code]) == null) {
						continue;
					}
					baos.write(work);
					if (prevIdx >= 0) {
						// Each known code adds the previous string plus the first byte of the
						// current one. For example, with previous "A" and current "B", the table
						// gains "AB".
						addExtendedEntry(dictionary[prevIdx], work[0]);
					}
					prevIdx = code;
				} else if (prevIdx < 0 || (prevWork = dictionary[prevIdx]) == null) {
					continue;
				} else { // code not yet in the dictionary
					// This is the code-not-yet-defined case, where the string must be the previous
					// string plus its own first byte. For example, previous "AB" gives "ABA".
					work = appendByte(prevWork, prevWork[0]);
					baos.write(work);
					addEntry(work);
					prevIdx = code;
				}
			}
		}
		
		// getBuffer() may be longer than the data written, so decodedLength, not the array length,
		// bounds every read.
		decoded = baos.getBuffer();
		decodedLength = baos.size();
	}
	
	public void resetDictionary() {
		// The table has 8192 slots, and slots 0 to 255 hold single bytes. Slots 256 and 257 stay
		// null because those codes are control codes.
		dictionary = new byte[8192][];
		for (int i = 0; i < 256; i++) {
			dictionary[i] = new byte[1];
			dictionary[i][0] = (byte) i;
		}
		nextCode = 258;
		codeWidth = 9;
	}

	public void addExtendedEntry(byte[] oldString, byte newByte) {
		if (oldString == null) {
			if (debugEnabled) {
				log.debug("Null old string encountered, table index " + nextCode);
			}
			// A missing previous string is treated as empty, so the new entry is just newByte.
			oldString = new byte[0];
		}
		int oldLen = oldString.length;
		byte[] newString = new byte[oldLen+1];
		System.arraycopy(oldString,0,newString,0,oldLen);
		newString[oldLen] = newByte;
		addEntry(newString);
	}
	
	public void addEntry(byte[] value) {
		// Once the table is full, further entries are silently dropped and codeWidth stays at 12.
		if (nextCode >= dictionary.length) {
			return;
		}
		dictionary[nextCode++] = value;
		// The width grows one code early, at 511 rather than 512, and likewise at 1023 and 2047.
		// This matches the PDF LZWDecode default early change, so the first 10-bit code is read
		// once entry 510 exists.
		if (nextCode == 511) {
			codeWidth = 10;
		} else if (nextCode == 1023) {
			codeWidth = 11;
		} else if (nextCode == 2047) {
			codeWidth = 12;
		}
	}
	
	public byte[] appendByte(byte[] data, byte newByte) {
		int oldLen = data.length;
		byte[] ret = new byte[oldLen+1];
		System.arraycopy(data,0,ret,0,oldLen);
		ret[oldLen] = newByte;
		return ret;
	}
	
	static {
		mask = new int[4];
		mask[0] = 0777;
		mask[1] = 01777;
		mask[2] = 03777;
		mask[3] = 07777;
	}
	
	public int readCode() {
		try {
			inBuf = (inBuf << 8) | (compressed[inPos++] & 0xff);
			inBufLen += 8;
			// One byte is added, then a second if fewer than codeWidth bits are buffered. For
			// example, from an empty buffer with 9-bit codes, 16 bits are loaded, 9 are taken, and
			// 7 remain. At most 27 bits are ever needed, so bits lost off the top of the int by
			// the shift are already consumed.
			if (inBufLen < codeWidth) {
				inBuf = (inBuf << 8) | (compressed[inPos++] & 0xff);
				inBufLen += 8;
			}
			// The top codeWidth buffered bits form the code, and the mask drops older bits above
			// them.
			int c = (inBuf >> (inBufLen - codeWidth)) & mask[codeWidth - 9];
			inBufLen -= codeWidth;
			return c;
		} catch (ArrayIndexOutOfBoundsException eof) {
			return 257;
		}
	}
}
