/*
 * Turns the raw bytes of a PDF stream object into decoded bytes served through read(). While no
 * stream is active, read() passes bytes from a PushbackInput over the seekable source and copies
 * them into a text buffer. readStreamKeyword or finish then collects the stream data: first up to
 * its declared /Length, then on to the next endstream keyword or object header, decrypting it when
 * a decryptor is set. The filters come either from the dictionary given to write, which must be
 * called before the keyword is reached, or from scanning the buffered text for the last /Filter
 * key; they are chained as wrapping decoder streams in list order. When the decoded data runs out,
 * read() asks the document for more content or pushes a line feed and the endstream keyword back,
 * so the surrounding parser resumes there.
 */
package com.jallavan.pdf;

import com.jallavan.io.ByteArrayBuffer;
import com.jallavan.io.ByteArrayInput;
import com.jallavan.io.CommonOps;
import com.jallavan.io.PushbackInput;
import com.jallavan.io.SeekableInput;
import com.jallavan.io.Unreadable;
import com.jallavan.pdf.content.ContentStreamProcessor;
import com.jallavan.pdf.content.StreamCryptFilter;
import com.jallavan.pdf.image.CcittDecoder;
import com.jallavan.pdf.image.DctDecoder;
import com.jallavan.pdf.image.DctSkipCheck;
import com.jallavan.pdf.util.ExposedByteArrayOutputStream;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

// ================================================================
// An InputStream that reads PDF stream data and decodes the
// filters declared for it.
// ================================================================
class PDFInputStream extends InputStream implements Unreadable, ContentSink {

	private static final Log log = LoggingRegistry.getLog(PDFInputStream.class);
	/**
	 * Read once when the class loads, so a later change of the log level does not switch these
	 * debug messages on or off.
	 */
	private static final boolean debugEnabled = log.isDebugEnabled();
	
	/**
	 * Shared zero-length stream whose reads return -1 from the start. It is used as the result for
	 * non-text and unsupported filters and for data consumed by the crypt filter, so read() moves
	 * straight on to the next content.
	 */
	private static final InputStream EMPTY_STREAM = new ByteArrayInputStream(new byte[0]);
	
	// helper data for filter detection
	private static final char[] FILTER_KEY = "/Filter".toCharArray();
	
	// valid filter names
	private static final char[] CCITT_FILTER_NAME = "/CCITTFaxDecode".toCharArray();
	/**
	 * Names searched for in raw dictionary text by parseFilterNames; if any of these seven appears
	 * after the last /Filter key, the stream is treated as non-text.
	 */
	private static final char[] DCT_FILTER_NAME = "/DCTDecode".toCharArray();
	private static final char[] JBIG2_FILTER_NAME = "/JBIG2Decode".toCharArray();
	private static final char[] RUN_LENGTH_FILTER_NAME = "/RunLengthDecode".toCharArray();
	private static final char[] JPX_FILTER_NAME = "/JPXDecode".toCharArray();
	private static final char[] CRYPT_FILTER_NAME = "/Crypt".toCharArray();
	private static final char[] STANDARD_FILTER_NAME = "/Standard".toCharArray();
	
	/**
	 * Text filters with their short forms. findFilter tries the full name first and falls back to
	 * the short form only when the full name is absent, since a short form such as /Fl is also a
	 * prefix of its full name.
	 */
	private static final char[] ASCII85_FILTER_NAME = "/ASCII85Decode".toCharArray();
	private static final char[] ASCII_HEX_FILTER_NAME = "/ASCIIHexDecode".toCharArray();
	private static final char[] FLATE_FILTER_NAME = "/FlateDecode".toCharArray();
	private static final char[] LZW_FILTER_NAME = "/LZWDecode".toCharArray();
	
	private static final char[] ASCII85_ABBREV = "/A85".toCharArray();
	private static final char[] ASCII_HEX_ABBREV = "/AHx".toCharArray();
	private static final char[] FLATE_ABBREV = "/Fl".toCharArray();
	private static final char[] LZW_ABBREV = "/LZW".toCharArray();
	
	/**
	 * classifyFilters calls matches(), so each pattern must match a whole filter name. For
	 * example, "/Fl" and "/FlateDecode" match but "/Flx" does not.
	 */
	private static Pattern FLATE_PATTERN = compileAlternatives(new String[] { "/FlateDecode", "/Fl" });
	private static Pattern ASCII85_PATTERN = compileAlternatives(new String[] { "/ASCII85Decode", "/A85" });
	private static Pattern ASCII_HEX_PATTERN = compileAlternatives(new String[] { "/ASCIIHexDecode", "/AHx" });
	private static Pattern RUN_LENGTH_PATTERN = compileAlternatives(new String[] { "/RunLengthDecode", "/RL" });
	private static Pattern LZW_PATTERN = compileAlternatives(new String[] { "/LZWDecode", "/LZW" });
	private static Pattern DCT_PATTERN = compileAlternatives(new String[] { "/DCTDecode", "/DCT" });
	private static Pattern CCITT_PATTERN = compileAlternatives(new String[] { "/CCITTFaxDecode", "/CCF" });
	private static Pattern JBIG2_PATTERN = compileAlternatives(new String[] { "/JBIG2Decode" });
	/**
	 * classifyFilters tests the DCT, CCITT and RunLength patterns first, so only /JPXDecode,
	 * /Crypt and /Standard actually reach this pattern there.
	 */
	private static Pattern NON_TEXT_PATTERN = compileAlternatives(new String[] {
		"/CCITTFaxDecode", "/CCF",
		"/DCTDecode", "/DCT",
		"/RunLengthDecode", "/RL",
		"/JPXDecode", 
		"/Crypt", 
		"/Standard"
	});
	
	/**
	 * Every filter ID is compared by identity (==) in readStreamData and describeFilters.
	 * filterIds must therefore hold these exact instances; an equal Integer created elsewhere
	 * would fall through to the unsupported branch.
	 */
	public static final Integer CCITT_FILTER_ID = new Integer(64);
	public static final Integer RUN_LENGTH_FILTER_ID = new Integer(128);
	public static final Integer JBIG2_FILTER_ID = new Integer(256);
	
