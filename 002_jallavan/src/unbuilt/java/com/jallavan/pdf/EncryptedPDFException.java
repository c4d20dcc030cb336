/*
 * An IOException for encrypted-document problems that also records an ErrorType category, which
 * toString appends after the standard message.
 */
package com.jallavan.pdf;

import java.io.IOException;

public class EncryptedPDFException extends IOException {
	public enum ErrorType { Unspecified, BadPassword, SecurityAPIFailure, Unsupported, Syntax };
	private final ErrorType errorType;

	EncryptedPDFException(String message, final ErrorType errorType) {
		super(message);
		this.errorType = errorType;
	}
	public ErrorType getErrorType() {
		return this.errorType;
	}
	@Override
	public String toString() {
		return super.toString() + ", error type [" + this.errorType + ']';
	}
}
