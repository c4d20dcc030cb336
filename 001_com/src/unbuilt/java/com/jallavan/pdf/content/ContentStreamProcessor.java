/*
 * Reads PDF structures from the tokens of one ContentLexer in three ways. readObject/parseObject
 * reads an object header, an optional dictionary and a body. readObjectOffsets and readTrailer
 * read cross-reference entries and the trailer dictionary. runContent either parses a CMap into
 * the font given by setFont or interprets page operators into a GraphicsState and its renderer.
 * All paths share the lexer, its stream, currentObject, resources, graphicsState and the operand
 * stack. beginPage must run before page content is interpreted, because interpretContent reads the
 * page's media box from the renderer. startContent must supply the sink before a stream body is
 * reached.
 */
package com.jallavan.pdf.content;

import com.jallavan.io.ByteArrayInputSource;
import com.jallavan.io.InputSource;
import com.jallavan.pdf.PdfTypes;
import com.jallavan.pdf.PdfObject;
import com.jallavan.pdf.ObjectRef;
import com.jallavan.pdf.Params;
import com.jallavan.pdf.ResourceScope;
import com.jallavan.pdf.ContentSink;
import com.jallavan.pdf.ObjectLocator;
import com.jallavan.pdf.CMapSource;
import com.jallavan.pdf.ColorSpace2;
import com.jallavan.pdf.PdfDocument;
import com.jallavan.pdf.StreamDecryptor;
import com.jallavan.pdf.GraphicsState;
import com.jallavan.pdf.BasePage;
import com.jallavan.pdf.font.CMap;
import com.jallavan.pdf.font.CMapRegistry;
import com.jallavan.pdf.font.CodeSpace;
import com.jallavan.pdf.layout.Region;
import com.jallavan.pdf.util.ExposedByteArrayOutputStream;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parses PDF objects, page content streams and CMaps from the tokens of a {@link ContentLexer}.
 */
public class ContentStreamProcessor {
	private static final Log LOG = LoggingRegistry.getLog(ContentStreamProcessor.class);
	/**
	 * Read once at class load; later changes to the log level do not switch debug messages here.
	 */
	private static final boolean debugEnabled = LOG.isDebugEnabled();
	/**
	 * Used as the dictionary of objects that have none, so every such object shares one map that
	 * cannot be changed.
	 */
	private static final Map emptyMap = Collections.unmodifiableMap(new HashMap());
	/**
	 * Used only in log messages.
	 */
	int pageNumber;
	private ContentLexer parser;
	/**
	 * Receives the raw bytes of each stream body in parseObjectContent; it is set by startContent
	 * and is null until then.
	 */
	ContentSink streamReader;
	public StreamCryptFilter stream;
	/**
	 * Replaced by each readObjectHeader, and swapped out and back by invokeXObject while a nested
	 * stream runs.
	 */
	PdfObject currentObject;
	/**
	 * Looked up by name for XObjects, fonts and color spaces; beginPage and invokeXObject replace
	 * it.
	 */
	ResourceScope resources;
	final PdfDocument document;
	GraphicsState graphicsState;
	/**
	 * Operators pop only the operands they need, and operators that take none leave the stack
	 * untouched, so unused values stay on it for later operators.
	 */
	Params operands;
	/**
	 * Holds the last array that interpretContent parsed; kind 82 hands it to the renderer, and it
	 * is never cleared afterwards.
	 */
	ArrayList pendingArray;
	private final String sourceName;
	/**
	 * Set false by each header read and true only after a body has been parsed and its end token
	 * checked.
	 */
	boolean objectReady;
	/**
	 * While non-null, runContent parses a CMap into this font instead of interpreting page
	 * content.
	 */
	private CMapSource font;
	/**
	 * Maps a token kind to the number of elements that token removes from the end of an array
	 * being parsed.
	 */
	private Map arityByKind;
	/**
	 * True while an XObject's stream is running, so interpretContent skips the media-box
	 * translation that the outer content has already applied.
	 */
	private boolean nestedContent;

	public ContentStreamProcessor(PdfDocument document, String sourceName) {
		operands = new Params();
		this.sourceName = sourceName;
		this.document = document;
		parser = new ContentLexer(sourceName);
		graphicsState = new GraphicsState(sourceName);
		stream = new StreamCryptFilter();
		arityByKind = new HashMap();
		// Only kind 73, the kind that runTextOperator passes to setCharSpacing, is registered; it
		// removes one element.
		arityByKind.put(new Integer(73), new Integer(1));
		return;
	}

	public ContentLexer getParser() {
		return parser;
	}

	public void setFont(CMapSource font) {
		this.font = font;
		return;
	}

	/**
	 * Clearing the field means the next runContent interprets page content instead of parsing a
	 * CMap again.
	 */
	public CMapSource takeFont() {
		CMapSource font = this.font;
		this.font = null;
		return font;
	}

	public void attachSink(StreamDecryptor decryptor) {
		// The decryptor goes to the lexer, not to this object's stream filter.
		parser.setDecryptor(decryptor);
		return;
	}

	private void setStream(StreamCryptFilter newStream) {
		stream = newStream;
		parser.setStream(stream);
		return;
	}

	private void setStreamSource(InputSource source) {
		// Unlike setStream, this wraps the source in a new filter, so the old filter can still be
		// restored afterwards.
		stream = new StreamCryptFilter(source);
		parser.setStream(stream);
		return;
	}

	public void startContent(InputSource source, ContentSink sink, boolean skipMode) {
		// The existing filter is reused with a new source, so any reference obtained earlier from
		// getStreamCryptFilter now reads the new source as well.
		stream.setSource(source);
		parser.setStream(stream);
		streamReader = sink;
		if (skipMode) {
			graphicsState.getPathRenderer().clearPending();
		} 
		return;
	}

	public void beginPage(BasePage page) {
		// Start page.
		pageNumber = page.getPageNumber();
		// A fresh state per page, so saved states, colors, pending paths and the renderer's matrix
		// do not carry over from the previous page.
		graphicsState = new GraphicsState(sourceName);
		graphicsState.getPathRenderer().setPage(page);
		resources = page.getResources().scope();
		return;
	}

	public void endPage(BasePage page) {
		graphicsState.getPathRenderer().finishPage();
		return;
	}

	/**
	 * Returns the comment line without its line end, for example "%abc\n" gives "%abc". The
	 * terminator, a line feed or carriage return, is consumed, and end of input also ends the
	 * line. A first byte other than 37 throws; at end of input the message shows read as -1.
	 */
	public static String readComment(InputStream stream) throws IOException {
		int read = stream.read();
		if (read != 37) {
			throw new IOException(new StringBuilder().append("Could not read comment; expected \'%\', was actually \'").append((char) read)
					.append("\' [")
					.append(read)
					.append(']')
					.toString());
		} 
		StringBuilder builder = new StringBuilder(256);
		builder.append((char) read);
		int next;
		while ((next = stream.read()) != 10 && next != 13 && next != -1) {
			builder.append((char) next);
		}
		return builder.toString();
	}