	// matches the "stream" keyword followed by an end-of-line, pushing back what doesn't match
	private class StreamKeywordMatcher {
		private int lastRead;
		/**
		 * Reads "stream" byte by byte. On a mismatch it unreads the offending byte and then the
		 * matched prefix taken from Keywords.STREAM, so the pushback returns the original bytes in
		 * order. For example, "strx" unreads 'x' and then "str". The keyword must be followed by
		 * \n, \r\n or a lone \r, and that end-of-line is consumed. At end of input it sets
		 * endOfData and leaves the consumed prefix unread.
		 */
		public boolean matchStreamKeyword() throws IOException {
			lastRead = pushbackSource.read();
			if (lastRead == -1) {
				endOfData = true;
				return false;
			} else if (lastRead != 's') {
				pushbackSource.unread(lastRead);
				return false;
			}
			lastRead = pushbackSource.read();
			if (lastRead == -1) {
				endOfData = true;
				return false;
			} else if (lastRead != 't') {
				pushbackSource.unread(lastRead);
				pushbackSource.unread('s');
				return false;
			}
			lastRead = pushbackSource.read();
			if (lastRead == -1) {
				endOfData = true;
				return false;
			} else if (lastRead != 'r') {
				pushbackSource.unread(lastRead);
				pushbackSource.unread(Keywords.STREAM, 0, 2);
				return false;
			}
			lastRead = pushbackSource.read();
			if (lastRead == -1) {
				endOfData = true;
				return false;
			} else if (lastRead != 'e') {
				pushbackSource.unread(lastRead);
				pushbackSource.unread(Keywords.STREAM, 0, 3);
				return false;
			}
			lastRead = pushbackSource.read();
			if (lastRead == -1) {
				endOfData = true;
				return false;
			} else if (lastRead != 'a') {
				pushbackSource.unread(lastRead);
				pushbackSource.unread(Keywords.STREAM, 0, 4);
				return false;
			}
			lastRead = pushbackSource.read();
			if (lastRead == -1) {
				endOfData = true;
				return false;
			} else if (lastRead != 'm') {
				pushbackSource.unread(lastRead);
				pushbackSource.unread(Keywords.STREAM, 0, 5);
				return false;
			}
			// Any byte other than an end-of-line after "stream" (as in "streams") pushes back all
			// six letters plus that byte.
			lastRead = pushbackSource.read();
			switch (lastRead) {
			case -1:
				endOfData = true;
				return false;
			case (byte)'\r':
				lastRead = pushbackSource.read();
				if (lastRead != (byte)'\n') {
					pushbackSource.unread(lastRead);
				}
				return true;
			case (byte)'\n':
				return true;
			default:
				pushbackSource.unread(lastRead);
				pushbackSource.unread(Keywords.STREAM, 0, 6);
				return false;
			}
		}
	}

	/**
	 * Decides, before each further data byte, whether stream data ends at the current position. It
	 * does so either because the next object's "N G obj" header starts there or because the
	 * endstream keyword does. first and second hold the end-of-line bytes skipped in front of it,
	 * so a mismatch can restore them.
	 */
	private class EndObjectDetector {
		private ByteArrayBuffer buffer = new ByteArrayBuffer(20);
		private int current, first, second;
		
		/**
		 * Consumes up to two bytes of \r or \n. A non-EOL second byte is unread at once but still
		 * kept in second; unreadEol later ignores it, so it is never pushed back twice.
		 */
		private void skipEol() throws IOException {
			first = pushbackSource.read();
			switch (first) {
			case (byte)'\r':
			case (byte)'\n':
				second = pushbackSource.read();
				switch (second) {
				case (byte)'\r':
				case (byte)'\n':
					break;
				default:
					pushbackSource.unread(second);
					break;
				}
				break;
			default:
				pushbackSource.unread(first);
				break;
			}
		}
		
		private final void unreadEol(int eol) throws IOException {
			switch (eol) {
			case (byte)'\r':
			case (byte)'\n':
				pushbackSource.unread(eol);
				break;
			}
		}
		
		/**
		 * Second goes back before first because the pushback is last-in-first-out, so first is
		 * read again first.
		 */
		private final void unreadLookahead() throws IOException {
			unreadEol(second);
			unreadEol(first);
		}
		
		/**
		 * Matches digits, one to three whitespace bytes, digits, one to three whitespace bytes,
		 * then "obj". Every byte read, including the byte that ends each loop, is recorded in
		 * buffer so a failed match can be pushed back whole. A size only one past the previous
		 * mark means the loop read nothing beyond its terminator, which fails the match. End of
		 * input is -1, which casts to a char that is neither a digit nor whitespace, so it ends
		 * each loop.
		 */
		private boolean matchObjHeader() throws IOException {
			int start = 0;
			int spaces = 0;
			do {
				current = pushbackSource.read();
				buffer.write(current);
			} while (Character.isDigit((char)current));
			int afterNumber;
			if (start + 1 == (afterNumber = buffer.size())) {
				return false;
			}
			do {
				current = pushbackSource.read();
				buffer.write(current);
			} while (Character.isWhitespace((char)current) && ++spaces < 3);
			int afterSpace;
			if (afterNumber + 1 == (afterSpace = buffer.size())) {
				return false;
			}
			do {
				current = pushbackSource.read();
				buffer.write(current);
			} while (Character.isDigit((char)current));
			int afterGeneration;
			if (afterSpace + 1 == (afterGeneration = buffer.size())) {
				return false;
			}
			int trailingSpaces = 0;
			do {
				current = pushbackSource.read();
				buffer.write(current);
			} while (Character.isWhitespace((char)current) && ++trailingSpaces < 3);
			if (afterGeneration + 1 == buffer.size()) {
				return false;
			}
			current = pushbackSource.read();
			if (current == 'o') {
				buffer.write(current);
				current = pushbackSource.read();
				if (current == 'b') {
					buffer.write(current);
					current = pushbackSource.read();
					if (current == 'j') {
						buffer.write(current);
						return true;
					}
				}
			}
			buffer.write(current);
			return false;
		}
		
