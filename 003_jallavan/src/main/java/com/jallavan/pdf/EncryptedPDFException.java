package com.jallavan.pdf;

import java.io.IOException;

/**
 * Carries one of the ERROR_ constants below as its type; each constant is the ErrorType of the same
 * meaning. The constructor is package-private, so only classes in this package can create it.
 */
public class EncryptedPDFException
		extends IOException
{

	public enum ErrorType { Unspecified, BadPassword, SecurityAPIFailure, Unsupported, Syntax };
 
	/**
	 * General error for an unspecified cause
	 */
	public static final Object ERROR_UNSPECIFIED = ErrorType.Unspecified;
	/**
	 * The supplied password is wrong or missing
	 */
	public static final Object ERROR_BAD_PASSWORD = ErrorType.BadPassword;
	/**
	 * A necessary security API is not available
	 */
	public static final Object ERROR_SECURITY_API_FAILURE = ErrorType.SecurityAPIFailure;
	/**
	 * The required functionality is not supported
	 */
	public static final Object ERROR_UNSUPPORTED = ErrorType.Unsupported;
	/**
	 * A syntax error was found
	 */
	public static final Object ERROR_SYNTAX = ErrorType.Syntax;

	
	private final Object errorType;



	EncryptedPDFException(String message, Object errorType){
		super(message);
		this.errorType = errorType;
	}

	
	public Object getErrorType() {return errorType;}

	
	public String toString() {
		return super.toString()
			+ ", error type [" + errorType
			+ ']';
	}

}
