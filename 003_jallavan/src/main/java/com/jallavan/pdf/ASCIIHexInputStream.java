/*
 * Decodes hex-digit text from the wrapped stream into bytes, one byte per read() call. Whitespace
 * between digits is skipped. Byte value 62 is treated as the end-of-data marker. Each call
 * consumes two digits through readNonWhitespace, which records the last byte read in currentByte.
 * Because of that shared field, once the marker has been read every later call returns -1 without
 * touching the underlying stream. A non-hex character or end of input also makes read() return -1.
 */
package com.jallavan.pdf;

import com.jallavan.io.CommonOps;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ASCIIHexInputStream extends FilterInputStream {

    /**
     * The logger class is resolved once, through the lazily filled loggerClass field and
     * classForName.
     */
    private static final Log log = LoggingRegistry.getLog(ASCIIHexInputStream.loggerClass == null ? (ASCIIHexInputStream.loggerClass = classForName("com.jallavan.pdf.ASCIIHexInputStream")) : ASCIIHexInputStream.loggerClass);

    /**
     * Captured once when the class loads, so changing the log level later does not turn the debug
     * message in read() on or off.
     */
    private static final boolean debugEnabled = log.isDebugEnabled();

    /**
     * Holds the last byte read by readNonWhitespace. read() checks it first, so end-of-data is
     * remembered across calls.
     */
    private int currentByte;
    
    private int firstDigit;
    
    private int secondDigit;
    
    public ASCIIHexInputStream(InputStream in) {
        super(in);
    }

    /**
     * Keeps reading until a non-whitespace byte or -1 (end of stream) turns up, stores it in
     * currentByte and returns it.
     */
    private int readNonWhitespace() throws IOException {
        do {
            currentByte = in.read();
        } while ((currentByte != -1) && Character.isWhitespace((char)currentByte));
        return currentByte;
    }
    
    public final int read() throws IOException {
            
            // The marker was consumed by an earlier call, possibly as the second digit, so the
            // data is finished.
            if (currentByte == 62) return -1;
            firstDigit = readNonWhitespace();
            // If the stream itself ended, firstDigit is -1. Cast to byte that matches no case in
            // hexDigitValue, so the NumberFormatException path below returns -1.
            if (firstDigit==62) return -1;
            secondDigit = readNonWhitespace();
            // For example, a last digit '4' followed by the marker decodes as '4','0', giving
            // 4*16+0 = 64.
            if (secondDigit == -1 || secondDigit == 62) {
                /* The data ended after an odd number of digits: treat the missing last digit as 0. */
                secondDigit='0';
            }

            try {
                // For example, 'a' then 'F' gives 10*16+15 = 175. The mask keeps the result in 0
                // to 255, so it cannot collide with -1.
                return ((hexDigitValue((byte)firstDigit)*16)+hexDigitValue((byte)secondDigit)) & 0xff;
            } catch (NumberFormatException ex) {
                // An invalid digit ends reading for this call. The exception is only logged when
                // debug logging was on at class load.
                if (debugEnabled) {
                    log.debug("Could not read hex content: ",ex);
                }
                return -1;
            }
    }
    
    
    
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        return CommonOps.readIntoBuffer(this, buffer, offset, length);
    }
    
    
    /**
     * Applies the same arithmetic to two chars without masking. For example, '4' and '1' give 65.
     * An invalid digit throws NumberFormatException to the caller instead of returning -1.
     */
    public static final char decode(char firstNibble, char secondNibble) {
        return (char)((hexDigitValue((byte)firstNibble)*16)+hexDigitValue((byte)secondNibble));
    }
    
    /**
     * Accepts 0-9 and both cases of A-F. Any other byte, including -1, throws
     * NumberFormatException, whose message shows the byte's numeric value.
     */
    private static final int hexDigitValue(byte b) throws NumberFormatException {
        switch (b) {
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            case 'A':
            case 'a':
                return 10;
            case 'B':
            case 'b':
                return 11;
            case 'C':
            case 'c':
                return 12;
            case 'D':
            case 'd':
                return 13;
            case 'E':
            case 'e':
                return 14;
            case 'F':
            case 'f':
                return 15;
            default:
                throw new NumberFormatException("Illegal hex byte: "+b+"("+b+")");
        }
    }

    /**
     * Cache for this class's Class object, filled on first use by the logger initializer.
     */
    static Class loggerClass;

    /**
     * Looks up a class by name and rethrows ClassNotFoundException as NoClassDefFoundError,
     * keeping the original as its cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