		/**
		 * Returns true at an object header or at a complete endstream keyword, and false after
		 * restoring every byte it read. A matched endstream stays consumed along with the
		 * end-of-line before it; finishStream pushes it back later. The end-of-line skipped before
		 * a matched object header is not restored.
		 */
		public boolean atEndOfObject() throws IOException {
			first = second = -1;
			skipEol();
			buffer.reset();
			if (matchObjHeader()) {
				// a long header stays consumed; a short one is pushed back for the parser
				if (buffer.size() > 16) {
					return true;
				}
				// Header of 16 bytes or fewer is returned to the input, yet the result still
				// reports the end of the stream data.
				pushbackSource.unread(buffer.getBuffer(), 0, buffer.size());
				return true;
			}
			pushbackSource.unread(buffer.getBuffer(), 0, buffer.size());
			// Buffer was just pushed back, so this byte is the first one after the skipped
			// end-of-line.
			current = pushbackSource.read();
			if (current == -1) {
				// ack! end of file!
				endOfData = true;
				return false;
			} else if (current != 'e') {
				pushbackSource.unread(current);
				unreadLookahead();
				return false;
			}
			current = pushbackSource.read();
			if (current == -1) {
				// ack! end of file!
				endOfData = true;
				return false;
			} else if (current != 'n') {
				pushbackSource.unread(current);
				pushbackSource.unread('e');
				unreadLookahead();
				return false;
			}
			current = pushbackSource.read();
			if (current == -1) {
				// ack! end of file!
				endOfData = true;
				return false;
			} else if (current != 'd') {
				pushbackSource.unread(current);
				pushbackSource.unread(Keywords.ENDSTREAM, 0, 2);
				unreadLookahead();
				return false;
			}
			current = pushbackSource.read();
			if (current == -1) {
				// ack! end of file!
				endOfData = true;
				return false;
			} else if (current != 's') {
				pushbackSource.unread(current);
				pushbackSource.unread(Keywords.ENDSTREAM, 0, 3);
				unreadLookahead();
				return false;
			}
			current = pushbackSource.read();
			if (current == -1) {
				// ack! end of file!
				endOfData = true;
				return false;
			} else if (current != 't') {
				pushbackSource.unread(current);
				pushbackSource.unread(Keywords.ENDSTREAM, 0, 4);
				unreadLookahead();
				return false;
			}
			current = pushbackSource.read();
			if (current == -1) {
				// ack! end of file!
				endOfData = true;
				return false;
			} else if (current != 'r') {
				pushbackSource.unread(current);
				pushbackSource.unread(Keywords.ENDSTREAM, 0, 5);
				unreadLookahead();
				return false;
			}
			current = pushbackSource.read();
			if (current == -1) {
				// ack! end of file!
				endOfData = true;
				return false;
			} else if (current != 'e') {
				pushbackSource.unread(current);
				pushbackSource.unread(Keywords.ENDSTREAM, 0, 6);
				unreadLookahead();
				return false;
			}
			current = pushbackSource.read();
			if (current == -1) {
				// ack! end of file!
				endOfData = true;
				return false;
			} else if (current != 'a') {
				pushbackSource.unread(current);
				pushbackSource.unread(Keywords.ENDSTREAM, 0, 7);
				unreadLookahead();
				return false;
			}
			current = pushbackSource.read();
			if (current == -1) {
				// ack! end of file!
				endOfData = true;
				return false;
			} else if (current != 'm') {
				pushbackSource.unread(current);
				pushbackSource.unread(Keywords.ENDSTREAM, 0, 8);
				unreadLookahead();
				return false;
			}
			return true;
		}
	}
	
	private final EndObjectDetector endObjectDetector = new EndObjectDetector();
	private final StreamKeywordMatcher streamKeywordMatcher = new StreamKeywordMatcher();
	
	/**
	 * One inflater serves every flate stage of every stream handled by this instance; each use
	 * calls reset first.
	 */
	private final Inflater inflater = new Inflater();
	