	/**
	 * After a mismatch, matching restarts at 1 only if the byte equals the first character. For
	 * "abc" over the input "aabc": a gives 1, a mismatches but equals chars[0] and so gives 1, b
	 * gives 2, c gives 3, and the sequence is found. End of input gives false quietly; other I/O
	 * errors are logged and also give false.
	 */
	public boolean seekSequence(char[] chars) {
		try {
			int matched = 0;
			int length = chars.length;
			while (matched < length) {
				int read = parser.readByte();
				if (chars[matched] == read) {
					matched++;
				} else {
					matched = chars[0] == read ? 1 : 0;
				} 
			}
			parser.skipBytes(length);
			return true;
		} catch (EOFException e) {
			return false;
		} catch (IOException e) {
			LOG.error(new StringBuilder().append("Error finding \'").append(new String(chars)).append('\'').toString(), e);
			return false;
		}
	}

	void saveGraphicsState() {
		graphicsState = graphicsState.save();
		return;
	}

	void restoreGraphicsState() {
		// A restore with nothing saved returns the same state, so an unbalanced operator leaves
		// the state as it was.
		graphicsState = graphicsState.restore();
		return;
	}

	/**
	 * Applies only a List of exactly six Numbers, concatenated in order a b c d e f. A null, a
	 * non-list value, a wrong length or any null or non-Number element skips the whole matrix, and
	 * nothing is partly applied.
	 */
	private void applyMatrix(Object matrixValue, String description) {
		if (matrixValue != null) {
			if (matrixValue instanceof List) {
				List list = (List) matrixValue;
				if (list.size() == 6) {
					for (int index = 0; index < 6; index += 1) {
						if (list.get(index) == null) {
							if (debugEnabled) {
								LOG.debug(new StringBuilder().append("Encountered null in matrix value at position [")
										.append(index)
										.append("] in ")
										.append(description)
										.append(", skipping matrix application (")
										.append(sourceName)
										.append(')')
										.toString());
							} 
							return;
						} 
						if (!(list.get(index) instanceof Number)) {
							if (debugEnabled) {
								LOG.debug(new StringBuilder().append("Encountered non-Number in matrix value [")
										.append(list.get(index).getClass().getName())
										.append("] in ")
										.append(description)
										.append(", skipping matrix application (")
										.append(sourceName)
										.append(')')
										.toString());
							} 
							return;
						} 
					}
					graphicsState.getPathRenderer()
							.concatMatrix(((Number) list.get(0)).floatValue(),
									((Number) list.get(1)).floatValue(),
									((Number) list.get(2)).floatValue(),
									((Number) list.get(3)).floatValue(),
									((Number) list.get(4)).floatValue(),
									((Number) list.get(5)).floatValue());
				} else if (debugEnabled) {
					LOG.debug(new StringBuilder().append("Encountered matrix array value for ")
							.append(description)
							.append(" with improper length ")
							.append(list.size())
							.append(" (")
							.append(sourceName)
							.append(')')
							.toString());
				} 				
			} else if (debugEnabled) {
				LOG.debug(new StringBuilder().append("Encountered non-array matrix value for ")
						.append(description)
						.append(": ")
						.append(matrixValue.getClass().getName())
						.append(" (")
						.append(sourceName)
						.append(')')
						.toString());
			} 
		} 
		return;
	}

	void invokeXObject(PdfObject xobject, String name) {
		Object content = xobject.getValue();
		if (content == null) {
			if (debugEnabled) {
				LOG.debug(new StringBuilder().append("Skipping XObject [")
						.append(name)
						.append("] referenced on page ")
						.append(pageNumber)
						.append(" in PDF obj [")
						.append(xobject.describe())
						.append("] has no content. (")
						.append(sourceName)
						.append(')')
						.toString());
			} 
		} else if (content instanceof byte[]) {
			// Saving first puts the matrix onto the copy's renderer, so the final restore, which
			// returns the parent and its renderer, drops it again.
			saveGraphicsState();
			applyMatrix(xobject.get("/Matrix"), new StringBuilder().append("XObject [")
					.append(xobject.describe())
					.append(']')
					.toString());
			// The lexer's stream, currentObject, resources and the nested flag are saved here and
			// put back after the run, so the caller resumes its own stream exactly where it left
			// off.
			StreamCryptFilter previousStream = parser.getStreamCryptFilter();
			setStreamSource(new ByteArrayInputSource((byte [ ]) (byte[]) content));
			PdfObject previousObject = currentObject;
			ResourceScope previousResources = resources;
			currentObject = xobject;
			resources = currentObject.scope();
			boolean previousNested = nestedContent;
			nestedContent = true;
			// runContentSafely catches every Throwable, so the restores below always run, even
			// when the nested stream fails.
			runContentSafely();
			nestedContent = previousNested;
			setStream(previousStream);
			currentObject = previousObject;
			resources = previousResources;
			restoreGraphicsState();
		} else if (debugEnabled) {
			LOG.debug(new StringBuilder().append("Skipping XObject [")
					.append(name)
					.append("] referenced on page ")
					.append(pageNumber)
					.append(" in PDF obj [")
					.append(xobject.describe())
					.append("] has non-stream content [")
					.append(content.getClass().getName())
					.append("] (")
					.append(sourceName)
					.append(')')
					.toString());
		} 
		return;
	}

	/**
	 * Up to four hex digits become one char, for example "41" gives char 0x41. Longer strings are
	 * split into groups of four, for example "00410042" gives 0x0041 and 0x0042, so their length
	 * must be a multiple of four.
	 */
	char[] hexToChars(int hexDigits, String hex) {
		if (hex.length() <= 4) {
			return new char[ ] { (char) (int) Long.parseLong(hex, 16) };
		} 
		char[] chars = new char[hex.length() / 4];
		int pos = 0;
		int length = hex.length();
		int out = 0;
		while (pos < length) {
			chars[out] = (char) (int) Long.parseLong(hex.substring(pos, pos + 4), 16);
			pos += 4;
			out++;
		}
		return chars;
	}

	public PdfObject readObject(ObjectRef ref, int flags, ExposedByteArrayOutputStream buffer) throws IOException {
		// Resets the lexer so the object header is read from the start of the current stream.
		parser.reset(0);
		return parseObject(ref, flags, buffer);
	}

	/**
	 * Bit flags combined with OR. Bit 1 parses the body; bit 2 also lets undamaged direct form
	 * objects parse their content.
	 */
	public static int FLAG_PARSE_BODY = 1;
	public static int FLAG_STREAM_ONLY = 2;

