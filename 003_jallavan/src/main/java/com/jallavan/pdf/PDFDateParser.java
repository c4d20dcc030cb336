/*
 * Turns a PDF date string, with or without the "D:" prefix, into a Date by rewriting its time zone
 * part and cutting a SimpleDateFormat pattern to fit it; if that parse fails, the original text is
 * tried against a long textual pattern. Bad patterns and unparseable text surface as
 * ParseException.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses a date string into a Java Date object, according to the PDF spec.
 *
 */
public class PDFDateParser {

    static private final Log log = LoggingRegistry.getLog(PDFDateParser.class);
    /**
     * Read once at class load, so a later change of the log level does not affect this flag.
     */
    static private final boolean debugEnabled = log.isDebugEnabled();

    private PDFDateParser() {
        super();
    }

    /**
     * Parses a PDF date string into a Java Date object.
     *
     * @return the parsed date
     * @throws ParseException if the given string isn't in an acceptable PDF date format
     */
    public static final Date parseDateString(final String in) throws ParseException {
        String dateStr = in;
        String formatStr = "yyyyMMddHHmmss";
        if (dateStr.startsWith("D:")) {
            dateStr = dateStr.substring(2);
        }

        int z = dateStr.indexOf('-');
        if (z < 0) {
            z = dateStr.indexOf('+');
        }

        if (z < 0) {
            // The pattern is cut to the input length: for eight digits plus Z it becomes
            // "yyyyMMddH", and the Z branch swaps its last letter for " z", giving "yyyyMMdd z"
            // for the input with Z replaced by " GMT".
            formatStr = formatStr.substring(0, Math.min(formatStr.length(), dateStr.length()));
            if (dateStr.endsWith("Z")) {
                dateStr = dateStr.substring(0, dateStr.length() - 1) + " GMT";
                formatStr = formatStr.substring(0, formatStr.length() - 1) + " z";
            }
        } else {
            // A sign becomes " GMT" plus the sign and each apostrophe a colon, so "+HH'mm'" turns
            // into " GMT+HH:mm:", which pattern letter z can read; the pattern is cut at the
            // sign's index.
            final StringBuffer date = new StringBuffer(dateStr.length() * 2);
            for (int x = 0, n = dateStr.length(); x < n; x++) {
                final char c = dateStr.charAt(x);
                if (c == '-') {
                    date.append(" GMT");
                    date.append('-');
                } else if (c == '+') {
                    date.append(" GMT");
                    date.append('+');
                } else if (c == '\'') {
                    date.append(':');
                } else {
                    date.append(c);
                }
            }
            dateStr = date.toString();
            if (z >= formatStr.length()) {
                formatStr += " z";
            } else {
                formatStr = formatStr.substring(0, z) + " z";
            }
        }
        Date d = null;
        try {
            try {
                d = new SimpleDateFormat(formatStr).parse(dateStr);
            } catch (final ParseException pe) {
                // The fallback reparses the unmodified input, "D:" prefix included, in the default
                // locale.
                d = new SimpleDateFormat("E, MMMM d, y hh:mm:ss a").parse(in);
            }
            if (d == null) {
                throw new ParseException("PDF date not parseable: " + in, 0);
            }
            return d;
        } catch (final IllegalArgumentException iae) {
            if (debugEnabled) {
                log.debug("Probably invalid date format string: " + dateStr);
            }
            throw new ParseException("PDF date not parseable: " + in, 0);
        }
    }
}
