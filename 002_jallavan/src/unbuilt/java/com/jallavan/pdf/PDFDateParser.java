/*
 * Turns a PDF date string into a Date by rewriting it into a SimpleDateFormat pattern and text
 * pair. The pattern is cut to the number of digits present, and a timezone suffix, either Z or a
 * signed offset, is turned into a GMT zone parsed with z. If that parse fails, a spelled-out date
 * format is tried on the unmodified input, and a bad pattern ends as a ParseException.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PDFDateParser
{

    private PDFDateParser()
    {
    }

    public static final Date parseDateString(String value) throws ParseException
    {
        final String original = value;
        String fmt = "yyyyMMddHHmmss";
        if(value.startsWith("D:"))
            value = value.substring(2);
        // ind marks where the timezone offset starts, counted after any "D:" prefix.
        int ind = value.indexOf('-');
        if(ind < 0)
            ind = value.indexOf('+');
        if(ind < 0)
        {
            // Without an offset, the pattern is cut to the value's length, so 8 digits parse with
            // yyyyMMdd.
            fmt = fmt.substring(0, Math.min(fmt.length(), value.length()));
            if(value.endsWith("Z"))
            {
                // A trailing Z becomes " GMT" and one pattern letter is dropped to account for the
                // Z, so 14 digits plus Z parse against yyyyMMddHHmms z.
                value = (new StringBuilder()).append(value.substring(0, value.length() - 1)).append(" GMT").toString();
                fmt = (new StringBuilder()).append(fmt.substring(0, fmt.length() - 1)).append(" z").toString();
            }
        } else
        {
            // Rewrite the timezone offset (e.g. -05'00') into the form "GMT-05:00"
            StringBuilder sb = new StringBuilder(value.length() * 2);
            // The closing apostrophe also turns into a colon, and any '-' or '+' in the value
            // starts a GMT zone.
            for(int n = 0; n < value.length(); n++)
            {
                char c = value.charAt(n);
                if(c == '-')
                {
                    sb.append(" GMT");
                    sb.append('-');
                } else
                if(c == '+')
                {
                    sb.append(" GMT");
                    sb.append('+');
                } else
                if(c == '\'')
                    sb.append(':');
                else
                    sb.append(c);
            }

            value = sb.toString();
            // The digit part is ind characters long, so the pattern keeps that many letters; ind
            // 12 gives yyyyMMddHHmm z, and longer digit runs use the full pattern.
            if(ind >= "yyyyMMddHHmmss".length())
                fmt = (new StringBuilder()).append(fmt).append(" z").toString();
            else
                fmt = (new StringBuilder()).append(fmt.substring(0, ind)).append(" z").toString();
        }
        try
        {
            Object o = null;
            Date date;
            try
            {
                date = (new SimpleDateFormat(fmt)).parse(value);
            }
            catch(ParseException _ex)
            {
                // Fallback for a spelled-out form with weekday, month name, 12-hour time and
                // AM/PM, tried on the string exactly as given.
                date = (new SimpleDateFormat("E, MMMM d, y hh:mm:ss a")).parse(original);
            }
            if(date == null)
                throw new ParseException((new StringBuilder()).append("PDF date not parseable: ").append(original).toString(), 0);
            else
                return date;
        }
        catch(IllegalArgumentException e)
        {
            // A malformed pattern makes SimpleDateFormat throw IllegalArgumentException, which is
            // reported here as a ParseException.
            if(debugEnabled)
                log.debug((new StringBuilder()).append("Probably invalid date format string: ").append(value).toString());
            throw new ParseException((new StringBuilder()).append("PDF date not parseable: ").append(original).toString(), 0);
        }
    }

    private static final Log log = LoggingRegistry.getLog(PDFDateParser.class);
    /**
     * Read once when the class loads, so later changes to the log level are not seen.
     */
    private static final boolean debugEnabled;

    static
    {
        debugEnabled = log.isDebugEnabled();
    }
}