	/**
	 * Without FLAG_PARSE_BODY, only the header and the optional dictionary are read. With it, a
	 * valid document ends early in two cases: for a direct undamaged form, whose content is parsed
	 * only with FLAG_STREAM_ONLY, and for an indirect object whose /Type or /Subtype is in
	 * SKIPPED_TYPES. Early returns leave objectReady false. A non-null buffer turns on corpus
	 * mode: the sink gets the buffer, and stream bytes are written but not interpreted.
	 */
	private PdfObject parseObject(ObjectRef ref, int flags, ExposedByteArrayOutputStream buffer) throws IOException {
		boolean parseBody = (flags & FLAG_PARSE_BODY) != 0;
		boolean streamOnly = (flags & FLAG_STREAM_ONLY) != 0;
		boolean corpusMode = buffer != null;
		if (corpusMode) {
			streamReader.accept(buffer);
		}
		currentObject = readObjectHeader();
		Map map;
		switch (parser.peekKind()) {
			case 4: {
				map = parseDictionary();
				break;
			}
			default: {
				// A missing dictionary gives the shared unmodifiable empty map, so later code must
				// not add entries to it.
				map = emptyMap;
				break;
			}
		}
		currentObject.setDictionary(map);
		if (parseBody) {
			if (document.isValid()) {
				if (currentObject.isDirect()) {
					if (!currentObject.isDamaged() && currentObject.isForm()) {
						if (streamOnly) {
							parseObjectContent(corpusMode);
						} 
						return currentObject;
					} 
				} else {
					Object type = currentObject.get("/Type");
					Object subType = currentObject.get("/Subtype");
					if ((type != null && PdfTypes.SKIPPED_TYPES.contains(type)) || (subType != null && PdfTypes.SKIPPED_TYPES.contains(subType))) {
						if (debugEnabled) {
							LOG.debug(new StringBuilder().append("Skipping read of pdf content due to object type: ")
									.append(currentObject.get("/Type"))
									.toString());
						} 
						return currentObject;
					} 
				} 
			} 
			switch (parser.peekKind()) {
				case 2:
				case 5:
				case 7:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17: {
					parseObjectContent(corpusMode);
					break;
				}
				default: {
					break;
				}
			}
			// An optional closing token of kind 1 is consumed, so a missing one does not fail the
			// read.
			if (parser.peekKind() == 1) {
				parser.advance();
			} 
			objectReady = true;
		} 
		return currentObject;
	}

	private PdfObject readObjectHeader() throws IOException {
		// Two numbers then a kind-3 token; a token of any other kind makes expect or consume fail
		// before an object is created.
		int objectNumber = ((Number) parser.expect(2).value()).intValue();
		int generation = ((Number) parser.expect(2).value()).intValue();
		parser.consume(3);
		objectReady = false;
		return new PdfObject(objectNumber, generation);
	}

	/**
	 * Keys are kind-5 tokens. A null value drops the key, and a repeated key keeps its last value.
	 * On any other token the map gathered so far is returned, and that token is left unconsumed
	 * for the caller.
	 */
	private Map parseDictionary() throws IOException {
		HashMap map = new HashMap();
		parser.consume(4);
		do {
			do {
				switch (parser.peekKind()) {
					case 5: {
						String key = parser.expect(5).text;
						Object value = parseValue();
						if (value != null) {
							map.put(key, value);
						} 
						break;
					}
					case 6: {
						parser.consume(6);
						return map;
					}
					default: {
						if (debugEnabled) {
							LOG.debug(new StringBuilder().append("Dictionary not terminated properly, encountered token of kind ")
									.append(parser.peekKind())
									.append(" (")
									.append(sourceName)
									.append(')')
									.toString());
						} 
						return map;
					}
				}
			} while (true);
		} while (true);
	}

	/**
	 * An unknown kind is not consumed and gives a new empty map instead of an exception, so
	 * parseDictionary then stops at that same token.
	 */
	public final Object parseValue() throws IOException {
		switch (parser.peekKind()) {
			case 2:
			case 5:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17: {
				return parseSimpleValue();
			}
			case 4: {
				return parseDictionary();
			}
			default: {
				if (debugEnabled) {
					LOG.debug(new StringBuilder().append("Failed to find dictionary or value at head of data  (")
							.append(sourceName)
							.append(')')
							.toString());
				} 
				return new HashMap();
			}
		}
	}

	/**
	 * A stream body, kind 7, is first written to the sink with its object's description, and only
	 * then finished. interpretContent stops at kind 8 without consuming it, so that token is
	 * consumed here. Kinds other than plain values and streams throw.
	 */
	private void parseObjectContent(boolean corpusMode) throws IOException {
		switch (parser.peekKind()) {
			case 2:
			case 5:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17: {
				currentObject.setValue(parseSimpleValue());
				break;
			}
			case 7: {
				parser.advance();
				if (debugEnabled) {
					LOG.debug(new StringBuilder().append("Starting stream for PDFObj(")
							.append(currentObject.objectNumber())
							.append(',')
							.append(currentObject.generation())
							.append(").")
							.toString());
				} 
				// Text state in the renderer is reset before every stream body, whether or not the
				// content is interpreted.
				graphicsState.getPathRenderer().beginText();
				try {
					streamReader.write(currentObject.getStreamBytes(), currentObject.describe());
					parser.unread();
				} catch (IOException e) {
					String message = new StringBuilder().append("Could not unread data before start of stream data for ")
							.append(currentObject.describe())
							.append(" (")
							.append(sourceName)
							.append(')')
							.toString();
					LOG.error(message, e);
					throw e;
				}
				try {
					streamReader.finish();
				} catch (IOException e) {
					LOG.error(new StringBuilder().append("Could not initialize stream for pdf obj ")
							.append(currentObject.describe())
							.append(" (")
							.append(sourceName)
							.append(')')
							.toString(), e);
					throw e;
				}
				if (!corpusMode) {
					runContentSafely();
				} 
				if (parser.peekKind() == 8) {
					parser.advance();
				} 
				break;
			}
			default: {
				throw new IOException("content() production failed");
			}
		}
		return;
	}

	/**
	 * Each entry is two numbers and an optional kind 9 or 10. With no kind, the line is a section
	 * header and its first number becomes the next object number. Kind 9 only advances the number.
	 * Kind 10 records generation intValue at offset longValue. Example: header "5 2", then "120 0"
	 * kind 10 maps ref (5,0) to offset 120, a kind-9 entry skips 6, and the next kind-10 entry is
	 * object 7. An existing key is never overwritten, so the first offset recorded wins.
	 */
	public final void readObjectOffsets(Map map) throws IOException {
		int objectNumber = 0;
		long offset = 0;
		int count = 0;
		parser.reset(0);
		while (parser.peekKind() == 2) {
			long longValue = ((Number) parser.next().value()).longValue();
			int intValue = ((Number) parser.expect(2).value()).intValue();
			ContentLexer.Token entryType;
			switch (parser.peekKind()) {
				case 9:
				case 10: {
					entryType = parser.next();
					break;
				}
				default: {
					entryType = null;
					break;
				}
			}
			if (entryType == null) {
				// A section header: the first number is the starting object number
				objectNumber = (int) longValue;
			} else if (entryType.kind == 9) {
				objectNumber++;
			} else if (entryType.kind == 10) {
				ObjectRef ref = new ObjectRef(objectNumber++, intValue);
				if (!map.containsKey(ref)) {
					map.put(ref, new ObjectLocator(longValue));
				} 
			} 
		}
	}

