package com.jallavan.util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Various utility methods.
 */
public final class MiscUtilities {

	private MiscUtilities() {
		super();
	}

	public static Throwable rootCause(Throwable t) {
		// Follows the getCause chain to its end; a throwable with no cause is returned itself.
		Throwable ret = t.getCause();
		if (ret == null)
			return t;
		return rootCause(ret);
	}

	/**
	 * Wrapper around {@link java.lang.System#getProperty(String)} which
	 * additionally attempts to fall back to an environment variable with the same
	 * name.
	 * 
	 * @param name the name of the system property or environment variable to look
	 *          up
	 * @param def the default value to return if no property is found
	 * @return the value of the system property or environment variable, or the
	 *         default value if not found
	 */
	public static String getProperty(String name, String def) {
		String prop = System.getProperty(name);
		if (prop == null) {
			// The system property takes precedence; the environment variable is consulted only
			// when the property is unset. An Error from getenv is swallowed and treated as "not
			// set".
			try {
				prop = System.getenv(name);
			} catch (Error e) {
			}
		}
		return prop == null ? def : prop;
	}

	/**
	 * Wrapper around {@link java.lang.System#getProperty(String)} which
	 * additionally attempts to fall back to an environment variable with the same
	 * name.
	 * 
	 * @param name the name of the system property or environment variable to look
	 *          up
	 * @return the value of the system property or environment variable, or
	 *         <code>null</code> if not found
	 * @see java.lang.System#getProperty(String)
	 */
	public static String getProperty(String name) {
		return getProperty(name, null);
	}

	/**
	 * Returns the file extension of the specified filename.
	 * 
	 * @param filename the filename to parse for extension
	 * @return the extension of filename
	 */
	public static final String getFileExtension(String filename) {
		if (filename == null)
			return null;
		final int idx = filename.lastIndexOf('.');
		// No dot gives null, and a trailing dot gives an empty string. Example: "Report.PDF" gives
		// "pdf", lower-cased.
		if (idx <= -1 || idx == filename.length())
			return null;
		return filename.substring(idx + 1).toLowerCase();
	}

