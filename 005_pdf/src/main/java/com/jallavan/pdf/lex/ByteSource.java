package com.jallavan.pdf.lex;

import com.jallavan.io.BackupInputStream;
import com.jallavan.pdf.parser.ByteStream;

import java.io.IOException;

/**
 * The bytes the Tokenizer reads: input that can step back, with a mark where the current token
 * starts. It is the parser's ByteStream under the names the Tokenizer uses (read = readChar,
 * unread = backup, mark = beginToken, accept = endToken, flush = unread).
 */
public class ByteSource {

	final ByteStream stream;

	public ByteSource(BackupInputStream in) {
		stream = new ByteStream(in);
	}

	/**
	 * The next byte. Throws EOFException at the end of the input.
	 */
	byte read() throws IOException {
		return stream.readChar();
	}

	/**
	 * Steps back over the last count bytes, so they are read again.
	 */
	void unread(int count) {
		stream.backup(count);
	}

	/**
	 * The current token starts at the next byte.
	 */
	void mark() {
		stream.beginToken();
	}

	/**
	 * The current token ends here; the bytes before it may be dropped from the buffer.
	 */
	void accept() {
		stream.endToken();
	}

	/**
	 * Gives the bytes read ahead and stepped back over back to the underlying input.
	 */
	void flush() throws IOException {
		stream.unread();
	}

	/**
	 * How many bytes were read since the mark.
	 */
	int remaining() {
		return stream.tokenLength();
	}

	/**
	 * The bytes read since the mark, as text.
	 */
	String text() {
		return stream.getTokenImage();
	}

	/**
	 * The buffer that holds the bytes read; the mark is at offset().
	 */
	byte[] buffer() {
		return stream.getData();
	}

	int offset() {
		return stream.tokenStart();
	}
}
