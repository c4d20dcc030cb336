/*
 * Reads a PDF byte source for a parser, passing raw bytes through while recording them as text,
 * and when a stream body starts it buffers that body up to its end keyword, decrypts it and
 * decodes it through the listed filters. The filters come either from a list the caller gives
 * before the body or from a scan of the recorded text after the last /Filter key; any non-text
 * filter yields an empty body. read() then serves the decoded bytes, and when they run out
 * finishStream pushes the end keyword back so raw reading resumes at it. The seekers, finishStream
 * and the unread methods all share one pushback stream, and backing up is refused while decoded
 * bytes are being served. The per-body settings (length, caller filters) are used by one load and
 * then reset.
 */
package com.jallavan.pdf;

import com.jallavan.io.BackupInputStream;
import com.jallavan.io.ExposedByteArrayInputStream;
import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.io.ExposedPushbackInputStream;
import com.jallavan.pdf.parser.ByteStream;
import com.jallavan.pdf.parser.PDFParser;
import com.jallavan.pdf.util.PDFRedirectionOutputStream;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class FilteredPdfStream extends InputStream implements StreamDecoder,
		BackupInputStream {
	/**
	 * Growable char array that records the raw bytes read outside stream bodies, so detectFilters
	 * can search the dictionary text; append2 doubles the array when it is full, e.g. from 1024 to
	 * 2048 chars.
	 */
	private class FasterStringBuffer {
		private char[] chars;
		private int length;
		private int capacity;

		public FasterStringBuffer(int capacity) {
			this.length = 0;
			this.chars = new char[capacity];
			this.capacity = capacity;
		}

		public void append2(char c) {
			if (this.length == this.capacity) {
				this.grow();
			}
			this.chars[this.length++] = c;
		}

		private void grow() {
			char[] newChars = new char[this.capacity * 2];
			System.arraycopy(this.chars, 0, newChars, 0, this.capacity);
			this.chars = newChars;
			this.capacity *= 2;
		}

		/**
		 * Returns the first position at or after start where toFind begins, or -1 if there is
		 * none. It scans for toFind[0] and then compares the remaining chars; toFind must hold at
		 * least two chars, because toFind[1] is read before the length check.
		 */
		public int indexOf(char[] toFind, int start) {
			int offset = start - 1;
			int c = toFind.length;
			char c0;
			int i;
			while (true) {
				c0 = toFind[0];
				do {
					offset++;
					if (offset == this.length) {
						return -1;
					}
				} while (c0 != this.chars[offset]);

				for (i = 1; toFind[i] == this.chars[offset + i]; i++) {
					if (i + 1 == c) {
						return offset;
					}
				}
			}
		}

		/**
		 * Scans backward from the end for the last position where toFind begins, or -1 if there is
		 * none; used to find the final /Filter key in the recorded text.
		 */
		public int lastIndexOf(char[] toFind) {
			int offset = this.length - toFind.length;
			int c = toFind.length;
			char c0;
			int i;
			while (true) {
				c0 = toFind[0];
				do {
					offset--;
					if (offset < 0) {
						return -1;
					}
				} while (c0 != this.chars[offset]);

				for (i = 1; toFind[i] == this.chars[offset + i]; i++) {
					if (i + 1 == c) {
						return offset;
					}
				}
			}
		}

		/**
		 * Only the length is reset; the array keeps its grown capacity.
		 */
		public void clear() {
			this.length = 0;
		}

		public String toString() {
			return new String(this.chars, 0, this.length);
		}

	}

	/**
	 * Pairs a filter flag with the position where its name was found, so that several filters can
	 * be sorted into the order they appear in the text.
	 */
	private static class FilterOffset implements Comparable {
		private final int offset;
		public final Integer flag;

		/**
		 * Looks for the full filter name from startOffset and, if it is absent, for the
		 * abbreviated name; the recursive call passes null, so there is only one fallback. Returns
		 * null when neither name occurs.
		 */
		public static FilterOffset find(char[] start, char[] nonPrefressed,
				Integer cmprFlag, FasterStringBuffer buf, int startOffset) {
			int offset = buf.indexOf(start, startOffset);
			if (offset > -1) {
				return new FilterOffset(offset, cmprFlag);
			} else if (nonPrefressed != null) {
				return find(nonPrefressed, null, cmprFlag, buf, startOffset);
			}
			return null;
		}

		public FilterOffset(int offset, Integer cmprFlag) {
			this.offset = offset;
			this.flag = cmprFlag;
		}

		// orders by ascending offset, the order in which the filters are listed
		public int compareTo(Object o) {
			final FilterOffset fo = (FilterOffset) o;
			if (fo.offset < this.offset) {
				return 1;
			}
			if (fo.offset > this.offset) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Matches a fixed six-byte keyword at the current input position, one byte at a time.
	 */
	private class StreamSeeker {
		private int current;

		private StreamSeeker() {
		}

		/**
		 * On a mismatch it pushes back the differing byte and the prefix already matched (a
		 * literal byte for a one-byte prefix, leading bytes of PDFConstants.STREAM_CRLF for longer
		 * ones), so the input is left as it was. On end of input it sets endOfFile and returns
		 * false.
		 */
		public boolean seekStreamKeyword() throws IOException {
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 115) {
				pushbackStream.unread(this.current);
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 116) {
				pushbackStream.unread(this.current);
				pushbackStream.unread(115);
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 114) {
				pushbackStream.unread(this.current);
				pushbackStream
						.unread(PDFConstants.STREAM_CRLF,
								0, 2);
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 101) {
				pushbackStream.unread(this.current);
				pushbackStream
						.unread(PDFConstants.STREAM_CRLF,
								0, 3);
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 97) {
				pushbackStream.unread(this.current);
				pushbackStream
						.unread(PDFConstants.STREAM_CRLF,
								0, 4);
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 109) {
				pushbackStream.unread(this.current);
				pushbackStream
						.unread(PDFConstants.STREAM_CRLF,
								0, 5);
				return false;
			}
			// A keyword not followed by CR or LF counts as no match and is pushed back in full. A
			// lone CR is accepted, and the byte after it is returned to the input.
			switch (this.current = pushbackStream.read()) {
			case 13:
				this.current = pushbackStream.read();
				if (this.current != 10) {
					pushbackStream.unread(this.current);
				}
				break;
			case 10:
				break;
			case -1:
				endOfFile = true;
				return false;
			default:
				pushbackStream.unread(this.current);
				pushbackStream
						.unread(PDFConstants.STREAM_CRLF,
								0, 6);
				return false;
			}
			return true;
		}
	}

	/**
	 * Checks whether the input, after up to two CR/LF bytes, continues with a nine-byte end
	 * keyword. first and second hold the line-end bytes consumed, so a failed match can put them
	 * back.
	 */
	private class EndstreamSeeker {
		private int current;
		private int first;
		private int second;

		/**
		 * Consumes one or two line-end bytes, in any mix of CR and LF. A byte that is not a line
		 * end is pushed back; it is left in first but goes unused, since unreadEndOfLine ignores
		 * it.
		 */
		private void readEndOfLine() throws IOException {
			switch (this.first = pushbackStream.read()) {
			case 13:
			case 10:
				this.second = pushbackStream.read();
				switch (this.second) {
				case 13:
				case 10:
					break;
				default:
					pushbackStream.unread(this.second);
					break;
				}
				break;
			default:
				pushbackStream.unread(this.first);
				break;
			}
		}

		private final void unreadEndOfLine(int b) throws IOException {
			switch (b) {
			case 13:
			case 10:
				pushbackStream.unread(b);
				break;
			}
		}

		/**
		 * Pushes back second before first, so later reads return first and then second, in their
		 * original order.
		 */
		private final void restoreBuffered() throws IOException {
			unreadEndOfLine(this.second);
			unreadEndOfLine(this.first);
		}

		/**
		 * Returns true after consuming the line end and all nine keyword bytes, so none of them
		 * reach the raw buffer. On a mismatch it pushes back the differing byte, the matched part
		 * of PDFConstants.ENDSTREAM_B_ARR and the line-end bytes, in that reverse order.
		 */
		public boolean seekEndstream() throws IOException {
			this.second = this.first = -1;
			readEndOfLine();
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 101) {
				pushbackStream.unread(this.current);
				restoreBuffered();
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 110) {
				pushbackStream.unread(this.current);
				pushbackStream.unread(101);
				restoreBuffered();
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 100) {
				pushbackStream.unread(this.current);
				pushbackStream.unread(
						PDFConstants.ENDSTREAM_B_ARR,
						0, 2);
				restoreBuffered();
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 115) {
				pushbackStream.unread(this.current);
				pushbackStream.unread(
						PDFConstants.ENDSTREAM_B_ARR,
						0, 3);
				restoreBuffered();
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 116) {
				pushbackStream.unread(this.current);
				pushbackStream.unread(
						PDFConstants.ENDSTREAM_B_ARR,
						0, 4);
				restoreBuffered();
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 114) {
				pushbackStream.unread(this.current);
				pushbackStream.unread(
						PDFConstants.ENDSTREAM_B_ARR,
						0, 5);
				restoreBuffered();
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 101) {
				pushbackStream.unread(this.current);
				pushbackStream.unread(
						PDFConstants.ENDSTREAM_B_ARR,
						0, 6);
				restoreBuffered();
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 97) {
				pushbackStream.unread(this.current);
				pushbackStream.unread(
						PDFConstants.ENDSTREAM_B_ARR,
						0, 7);
				restoreBuffered();
				return false;
			}
			this.current = pushbackStream.read();
			if (this.current == -1) {
				endOfFile = true;
				return false;
			}

			if (this.current != 109) {
				pushbackStream.unread(this.current);
				pushbackStream.unread(
						PDFConstants.ENDSTREAM_B_ARR,
						0, 8);
				restoreBuffered();
				return false;
			} else {
				return true;
			}
		}

		private EndstreamSeeker() {
		}

	}

	private final PDFParser parser;

	private static final Log LOG;

	private static final boolean DEBUG_ENABLED;

	/**
	 * Raw PDF bytes; every seeker and unread method pushes back into it.
	 */
	protected ExposedPushbackInputStream pushbackStream;
	/**
	 * Non-null only while a stream body's decoded bytes are being served by read().
	 */
	protected InputStream decodedStream;
	/**
	 * Raw bytes read since the last stream start, held as chars; detectFilters searches it for the
	 * /Filter entry.
	 */
	private final FasterStringBuffer textBuffer = new FasterStringBuffer(1024);
	/**
	 * Holds one stream body, after RC4 decryption if any, before filtering.
	 */
	private final ExposedByteArrayOutputStream rawBuffer = new ExposedByteArrayOutputStream(
			1024);
	/**
	 * Output of a Flate filter that comes first in the list.
	 */
	private final ExposedByteArrayOutputStream decodeBuffer = new ExposedByteArrayOutputStream(
			1024);

	/**
	 * Served in place of bodies that are not decoded; it holds no bytes.
	 */
	private static final InputStream EMPTY_STREAM = new ByteArrayInputStream(
			new byte[0]);

	/**
	 * Char keys searched in textBuffer; each short form is tried only when the full name is
	 * absent.
	 */
	private static final char[] FILTER_KEY = "/Filter".toCharArray();

	private static final char[] FLATE_KEY = "/FlateDecode".toCharArray();

	private static final char[] ASCII85_KEY = "/ASCII85Decode".toCharArray();

	private static final char[] ASCII_HEX_KEY = "/ASCIIHexDecode"
			.toCharArray();

	private static final char[] LZW_KEY = "/LZWDecode".toCharArray();

	private static final char[] CCITT_KEY = "/CCITTFaxDecode".toCharArray();

	private static final char[] DCT_KEY = "/DCTDecode".toCharArray();

	private static final char[] JBIG2_KEY = "/JBIG2Decode".toCharArray();

	private static final char[] RUN_LENGTH_KEY = "/RunLengthDecode"
			.toCharArray();

	private static final char[] JPX_KEY = "/JPXDecode".toCharArray();

	private static final char[] CRYPT_KEY = "/Crypt".toCharArray();

	private static final char[] STANDARD_KEY = "/Standard".toCharArray();

	private static final char[] FL_KEY = "/Fl".toCharArray();

	private static final char[] A85_KEY = "/A85".toCharArray();

	private static final char[] AHX_KEY = "/AHx".toCharArray();

	private static final char[] LZW_SHORT_KEY = "/LZW".toCharArray();

	private final EndstreamSeeker endstreamSeeker = this.new EndstreamSeeker();

	private final StreamSeeker streamSeeker = this.new StreamSeeker();

	/**
	 * Patterns used by setFilters for names given by the caller; each one accepts the full and the
	 * abbreviated spelling.
	 */
	private static Pattern FLATE_PATTERN = compilePattern(new String[] {
			"/FlateDecode", "/Fl" });

	private static Pattern ASCII85_PATTERN = compilePattern(new String[] {
			"/ASCII85Decode", "/A85" });

	private static Pattern ASCII_HEX_PATTERN = compilePattern(new String[] {
			"/ASCIIHexDecode", "/AHx" });

	private static Pattern LZW_PATTERN = compilePattern(new String[] {
			"/LZWDecode", "/LZW" });

	/**
	 * Names for which the body is not decoded; this list also includes abbreviations that the char
	 * keys used by detectFilters lack.
	 */
	private static Pattern NON_TEXT_FILTER_PATTERN = compilePattern(new String[] {
			"/CCITTFaxDecode", "/CCF", "/DCTDecode", "/DCT", "/JBIG2Decode",
			"/RunLengthDecode", "/RL", "/JPXDecode", "/Crypt", "/Standard" });

	private static final int TRANSFER_SIZE = 512;

	/**
	 * Flags are compared by identity (==) throughout, so only these instances may go into filters;
	 * new Integer always yields a distinct object.
	 */
	public static final Integer FLATE_FLAG = new Integer(1);

	public static final Integer ASCII_HEX_FLAG = new Integer(2);

	public static final Integer ASCII85_FLAG = new Integer(4);

	public static final Integer LZW_FLAG = new Integer(8);

	public static final Integer NON_TEXT_FLAG = new Integer(16);

	/**
	 * Reused for every Flate filter and reset before each use.
	 */
	private final Inflater inflater = new Inflater();

	private final String sourceName;

	/**
	 * Flags in the order the filters are applied to the raw body.
	 */
	private ArrayList filters;

	/**
	 * False for the one load that follows setNextStreamFilters, so the caller's list is used
	 * instead of a text scan.
	 */
	private boolean detectFilters;

	/**
	 * -1 means unknown; the end of the body is then found only by scanning for the end keyword.
	 */
	private int nextStreamLength;

	/**
	 * At most one of rc4Key and aesKey is set; see setDecryptionKey.
	 */
	private byte[] rc4Key;

	private CryptFilter aesKey;

	/**
	 * Holds the last byte read, and is also reused as the chunk count when copying to
	 * redirectStream.
	 */
	private int lastByte;

	private byte transferBuffer[];

	/**
	 * Set when the raw input ends; read() then returns -1 until reinitialize clears it.
	 */
	private boolean endOfFile;

	private PDFRedirectionOutputStream redirectStream;

	private final PDFTextStream textStream;

	/**
	 * The largest single pushback done here is eleven bytes (a byte, eight keyword bytes and two
	 * line-end bytes), within the 32-byte pushback capacity.
	 */
	public FilteredPdfStream(PDFTextStream textStream, PDFParser parser,
			InputStream pdfStream, String sourceName) {
		this.filters = new ArrayList(4);
		this.nextStreamLength = -1;
		this.transferBuffer = new byte[TRANSFER_SIZE];
		this.endOfFile = false;
		this.pushbackStream = new ExposedPushbackInputStream(pdfStream, 32);
		this.sourceName = sourceName;
		this.parser = parser;
		this.detectFilters = true;
		this.textStream = textStream;
	}

	/**
	 * Readies the object for a new source; the decryption keys, the parser and the text stream are
	 * kept.
	 */
	public void reinitialize(InputStream pdfStream) {
		this.pushbackStream = new ExposedPushbackInputStream(pdfStream, 32);
		this.endOfFile = false;
		this.decodedStream = null;
		this.textBuffer.clear();
		this.rawBuffer.reset();
		this.filters.clear();
		this.redirectStream = null;
		this.detectFilters = true;
		this.nextStreamLength = -1;
	}

	/**
	 * A key whose method is /V2 supplies RC4 bytes, applied while the body is read; any other
	 * non-null key is kept whole and decrypts the buffered body afterwards. null clears both.
	 */
	public void setDecryptionKey(CryptFilter key) {
		rc4Key = key != null && key.getMethod().equals("/V2") ? key.getKey() : null;
		aesKey = rc4Key == null ? key : null;
	}

	public void redirectStreamTo(PDFRedirectionOutputStream stream) {
		redirectStream = stream;
	}

	/**
	 * Lengths under 10 are ignored and leave -1, so the end of the body is found by scanning: 4 is
	 * dropped, 10 is used.
	 */
	public void setNextStreamLength(int i) {
		if (i < 10) {
			if (DEBUG_ENABLED) {
				LOG.debug((new StringBuffer())
						.append("Attempted to set stream length to ")
						.append(i)
						.append(
								" bytes; switching to manually finding end of stream data to prevent stream data extent overrun (")
						.append(sourceName).append(")").toString());
			}
		} else {
			nextStreamLength = i;
		}
	}

	public void setNextStreamFilters(List list) {
		setFilters(list);
		detectFilters = false;
	}

	/**
	 * Used while scanning raw bytes: if the keyword and its line end come next, the body is loaded
	 * at once. It passes false because the seeker has already consumed the line end.
	 */
	protected boolean tryStartStreamData() throws IOException {
		if (streamSeeker.seekStreamKeyword()) {
			loadStream(false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For a caller that has already consumed the keyword itself; one line end (CR, LF or CR LF) is
	 * skipped before the body.
	 */
	public void startStream() throws IOException {
		loadStream(true);
	}

	private void loadStream(boolean skipEndOfLine) throws IOException {
		if (skipEndOfLine) {
			lastByte = pushbackStream.read();
			if (lastByte == 13) {
				lastByte = pushbackStream.read();
				if (lastByte != 10) {
					pushbackStream.unread(lastByte);
				}
			} else if (lastByte != 10) {
				pushbackStream.unread(lastByte);
			}
		}
		if (detectFilters) {
			detectFilters();
		}
		// Resetting the flag here makes a list given through setNextStreamFilters apply to this
		// body only.
		detectFilters = true;
		// Clears the recorded text now that its filters are known, so the next search sees only
		// text read after this body.
		textBuffer.clear();
		// Without redirection, filters are always applied and read() serves the result. With
		// redirection, redirectStream decides whether to decode, receives the whole body here, and
		// the body is finished at once, so reading resumes after it.
		if (redirectStream == null) {
			buildDecodedStream(true);
		} else {
			buildDecodedStream(redirectStream.decodeStreamData());
			if (DEBUG_ENABLED)
				LOG.debug((new StringBuffer())
						.append(
								"Redirecting contents of stream to outputstream... (")
						.append(sourceName).append(')').toString());
			if (decodedStream instanceof ExposedByteArrayInputStream) {
				ExposedByteArrayInputStream byteStream = (ExposedByteArrayInputStream) decodedStream;
				redirectStream.write(byteStream.getBytes(), 0,
						byteStream.size());
			} else {
				while ((lastByte = decodedStream.read(transferBuffer, 0,
						TRANSFER_SIZE)) != -1) {
					redirectStream.write(transferBuffer, 0, lastByte);
				}
			}
			finishStream();
		}
	}

	/**
	 * Searches the recorded text after the last /Filter key; i += 6 moves the start to the key's
	 * last char. Any non-text name leaves NON_TEXT_FLAG alone. Otherwise each text filter found is
	 * added once, sorted by position: '/Filter [/A85 /FlateDecode]' gives ASCII85, then FLATE. The
	 * search runs to the end of the recorded text.
	 */
	private void detectFilters() {
		filters.clear();
		int i = textBuffer.lastIndexOf(FILTER_KEY);
		if (i < 0) {
			return;
		}
		i += 6;
		char filterKey[];
		if (textBuffer.indexOf(
				filterKey = CCITT_KEY, i) > -1
				|| textBuffer.indexOf(
						filterKey = DCT_KEY, i) > -1
				|| textBuffer.indexOf(
						filterKey = JBIG2_KEY, i) > -1
				|| textBuffer.indexOf(
						filterKey = RUN_LENGTH_KEY, i) > -1
				|| textBuffer.indexOf(
						filterKey = JPX_KEY, i) > -1
				|| textBuffer.indexOf(
						filterKey = CRYPT_KEY, i) > -1
				|| textBuffer.indexOf(
						filterKey = STANDARD_KEY, i) > -1) {
			if (DEBUG_ENABLED) {
				LOG.debug((new StringBuffer())
						.append("Non-text filter found [")
						.append(new String(filterKey)).append("] (")
						.append(sourceName).append(')').toString());
			}
			filters.add(NON_TEXT_FLAG);
			return;
		}
		ArrayList offsets = new ArrayList(4);
		FilterOffset offset = FilterOffset.find(ASCII85_KEY, A85_KEY,
				ASCII85_FLAG, textBuffer, i);
		if (offset != null) {
			offsets.add(offset);
		}
		offset = FilterOffset.find(ASCII_HEX_KEY, AHX_KEY,
				ASCII_HEX_FLAG, textBuffer, i);
		if (offset != null) {
			offsets.add(offset);
		}
		offset = FilterOffset.find(FLATE_KEY, FL_KEY, FLATE_FLAG,
				textBuffer, i);
		if (offset != null) {
			offsets.add(offset);
		}
		offset = FilterOffset.find(LZW_KEY, LZW_SHORT_KEY, LZW_FLAG,
				textBuffer, i);
		if (offset != null) {
			offsets.add(offset);
		}
		if (offsets.size() > 0) {
			Collections.sort(offsets);
			int j = offsets.size();
			for (int k = 0; k < j; k++) {
				filters.add(((FilterOffset) offsets.get(k)).flag);
			}

		}
	}

	/**
	 * Joins the names into one alternation and trims the last '|': {"/FlateDecode", "/Fl"} gives
	 * /FlateDecode|/Fl. matches() then needs the whole name to equal one of the alternatives.
	 */
	private static Pattern compilePattern(String names[]) {
		StringBuffer buffer = new StringBuffer(64);
		for (int i = 0; i < names.length; i++) {
			buffer.append(names[i]);
			buffer.append('|');
		}

		buffer.deleteCharAt(buffer.length() - 1);
		return Pattern.compile(buffer.toString());
	}

	/**
	 * Maps each caller-given name to a flag, in list order. Null names are logged and skipped;
	 * unknown names become NON_TEXT_FLAG, so the body is not decoded. E.g. [/AHx, /Fl] gives
	 * ASCII_HEX, then FLATE.
	 */
	private void setFilters(List list) {
		filters.clear();
		int i = list.size();
		for (int j = 0; j < i; j++) {
			String name = (String) list.get(j);
			if (name == null) {
				LOG
						.warn((new StringBuffer())
								.append("Null filter name in filters list (")
								.append(sourceName).append(')').toString());
			} else if (FLATE_PATTERN.matcher(name).matches()) {
				filters.add(FLATE_FLAG);
			} else if (ASCII85_PATTERN.matcher(name).matches()) {
				filters.add(ASCII85_FLAG);
			} else if (ASCII_HEX_PATTERN.matcher(name).matches()) {
				filters.add(ASCII_HEX_FLAG);
			} else if (LZW_PATTERN.matcher(name).matches()) {
				filters.add(LZW_FLAG);
			} else if (NON_TEXT_FILTER_PATTERN.matcher(name).matches()) {
				if (DEBUG_ENABLED) {
					LOG.debug((new StringBuffer())
							.append("Non-text filter found in filter list [")
							.append(name).append("] (").append(sourceName).append(
									')').toString());
				}
				filters.add(NON_TEXT_FLAG);
			} else {
				LOG.warn((new StringBuffer())
						.append(
								"Unknown filter name in filters list [").append(
								name).append("] (").append(sourceName).append(')')
						.toString());
				filters.add(NON_TEXT_FLAG);
			}
		}

	}

	/**
	 * With a known length it first reads exactly that many bytes in chunks of at most
	 * TRANSFER_SIZE (1300 gives 512, 512 and 276). In either case it then copies byte by byte
	 * until the end keyword or end of input, so bytes between the counted part and the keyword are
	 * kept too.
	 */
	private void buildDecodedStream(boolean applyFilters) throws IOException {
		rawBuffer.reset();
		if (rc4Key == null) {
			if (nextStreamLength != -1) {
				int i = 0;
				int read;
				while ((read = pushbackStream.read(transferBuffer, 0, Math.min(
						TRANSFER_SIZE, nextStreamLength - i))) != -1) {
					i += read;
					rawBuffer.write(transferBuffer, 0, read);
					if (i == nextStreamLength) {
						break;
					}
				}
			}
			// Each failed check leaves the input unchanged, so one byte is copied and the check
			// repeats at the next position.
			while (!endstreamSeeker.seekEndstream() && !endOfFile) {
				rawBuffer.write(pushbackStream.read());
			}
		} else {
			// One engine serves the whole body, so the counted chunks and the later single bytes
			// continue a single keystream.
			RC4Engine engine = RC4Engine.instance(rc4Key);
			if (nextStreamLength != -1) {
				int j = 0;
				int read;
				while ((read = pushbackStream.read(transferBuffer, 0, Math.min(
						TRANSFER_SIZE, nextStreamLength - j))) != -1) {
					j += read;
					engine.cryptRange(transferBuffer, 0, read);
					rawBuffer.write(transferBuffer, 0, read);
					if (j == nextStreamLength) {
						break;
					}
				}
			}
			while (!endstreamSeeker.seekEndstream() && !endOfFile) {
				rawBuffer.write(engine.cryptByte((byte) pushbackStream
						.read()));
			}
		}
		// The other key decrypts the buffered body as a whole; bodies of 16 bytes or fewer are
		// left as read.
		if (aesKey != null && rawBuffer.size() > 16) {
			byte[] plain = aesKey.decrypt(rawBuffer.toByteArray());
			rawBuffer.reset();
			rawBuffer.write(plain, 0, plain.length);
		}
		// The length applies to one body only.
		nextStreamLength = -1;
		// On end of input the partial body is dropped and an empty stream is served.
		if (endOfFile) {
			decodedStream = new ExposedByteArrayInputStream(new byte[0]);
			if (DEBUG_ENABLED) {
				LOG
						.debug("Encountered premature end-of-file while looking for the end of a stream.");
			}
			return;
		}
		decodedStream = new ExposedByteArrayInputStream(rawBuffer.getBytes(),
				0, rawBuffer.size());
		if (applyFilters) {
			if (DEBUG_ENABLED) {
				LOG.debug((new StringBuffer())
						.append("Filtering stream built with stream object of size: ")
						.append(rawBuffer.size()).append(
								" using filters: ").append(describeFilters())
						.toString());
			}
			int tries = 0;
			if (filters.size() != 0) {
				// One non-text filter anywhere in the list means the body is not decoded at all.
				if (filters.contains(NON_TEXT_FLAG)) {
					decodedStream = EMPTY_STREAM;
				} else {

					// Each later filter wraps the stream built so far, so bytes pass through the
					// filters in list order.
					for (int k = 0, filterc = filters.size(); k < filterc; k++) {

						if (filters.get(k) == FLATE_FLAG) {
							inflater.reset();
							// A Flate filter that comes first inflates the whole raw buffer at
							// once. On failure it retries once with the data cut at an embedded
							// end keyword; a second failure, or no keyword, rethrows.
							if (k == 0) {
								// inflate the whole raw buffer at once; on a
								// failure, retry once with the data cut at an
								// embedded endstream keyword
								while (true) {
									try {
										inflater.setInput(rawBuffer.getBytes(),
												0, rawBuffer.size());
										decodeBuffer.reset();
										// With a parser, a single Flate filter and no redirection,
										// the inflated bytes are appended after what copyData puts
										// in decodeBuffer. The result is installed as the
										// tokenizer's char buffer, using the position copyData
										// returned, so the parser reads it directly. decodedStream
										// becomes empty, and read() reaches its end at once.
										if (parser != null && filterc == 1
												&& redirectStream == null) {
											ByteStream charStream = parser
													.getTokenizer()
													.getCharStream();
											int pos = charStream
													.copyData(decodeBuffer);
											inflateInto(inflater, decodeBuffer);
											charStream.setBuffer(decodeBuffer
													.getBytes(), decodeBuffer
													.size(), pos, true);
											decodedStream = EMPTY_STREAM;
										} else {
											inflateInto(inflater, decodeBuffer);
											decodedStream = new ExposedByteArrayInputStream(
													decodeBuffer.getBytes(), 0,
													decodeBuffer.size());
										}
										break;
									} catch (IOException e) {
										if (tries == 1) {
											throw e;
										}
										// stream length fix
										int endstream = MiscUtilities.findWord(
												PDFConstants.ENDSTREAM_B_ARR,
												9,
												rawBuffer.getBytes(), rawBuffer
														.size());
										if (endstream == -1) {
											throw e;
										}
										// Setting the count to the keyword's offset drops the
										// keyword and every byte after it; tries becomes 1, so the
										// next failure is rethrown.
										rawBuffer.setCount(endstream);
										inflater.reset();
										tries++;
									}
								}
							} else {
								// A Flate filter later in the chain decodes lazily from the
								// previous filter's output, using the shared inflater.
								decodedStream = new InflaterInputStream(
										decodedStream, inflater, 1024);
							}
						} else if (filters.get(k) == LZW_FLAG) {
							decodedStream = new LZWInputStream(decodedStream);
						} else if (filters.get(k) == ASCII85_FLAG) {
							decodedStream = new ASCII85InputStream(
									decodedStream);
						} else if (filters.get(k) == ASCII_HEX_FLAG) {
							decodedStream = new ASCIIHexInputStream(
									decodedStream);
						} else {
							// Any other flag ends the chain with an empty stream.
							decodedStream = EMPTY_STREAM;
							if (LOG.isDebugEnabled()) {
								LOG
										.debug((new StringBuffer())
												.append(
														"Unsupported filter type indicated in active filters: ")
												.append(filters.get(k))
												.toString());
							}
							break;
						}
						// For the first Flate filter, tries is still 0, or 1 after the retry
						// above, which is the only place it is checked.
						tries++;
					}

				}
			}
		}
		// Empties the buffer for the next body.
		rawBuffer.reset();
	}

	/**
	 * Inflates into out's own array from its current size, avoiding a copy: if the array holds
	 * 1024 bytes and 100 are in use, up to 924 bytes go in place. A call that yields 0 bytes ends
	 * the work. Once the array is full, the rest goes through a 1024-byte temporary buffer and
	 * write, which lets out grow. A DataFormatException becomes an IOException, which the caller's
	 * retry catches.
	 */
	private void inflateInto(Inflater inflater, ExposedByteArrayOutputStream out)
			throws IOException {
		byte[] outb = out.getBytes();
		int olen = outb.length;
		int ooff = out.size(), read;
		try {
			while (true) {
				// try to inflate to decodeBuffer's internal buffer
				read = inflater.inflate(outb, ooff, olen - ooff);
				ooff += read;
				if (read == 0) {
					// all data read
					out.setCount(ooff);
					return;
				}
				if (ooff == olen) {
					// out extent exceeded
					break;
				}
			}
			out.setCount(ooff);
			byte[] tbuffer = new byte[1024];
			while ((read = inflater.inflate(tbuffer, 0, 1024)) > 0) {
				out.write(tbuffer, 0, read);
			}
		} catch (DataFormatException e) {
			if (DEBUG_ENABLED) {
				LOG.debug("Error deflating stream data", e);
			}
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Ends a body: pushes back LF followed by the nine keyword bytes that seekEndstream consumed,
	 * so the next raw reads return LF and then the keyword bytes.
	 */
	private void finishStream() throws IOException {
		filters.clear();
		decodedStream = null;
		pushbackStream.unread(
				PDFConstants.ENDSTREAM_B_ARR, 0, 9);
		pushbackStream.unread(10);
	}

	/**
	 * Reads raw bytes into the text buffer until the keyword and line end are found, which also
	 * loads the body; on end of input it sets endOfFile and returns.
	 */
	public void skipToStreamKeyword() throws IOException {
		textBuffer.clear();
		while (!tryStartStreamData()) {
			if ((lastByte = pushbackStream.read()) == -1) {
				endOfFile = true;
				return;
			}
			textBuffer.append2((char) lastByte);
		}
	}

	/**
	 * Serves decoded body bytes while a body is loaded; otherwise it serves raw bytes, which are
	 * also recorded for detectFilters. When a body runs out it is dropped. If the text stream has
	 * queued content and the char stream holds an installed buffer, -1 ends this read. Otherwise
	 * finishStream pushes the keyword back, and the recursive call returns its first byte.
	 */
	public int read() throws IOException {
		if (endOfFile) {
			return -1;
		}
		if (decodedStream != null) {
			if ((lastByte = decodedStream.read()) == -1) {
				decodedStream = null;
				if (textStream != null
						&& textStream.readQueuedContent()
						&& parser.getTokenizer().getCharStream()
								.hasStreamBuffer()) {
					return -1;
				}
				if (decodedStream == null) {
					finishStream();
				}
				return read();
			}
		} else {
			lastByte = pushbackStream.read();
			textBuffer.append2((char) lastByte);
		}
		return lastByte;
	}

	/**
	 * Lists names in filter order, e.g. [FLATE, ASCII85] yields {Flate,ASCII85}; the final comma
	 * is trimmed.
	 */
	public String describeFilters() {
		if (filters.size() == 0) {
			return "{}";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append('{');
		int i = filters.size();
		for (int j = 0; j < i; j++) {
			Object filter = filters.get(j);
			if (filter == FLATE_FLAG)
				buffer.append("Flate");
			else if (filter == ASCII85_FLAG)
				buffer.append("ASCII85");
			else if (filter == ASCII_HEX_FLAG)
				buffer.append("ASCII_HEX");
			else if (filter == LZW_FLAG)
				buffer.append("LZW");
			else
				buffer.append("Other filter (unsupported)");
			buffer.append(',');
		}

		buffer.deleteCharAt(buffer.length() - 1);
		buffer.append('}');
		return buffer.toString();
	}

	public void close() throws IOException {
		pushbackStream.close();
	}

	/**
	 * Backing up works only on raw input; while a decoded body is being served it throws.
	 */
	public void unread(byte bytes[]) throws IOException {
		if (decodedStream != null) {
			throw new IOException(
					"Cannot back up PDFInputStream while it's reading out of a decoded stream.");
		} else {
			pushbackStream.unread(bytes);
			return;
		}
	}

	public void unread(byte bytes[], int offset, int length) throws IOException {
		if (decodedStream != null) {
			throw new IOException(
					"Cannot back up PDFInputStream while it's reading out of a decoded stream.");
		} else {
			pushbackStream.unread(bytes, offset, length);
			return;
		}
	}

	public void unread(int i) throws IOException {
		if (decodedStream != null) {
			throw new IOException(
					"Cannot back up PDFInputStream while it's reading out of a decoded stream.");
		} else {
			pushbackStream.unread(i);
			return;
		}
	}

	/**
	 * Sets the flag on the given instance and returns the given value, so the call can appear
	 * inside an expression.
	 */
	static boolean setEndOfFile(FilteredPdfStream stream, boolean value) {
		stream.endOfFile = value;
		return value;
	}

	/**
	 * Resolves a class by name, turning a missing class into a NoClassDefFoundError with the cause
	 * attached.
	 */
	static Class class$(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
		}
	}

	static Class classRef;

	static {
		// classRef caches the class object, so the lookup runs once. DEBUG_ENABLED is read once at
		// class load, so later log-level changes do not affect the guards that use it; the
		// unsupported-filter branch asks LOG each time.
		LOG = LoggingRegistry
				.getLog(classRef == null ? (classRef = class$("com.jallavan.pdf.FilteredPdfStream"))
						: classRef);

		DEBUG_ENABLED = LOG.isDebugEnabled();

	}
}
