package com.jallavan.pdf.afm;

/**
 * The exception AFMParser throws on input that does not fit the AFM grammar: 002's
 * AfmParseException under the name AFMParser uses.
 */
public class ParseException extends AfmParseException {

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        super(currentToken, expectedTokenSequences, tokenImage);
    }
}
