package com.jallavan.pdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts the strings and streams of an encrypted document with the key of the object they
 * belong to.
 */
public interface Decrypter {

	byte[] decrypt(byte[] data);

	/**
	 * A stream that gives the decrypted bytes of data as it is read.
	 */
	InputStream decrypt(InputStream data) throws IOException;
}
