/*
 * Decodes PDF run-length data: a length byte below 128 introduces len+1 literal bytes, 129 to 255
 * repeats the next byte 257-len times, and 128 or end of input ends the data. Each run is
 * right-aligned in a 128-byte buffer, so unread bytes span pos to the end and pos == 128 means
 * empty.
 */
package com.jallavan.pdf;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class RunLengthInputStream extends FilterInputStream {
	private byte[] buffer = new byte[128];
	private int pos = buffer.length;
	private boolean eof = false;

	public RunLengthInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		if (eof) {
			return -1;
		}
		if ((pos == buffer.length) && (!fillBuffer())) {
			return -1;
		}
		return buffer[(pos++)] & 0xFF;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (eof) {
			return -1;
		}
		int read = 0;
		int maxBlock = buffer.length;
		do {
			// A read that reaches the end of the data returns the partial count; if nothing was
			// left it returns 0, and -1 comes only on the next call.
			int thisBatch = Math.min(maxBlock - pos, len - read);
			System.arraycopy(buffer, pos, b, off + read, thisBatch);
			read += thisBatch;
			pos += thisBatch;
		} while ((read < len) && (fillBuffer()));
		return read;
	}

	private boolean fillBuffer() throws IOException {
		assert ((pos == buffer.length) && (!eof));
		int len = in.read();
		if ((len == -1) || (len == 128)) {
			eof = true;
			return false;
		}
		if (len < 128) {
			// len=3 gives pos=124, and the loop keeps reading until those 4 bytes arrive.
			pos = (buffer.length - (len + 1));
			for (int n = pos; n < buffer.length; ) {
				int r = in.read(buffer, n, buffer.length - n);
				if (r == -1) {
					throw new IOException("Run length encoding ended abruptly");
				}
				n += r;
			}
		} else {
			int fill = in.read();
			if (fill == -1) {
				throw new IOException("Run length encoding ended abruptly");
			}
			// len=255 leaves 2 copies from pos=126; len=129 fills all 128 bytes.
			pos = (buffer.length - (257 - len));
			Arrays.fill(buffer, (byte) fill);
		}
		return true;
	}
}
