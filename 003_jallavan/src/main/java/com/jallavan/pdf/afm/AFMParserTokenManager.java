package com.jallavan.pdf.afm;

/**
 * The tokenizer AFMParser reads from: 002's AfmTokenizer (same token kinds) under the names
 * AFMParser uses, with the stream it reads from in input_stream.
 */
public class AFMParserTokenManager extends AfmTokenizer {

    public SimpleCharStream input_stream;

    public AFMParserTokenManager(SimpleCharStream stream) {
        super(stream);
        input_stream = stream;
    }

    public void ReInit(SimpleCharStream stream) {
        input_stream = stream;
        reset(stream);
    }

    public Token getNextToken() {
        return nextToken();
    }
}
