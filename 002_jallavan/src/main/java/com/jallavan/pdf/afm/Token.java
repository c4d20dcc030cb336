package com.jallavan.pdf.afm;

/**
 * Describes the input token stream.
 */

public class Token {

	/**
	 * An integer that describes the kind of this token.
	 */
	public int kind;

	/**
	 * beginLine and beginColumn describe the position of the first character
	 * of this token; endLine and endColumn describe the position of the
	 * last character of this token.
	 */
	public int beginLine, beginColumn, endLine, endColumn;

	/**
	 * The string image of the token.
	 */
	public String image;

	/** 
	 * A reference to the next token from the input stream.
	 */
	public Token next;

	/**
	 * Returns the image.
	 */
	public String toString() {
		// Null until image is assigned.
		return image;
	}

	/**
	 * Returns a new Token object; the same type is used for every kind.
	 */
	public static final Token newToken(int ofKind) {
		// ofKind does not change the result; every kind gets a plain Token.
		switch (ofKind) {
			default :
				return new Token();
		}
	}

}
