/*
 * Parses one numeric token from a LexerBuffer: digits accumulate into a single long, a divisor
 * grows tenfold for each digit after the point, a sign is allowed only first, and an exponent
 * after E is parsed by a recursive call. It yields an Integer, Long, Float or Double, or null for
 * malformed input.
 */
package com.jallavan.pdf.lexer;

import java.io.EOFException;
import java.io.IOException;

class NumberParser {

    static Number parseNumber(LexerBuffer buff) throws IOException {
        double exp = 0;
        long whole = 0;
        float decim = 1;
        int sign = 0;
        int num = 0;
        boolean isDecim = false;
        byte curr;
        try {
            scan:
            for(;;) {
                curr = buff.nextByte();
                switch (curr) {
                    case '0': case '1': case '2': case '3': case '4':
                    case '5': case '6': case '7': case '8': case '9':
                        whole *= 10;
                        whole += curr - '0';
                        // Counts fraction digits: after "12.34", whole is 1234 and decim is 100.
                        if (isDecim) {
                            decim *= 10;
                        }
                        num++;
                        break;
                    case '.':
                        if (!isDecim) {
                            isDecim = true;
                            num++;
                        } else {
                            return null;
                        }
                        break;
                    case '-':
                    case '+':
                        if (sign == 0 && num == 0) {
                            sign = curr == '+' ? 1 : -1;
                        } else {
                            return null;
                        }
                        break;
                    case 'E':
                    case 'e':
                        if (num > 0) {
                            // The exponent, which may carry its own sign, is read recursively.
                            // That call rewinds the byte that ended it, so this loop reads that
                            // byte again and stops there too.
                            Number expNum = parseNumber(buff);
                            if (expNum == null) {
                                return null;
                            }
                            exp = expNum.doubleValue();
                        } else {
                            return null;
                        }
                        break;
                    default:
                        if (PdfLexer.isDelimiter(curr) ||
                                PdfLexer.isWhitespace(curr)) {
                            buff.rewind(1);
                            break scan;
                        } else {
                            return null;
                        }
                }
            }
        } catch (EOFException e) { }
        // A lone "." counts as a digit here and parses as Integer 0, while "12." leaves decim at 1
        // and gives Integer 12.
        boolean  valid = num > 0;
        Number ret = null;        
        if (valid) {
            if (decim > 1) {
                ret = new Float((float)(sign == -1 ? -whole : whole)/decim);
            } else {

                if (whole > Integer.MAX_VALUE) {
                    ret = new Long(sign == -1 ? -whole : whole);
                } else {
                    ret = new Integer((int)(sign == -1 ? -whole : whole));
                }
            }

            if (exp != 0) {
                // For "1.5e2", 15/10 gives Float 1.5, then 1.5 * 10^2 gives Double 150.0.
                ret = new Double(ret.doubleValue() * Math.pow(10, exp));
            }

            return ret;

        }
        return null;
    }
}
