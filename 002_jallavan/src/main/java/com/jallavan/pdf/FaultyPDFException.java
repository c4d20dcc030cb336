/*
 * An IOException carrying only a message, constructible only from inside this package.
 */
package com.jallavan.pdf;

import java.io.IOException;

public class FaultyPDFException extends IOException {
	FaultyPDFException(String message) {
		super(message);
	}
}
