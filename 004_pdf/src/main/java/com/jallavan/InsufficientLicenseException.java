package com.jallavan;

/** Thrown when the loaded licence does not allow an operation (for example a feature it does not include). */
public class InsufficientLicenseException extends RuntimeException
{
    public InsufficientLicenseException(String message)
    {
        super(message);
    }
}