	// information about this stream
	private static class FilterMatch implements Comparable {
		/**
		 * Index of the filter name within the text buffer; it decides the order of filters found
		 * by scanning.
		 */
		private final int position;
		public final Integer filterId;
		/**
		 * Recurses at most once, because the abbreviation call passes null as its own
		 * abbreviation. Only the first occurrence at or after start is reported, so a filter named
		 * twice counts once.
		 */
		public static FilterMatch findFilter(char[] fullName, char[] abbrev, Integer filterId, TextBuffer text, int start) {
			int position = text.indexOf(fullName, start);
			if (position > -1) {
				return new FilterMatch(position, filterId);
			} else if (abbrev != null) {
				return findFilter(abbrev, null, filterId, text, start);
			} else {
				return null;
			}
		}
		public FilterMatch(int position, Integer filterId) {
			this.position = position;
			this.filterId = filterId;
		}
		/**
		 * Higher positions sort first; parseFilterNames reverses the sorted list to get increasing
		 * positions.
		 */
		public int compareTo(Object o) {
			FilterMatch fm = (FilterMatch)o;
			if (fm.position < position) {
				return -1;
			} else if (fm.position > position) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Joins the names with '|', so {"/FlateDecode", "/Fl"} becomes "/FlateDecode|/Fl". The array
	 * must not be empty, since deleteCharAt(-1) would throw.
	 */
	private static Pattern compileAlternatives(String[] names) {
		StringBuilder b = new StringBuilder(64);
		for (int i = 0; i < names.length; i++) {
			b.append(names[i]).append('|');
		}
		b.deleteCharAt(b.length() - 1);
		return Pattern.compile(b.toString());
	}
	
	public static final Integer FLATE_FILTER_ID = new Integer(1);
	public static final Integer ASCII_HEX_FILTER_ID = new Integer(2);
	public static final Integer ASCII85_FILTER_ID = new Integer(4);
	public static final Integer LZW_FILTER_ID = new Integer(8);
	public static final Integer NON_TEXT_FILTER_ID = new Integer(16);
	public static final Integer DCT_FILTER_ID = new Integer(32);
	
	
	/**
	 * Filter IDs in the order their decoders are applied, the first wrapping the raw data.
	 */
	private ArrayList filterIds = new ArrayList(4);
	/**
	 * True while filters still have to be found by text scanning; write clears it for one stream,
	 * and prepareStreamData sets it again.
	 */
	private boolean needsFilterScan;
	/**
	 * -1 means no usable /Length; readStreamData then finds the end only by looking for endstream
	 * or an object header, and it resets this after every stream.
	 */
	private int declaredLength = -1;
	private Map dictionary = null;
	private StreamDecryptor decryptor;
	
	/**
	 * Scratch value shared by several methods; besides single bytes it also holds chunk counts in
	 * prepareStreamData.
	 */
	private int lastByte;
	/**
	 * Chunk buffer; reads through it never ask for more than 512 bytes.
	 */
	private byte[] readBuffer = new byte[512];
	/**
	 * Once set, read() returns -1 and readStreamData yields an empty stream until setSource clears
	 * it.
	 */
	private boolean endOfData = false;
	
	 // initial source stream from within PDFParser
	protected PushbackInput pushbackSource;

    // decoded stream
	protected InputStream decodedStream;

    // security context
    private final ContentStreamProcessor securityContext;
    
    // cached buffer of stream text
    private final TextBuffer textBuffer = new TextBuffer(1024);
    
    // buffers to reuse while processing the stream
    private final ByteArrayBuffer streamBuffer = new ByteArrayBuffer(1024);
    private final ByteArrayBuffer inflateBuffer = new ByteArrayBuffer(1024);

    /**
     * When set through accept, each prepared stream is copied into it instead of being served by
     * read().
     */
    private ExposedByteArrayOutputStream outputRedirect;
    
    /**
     * Resolves indirect dictionary values and filter parameters, and read() asks it for further
     * content; read() checks it for null, write does not.
     */
    private final PdfDocument objectResolver;
    private SeekableInput rawSource;
	private final String objectDescription;

	/**
	 * Sorted object offsets used by setDeclaredLength to keep a /Length inside the current object;
	 * without them any /Length of 10 or more is accepted.
	 */
	private TreeSet objectOffsets;

	/**
	 * needsFilterScan starts true, so filters come from the text scan unless write supplies a
	 * dictionary first.
	 */
	public PDFInputStream(final PdfDocument objectResolver, final ContentStreamProcessor securityContext, SeekableInput source, final String objectDescription) {
		pushbackSource = new PushbackInput(source, 256);
		rawSource = source;
		this.objectDescription = objectDescription;
		this.securityContext = securityContext;
		needsFilterScan = true;
		this.objectResolver = objectResolver;
	}

	/**
	 * Resets the per-stream state for a new source. The decryptor, object offsets, security
	 * context and inflater are kept.
	 */
	public void setSource(SeekableInput source) {
		pushbackSource = new PushbackInput(source, 256);
		rawSource = source;
		endOfData = false;
		decodedStream = null;
		textBuffer.clear();
		streamBuffer.reset();
		filterIds.clear();
		outputRedirect = null;
		dictionary = null;
		needsFilterScan = true;
		declaredLength = -1;
	}
	
	/**
	 * A non-null decryptor makes readStreamData pass the stream bytes through its cipher.
	 */
	public void setDecryptor(StreamDecryptor decryptor) {
		this.decryptor = decryptor;
	}
	
	public void accept(ExposedByteArrayOutputStream baos) {
		outputRedirect = baos;
	}
	
	/**
	 * Lengths under 10 are ignored. A length is accepted only if the current position and the
	 * position plus the length share the same next object offset. For example, with offsets {1500,
	 * 3000} and position 1000, a length of 400 gives 1500 both times and is kept, while 600 gives
	 * 3000 and is rejected. The position subtracts the bytes held in the pushback, because the raw
	 * source has already read past them.
	 */
	private void setDeclaredLength(long len) {
		if (len < 10) {
			if (debugEnabled) {
				log.debug("Attempted to set stream length to " + len + " bytes; switching to manually finding end of stream data to prevent stream data extent underrun (" + objectDescription + ')');
			}
			return;
		}
		// check current position -> next object offset; shouldn't exceed that
		try {
			long currentPos = rawSource.getPosition() - pushbackSource.bufferedCount();
			Long endObj = nextObjectOffset(new Long(currentPos));
			if (endObj != null) {
				Long endLen = nextObjectOffset(new Long(currentPos + len));
				if (endLen == null || !endObj.equals(endLen)) {
					if (debugEnabled) {
						log.debug("Attempted to set stream length to " + len + " bytes; exceeds length of current object (" + objectDescription + ')');
					}
					return;
				}
			}
		} catch (IOException ex) {
			if (debugEnabled) {
				log.debug("Could not get current inputstream's position", ex);
			}
			return;
		}
		declaredLength = (int)len;
	}
	
	/**
	 * Returns the smallest offset at or after the given one, since tailSet includes an equal
	 * element; returns null when there is none or no offsets were set.
	 */
	private Long nextObjectOffset(Long current) {
		if (objectOffsets == null) {
			return null;
		}
		SortedSet next = objectOffsets.tailSet(current);
		return (Long)(next.isEmpty() ? null : next.first());
	}
	
	/**
	 * Filters taken from the dictionary replace the text scan for this stream only.
	 */
	private void setFilters(List names) {
		classifyFilters(names);
		needsFilterScan = false;
	}
	
	public void setObjectOffsets(TreeSet objectOffsets) {
		this.objectOffsets = objectOffsets;
	}
	
	// reads the filters and the length from the stream dictionary
	public void write(Map dictionary, String objId) throws IOException {
		// get encoding and length
		Object filters = dictionary.get("/Filter");
		// The value may be indirect, so it is resolved first. A single name becomes a one-element
		// list; list elements must be String or null, because classifyFilters casts each one.
		if (filters != null) {
			filters = objectResolver.resolveStreamValue(filters);
			if (filters instanceof String) {
				setFilters(Arrays.asList(filters));
			} else if (filters instanceof List) {
				setFilters((List)filters);
			} else {
				log.warn(new StringBuilder("Invalid /Filter value type for object ").append(objId).append(" [").append(filters == null ? null : filters.getClass()).append("] (").append(objectDescription).append(')').toString());
			}
		}
		// Only a Number is used, truncated by intValue, so 12.7 becomes 12; setDeclaredLength may
		// still refuse it.
		Object length = dictionary.get("/Length");
		if (length != null) {
			length = objectResolver.resolveStreamValue(length);
			if (length instanceof Number) {
				setDeclaredLength(((Number)length).intValue());
			} else if (debugEnabled) {
				log.debug(new StringBuilder("Invalid object type for /Length entry on [").append(objId).append("]: ").append(length.getClass()).append(" (").append(objectDescription).append(')').toString());
			}
		}
		// Kept for /DecodeParms and for the DCT and CCITT decoders.
		this.dictionary = dictionary;
	}
	
	/**
	 * hasLeadSpace is false here because the matcher has already consumed the end-of-line after
	 * the keyword.
	 */
	protected boolean readStreamKeyword() throws IOException {
		// this method assumes it's called immediately after an object has successfully terminated,
		// thus right where the stream keyword should be starting if this is a stream
		if (streamKeywordMatcher.matchStreamKeyword()) {
			prepareStreamData(false);
			return true;
		}
		return false;
	}
	
	/**
	 * For callers that consumed the keyword themselves: this skips one optional space and then one
	 * end-of-line before the data.
	 */
	public void finish() throws IOException {
		prepareStreamData(true);
	}
	
	/**
	 * Growable char copy of the raw bytes that read() passes through outside a stream, each byte
	 * cast to a char; parseFilterNames searches it for the last /Filter key.
	 */
	private class TextBuffer {
		private char[] chars;
		private int length = 0;
		private int capacity;
		public TextBuffer(int initialSize) {
			chars = new char[initialSize];
			capacity = initialSize;
		}
		public void append(char c) {
			if (length == capacity) {
				grow();
			}
			chars[length++] = c;
		}
		
		/**
		 * Doubling needs a nonzero capacity; the only instance starts at 1024.
		 */
		private void grow() {
			char[] next = new char[capacity * 2];
			System.arraycopy(chars, 0, next, 0, capacity);
			chars = next;
			capacity *= 2;
		}
		
		/**
		 * Scans backward starting at index length - things.length - 1 for the first char, then
		 * compares the rest forward. The result is the rightmost match in that range, so the most
		 * recent dictionary in the buffer wins. things must not be empty.
		 */
		public int lastIndexOf(char[] things) {
			int stop = 0;
			int end = things.length;
			int next = length - end;
			char start = things[stop];
			outer:
			while (--next >= stop) {
				if (start != chars[next]) {
					continue;
				}
				for (int high = next + 1, low = stop + 1, end2 = end; low != end2; high++, low++) {
					if (things[low] != chars[high]) {
						continue outer;
					}
				}
				return next;
			}
			return -1;
		}
		
		/**
		 * Returns the first position at or after start where things begins, or -1 if it is not
		 * found.
		 */
		public int indexOf(char[] things, int start) {
			int next = start - 1;
			int end = things.length;
			char first = things[0];
			outer:
			while (++next != length) {
				if (first != chars[next]) {
					continue;
				}
				for (int high = next + 1, low = 1, end2 = end; low != end2; high++, low++) {
					if (things[low] != chars[high]) {
						continue outer;
					}
				}
				return next;
			}
			return -1;
		}
		
		/**
		 * Keeps the grown array; only the logical length returns to zero.
		 */
		public void clear() {
			length = 0;
		}
		
		public String toString() {
			return new String(chars, 0, length);
		}
	}
	
	/**
	 * Ordering matters here: filters are scanned from the text before the text is cleared, and
	 * needsFilterScan is set again so the next stream scans unless write is called. With a
	 * redirect, the data is decoded only when the target asks for it, copied out completely, and
	 * finished at once, so read() never sees it.
	 */
	private void prepareStreamData(boolean hasLeadSpace) throws IOException {
		// assumes the Stream keyword has just been read but the underlying stream has not been set
		if (hasLeadSpace) {
			lastByte = pushbackSource.read(); // eats either the \r\n, \r or \n, or a space hopefully preceding the stream data
			if (lastByte != (byte)' ') {
				pushbackSource.unread(lastByte);
			}
			lastByte = pushbackSource.read(); // either the \r\n, \r or \n
			switch (lastByte) {
			case '\r':
				lastByte = pushbackSource.read(); // char after the \r
				if (lastByte != '\n') {
					pushbackSource.unread(lastByte); // this is data after the junk in \r case
				}
				break;
			case '\n':
				break;
			default:
				pushbackSource.unread(lastByte); // this is the data, there was only 1 char of junk after the stream keyword
			}
		}
		if (needsFilterScan) {
			parseFilterNames();
		}
		needsFilterScan = true;
        textBuffer.clear();
        if (outputRedirect == null) {
        	readStreamData(true);
        } else {
        	readStreamData(outputRedirect.shouldDecode());
        	if (debugEnabled) {
        		log.debug("Redirecting contents of stream to outputstream... (" + objectDescription + ')');
        	}
        	
        	// Fast path that copies the backing range directly instead of reading through the
        	// 512-byte chunks.
        	if (decodedStream instanceof ByteArrayInput) {
        		ByteArrayInput bais = (ByteArrayInput)decodedStream;
        		outputRedirect.write(bais.getBuffer(), 0, bais.getLength());
        	} else {
        		// lastByte holds the byte count of each chunk here.
        		while ((lastByte = decodedStream.read(readBuffer, 0, 512)) != -1) {
        			outputRedirect.write(readBuffer, 0, lastByte);
        		}
        	}
        	finishStream();
        }
	}
	
	private void parseFilterNames() {
		// filters are applied in the order their names appear after the /Filter key
		filterIds.clear();
		// scan for /Filter (name or array of names)
		int start = textBuffer.lastIndexOf(FILTER_KEY);
		// start is moved six chars on, to the final letter of the key, so searches begin inside
		// /Filter. Every name starts with '/', so none can match the key itself.
		char[] found;
		// Searches run to the end of the buffer, not just over the /Filter value. Any non-text
		// name after the key turns the whole stream into one NON_TEXT entry, which readStreamData
		// turns into empty output.
		if (start < 0) {
			// if there is no /Filter key, just return, leaving filterIds as an empty array
			return;
		} else if ((textBuffer.indexOf((found = CCITT_FILTER_NAME), start += 6) > -1) ||
				(textBuffer.indexOf((found = DCT_FILTER_NAME), start) > -1) ||
				(textBuffer.indexOf((found = JBIG2_FILTER_NAME), start) > -1) ||
				(textBuffer.indexOf((found = RUN_LENGTH_FILTER_NAME), start) > -1) ||
				(textBuffer.indexOf((found = JPX_FILTER_NAME), start) > -1) ||
				(textBuffer.indexOf((found = CRYPT_FILTER_NAME), start) > -1) ||
				(textBuffer.indexOf((found = STANDARD_FILTER_NAME), start) > -1)) {
			if (debugEnabled) {
				log.debug(new StringBuilder("Non-text filter found [").append(new String(found)).append("] (").append(objectDescription).append(')').toString());
			}
			filterIds.add(NON_TEXT_FILTER_ID);
			return;
		}
		
		// Collects at most one match per text filter. For example, "/Filter [/A85 /Fl]" finds
		// ASCII85 before Flate by position.
		ArrayList list = new ArrayList(4);
		
		FilterMatch current = FilterMatch.findFilter(ASCII85_FILTER_NAME, ASCII85_ABBREV, ASCII85_FILTER_ID, textBuffer, start);
		if (current != null) {
			list.add(current);
		}
		current = FilterMatch.findFilter(ASCII_HEX_FILTER_NAME, ASCII_HEX_ABBREV, ASCII_HEX_FILTER_ID, textBuffer, start);
		if (current != null) {
			list.add(current);
		}
		current = FilterMatch.findFilter(FLATE_FILTER_NAME, FLATE_ABBREV, FLATE_FILTER_ID, textBuffer, start);
		if (current != null) {
			list.add(current);
		}
		current = FilterMatch.findFilter(LZW_FILTER_NAME, LZW_ABBREV, LZW_FILTER_ID, textBuffer, start);
		if (current != null) {
			list.add(current);
		}
		FilterMatch.findFilter(JBIG2_FILTER_NAME, JBIG2_FILTER_NAME, JBIG2_FILTER_ID, textBuffer, start);
		
		
		// Sorting (highest position first) and then reversing gives increasing positions, which is
		// the application order.
		if (list.size() > 0) {
			Collections.sort(list);
			Collections.reverse(list);
			// read in order
			int size = list.size();
			for (int i = 0; i < size; i++) {
				filterIds.add(((FilterMatch)list.get(i)).filterId);
			}
		}
	}
	
	/**
	 * Runs under the class lock, so concurrent calls from different instances are serialized. The
	 * order of checks decides the ID for names covered by several patterns. Unknown names become
	 * NON_TEXT, while null names add no ID, which shifts later filters against their /DecodeParms
	 * entries.
	 */
	private void classifyFilters(List filters) {
		filterIds.clear();
		synchronized (PDFInputStream.class) {
			int size = filters.size();
			for (int i = 0; i < size; i++) {
				String fil = (String)filters.get(i);
				if (fil == null) {
					log.warn(new StringBuilder("Null filter name in filters list (").append(objectDescription).append(')').toString());
				} else if (FLATE_PATTERN.matcher(fil).matches()) {
					filterIds.add(FLATE_FILTER_ID);
				} else if (ASCII85_PATTERN.matcher(fil).matches()) {
					filterIds.add(ASCII85_FILTER_ID);
				} else if (ASCII_HEX_PATTERN.matcher(fil).matches()) {
					filterIds.add(ASCII_HEX_FILTER_ID);
				} else if (LZW_PATTERN.matcher(fil).matches()) {
					filterIds.add(LZW_FILTER_ID);
				} else if (JBIG2_PATTERN.matcher(fil).matches()) {
					filterIds.add(JBIG2_FILTER_ID);
				} else if (DCT_PATTERN.matcher(fil).matches()) {
					filterIds.add(DCT_FILTER_ID);
				} else if (CCITT_PATTERN.matcher(fil).matches()) {
					filterIds.add(CCITT_FILTER_ID);
				} else if (RUN_LENGTH_PATTERN.matcher(fil).matches()) {
					filterIds.add(RUN_LENGTH_FILTER_ID);
				} else if (NON_TEXT_PATTERN.matcher(fil).matches()) {
					if (debugEnabled) {
						log.debug(new StringBuilder("Non-text filter found in filter list [").append(fil).append("] (").append(objectDescription).append(')').toString());
					}
					filterIds.add(NON_TEXT_FILTER_ID);
				} else {
					log.warn(new StringBuilder("Unknown filter name in filters list [").append(fil).append("] (").append(objectDescription).append(')').toString());
					filterIds.add(NON_TEXT_FILTER_ID);
				}
			}
		}
	}
	
	/**
	 * Without a cipher, it reads exactly the declared length in chunks of up to 512 bytes, then
	 * appends byte by byte until atEndOfObject succeeds. For example, 100 declared bytes followed
	 * by "\r\nendstream" append nothing more, because the end-of-line and keyword are matched and
	 * consumed. With a cipher, the declared part goes through a CipherInputStream, the rest
	 * through update one byte at a time, and doFinal runs only when no length was declared.
	 */
	private void readStreamData(boolean filter) throws IOException {
		// read the declared /Length first when known, then everything up to the endstream keyword
		streamBuffer.reset();
		int count, totalRead;
		if (decryptor == null) {
			if (declaredLength != -1) {
				totalRead = 0;
				while ((count = pushbackSource.read(readBuffer, 0, Math.min(512, declaredLength - totalRead))) != -1) {
					totalRead += count;
					streamBuffer.write(readBuffer, 0, count);
					if (totalRead == declaredLength) {
						break;
					}
				}
				if (count == -1) {
					endOfData = true;
				}
			}
			while (!endObjectDetector.atEndOfObject() && !endOfData) {
				streamBuffer.write(pushbackSource.read());
			}
		} else {
			Cipher cipher;
			if (declaredLength != -1) {
				LengthLimitedStream llis = new LengthLimitedStream(pushbackSource, declaredLength);
				cipher = decryptor.createCipher(llis);
				CommonOps.redirect(new CipherInputStream(llis, cipher), streamBuffer, false);
			} else {
				cipher = decryptor.createCipher(pushbackSource);
			}
			while (!endObjectDetector.atEndOfObject() && !endOfData) {
				streamBuffer.write(cipher.update(new byte[] {(byte)pushbackSource.read()}));
			}
			if (declaredLength == -1) {
				try {
					byte[] last = cipher.doFinal();
					if (last != null) {
						streamBuffer.write(last, 0, last.length);
					}
				} catch (GeneralSecurityException e) {
					log.warn("Error finishing decryption of stream data (" + objectDescription + ')', e);
				}
			}
		}
		// Premature end of input discards everything collected, not just the partial tail.
		if (endOfData) {
			decodedStream = new ByteArrayInput(new byte[0]);
			if (debugEnabled) {
				log.debug("Encountered premature end-of-file while looking for the end of a stream.");
			}
			return;
		}
		// Without filtering, read() serves the collected bytes, decrypted if a decryptor was set.
		decodedStream = new ByteArrayInput(streamBuffer.getBuffer(), 0, streamBuffer.size());
		if (!filter) {
		    // stream isnt filtered; just leave decodedStream as the current streamBuffer
		} else {
			if (debugEnabled) {
				log.debug(new StringBuilder("Filtering stream built with stream object of size: ").append(streamBuffer.size()).append(" using filters: ").append(describeFilters()).toString());
			}
			if (filterIds.size() == 0) {
			    // nothing to do; stream isnt filtered
			} else if (filterIds.contains(NON_TEXT_FILTER_ID)) {
				decodedStream = EMPTY_STREAM;
			} else { // we've got us some filters
				// apply filters
				Object d = dictionary == null ? null : dictionary.get("/DecodeParms");
				final Object decodeParams = d;
				List params = null;
				if (decodeParams instanceof Map) {
					params = new ArrayList(){{add(decodeParams);}};
				} else if (decodeParams instanceof List) {
					params = (List)decodeParams;
				}
				int size = filterIds.size();
				for (int i = 0; i < size; i++) {
					Map p = params == null || i >= params.size() ? new HashMap() : objectResolver.resolveDict(params.get(i));
					// Only a flate filter in first place goes through inflateData and its retry;
					// later flate stages wrap the current stream with the shared inflater after a
					// reset.
					if (filterIds.get(i) == FLATE_FILTER_ID) {
						if (i == 0) {
							decodedStream = inflateData(streamBuffer, i, size);
						} else {
							inflater.reset();
							decodedStream = new InflaterInputStream(decodedStream, inflater, 1024);
						}
					} else if (filterIds.get(i) == LZW_FILTER_ID) {
						decodedStream = new LzwInputStream(decodedStream);
					} else if (filterIds.get(i) == ASCII85_FILTER_ID) {
						decodedStream = new Ascii85InputStream(decodedStream);
					} else if (filterIds.get(i) == ASCII_HEX_FILTER_ID) {
						decodedStream = new AsciiHexInputStream(decodedStream);
					} else if (filterIds.get(i) == DCT_FILTER_ID) {
						// DctSkipCheck decides from the dictionary whether the JPEG data is
						// decoded or left compressed.
						if (!DctSkipCheck.shouldSkip(dictionary)) {
							decodedStream = DctDecoder.decode(decodedStream);
						} // else leave decodedStream as-is
					} else if (filterIds.get(i) == JBIG2_FILTER_ID) {
						// pass
					} else if (filterIds.get(i) == CCITT_FILTER_ID) {
						// The CCITT decoder needs all input and its length up front, so a
						// non-array stream is drained into memory first.
						ByteArrayInput bais;
						if (decodedStream instanceof ByteArrayInput) {
							bais = (ByteArrayInput)decodedStream;
						} else {
							ByteArrayBuffer tmp = new ByteArrayBuffer();
							CommonOps.redirect(decodedStream, tmp, true);
							bais = new ByteArrayInput(tmp.getBuffer(), 0, tmp.size());
						}
						decodedStream = CcittDecoder.decode(new ByteArrayInputStream(bais.getBuffer(), 0, bais.getLength()), this.dictionary, bais.getLength(), p);
					} else if (filterIds.get(i) == RUN_LENGTH_FILTER_ID) {
						decodedStream = new RunLengthInputStream(decodedStream);
					} else {
						decodedStream = EMPTY_STREAM; // unsupported filter
						if (debugEnabled) {
							log.debug(new StringBuilder("Unsupported filter type indicated in active filters: ").append(filterIds.get(i)).toString());
						}
						break;
					}
					// Predictors apply only after flate and LZW, using the same parameter map as
					// the filter they follow.
					if (filterIds.get(i) == FLATE_FILTER_ID || filterIds.get(i) == LZW_FILTER_ID) {
						decodedStream = PredictorInputStream.wrap(decodedStream, p);
					}
				}
			}
		}
		// Cleared so the next stream starts without a length unless write sets one again.
		declaredLength = -1;
		streamBuffer.reset();
	}
	
	/**
	 * Serves at most totalLen bytes of the wrapped stream and then reports end of data, leaving
	 * whatever follows in the wrapped stream.
	 */
	private static class LengthLimitedStream extends InputStream {
		private int remaining;
		private InputStream wrapped;
		public LengthLimitedStream(InputStream in, int totalLen) {
			wrapped = in;
			remaining = totalLen;
		}
		@Override
		public int read() throws IOException {
			return remaining-- > 0 ? wrapped.read() : -1;
		}
		@Override
		public int read(byte[] data) throws IOException {
			return read(data, 0, data.length);
		}
		@Override
		public int read(byte[] data, int off, int length) throws IOException {
			if (remaining <= 0) {
				return -1;
			}
			int read = wrapped.read(data, off, Math.min(remaining, length));
			remaining -= read;
			return read;
		}
	}

	/**
	 * Makes at most two inflate attempts: the first over all buffered bytes, the second, whatever
	 * caused it, over all but the final byte. A DataFormatException on the first attempt passes
	 * silently; on the second it is logged and EMPTY_STREAM is returned. An IOException cuts the
	 * buffer at the first endstream keyword found in it before retrying, and rethrows if there is
	 * none.
	 */
	private InputStream inflateData(ByteArrayBuffer toDeflate, int index, int totalFilters) throws IOException {
		// inflate the buffered data; a second attempt leaves off the final byte
		int tried = 0;
		int offset;
		do {
			try {
				inflater.reset();
				inflater.setInput(toDeflate.getBuffer(), 0, toDeflate.size() - (tried == 0 ? 0 : 1));
				inflateBuffer.reset();
				try {
					// Data is returned for reading unless it is the only filter of a stream under
					// a security context with no redirect.
					if (securityContext == null || totalFilters != 1 || outputRedirect != null) {
						inflateInto(inflater, inflateBuffer);
						return new ByteArrayInput(inflateBuffer.getBuffer(), 0, inflateBuffer.size());
					} else {
						// a single flate filter under a security context: the inflated data goes
						// to the crypt filter instead of being returned
						StreamCryptFilter f = securityContext.getParser().getCryptFilter();
						// Inflated bytes are handed to the crypt filter from the mark it returned,
						// and this stream reads as empty.
						int mark = f.begin(inflateBuffer);
						inflateInto(inflater, inflateBuffer);
						f.process(inflateBuffer.getBuffer(), inflateBuffer.size(), mark, true);
						return EMPTY_STREAM;
					}
				} catch (DataFormatException e) {
					if (tried > 0) {
						log.warn("Error deflating stream data", e);
					}
				}
			} catch (IOException ex) {
				if (index == 1) {
					throw ex;
				}
				// cut the data off at the endstream keyword and try again
				offset = MiscUtilities.findWord(Keywords.ENDSTREAM, 9, toDeflate.getBuffer(), toDeflate.size());
				if (offset == -1) {
					throw ex;
				}
				toDeflate.setSize(offset);
			}
		} while  (tried++ == 0);
		return EMPTY_STREAM;
	}
	
	/**
	 * First fills the buffer's current array from its existing size onward; a zero count, when the
	 * inflater needs input or is finished, ends early. Once the array is full it appends in
	 * 1024-byte chunks. For example, 3000 inflated bytes into a 1024-byte array give 1024, then
	 * chunks of 1024 and 952.
	 */
	private void inflateInto(Inflater inflater, ByteArrayBuffer buffer) throws DataFormatException {
		byte[] buf = buffer.getBuffer();
		int len = buf.length;
		int length = buffer.size();
		int count;
		do {
			count = inflater.inflate(buf, length, len - length);
			length += count;
			if (count == 0) {
				buffer.setSize(length);
				return;
			}
		} while (length != len);
		buffer.setSize(length);
		// the buffer is full - continue in chunks
		byte[] chunk = new byte[1024];
		while ((count = inflater.inflate(chunk, 0, 1024)) > 0) {
			buffer.write(chunk, 0, count);
		}
	}
	
	/**
	 * The pushback is last-in-first-out, so the parser next reads '\n' followed by "endstream".
	 * The pushback needs room for these ten bytes.
	 */
	private void finishStream() throws IOException {
		filterIds.clear();
		decodedStream = null;
		// push back the endstream keyword and a line feed for the parser
		pushbackSource.unread(Keywords.ENDSTREAM, 0, 9);
		pushbackSource.unread('\n');
	}
	
	/**
	 * Reads raw bytes into the text buffer until the stream keyword is matched and its data
	 * prepared, or until end of input sets endOfData.
	 */
	public void skipToEndOfStream() throws IOException {
		textBuffer.clear();
		while (!readStreamKeyword()) {
			lastByte = pushbackSource.read();
			if (lastByte == -1) {
				endOfData = true;
				return;
			}
			textBuffer.append((char)lastByte);
		}
	}

	/**
	 * Three modes: finished, which returns -1; decoding, which serves decodedStream; and raw,
	 * which passes source bytes through and records them in the text buffer. When the decoded data
	 * ends, loadNextContent may install a new decoded stream, which the null check after it
	 * detects. Otherwise finishStream runs, and the recursive call continues in raw mode. When
	 * loadNextContent returns true, securityContext must be non-null. In raw mode, -1 is returned
	 * and recorded as a char without setting endOfData.
	 */
	@Override
	public int read() throws IOException {
		if (endOfData) {
			return -1;
		} else if (decodedStream != null) {
			if ((lastByte = decodedStream.read()) == -1) {
				decodedStream = null;
				if (objectResolver != null && objectResolver.loadNextContent()) {
					if (securityContext.getParser().getCryptFilter().isLimitReached()) {
						return -1;
					}
				}
				if (decodedStream == null) {
					finishStream();
				}
				return read();
			}
		} else {
			lastByte = pushbackSource.read();
			textBuffer.append((char)lastByte);
		}
		return lastByte;
	}

	/**
	 * Builds a debug label such as "{Flate,ASCII85}". IDs other than these four share one label.
	 */
	public String describeFilters() {
		if (filterIds.size() == 0) {
			return "{}";
		} else {
			int size = filterIds.size();
			StringBuilder b = new StringBuilder();
			b.append('{');
			for (int i = 0; i < size; i++) {
				Object object = filterIds.get(i);
				if (object == FLATE_FILTER_ID) {
					b.append("Flate");
				} else if (object == ASCII85_FILTER_ID) {
					b.append("ASCII85");
				} else if (object == ASCII_HEX_FILTER_ID) {
					b.append("ASCII_HEX");
				} else if (object == LZW_FILTER_ID) {
					b.append("LZW");
				} else {
					b.append("Other filter (unsupported)");
				}
				b.append(',');
			}
			b.deleteCharAt(b.length() - 1);
			b.append('}');
			return b.toString();
		}
	}

	/**
	 * Closes only the pushback source; any decoded stream is dropped without being closed.
	 */
	@Override
	public void close() throws IOException {
		pushbackSource.close();
	}
	
	/**
	 * Allowed only in raw mode, because bytes pushed back mid-stream would mix with decoded data.
	 */
	public void unread(byte[] data, int start, int end) throws IOException {
		if (decodedStream != null) {
			throw new IOException("Cannot back up PDFInputStream while it's reading out of a decoded stream.");
		}
		pushbackSource.unread(data, start, end);
	}

}
