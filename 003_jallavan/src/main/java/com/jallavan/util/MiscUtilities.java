package com.jallavan.util;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility library for various commonly needed operations. */
public final class MiscUtilities {
    private static final Log log = LoggingRegistry.getLog(MiscUtilities.class);
    private static final boolean debugEnabled = log.isDebugEnabled();

    /** Not instantiable. */
    private MiscUtilities() {
    }

    /**
     * Retrieves an integer configuration setting as specified by {@link #getProperty(String,
     * String)}.
     *
     * @param propertyName configuration setting identifier.
     * @param defaultValue value to be returned if configuration setting is not set or malformed.
     *
     * @return configuration setting or default value.
     */
    public static int getIntegerProperty(final String propertyName,
                                         final int defaultValue) {
        // A null default separates "not set" from "set"; both that case and a parse failure end in
        // defaultValue.
        final String property = getProperty(propertyName, null);
        if (property == null) return defaultValue;
        try {
            // parseInt does not trim, so a value with surrounding spaces is logged and replaced by
            // the default.
            return Integer.parseInt(property);
        } catch (final NumberFormatException e) {
            log.error("Could not parse integer configuration property setting for `" +
                    propertyName + "', defaulting to " + defaultValue + ": " + property);
            return defaultValue;
        }
    }

    /**
     * Retrieves a configuration setting, exploring the system properties and environment for an
     * entry with the given name. System properties take precedence; the environment is only
     * consulted if no system property with the given name is set. If no configuration setting with
     * the specified name is found, the given default value is returned.
     *
     * @param propertyName configuration setting identifier.
     * @param defaultValue value to be returned if configuration setting is not set.
     *
     * @return system configuration setting or given default value.
     *
     * @see java.lang.System#getenv()
     */
    @SuppressWarnings("deprecation")
    public static String getProperty(final String propertyName,
                                     final String defaultValue) {
        // Any non-null system property value wins, and the environment is then never read.
        String property = System.getProperty(propertyName);
        if (property == null) {
            // SecurityException and other runtime failures are logged by the Throwable branch,
            // while Errors are dropped without logging. Either way property stays null.
            try {
                property = System.getenv(propertyName);
            } catch (final Error e) {
                // ignore lack of option
            } catch (final Throwable t) {
                log.error("Could not access configuration property `" +
                        propertyName + "' as environment variable.", t);
            }
        }
        // The default also applies when reading the environment failed.
        if (property == null)
            property = defaultValue;
        return property;
    }

    /**
     * Retrieves the extension of the given file.
     *
     * @param filename Name of file to retrieve extension from; if <tt>null</tt>, <tt>null</tt> is
     *                 returned.
     *
     * @return Extension of file in lower case, without the dot or <tt>null</tt> if the file has no
     *         extension (no dot).
     */
    public static final String getFileExtension(final String filename) {
        if (filename == null)
            return null;
        // Only the last dot counts: "archive.tar.GZ" gives "gz".
        final int sep = filename.lastIndexOf('.');
        if (sep > -1 && sep != filename.length())
            return filename.substring(sep + 1).toLowerCase();
        return null;
    }

    /**
     * Turns a byte array into a string of two-digit hexadecimal values.
     *
     * @param a Byte array to retrieve hex value of.
     *
     * @return Hexadecimal string value of given array.
     */
    public static final String toHex(final byte[] a) {
        final StringBuffer ret = new StringBuffer(a.length * 3);
        for (final byte rval : a) {
            // Masking with 0xff maps the signed byte to 0..255, so -1 prints as "ff" and not as
            // "ffffffff".
            String hex = Integer.toHexString(rval & 0xff);
            // A single hex digit is zero-padded, so every byte yields exactly two characters: 10
            // becomes "0a".
            if (hex.length() == 1)
                ret.append('0');
            ret.append(hex);
        }
        return ret.toString();
    }

    /**
     * Convenience alias for <tt>indexOf(array, value) > -1</tt>.
     *
     * @param array Array to check contents of.
     * @param value Value to search for in array.
     *
     * @return Whether the given object exists (determined by equals()) in the array.
     */
    public static final boolean contains(final Object[] array, final Object value) {
        return indexOf(array, value) > -1;
    }

