package com.jallavan.pdf.util;

import com.jallavan.io.ExposedByteArrayOutputStream;

import java.io.IOException;

/**
 * Receives the data of a stream object while the object is read (StreamDecoder.redirectStreamTo).
 * decodeStreamData() tells the decoder whether to apply the stream's filters (the default, and
 * again after reset()) or to hand over the raw bytes.
 * Built with a delegate, it keeps nothing itself: every byte goes through write(byte) on to the
 * delegate, whose decode flag it also uses, so a subclass that overrides write(byte) sees all the
 * data.
 */
public class PDFRedirectionOutputStream
		extends ExposedByteArrayOutputStream {

	private final PDFRedirectionOutputStream delegate;
	private boolean decodeStreamData = true;


	public PDFRedirectionOutputStream(final int size) {
		this(size, null);
	}


	public PDFRedirectionOutputStream(final int size, final PDFRedirectionOutputStream delegate) {
		super(size);
		this.delegate = delegate;
	}


	public boolean decodeStreamData() {
		return (delegate == null)
				? decodeStreamData
				: delegate.decodeStreamData();
	}


	public void setDecodeStreamData(final boolean decodeStreamData) {
		if (delegate == null) {
			this.decodeStreamData = decodeStreamData;
		}
		else {
			delegate.setDecodeStreamData(decodeStreamData);
		}
	}


	/**
	 * Every write of this stream ends here, one byte at a time.
	 */
	public void write(final byte b) throws IOException {
		if (delegate == null) {
			super.write(b);
		}
		else {
			delegate.write(b);
		}
	}


	/**
	 * The ByteArrayOutputStream write methods declare no IOException, so one thrown by an
	 * overriding write(byte) is passed on unchecked.
	 */
	public void write(final int b) {
		try {
			write((byte) b);
		}
		catch (IOException e) {
			throw new IllegalStateException("Could not write redirected stream data: " + e.getMessage(), e);
		}
	}


	public void write(final byte[] b, final int off, final int len) {
		try {
			for (int i = off, end = off + len; i < end; i++) {
				write(b[i]);
			}
		}
		catch (IOException e) {
			throw new IllegalStateException("Could not write redirected stream data: " + e.getMessage(), e);
		}
	}


	/**
	 * Drops the content and sets decodeStreamData back to true, so a raw read (setDecodeStreamData
	 * false) does not carry over to the next user of this buffer.
	 */
	public void reset() {
		super.reset();
		setDecodeStreamData(true);
	}

}
