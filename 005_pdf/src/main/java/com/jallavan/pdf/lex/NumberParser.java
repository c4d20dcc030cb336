package com.jallavan.pdf.lex;

import com.jallavan.pdf.parser.NumberFactory;

import java.io.IOException;

/**
 * Reads a number token (an optionally signed integer or decimal) for the Tokenizer, with the
 * parser's NumberFactory.
 */
class NumberParser {

	private NumberParser() {
	}

	/**
	 * The Integer or Float at the source's position, or null if the bytes there are no number
	 * (the caller then steps back over them). A delimiter or whitespace after the number is left
	 * unread.
	 */
	static Number parse(ByteSource source) throws IOException {
		return NumberFactory.parseStream(source.stream);
	}
}