	public void setSkipMode(boolean skip) {
		parser.setSkipMode(skip);
		return;
	}

	public final Map readTrailer() throws IOException {
		try {
			// Skip mode is on only while the trailer is read; finally turns it off even when
			// parsing throws.
			setSkipMode(true);
			parser.reset(0);
			parser.consume(11);
			return parseDictionary();
		} finally {
			setSkipMode(false);
		}
	}

	private ObjectRef parseReference() throws IOException {
		try {
			return new ObjectRef(((Number) parser.expect(2).value()).intValue(), 
					((Number) parser.expect(2).value()).intValue());
		} finally {
			// The closing token is consumed in finally, so the lexer moves past it even when a
			// number is missing.
			parser.consume(12);
		}
	}

	/**
	 * Fixed kinds are checked first, then isReferenceAhead, so a number that starts a reference
	 * becomes an ObjectRef rather than a plain number. Kind 16 gives null, which parseDictionary
	 * drops.
	 */
	public Object parseSimpleValue() throws IOException {
		switch (parser.peekKind()) {
			case 5: {
				return parser.expect(5).text;
			}
			case 13: {
				return parser.expect(13).value();
			}
			case 14: {
				parser.advance();
				return Boolean.TRUE;
			}
			case 15: {
				parser.advance();
				return Boolean.FALSE;
			}
			case 16: {
				parser.advance();
				return null;
			}
			case 17: {
				return parseArray();
			}
			default: {
				if (parser.isReferenceAhead()) {
					return parseReference();
				} 
				switch (parser.peekKind()) {
					case 2: {
						return parser.expect(2).value();
					}
					default: {
						throw new IOException("Current production failed");
					}
				}
			}
		}
	}

	private ArrayList parseArray() throws IOException {
		return parseArrayBody(false);
	}

	/**
	 * An Error rather than an IOException, so it passes back through the recursive array calls
	 * without being declared; it carries the elements gathered so far at each level.
	 */
	private final static class ArrayUnwindError extends Error {
		public final ArrayList elements;

		public ArrayUnwindError(ArrayList elements) {
			this.elements = elements;
		}
	}