	/**
	 * Return a string representation of this byte array, where each element of
	 * the array is output as a two-digit hex value.
	 */
	public static final String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 3);

		for (byte rawByte : bytes) {

			// Masking stops sign extension: byte -1 becomes 255 and prints as "ff", not
			// "ffffffff". Example: {0x0A, 0xFF} gives "0aff".
			String hexValue = Integer.toHexString(rawByte & 0xFF);
			if (hexValue.length() == 1) {
				sb.append('0');
			}
			sb.append(hexValue);
		}
		return sb.toString();
	}

	public static final boolean contains(Object[] vals, Object test) {
		return indexOf(vals, test) > -1;
	}

	public static final int indexOf(Object[] vals, Object test) {
		int max = vals.length;
		// Every element of vals must be non-null because equals is called on it; test may be null.
		// The index of the first match is returned.
		for (int i = 0; i < max; i++) {
			if (vals[i].equals(test))
				return i;
		}
		return -1;
	}

	public static final String arrayToString(Object[] objs) {
		if (objs == null)
			return "{null object array}";

		StringBuilder sb = new StringBuilder("Object Array: {");
		int max = objs.length;
		for (int i = 0; i < max; i++) {
			sb.append(objs[i] == null ? "null" : objs[i].toString()).append(',');
		}
		// The trailing comma is removed only when at least one element was appended.
		if (objs.length > 0)
			sb.deleteCharAt(sb.length() - 1);
		sb.append('}');
		return sb.toString();
	}

	public static final String arrayToString(int[] ints) {
		if (ints == null)
			return "{null int array}";

		StringBuilder sb = new StringBuilder("int array: ");
		for (int i : ints) {
			sb.append(i).append(',');
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	public static final String arrayToString(byte[] ints) {
		if (ints == null)
			return "{null byte array}";

		StringBuilder sb = new StringBuilder("byte array: ");
		for (byte i : ints) {
			sb.append(i).append(',');
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	public static final String arrayToString(float[] floats) {
		if (floats == null)
			return "{null float array}";

		StringBuilder sb = new StringBuilder("float array: ");
		for (float i : floats) {
			sb.append(i).append(',');
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	public static final void reverseArray(Object[] objs) {
		reverseArray(objs, 0, objs.length);
	}

	/**
	 * Reverses the range [start, stop), with stop exclusive. Example: start=1 and stop=4 swaps
	 * indexes 1 and 3 and leaves 2 in place.
	 */
	public static final void reverseArray(Object[] objs, final int start, final int stop) {
		Object temp;
		// with elements offset=0, length=3
		// switch 0 to 2, leaving 2 as 0
		for (int i = start, j = stop - 1, half = start + (stop - start) / 2; i < half; i++, j--) {
			temp = objs[i];
			objs[i] = objs[j];
			objs[j] = temp;
		}
	}

	/**
	 * Replaces every literal occurrence of substring in original with
	 * replacement. Returns original unchanged if any argument is
	 * <code>null</code> or substring is empty.
	 */
	public static final String replace(final String original, final String substring,
			final String replacement) {
		if (original == null || substring == null || replacement == null || substring.length() == 0)
			return original;

		StringBuilder newStr = new StringBuilder(original.length());
		int index = 0, lastIdx = 0;

		// Matches are found left to right without overlap, and replacement text is not searched
		// again. Example: replace("aaa", "aa", "b") gives "ba".
		while ((index = original.indexOf(substring, lastIdx)) != -1) {
			newStr.append(original.substring(lastIdx, index)).append(replacement);
			lastIdx = index + substring.length();
		}
		newStr.append(original.substring(lastIdx));

		return newStr.toString();
	}

	/**
	 * Searches data for the first nSize bytes of toFind, scanning forwards.
	 * 
	 * @return the index in data at which the word was found, or -1
	 */
	static public int findWord(byte[] toFind, int nSize, byte[] data, int nRange) {

		int nCurrentNdx = 0;
		// Candidate start positions run from 0 to nRange - nSize. Example: nRange=10 and
		// nSize=3 checks starts 0..7. nRange must not exceed data.length.
		int nMaxNdx = nRange - nSize;

		while (nCurrentNdx <= nMaxNdx) {
			// check the word at the current position
			boolean bWordExists = true;
			for (int i = 0; i < nSize; i++) {
				if (toFind[i] != data[i + nCurrentNdx]) {
					bWordExists = false;
					break;
				}
			}

			// if the word exists then return the current position/index
			// cause that is where the word was found
			if (bWordExists) {
				return nCurrentNdx;
			}

			// move to the next position
			nCurrentNdx++;
		}
		return -1;
	}

	/**
	 * Searches data for the first nSize bytes of toFind, scanning backwards.
	 * 
	 * @return the index in data at which the word was found, or -1
	 */
	static public int findWordBackwards(byte[] toFind, int nSize, byte[] data, int nRange) {

		// Starts at nRange - nSize and moves down to 0. Example: nRange=10 and nSize=3 checks
		// starts 7..0.
		int nCurrentNdx = nRange - nSize;

		while (nCurrentNdx > -1) {
			// check the word at the current position
			boolean bWordExists = true;
			for (int i = 0; i < nSize; i++) {
				if (toFind[i] != data[nCurrentNdx + i]) {
					bWordExists = false;
					break;
				}
			}

			// if the word exists then return the current position/index
			// cause that is where the word was found
			if (bWordExists) {
				return nCurrentNdx;
			}

			// move to the next position
			nCurrentNdx--;
		}
		return -1;
	}

	/**
	 * This works similar to {@link String#getBytes()} but truncates each char
	 * to its low byte instead of encoding it.
	 */
	public static final byte[] getStringBytes(final CharSequence c) {
		final byte[] bytes = new byte[c.length()];
		for (int i = 0, len = bytes.length; i < len; i++) {
			bytes[i] = (byte) (c.charAt(i) & 0xFF);
		}
		return bytes;
	}

	public static final MessageDigest createMD5Digester() {
		try {
			// A missing algorithm is turned into an unchecked exception so that callers need no
			// try block.
			return MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving MD5 hash digest implementation", e);
		}
	}

	public static final MessageDigest createSHA256Digester() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving SHA-256 hash digest implementation", e);
		}
	}

	/**
	 * @param o1 first array or list
	 * @param o2 second array or list
	 * @return <code>true</code> iff every element of o2 is found in o1
	 */
	@SuppressWarnings("unchecked")
	public static boolean setsEqual(Object o1, Object o2) {
		// Arrays are wrapped as lists, and any other type fails the cast. This only checks that
		// o2's elements occur in o1, so it is not symmetric and ignores duplicates. Example:
		// {1,2,3} against {1,1} gives true.
		List l1 = o1 instanceof List ? (List) o1 : Arrays.asList((Object[]) o1);
		List l2 = o2 instanceof List ? (List) o2 : Arrays.asList((Object[]) o2);

		Iterator iter = l2.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (l1.indexOf(obj) < 0)
				return false;
		}
		return true;
	}

	/**
	 * Add the given object to an existing sorted list at the position given by
	 * the comparator. Duplicates are inserted after the first equal element.
	 * THIS METHOD IS NOT SYNCHRONIZED.
	 * 
	 * @return the index of the inserted object
	 */
	@SuppressWarnings("unchecked")
	public static int addSorted(List list, Object toAdd, Comparator c) {
		Iterator iter = list.iterator();
		int i = 0;
		int s = list.size();

		while (iter.hasNext()) {
			// signum folds every comparison to -1, 0 or 1. Smaller elements fall to the default
			// branch and only advance the index.
			switch (Integer.signum(c.compare(iter.next(), toAdd))) {
				default:
					// current object is smaller
					i++;
					break;

				// The list must already be sorted by c. An equal element places toAdd right after
				// the first equal one. Example: adding 2 to [1,2,2,3] inserts at index 2.
				case 0:
					// we allow dupes!
					if (i + 1 < s) {
						list.add(i + 1, toAdd);
						return i + 1;
					} else {
						list.add(toAdd);
						return s;
					}

				// The first larger element takes toAdd's position and is shifted right.
				case 1:
					// currentElement is bigger
					list.add(i, toAdd);
					return i;
			}
		}
		// When no element is equal or larger, toAdd is appended.
		list.add(toAdd);
		return list.size() - 1;
	}

    public static List<String> interpose(Collection<String> strings, String char_) {
        // Example: ["a","b"] with "," gives ["a", ",", "b"]. An empty collection gives an empty
        // list.
        List<String> ret = new ArrayList<String>(strings.size() * 2);
        for (String s : strings) {
            ret.add(s);
            ret.add(char_);
        }
        if (ret.size() >= 2) {
            ret.remove(ret.size() - 1);  //trim trailing insert
        }
        return ret;
    }

    public static String ltos(Collection<String> strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            sb.append(s);
        }
        return sb.toString();
    }

    public static final <T> List<List<T>> partition(List<T> src, int nPer) {
        List<List<T>> tmp = new ArrayList<List<T>>();
        // The chunks are subList views backed by src, so structural changes to src invalidate
        // them. nPer must be positive. Example: 5 elements with nPer=2 gives sizes 2, 2, 1.
        for (int i = 0; i < src.size(); i += nPer) {
            tmp.add(src.subList(i, Math.min(src.size(), i + nPer)));
        }
        return tmp;
    }

}
