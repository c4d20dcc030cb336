/*
 * Converts PDF numeric text into Integer or Float values by reading bytes one at a time from a
 * ByteStream; string and char-array inputs are wrapped into a stream and sent through the same
 * parser. Digits build up one long value, a decimal point switches on a power-of-ten divisor, and
 * the sign is applied at the end, so the result is an Integer unless a digit follows the point. A
 * nested test case checks integers, decimals and malformed input.
 */
package com.jallavan.pdf.parser;

import com.jallavan.util.BaseTestCase;

import java.io.EOFException;
import java.io.IOException;

public class NumberFactory {

    /**
     * Holds only static helpers, so the private constructor blocks instances.
     */
    private NumberFactory() {
    }

    private static Number parseStringText(String s) throws IOException {
        return parseChars(s.toCharArray());
    }

    /**
     * Wraps the whole array, from 0 to its length, so parsing stops at the array end through EOF
     * unless a delimiter comes first.
     */
    static Number parseChars(char afig[]) throws IOException {
        return parseStream(new ByteStream(new Tokenizer.CharacterArrayInputStream(afig, 0, afig.length)));
    }

    /*
     * Reads an optionally signed integer or decimal number; returns null if the
     * input is not a number. A terminating delimiter or whitespace is pushed back.
     */
    public static Number parseStream(ByteStream inputStream) throws NumberFormatException, IOException {
        // Zero means no sign has been seen yet; a second sign, or a sign after any digit or point,
        // returns null.
        int signum = 0;
        long retval = 0;
        boolean seenRadix = false;
        // Grows tenfold for each digit after the point and stays 1 when the point comes last, so
        // "11239472." yields an Integer.
        float radixMultiplier = 1;
        // Counts digits and the point but not the sign, so a lone "-" or "+" yields null.
        int charsRead = 0;
        try {
            byte b;
            do {
                switch (b = inputStream.readChar()) {
                case '0': // fall through
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // Digits after the point are folded in as well; for example "-183.98" gives
                    // retval 18398 with radixMultiplier 100.
                    retval = retval * 10 + (b - '0');
                    if (seenRadix) {
                        radixMultiplier *= 10;
                    }
                    charsRead++;
                    break;
                case '-': // fall through
                case '+':
                    if (signum != 0 || charsRead > 0) {
                        return null;
                    } else {
                        signum = (b == '+') ? 1 : -1;
                        break;
                    }
                case '.':
                    if (seenRadix) {
                        return null;
                    } else {
                        seenRadix = true;
                        charsRead++;
                        break;
                    }
                default:
                    if (Tokenizer.isDelimiter(b) || Tokenizer.isWhitespace(b)) {
                        inputStream.backup(1);
                    } else {
                        return null;
                    }
                    // Ends the loop once a delimiter or whitespace byte has been pushed back for
                    // the next reader.
                    b = -1;
                }
            } while (b != -1);
        } catch (EOFException eof) {
            // do nothing
        }
        // Reached after a delimiter or at end of input, since EOF only ends the loop, so digits
        // that run to the end still give a value.
        if (charsRead > 0) {
            if (radixMultiplier > 1) {
                // Example: "+8.80" reads 880 with multiplier 100, giving 8.8f; the signed long is
                // converted to float before the division.
                return new Float((float) (signum == -1 ? -retval : retval) / radixMultiplier);
            } else {
                // With no digit after the point, the signed long is narrowed to int.
                return new Integer((int) (signum == -1 ? -retval : retval));
            }
        } else {
            return null;
        }
    }

    static Number parseNumber(String s) throws IOException {
        return parseStringText(s);
    }

    public static class TestNumberFactory extends BaseTestCase {

        public TestNumberFactory() {
        }

        public void testInts() throws Exception {
            assertEquals(new Integer(55), parseNumber("55"));
            assertEquals(new Integer(11239472), parseNumber("11239472"));
            assertEquals(new Integer(-18398), parseNumber("-18398"));
            assertEquals(new Integer(880), parseNumber("+880"));
            assertEquals(new Integer(0), parseNumber("0"));
        }

        public void testFloats() throws Exception {
            assertEquals(new Float(5.5D), parseNumber("5.5"));
            // A trailing point adds no fraction digit, so the result stays an Integer.
            assertEquals(new Integer(11239472), parseNumber("11239472."));
            assertEquals(new Float(-183.98), parseNumber("-183.98"));
            assertEquals(new Float(8.8), parseNumber("+8.80"));
            assertEquals(new Float(0F), parseNumber("0.0"));
            assertEquals(new Float(11460F), parseNumber("11460.000000"));
            assertEquals(new Float(11460.002), parseNumber("11460.002"));
            assertEquals(new Float(446.57175), parseNumber("446.57175"));
        }

        public void testErrors() throws Exception {
            // A letter, a second point and a sign after digits each make the parser return null.
            assertNull(parseNumber("-550a"));
            assertNull(parseNumber("-5.50."));
            assertNull(parseNumber("-1-"));
        }
    }

}
