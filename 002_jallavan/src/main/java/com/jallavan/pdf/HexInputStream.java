/*
 * Turns a character stream of hex digits into bytes, two digits per byte, skipping whitespace.
 * read() pulls digits through readNonWhitespace, whose last character stays in current, so a '>'
 * taken as a padding digit still ends the stream on the next call. Bulk reads go through CommonOps
 * back to read().
 */
package com.jallavan.pdf;

import com.jallavan.io.CommonOps;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HexInputStream extends FilterInputStream {

	private static final Log LOG = LoggingRegistry.getLog(HexInputStream.class);

	private static final boolean DEBUG = LOG.isDebugEnabled();

	private int high;

	private int low;

	private int current;

	public HexInputStream(final InputStream in) {
		super(in);
	}

	private int readNonWhitespace() throws IOException {
		do {
			this.current = this.in.read();
		} while (this.current != -1 && Character.isWhitespace((char) this.current));
		return this.current;
	}

	// '>' ends the hex data; a missing final digit counts as '0'.
	@Override
	public final int read() throws IOException {
		// Reached after "A>" was decoded as 0xA0, so the delimiter is never read past.
		if (this.current == 62) {
			return -1;
		}
		this.high = this.readNonWhitespace();
		if (this.high == 62) {
			return -1;
		}
		this.low = this.readNonWhitespace();
		// An odd digit count at end of input or at '>' pads the last digit with '0', so "A" gives 0xA0.
		if (this.low == -1 || this.low == 62) {
			this.low = 48;
		}
		// At end of input high is -1, which hexValue rejects, so this catch yields the -1
		// end-of-stream result; other non-hex characters end the stream the same way.
		try {
			// "4F" gives 4*16 + 15 = 79.
			return hexValue((byte) this.high) * 16 + hexValue((byte) this.low) & 0xFF;
		} catch (NumberFormatException nfe) {
			if (DEBUG) {
				HexInputStream.LOG.debug("Could not read hex content: ", nfe);
			}
			return -1;
		}
	}

	@Override
	public final int read(final byte[] b, final int off, final int len) throws IOException {
		return CommonOps.readIntoBuffer(this, b, off, len);
	}

	public static final char decodePair(final char high, final char low) {
		return (char) (hexValue((byte) high) * 16 + hexValue((byte) low));
	}

	/**
	 * Maps the ASCII codes of '0'-'9', 'A'-'F' and 'a'-'f' to 0-15 and throws
	 * NumberFormatException for any other byte.
	 */
	private static final int hexValue(final byte b) {
		switch (b) {
		case 48: {
			return 0;
		}
		case 49: {
			return 1;
		}
		case 50: {
			return 2;
		}
		case 51: {
			return 3;
		}
		case 52: {
			return 4;
		}
		case 53: {
			return 5;
		}
		case 54: {
			return 6;
		}
		case 55: {
			return 7;
		}
		case 56: {
			return 8;
		}
		case 57: {
			return 9;
		}
		case 65:
		case 97: {
			return 10;
		}
		case 66:
		case 98: {
			return 11;
		}
		case 67:
		case 99: {
			return 12;
		}
		case 68:
		case 100: {
			return 13;
		}
		case 69:
		case 101: {
			return 14;
		}
		case 70:
		case 102: {
			return 15;
		}
		default: {
			throw new NumberFormatException("Illegal hex byte: " + b + '(' + b + ')');
		}
		}
	}
}