	/**
	 * Recursive, for example [1, [2, [3]], 4] gives [1, 2, 3, 4].
	 */
	private static ArrayList flatten(List list) {
		ArrayList result = new ArrayList(list.size());
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Object item = it.next();
			if (item instanceof List) {
				result.addAll(flatten((List) item));
				continue;
			} 
			result.add(item);
		}
		return result;
	}

	/**
	 * Elements collect until a kind-18 token closes the array. An operator in arityByKind removes
	 * up to its arity from the tail: [1 2, kind 73, 3] gives [1, 3]. A kind-82 token with value 1
	 * ends every open level: for [a [b [c, the innermost throws [c], the middle prepends its own
	 * elements to give [b, c], and the top level appends these to get [a, b, c]. Any other kind
	 * throws.
	 */
	private ArrayList parseArrayBody(boolean nested) throws IOException {
		ArrayList list = new ArrayList<>();
		parser.consume(17);
		int finished = 0;
		do {
			do {
				int kind = parser.peekKind();
				switch (kind) {
					case 2:
					case 4:
					case 5:
					case 13:
					case 14:
					case 15:
					case 16: {
						list.add(parseValue());
						break;
					}
					case 17: {
						try {
							list.add(parseArrayBody(true));
						} catch (ArrayUnwindError unwind) {
							if (nested) {
								unwind.elements.addAll(0, list);
								throw unwind;
							} 
							list.addAll(unwind.elements);
							finished = 1;
						}
						break;
					}
					case 18: {
						parser.advance();
						finished = 1;
						break;
					}
					default: {
						if (arityByKind.containsKey(new Integer(kind))) {
							// An operator inside the array consumes its operands
							int arity = Math.min((Integer) arityByKind.get(new Integer(kind)), list.size());
							int index = list.size() - 1;
							for (int removed = 0; removed < arity; removed += 1) {
								list.remove(index);
								index += -1;
							}
							parser.advance();
						} else if (kind == 82 && parser.peekValue() == 1) {
							// An unterminated array ended by a text operator: unwind all nesting levels
							parser.advance();
							if (nested) {
								throw new ArrayUnwindError(list);
							} 
							// Only this direct top-level ending flattens; the unwound path above
							// appends the elements without flattening.
							return flatten(list);
						} else {
							throw new IOException(new StringBuilder().append("Array not properly terminated; encountered token of kind ")
									.append(parser.peekKind())
									.append(" (")
									.append(sourceName)
									.append(')')
									.toString());
						} 
						break;
					}
				}
			} while (finished == 0);
			return list;
		} while (true);
	}

	/**
	 * setFont must have been called, because every operator here writes to the font. Values are
	 * pushed onto a local stack until an operator consumes them. Kind 103 stores a key and value
	 * pair as a font property. Kind 21 reads /WMode, /CMapName, /Registry, /Ordering and
	 * /Supplement from those properties, so definitions must come before it. The other operators
	 * read runs of hex-string entries up to their end token. The loop ends at the first token that
	 * cannot start another item, which must be kind 31.
	 */
	public final void parseCMap() throws IOException {
		Params stack = new Params();
		ContentLexer.Token numberToken = null;
		parser.reset(2);
		if (parser.peekKind() == 0) {
			parser.consume(0);
		} 
		while (parser.peekKind() == 2) {
			parser.consume(2);
		}
		if (parser.peekKind() == 19) {
			parser.consume(19);
		} 
		do {
			l2: switch (parser.peekKind()) {
				case 2: {
					stack.push(parser.expect(2).value());
					break;
				}
				case 5: {
					stack.push(parser.expect(5).text);
					break;
				}
				case 13: {
					stack.push(parser.expect(13).text);
					break;
				}
				case 20: {
					parser.expect(20);
					// The base name is popped as a string; if none is found, a warning is logged
					// and the CMap keeps no base.
					CMap base = CMapRegistry.findEncoding(stack.popString(), false);
					if (base != null) {
						font.cmap().setBase(base);
					} else {
						LOG.warn(new StringBuilder().append("Could not find base encoding for cmap for font ")
								.append(font.getName())
								.append(" (")
								.append(sourceName)
								.append(')')
								.toString());
					} 
					break;
				}
				case 21: {
					parser.advance();
					String cmapName;
					String registry;
					String ordering;
					Number supplement;
					Object wMode = font.getProperty("/WMode");
					if (wMode != null) {
						font.cmap().setVertical(((Number) wMode).intValue() == 1);
					} 
					// substring(1) drops the leading slash that names keep.
					cmapName = String.valueOf(font.getProperty("/CMapName")).substring(1);
					registry = (String) font.getProperty("/Registry");
					ordering = (String) font.getProperty("/Ordering");
					supplement = (Number) font.getProperty("/Supplement");
					// A base CMap is taken from the registry only when the CMap's own name differs
					// from the one built from registry, ordering and supplement.
					if (!cmapName.equals(CMapRegistry.cmapName(registry, ordering, supplement))) {
						font.cmap().setBase(CMapRegistry.lookup(registry, ordering, supplement));
					} 
					// At least one low/high pair is read; pairs continue while hex strings follow,
					// and then kind 22 must close the block.
					do {
						String low = readStringToken();
						String high = readStringToken();
						font.cmap().addCodeSpace(low, high);
						switch (parser.peekKind()) {
							case 32: {
								continue;
							}
							default: {
								parser.consume(22);
								break l2;
							}
						}
					} while (true);
				}
				case 23:
				case 24: {
					int cidMode;
					switch (parser.peekKind()) {
						case 23: {
							parser.advance();
							cidMode = 0;
							break;
						}
						case 24: {
							parser.advance();
							cidMode = 1;
							break;
						}
						default: {
							throw new IOException("Current production failed");
						}
					}
					String source;
					do {
						switch (parser.peekKind()) {
							case 32: {
								source = readStringToken();
								String target = null;
								switch (parser.peekKind()) {
									case 2: {
										numberToken = parser.expect(2);
										break;
									}
									case 32: {
										target = readStringToken();
										break;
									}
									default: {
										throw new IOException("Current production failed");
									}
								}
								int cid;
								CodeSpace codeSpace;
								if (cidMode != 0) {
									// numberToken outlives each entry, so a target given as a
									// number uses the token just read, while a hex target is
									// parsed base 16.
									cid = target == null ? ((Number) numberToken.value()).intValue() : (int) Long.parseLong(target, 16);
									font.mapCode((int) Long.parseLong(source, 16), cid);
								} else {
									codeSpace = font.cmap().findCodeSpace(source);
									int code = Integer.parseInt(source, 16);
									if (codeSpace != null && codeSpace.matches(source)) {
										char[] chars = hexToChars(codeSpace.byteLength() * 2, target);
										font.mapCode(code, chars);
									} else {
										// An unknown codespace is added from the source alone. The
										// mapping is stored only when the first char differs,
										// ignoring case, from the source code, so source 41 with
										// target 0041 adds no mapping.
										char[] chars = hexToChars(font.cmap().addCodeSpace(source, source).byteLength() * 2, target);
										if (Character.toLowerCase(chars[0]) != Character.toLowerCase((char) code)) {
											if (debugEnabled) {
												LOG.debug(new StringBuilder().append("No matching codespace found for source char code ")
														.append(source)
														.append(" for ")
														.append("cmap ")
														.append(font.getName())
														.append("; adding ad hoc codespace to ensure output (")
														.append(sourceName)
														.append(')')
														.toString());
											} 
											font.mapCode((int) Long.parseLong(source, 16), chars);
										} 
									} 
								} 
								break;
							}
							default: {
								switch (parser.peekKind()) {
									case 25: {
										parser.advance();
										break;
									}
									case 26: {
										parser.advance();
										break;
									}
									default: {
										throw new IOException("Current production failed");
									}
								}
								break l2;
							}
						}
					} while (true);
				}
				case 27:
				case 28: {
					int cidMode;
					switch (parser.peekKind()) {
						case 27: {
							parser.advance();
							cidMode = 0;
							break;
						}
						case 28: {
							parser.advance();
							cidMode = 1;
							break;
						}
						default: {
							throw new IOException("Current production failed");
						}
					}
					// destination is kept across entries and is reset only by an entry that
					// supplies a number or a short hex target.
					int destination = 0;
					String target;
					do {
						switch (parser.peekKind()) {
							case 32: {
								target = null;
								ArrayList targets = null;
								String source = readStringToken();
								String sourceEnd = readStringToken();
								switch (parser.peekKind()) {
									case 2: {
										numberToken = parser.expect(2);
										break;
									}
									case 17: {
										parser.expect(17);
										targets = new ArrayList();
										while (parser.peekKind() != 18) {
											if (parser.peekKind() == 32) {
												String token = readStringToken();
												targets.add(token);
											} else {
												LOG.debug(new StringBuilder().append("Non-code token encountered: ")
														.append(parser.peekKind())
														.append(" (")
														.append(sourceName)
														.append(")")
														.toString());
												parser.advance();
											} 
										}
										parser.expect(18);
										break;
									}
									case 32: {
										target = readStringToken();
										break;
									}
									default: {
										throw new IOException(new StringBuilder().append("Current production failed: ")
												.append(parser.peekKind())
												.toString());
									}
								}
								CodeSpace codeSpace = font.cmap().findCodeSpace(source);
								int code = (int) Long.parseLong(source, 16);
								int lastCode = (int) Long.parseLong(sourceEnd, 16);
								if (target == null && targets == null) {
									destination = ((Number) numberToken.value()).intValue();
								} else if (target != null) {
									if (codeSpace == null) {
										if (debugEnabled) {
											LOG.debug(new StringBuilder().append("No matching codespace found for source char code ")
													.append(source)
													.append(" for cmap [")
													.append(font.getName())
													.append("] (")
													.append(sourceName)
													.append(')')
													.toString());
										} 										
										// Leaves only this entry's switch; the loop goes on with
										// the next entry.
										break;
									} else {
										// A target of more than four digits maps only the first
										// code of the range to the whole char sequence, and the
										// rest of the range is left unmapped.
										if (target.length() > 4) {
											char[] chars = hexToChars(codeSpace.byteLength() * 2, target);
											font.mapCode(code, chars);
											if (debugEnabled && code != lastCode) {
												LOG.debug(new StringBuilder().append("Long character sequence found in range section of cmap for cmap [")
														.append(font.getName())
														.append("] (")
														.append(sourceName)
														.append(')')
														.toString());
											} 
											break;
										} else {
											destination = Integer.parseInt(target, 16);
										} 
									} 
								} 
								if (cidMode != 0) {
									// Consecutive codes get consecutive CIDs: 10 to 12 with
									// destination 100 maps 0x10 to 100, 0x11 to 101 and 0x12 to
									// 102. Breaking at lastCode before incrementing keeps the loop
									// finite even when lastCode is the largest int.
									while (code <= lastCode) {
										font.mapCode(code, destination);
										if (code == lastCode) {
											break;
										} 
										code += 1;
										destination++;
									}
								} else if (targets != null) {
									if (codeSpace == null) {
										if (debugEnabled) {
											LOG.debug(new StringBuilder().append("No matching codespace found for source char code ")
													.append(source)
													.append(" for cmap [")
													.append(font.getName())
													.append("] (")
													.append(sourceName)
													.append(')')
													.toString());
										} 										
									} else {
										// Extra array entries are ignored, and a short array
										// leaves the rest of the range unmapped.
										int count = Math.min(targets.size(), lastCode - code + 1);
										for (int index = 0; index < count; index += 1) {
											String entry = (String) targets.get(index);
											if (entry.length() <= 4) {
												font.mapCode(code + index, new char[ ] {(char) Integer.parseInt(entry, 16)});
											} else {
												char[] chars = hexToChars(codeSpace.byteLength() * 2, entry);
												font.mapCode(code + index, chars);
											}
										}
									} 
								} else if (code != destination) {
									while (code <= lastCode) {
										if (destination >= 32) {
											font.mapCode(code, new char[ ] {(char) destination});
										} 										
										if (code == lastCode) {
											break;
										} 
										code += 1;
										destination += 1;
									}
								} 
								break;
							}
							default: {
								switch (parser.peekKind()) {
									case 29: {
										parser.advance();
										break;
									}
									case 30: {
										parser.advance();
										break;
									}
									default: {
										throw new IOException("Current production failed");
									}
								}
								break l2;
							}
						}
					} while (true);
				}
				case 103: {
					parser.expect(103);
					// With fewer than two values nothing is popped. A key is kept only if it is a
					// string starting with character 47, the slash of a name; otherwise both
					// values are dropped.
					if (stack.size() > 1) {
						Object value = stack.pop();
						Object key = stack.pop();
						if (key instanceof String && ((String) key).charAt(0) == 47) {
							font.setProperty((String) key, value);
						} 
					} 
					break;
				}
				default: {
					throw new IOException("Current production failed");
				}
			}
			switch (parser.peekKind()) {
				case 2:
				case 5:
				case 13:
				case 20:
				case 21:
				case 23:
				case 24:
				case 27:
				case 28:
				case 103: {
					continue;
				}
				default: {
					parser.expect(31);
					return;
				}
			}
		} while (true);
	}

	final String readStringToken() throws IOException {
		// Kind-32 tokens carry hex digits, which the callers above parse base 16.
		return parser.expect(32).text;
	}

	final void interpretContent() throws IOException {
		// For the outermost content, translating by the media box's lower-left corner makes page
		// coordinates start at zero.
		if (!nestedContent) {
			Region region = graphicsState.getPathRenderer().page.getMediaBox();
			graphicsState.getPathRenderer().concatMatrix(1.0f, 0.0f, 0.0f, 1.0f, -region.lx(), -region.by());
		} 
		do {
			switch (parser.peekKind()) {
				// Kinds 0 and 8 end the stream without being consumed, so the caller sees the same
				// token.
				case 0:
				case 8: {
					return;
				}
				case 2:
				case 5:
				case 13: {
					operands.push(parser.next().value());
					break;
				}
				case 4: {
					operands.push(parseDictionary());
					break;
				}
				case 17: {
					// Arrays go to pendingArray instead of the operand stack, so only kind 82 sees
					// them.
					pendingArray = parseArray();
					break;
				}
				case 33: {
					parser.advance();
					saveGraphicsState();
					break;
				}
				case 34: {
					parser.advance();
					restoreGraphicsState();
					break;
				}
				case 35: {
					parser.advance();
					break;
				}
				case 36: {
					parser.advance();
					break;
				}
				case 37: {
					parser.advance();
					// Flushing first turns a lone pending line from the previous subpath into a
					// finished segment before the current point moves.
					graphicsState.flushPending();
					if (operands.size() >= 2) {
						try {
							// Operands pop in reverse: the last one pushed is y.
							float y = operands.popFloat();
							float x = operands.popFloat();
							graphicsState.setCurrentPoint(x, y);
						} catch (IllegalStateException e) {
							LOG.error("Type error while processing <NEW_SUBPATH>, skipping", e);
						} 
					} else {
						if (debugEnabled) {
							LOG.debug(new StringBuilder().append("Too few graphics state parameters defined for new-subpath operand [")
									.append(operands.size())
									.append("] (")
									.append(sourceName)
									.append(')')
									.toString());
						} 
					} 
					break;
				}
				case 38: {
					parser.advance();
					if (operands.size() >= 6) {
						try {
							float y3 = operands.popFloat();
							float x3 = operands.popFloat();
							float y2 = operands.popFloat();
							float x2 = operands.popFloat();
							float y1 = operands.popFloat();
							float x1 = operands.popFloat();
							graphicsState.cubicTo(x1, y1, x2, y2, x3, y3);
						} catch (IllegalStateException e) {
							LOG.error("Type error while processing <BEZIER_C>, skipping", e);
						} 
					} else {
						if (debugEnabled) {
							LOG.debug(new StringBuilder().append("Too few graphics state parameters defined for c-type bezier operand [")
									.append(operands.size())
									.append("] (")
									.append(sourceName)
									.append(')')
									.toString());
						} 
					} 
					break;
				}
				case 39: {
					parser.advance();
					if (operands.size() >= 4) {
						try {
							float y3 = operands.popFloat();
							float x3 = operands.popFloat();
							float y2 = operands.popFloat();
							float x2 = operands.popFloat();
							// quadTo passes both points through the renderer's ascent and descent
							// offsets before keeping the end point.
							graphicsState.quadTo(x2, y2, x3, y3);
						} catch (IllegalStateException e) {
							LOG.error("Type error while processing <BEZIER_V>, skipping", e);
						} 
					} else {
						if (debugEnabled) {
							LOG.debug(new StringBuilder().append("Too few graphics state parameters defined for v-type bezier operand [")
									.append(operands.size())
									.append("] (")
									.append(sourceName)
									.append(')')
									.toString());
						} 
					} 
					break;
				}
				case 40: {
					parser.consume(40);
					if (operands.size() >= 4) {
						try {
							float y3 = operands.popFloat();
							float x3 = operands.popFloat();
							float y1 = operands.popFloat();
							float x1 = operands.popFloat();
							graphicsState.smoothQuadTo(x1, y1, x3, y3);
						} catch (IllegalStateException e) {
							LOG.error("Type error while processing <BEZIER_Y>, skipping", e);
						} 
					} else {
						if (debugEnabled) {
							LOG.debug(new StringBuilder().append("Too few graphics state parameters defined for y-type bezier operand [")
									.append(operands.size())
									.append("] (")
									.append(sourceName)
									.append(')')
									.toString());
						} 
					} 
					break;
				}
				case 41: {
					parser.advance();
					if (operands.size() >= 2) {
						try {
							float y = operands.popFloat();
							float x = operands.popFloat();
							graphicsState.lineTo(x, y);
						} catch (IllegalStateException e) {
							LOG.error("Type error while processing <LINE>, skipping", e);
						} 
					} else if (debugEnabled) {
						LOG.debug(new StringBuilder().append("Not enough graphics state parameters defined for line operand (")
								.append(sourceName)
								.append(')')
								.toString());
					} 
					break;
				}
				case 42: {
					parser.advance();
					if (operands.size() >= 4) {
						try {
							float height = operands.popFloat();
							float width = operands.popFloat();
							float y = operands.popFloat();
							float x = operands.popFloat();
							// Normalize negative extents so the rectangle runs from its lower-left corner
							if (width < 0.0f) {
								width = -width;
								x -= width;
							} 
							if (height < 0.0f) {
								height = -height;
								y -= height;
							} 
							graphicsState.appendRect(x, y, x + width, y + height);
						} catch (IllegalStateException e) {
							LOG.error("Type error while processing <RE>, skipping", e);
						} 
					} else {
						if (debugEnabled) {
							LOG.debug(new StringBuilder().append("Invalid number of graphics state parameters going into \'re\' operand (")
									.append(sourceName)
									.append("): ")
									.append(operands)
									.toString());
						} 
					} 
					break;
				}
				case 43: {
					parser.advance();
					graphicsState.stroke();
					break;
				}
				case 44: {
					parser.advance();
					graphicsState.flushPending();
					graphicsState.stroke();
					break;
				}
				case 45: {
					parser.advance();
					// Drops the pending path without painting it.
					graphicsState.clearPending();
					break;
				}
				case 46: {
					parser.advance();
					graphicsState.flushPending();
					break;
				}
				case 47: {
					parser.advance();
					// The renderer receives the whole operand stack and pops what it needs.
					graphicsState.getPathRenderer().setDash(operands);
					break;
				}
				case 48: {
					parser.advance();
					try {
						// The name is popped before the lookup. Forms go to GraphicsState.render,
						// and any other XObject is run by invokeXObject, which interprets it only
						// if its value is a byte array. An unknown name logs a warning and the
						// page goes on.
						String name = operands.popString();
						PdfObject xobject = resources.xobject(name);
						if (xobject != null) {
							if (xobject.isForm()) {
								graphicsState.render(xobject, document);
							} else {
								invokeXObject(xobject, name);
							} 
						} else {
							LOG.warn(new StringBuilder().append("XObject [")
									.append(name)
									.append("] referenced on page ")
									.append(pageNumber)
									.append(" in PDF obj [")
									.append(currentObject.describe())
									.append("] is undefined. (")
									.append(sourceName)
									.append(')')
									.toString());
						} 
					} catch (IllegalStateException e) {
						LOG.error("Type error while processing <XOBJECT_DO>, skipping", e);
					} catch (IOException e) {
						LOG.error("Type error while processing <XOBJECT_DO>, skipping", e);
					} 
					break;
				}
				case 49:
				case 50:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71: {
					// These operators are consumed without effect, and their operands stay on the
					// stack.
					parser.advance();
					break;
				}
				case 51: {
					parser.advance();
					if (operands.size() >= 1) {
						try {
							float width = operands.popFloat();
							// The width is stored on the state; only segments created by later
							// lineTo calls take it.
							graphicsState.setLineWidth(width);
						} catch (IllegalStateException e) {
							LOG.error("Type error while processing <LINE_WIDTH>, skipping", e);
						} 
					} 
					break;
				}
				case 72:
				case 73:
				case 74:
				case 75:
				case 76:
				case 77:
				case 78:
				case 79:
				case 80:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 86:
				case 101: {
					runTextOperator();
					break;
				}
				case 87:
				case 88:
				case 89:
				case 90:
				case 91:
				case 92:
				case 93:
				case 94:
				case 95:
				case 96:
				case 97:
				case 98: {
					runColorOperator();
					break;
				}
				case 99: {
					parser.advance();
					graphicsState.flushPending();
					// Pending segments are flushed first, so a lone line is painted from the list
					// like the others.
					graphicsState.fillAndStroke();
					break;
				}
				case 100: {
					parser.advance();
					graphicsState.fill();
					break;
				}
				default: {
					// An unknown kind throws; runContentSafely catches it, and the rest of the
					// stream is not read.
					throw new IOException(new StringBuilder().append("Current production failed (")
							.append(sourceName)
							.append(")")
							.toString());
				}
			}
		} while (true);
	}

	private void runTextOperator() throws IOException {
		// Most of these pass the whole operand stack to the renderer, which decides how many
		// operands to pop.
		switch (parser.peekKind()) {
			case 72: {
				parser.advance();
				graphicsState.getPathRenderer().beginText();
				break;
			}
			case 73: {
				parser.advance();
				graphicsState.getPathRenderer().setCharSpacing(operands);
				break;
			}
			case 74: {
				parser.advance();
				graphicsState.getPathRenderer().setWordSpacing(operands);
				break;
			}
			case 75: {
				parser.advance();
				graphicsState.getPathRenderer().setHorizontalScale(operands);
				break;
			}
			case 76: {
				parser.advance();
				graphicsState.getPathRenderer().setLeading(operands);
				break;
			}
			case 77: {
				parser.advance();
				try {
					// Needs more than one operand: the size is popped first, then the font name,
					// which is looked up in resources.
					if (operands.size() > 1) {
						float size = operands.popFloat();
						String fontName = operands.popString();
						graphicsState.getPathRenderer().setFont(resources.font(fontName), size, fontName);
					} else {
						if (debugEnabled) {
							LOG.debug(new StringBuilder().append("Font setting operator encountered with insufficient parameters: ")
									.append(operands)
									.toString());
						} 
					} 
				} catch (IllegalStateException e) {
					LOG.error("Type error while processing <FONT_CHANGE>, skipping", e);
				} 
				break;
			}
			case 78: {
				parser.advance();
				graphicsState.getPathRenderer().showText(operands);
				break;
			}
			case 79: {
				parser.advance();
				graphicsState.getPathRenderer().endText();
				break;
			}
			case 80: {
				parser.advance();
				graphicsState.getPathRenderer().setRise(operands);
				break;
			}
			case 81: {
				parser.advance();
				graphicsState.getPathRenderer().setTextMatrix(operands);
				break;
			}
			case 82: {
				parser.advance();
				// Passes the last parsed array, which is null if none has been parsed yet.
				graphicsState.getPathRenderer().setTextArray(pendingArray);
				break;
			}
			case 83: {
				parser.advance();
				graphicsState.getPathRenderer().showTextSpaced(operands);
				break;
			}
			case 84: {
				parser.advance();
				graphicsState.getPathRenderer().showLine(operands);
				break;
			}
			case 85: {
				parser.advance();
				graphicsState.getPathRenderer().showLineSpaced(operands);
				break;
			}
			case 86: {
				parser.advance();
				break;
			}
			case 101: {
				parser.advance();
				int renderMode = operands.popInt();
				graphicsState.getPathRenderer().setRenderMode(renderMode);
				break;
			}
			default: {
				throw new IOException("Current production failed");
			}
		}
	}

	/**
	 * The second kind of each pair consumes its token and selects 1, the stroke side, in
	 * GraphicsState; the first selects 0, fill.
	 */
	final void runColorOperator() throws IOException {
		switch (parser.peekKind()) {
			case 87:
			case 88: {
				int stroking = parser.next().kind == 88 ? 1 : 0;
				try {
					String name = operands.popString();
					ColorSpace2 colorSpace = resources.colorSpace(name);
					// GraphicsState resets that side's color to black when its space changes. An
					// unknown name leaves both space and color as they were.
					if (colorSpace != null) {
						graphicsState.setColorSpace(colorSpace, stroking);
					} else {
						if (debugEnabled) {
							LOG.debug(new StringBuilder().append("No colorspace available for name ").append(name).toString());
						} 
					} 
				} catch (IllegalStateException e) {
					LOG.error("Type error while setting nonstroking color space, skipping", e);
				} 
				break;
			}
			case 89:
			case 90: {
				int stroking = parser.next().kind == 90 ? 1 : 0;
				// The current space decides how many operands are popped. Gray pops one, RGB three
				// and CMYK four, each in reverse order. A pattern pops its name and paints black.
				// Any other space pops nothing and leaves the color unchanged.
				String spaceName = graphicsState.getColorSpace(stroking).name();
				if (spaceName != null) {
					try {
						if (spaceName.equals("/DeviceGray")) {
							float gray = operands.popFloat();
							graphicsState.setGray(gray, stroking);
						} else if (spaceName.equals("/DeviceRGB")) {
							float blue = operands.popFloat();
							float green = operands.popFloat();
							float red = operands.popFloat();
							graphicsState.setRgb(red, green, blue, stroking);
						} else if (spaceName.equals("/DeviceCMYK")) {
							float black = operands.popFloat();
							float yellow = operands.popFloat();
							float magenta = operands.popFloat();
							float cyan = operands.popFloat();
							graphicsState.setCmyk(cyan, magenta, yellow, black, stroking);
						} else if (spaceName.equals("/Pattern")) {
							operands.popString();
							graphicsState.setColor(GraphicsState.BLACK, stroking);
						} 
					} catch (IllegalStateException e) {
						LOG.warn("Type error while processing <SET_COLOR>, skipping", e);
					} 
				} 
				break;
			}
			case 91:
			case 92: {
				int stroking = parser.next().kind == 92 ? 1 : 0;
				String spaceName = graphicsState.getColorSpace(stroking).name();
				if (spaceName != null) {
					try {
						if (spaceName.equals("/DeviceGray")) {
							float gray = operands.popFloat();
							graphicsState.setGray(gray, stroking);
						} else if (spaceName.equals("/DeviceRGB")) {
							float blue = operands.popFloat();
							float green = operands.popFloat();
							float red = operands.popFloat();
							graphicsState.setRgb(red, green, blue, stroking);
						} else if (spaceName.equals("/DeviceCMYK")) {
							float black = operands.popFloat();
							float yellow = operands.popFloat();
							float magenta = operands.popFloat();
							float cyan = operands.popFloat();
							graphicsState.setCmyk(cyan, magenta, yellow, black, stroking);
						} else if (spaceName.equals("/Pattern")) {
							operands.popString();
							graphicsState.setColor(GraphicsState.BLACK, stroking);
						} 
					} catch (IllegalStateException e) {
						LOG.warn("Type error while processing <SET_COLOR>, skipping", e);
					} 
				} 
				break;
			}
			case 93:
			case 94: {
				int stroking = parser.next().kind == 94 ? 1 : 0;
				// The space is set before the operand is popped, so if the pop fails the color
				// stays black in the gray space.
				graphicsState.setColorSpace(ColorSpace2.GRAY, stroking);
				try {
					float gray = operands.popFloat();
					graphicsState.setGray(gray, stroking);
				} catch (IllegalStateException e) {
					LOG.error("Type error while processing <SET_GRAY>, skipping", e);
				} 
				break;
			}
			case 95:
			case 96: {
				ContentLexer.Token token;
				switch (parser.peekKind()) {
					case 95: {
						token = parser.expect(95);
						break;
					}
					case 96: {
						token = parser.expect(96);
						break;
					}
					default: {
						throw new IOException("Current production failed");
					}
				}
				int stroking = token.kind == 96 ? 1 : 0;
				// As with gray, the space and its black reset come first, and the color changes
				// only if all three values pop.
				graphicsState.setColorSpace(ColorSpace2.RGB, stroking);
				try {
					float blue = operands.popFloat();
					float green = operands.popFloat();
					float red = operands.popFloat();
					graphicsState.setRgb(red, green, blue, stroking);
				} catch (IllegalStateException e) {
					LOG.error("Type error while processing <SET_RGB>, skipping", e);
				} 
				break;
			}
			case 97:
			case 98: {
				ContentLexer.Token token;
				switch (parser.peekKind()) {
					case 97: {
						token = parser.expect(97);
						break;
					}
					case 98: {
						token = parser.expect(98);
						break;
					}
					default: {
						throw new IOException("Current production failed");
					}
				}
				int stroking = token.kind == 98 ? 1 : 0;
				// The four values pop in reverse, black first, so they reach setCmyk in cyan,
				// magenta, yellow, black order.
				graphicsState.setColorSpace(ColorSpace2.CMYK, stroking);
				try {
					float black = operands.popFloat();
					float yellow = operands.popFloat();
					float magenta = operands.popFloat();
					float cyan = operands.popFloat();
					graphicsState.setCmyk(cyan, magenta, yellow, black, stroking);
				} catch (IllegalStateException e) {
					LOG.error("Type error while processing <SET_CMYK>, skipping", e);
				} 
				break;
			}
			default: {
				throw new IOException("Current production failed");
			}
		}
		return;
	}

	final void runContent() throws IOException {
		// takeFont clears font, so a run after it interprets page content again.
		if (font != null) {
			parseCMap();
		} else {
			interpretContent();
		} 
		return;
	}

	/**
	 * Catches every Throwable, including ArrayUnwindError and runtime errors, so a bad stream only
	 * ends its own parse. currentObject must be set, because the message reads its numbers. With
	 * debug on, the message leaves out the error text and is logged at debug level; otherwise the
	 * error text is included and it is logged as a warning, in both cases together with the error
	 * itself.
	 */
	void runContentSafely() {
		try {
			runContent();
		} catch (Throwable error) {
			String message = new StringBuilder().append("Could not parse content stream of object ")
					.append(currentObject.objectNumber())
					.append(',')
					.append(currentObject.generation())
					.append(debugEnabled ? 
							"" : new StringBuilder().append(" due to exception {")
							.append(error)
							.append('}')
							.toString())
					.append(" (")
					.append(sourceName)
					.append(')')
					.toString();
			if (debugEnabled) {
				LOG.debug(message, error);
			} else {
				LOG.warn(message, error);
			} 
		}
	}
}