    /**
     * Finds the index of the object in the given array.
     *
     * @param array Array to search through.
     * @param value Value to search for; determined by invoking <tt>equals()</tt> method on each
     *              value.
     *
     * @return Index of the first matching value or <tt>-1</tt> if there was no matching value.
     */
    public static final int indexOf(final Object[] array, final Object value) {
        final int arrayLen = array.length;
        for (int i = 0; i < arrayLen; i++) {
            // equals is invoked on each array element, with value as its argument.
            if (array[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Parses the given valid version number string into an integer that can be compared against
     * other version numbers. Version number strings are expected to be of the format <i>#.#.#</i>
     * where trailing parts may be absent; missing parts are treated as <i>0</i>. The returned
     * integer is constructed by concatenating the first three parts of the given number string
     * without delimiters. So, for example, "1.4" would be returned as <i>140</i>.
     *
     * @param versionStr Version number string to parse.
     *
     * @return Version number as a single integer, or <i>-1</i> if it could not be parsed.
     */
    public static final int getVersionNumber(final String versionStr) {
        final StringTokenizer st = new StringTokenizer(versionStr, ".");
        String intVers = "";
        for (int i = 0; i < 3; i++) {
            if (st.hasMoreTokens())
                intVers += st.nextToken();
            else intVers += "0";
        }
        try {
            // Any part that is not purely numeric makes the joined string unparseable, so
            // "1.4.2_03" returns -1.
            return Integer.parseInt(intVers);
        } catch (final NumberFormatException e) {
            log.warn("Couldn't parse version string: " + versionStr, e);
        }
        return -1;
    }

    /**
     * Constructs a string representation of the specified object array using the objects'
     * <tt>toString()</tt> methods and delimiting elements with commas.
     *
     * @param a Object array to build string representation of.
     *
     * @return String representation of the specified array with elements of the array delimited with
     *         commas.
     */
    public static final String arrayToString(final Object[] a) {
        if (a == null) return "{null object array}";
        final StringBuffer ret = new StringBuffer("Object Array: {");
        for (int i = 0, len = a.length; i < len; i++) {
            // Null elements are printed as "null" rather than calling toString on them.
            ret.append(a[i] == null ? "null" : a[i].toString());
            ret.append(',');
        }
        // The trailing comma is removed only when something was appended, so an empty array gives
        // "Object Array: {}".
        if (a.length > 0) ret.deleteCharAt(ret.length() - 1);
        ret.append('}');
        return ret.toString();
    }

    /**
     * Constructs a string representation of the specified integer array using commas to delimit
     * elements.
     *
     * @param a Integer array to build string representation of.
     *
     * @return String representation of the specified array with elements of the array delimited with
     *         commas.
     */
    public static final String arrayToString(final int[] a) {
        if (a == null) return "{null int array}";
        final StringBuffer ret = new StringBuffer("int array: ");
        for (final int rval : a) {
            ret.append(rval);
            ret.append(',');
        }
        ret.deleteCharAt(ret.length() - 1);
        return ret.toString();
    }

    /**
     * Constructs a string representation of the specified byte array using commas to delimit
     * elements.
     *
     * @param a Byte array to build string representation of.
     *
     * @return String representation of the specified array with elements of the array delimited with
     *         commas.
     */
    public static final String arrayToString(final byte[] a) {
        if (a == null) return "{null byte array}";
        final StringBuffer ret = new StringBuffer("byte array: ");
        for (final byte rval : a) {
            ret.append(rval);
            ret.append(',');
        }
        ret.deleteCharAt(ret.length() - 1);
        return ret.toString();
    }

    /**
     * Constructs a string representation of the specified float array using commas to delimit
     * elements.
     *
     * @param a Float array to build string representation of.
     *
     * @return String representation of the specified array with elements of the array delimited with
     *         commas.
     */
    public static final String arrayToString(final float[] a) {
        if (a == null) return "{null float array}";
        final StringBuffer ret = new StringBuffer("float array: ");
        for (final float rval : a) {
            ret.append(rval);
            ret.append(',');
        }
        ret.deleteCharAt(ret.length() - 1);
        return ret.toString();
    }

    /**
     * Re-orders the given array so that the first element becomes the last element and the last
     * element becomes the first element. All elements in between are shifted accordingly. For
     * example, an array composed of <tt>{0,1,2,3}</tt>, after this method is invoked, will contain
     * <tt>{3,2,1,0}</tt>.
     *
     * @param o Array to be reversed.
     */
    public static final void reverseArray(final Object[] o) {
        reverseArray(o, 0, o.length);
    }

    /**
     * Reverses a portion of an array; see {@link #reverseArray(Object[])}.
     *
     * @param o  Array to have values reversed.
     * @param fI Start index of range of values to reverse.
     * @param tI End index (exclusive) of range of values to reverse.
     */
    public static final void reverseArray(final Object[] o, int fI, int tI) {
        Object t;
        // hf is the midpoint; pairs are swapped until fI reaches it. For fI=0, tI=4 the swaps are
        // (0,3) and (1,2); for fI=1, tI=4 only (1,3) is swapped and index 2 stays.
        final int hf = (fI + tI) / 2;
        // The end index is exclusive, so it is stepped back once to point at the last element of
        // the range.
        tI--;
        for (; fI < hf; fI++, tI--) {
            t = o[fI];
            o[fI] = o[tI];
            o[tI] = t;
        }
    }

    /**
     * Replaces all occurrences of <b>pattern</b> in <b>in</b> with <b>subst</b>.
     *
     * @param in      Input string upon which to perform replacement; may be <tt>null</tt>. If this
     *                value is <tt>null</tt>, it is returned as is.
     * @param pattern Pattern to replace; may be <tt>null</tt>. If this value is <tt>null</tt> or
     *                empty, <b>in</b> is returned as is.
     * @param subst   Value to replace <b>pattern</b> with; may be <tt>null</tt>. If this value is
     *                <tt>null</tt>, <b>in</b> is returned as is.
     *
     * @return A string with all occurrences of the given pattern replaced by the given substitution
     *         string.
     */
    public static final String replace(final String in, final String pattern, final String subst) {
        // The empty-pattern check is required: indexOf with an empty pattern returns j itself, so
        // j would never advance and the loop would not end.
        if (in == null || pattern == null || subst == null || pattern.length() == 0) return in;
        final StringBuffer transbuf = new StringBuffer(in.length());
        final int patternLen = pattern.length();
        int f = 0, j = 0;
        while ((f = in.indexOf(pattern, j)) != -1) {
            transbuf.append(in.substring(j, f)).append(subst);
            // The search resumes after the whole match, so matches never overlap: replacing "aa"
            // with "b" in "aaa" gives "ba".
            j = f + patternLen;
        }
        transbuf.append(in.substring(j));
        return transbuf.toString();
    }

    /**
     * Finds the first instance of a word in the given data array. Effectively operates as a
     * substring search, though arrays are used.
     *
     * @param word    Target to search for within data array; the search is considered a hit if this
     *                array and the associated length are found within <i>data</i>.
     * @param len     Length of target to match; must not exceed the length of <tt>word</tt>.
     * @param data    Data array in which to search for a match.
     * @param dataLen The length of the <i>data</i> array.
     *
     * @return Index within <i>data</i> of the first match or <i>-1</i> if <i>data</i> does not
     *         <u>look like</u> <i>word</i>, given the bytes contained within.
     */
    public static int findWord(final byte[] word,
                               final int len,
                               final byte[] data,
                               final int dataLen) {
        // compute search length
        final int searchLen = dataLen - len;
        for (int i = 0; i <= searchLen; i++) {
            boolean match = true;
            // Only the first len bytes of word take part in the comparison.
            for (int j = 0; j < len; j++) {
                if (word[j] != data[i + j]) {
                    match = false;
                    break;
                }
            }
            // The lowest matching index is returned.
            if (match) return i;
        }
        return -1;
    }

    /**
     * Finds the first instance of a word in the given data array but working <u>backwards</u> from
     * the end of the data array. Effectively operates as a substring search, though arrays are
     * used.
     *
     * @param word    Target to search for within data array; the search is considered a hit if this
     *                array and the associated length are found within <i>data</i>.
     * @param len     Length of target to match; must not exceed the length of <tt>word</tt>.
     * @param data    Data array in which to search for a match.
     * @param dataLen The length of the <i>data</i> array.
     *
     * @return Index within <i>data</i> of the last match or <i>-1</i> if <i>data</i> does not
     *         <u>look like</u> <i>word</i>, given the bytes contained within.
     */
    public static int findWordBackwards(final byte[] word,
                                        final int len,
                                        final byte[] data,
                                        final int dataLen) {
        // The scan runs from high indexes toward 0, so the highest matching index is returned.
        int i = dataLen - len;
        while (i > -1) {
            boolean match = true;
            for (int j = 0; j < len; j++) {
                if (word[j] != data[i + j]) {
                    match = false;
                    break;
                }
            }
            if (match) return i;
            i--;
        }
        return -1;
    }

    /**
     * Retrieves an instance implementation of the java.security.MessageDigest interface for MD5
     * hashes.
     *
     * @return A MessageDigest object for generating MD5 hashes, or <tt>null</tt> if no MD5
     *         implementation is available.
     */
    public static final MessageDigest createMD5Digester() {
        try {
            // Each call creates a new instance. A MessageDigest holds state and is not
            // thread-safe, so callers should not share one across threads.
            return MessageDigest.getInstance("MD5");
        } catch (final Exception e) {
            log.error("Error retrieving MD5 hash digest implementation", e);
            // Absence of MD5 is reported as null; getMD5Hash turns that into
            // IllegalStateException.
            return null;
        }
    }

    public static final MessageDigest createSHA256Digester() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new RuntimeException("Error retrieving SHA-256 hash digest implementation", e);
        }
    }

    public static final byte[] getStringBytes(final CharSequence c) {
        final byte[] bytes = new byte[c.length()];
        for (int i = 0, len = bytes.length; i < len; i++) {
            bytes[i] = (byte) (c.charAt(i) & 0xFF);
        }
        return bytes;
    }

    /**
     * Generates an MD5 hash for a given set of bytes.
     *
     * @param in Set of bytes to generate MD5 hash for.
     *
     * @return MD5 hash in hex format for the given bytes.
     *
     * @throws IllegalStateException when no MD5 MessageDigest implementation can be found.
     */
    public static String getMD5Hash(final byte[] in) throws IllegalStateException {
        final MessageDigest md5 = createMD5Digester();
        if (md5 == null) throw new IllegalStateException("Could not obtain md5 implementation");
        md5.update(in);
        // The 16-byte MD5 digest becomes a 32-character hex string.
        return MiscUtilities.toHex(md5.digest());
    }

    /**
     * Performs a simple comparison of the elements of arrays or <tt>java.util.List</tt> objects.
     *
     * @param set1 First set to do comparision with; if an array, it is automatically converted
     *             to a List object.
     * @param set2 Second set to do comparison with; if an array, it is automatically converted
     *             to a List object.
     *
     * @return Whether every element of the second set is contained in the first (as determined by
     *         an iterative approach through the second set and list indexOf on the first) -- in
     *         other words, element order does not affect this comparison.
     *
     * @throws ClassCastException when either of the input objects is neither a List nor an object
     *                            array.
     */
    public static boolean setsEqual(final Object set1, final Object set2) {
        // Anything other than a List or an Object array fails this cast with ClassCastException.
        final List l1 = set1 instanceof List ? (List)set1 : Arrays.asList((Object[])set1);
        for (final Iterator i = ((set2 instanceof List ? (List)set2 : Arrays.asList((Object[])set2))).iterator();
             i.hasNext(); ) {
            // Only set2 being contained in set1 is checked, using equals. Extra or duplicate
            // elements in set1 are not considered, so {a,b} against {a} is true.
            if (l1.indexOf(i.next()) < 0)
                return false;
        }
        return true;
    }

    /**
     * Inserts a new entry into a sorted <tt>List</tt> at the sorted location using the given
     * <tt>Comparator</tt>'s <tt>compare</tt> method to determine the location.
     *
     * @param list List to insert the object into.
     * @param o    Object to be inserted into the list.
     * @param c    Comparator to be used for the compare operation.
     *
     * @return Index at which the item was inserted into the list.
     */
    public static int addSorted(final List list, final Object o, final Comparator c) {
        int k = 0;
        final Iterator it = list.iterator();
        // The size is taken before any insertion, so after an append it equals the new element's
        // index.
        final int size = list.size();
        while (it.hasNext()) {
            // signum turns any positive or negative compare result into 1 or -1 so the case labels
            // match; a negative result falls through to k++ and the scan goes on.
            switch (Integer.signum(c.compare(it.next(), o))) {
                case 1:
                    // Returning right after the insert means the open iterator is never advanced
                    // on the changed list.
                    list.add(k, o);
                    return k;
                // An equal element puts o right after the first equal one, ahead of any later
                // equals: inserting 2 into [1,2,2,3] puts it at index 2.
                case 0:
                    if (k + 1 < size) {
                        list.add(k + 1, o);
                        return k + 1;
                    }
                    list.add(o);
                    return size; // same as list.size() - 1
            }
            // k stays equal to the index of the element just returned by the iterator.
            k++;
        }
        // This is reached when o compares greater than every element, or when the list is empty,
        // in which case the index is 0.
        list.add(o);
        return list.size() - 1;
    }

    /** Same as {@link #getProperty(String, String)} with no default. */
    public static String getProperty(final String propertyName) {
        return getProperty(propertyName, null);
    }

    /** The strings with char_ between each two: ["a","b"] with "," gives ["a", ",", "b"]. */
    public static List<String> interpose(final Collection<String> strings, final String char_) {
        final List<String> ret = new ArrayList<String>(strings.size() * 2);
        for (final String s : strings) {
            ret.add(s);
            ret.add(char_);
        }
        if (ret.size() >= 2) {
            ret.remove(ret.size() - 1);
        }
        return ret;
    }

    /** src cut into consecutive sublists (views) of nPer elements, the last one shorter: 5 by 2 gives 2, 2, 1. */
    public static final <T> List<List<T>> partition(final List<T> src, final int nPer) {
        final List<List<T>> tmp = new ArrayList<List<T>>();
        for (int i = 0; i < src.size(); i += nPer) {
            tmp.add(src.subList(i, Math.min(src.size(), i + nPer)));
        }
        return tmp;
    }
}
