/*
 * Splits PDF bytes read from a ByteStream into tokens (keywords, names, literal and hex strings,
 * numbers) and hands them to a parser with one token of lookahead. The lexical state set by
 * setState picks which readers are tried: default object syntax, content streams, cmaps or cmap
 * character codes. When a reader's first bytes don't match, it backs the stream up so the next
 * reader sees the same bytes. In default state, strings are decrypted with the key from
 * setDecryptKey and decoded as UTF-16BE when they start with a byte order mark. Tokens come from
 * an internal pool and go back to it as the parser moves past them; setCharStream must be called
 * before any read.
 */
package com.jallavan.pdf.parser;

import com.jallavan.io.BackupInputStream;
import com.jallavan.pdf.ASCIIHexInputStream;
import com.jallavan.pdf.CryptFilter;
import com.jallavan.pdf.RC4Engine;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public class Tokenizer {
	private static final Log log;
	private static final boolean debugEnabled;
	/**
	 * Shared token of kind 0, returned whenever reading fails or the input ends; the pool never
	 * accepts it back.
	 */
	private static final Tokenizer.PDFToken nullToken;
	public static final int STATE_DEFAULT = 0;
	public static final int STATE_STREAM = 1;
	public static final int STATE_CMAP = 2;
	public static final int STATE_CMAP_CHARS = 3;
	private ByteStream charStream;
	private final String sourceName;
	private RC4Engine rc4Engine;
	/**
	 * At most one of rc4Key and aesKey is non-null; setDecryptKey sets both together.
	 */
	private byte[] rc4Key;
	private CryptFilter aesKey;
	/**
	 * Holds one of the STATE_ constants; it chooses the reader in readToken and decides whether
	 * strings are decrypted.
	 */
	private int lexicalState = 0;
	/**
	 * Head of a chain of tokens that have been read but not consumed, linked through next;
	 * isCmapOperatorAhead can fill up to three.
	 */
	private Tokenizer.PDFToken lookahead;
	private Tokenizer.TokenPool tokenPool = new Tokenizer.TokenPool();
	private StringBuffer literalBuffer = new StringBuffer(128);
	private StringBuffer octalBuffer = new StringBuffer(3);

	public Tokenizer(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * Replacing the stream puts the pending lookahead back in the pool, so no token read from the
	 * previous stream is handed out afterwards.
	 */
	void setCharStream(ByteStream charStream) {
		this.charStream = charStream;
		if (this.lookahead != null) {
			this.tokenPool.recycle(this.lookahead);
		}

		this.lookahead = null;
	}

	int peekKind() {
		if (this.lookahead == null) {
			this.lookahead = this.readToken();
		}

		return this.lookahead.kind;
	}

	/**
	 * Reads a token if none is pending, then advances lookahead to the chained token (null unless
	 * isCmapOperatorAhead read further). The returned token is already back in the pool, so
	 * callers read its kind, value and text before the pool can hand it out again.
	 */
	Tokenizer.PDFToken nextToken() {
		if (this.lookahead == null) {
			this.lookahead = this.readToken();
		}

		Tokenizer.PDFToken token = this.lookahead;
		this.tokenPool.recycle(token);
		this.lookahead = this.lookahead.next;
		return token;
	}

	/**
	 * On a kind mismatch the token stays pending and the ParseException, at offset 0, names both
	 * kinds and the source.
	 */
	Tokenizer.PDFToken expect(int tokenKind) throws ParseException {
		if (this.lookahead == null) {
			this.lookahead = this.readToken();
		}

		if (this.lookahead.kind != tokenKind) {
			throw new ParseException("Token kind mismatch; expected " + tokenKind + ", was " + this.lookahead.kind + " (" + this.sourceName + ')', 0);
		} else {
			return this.nextToken();
		}
	}

	/**
	 * Same check as expect, but a matching token is discarded through skipToken instead of being
	 * returned.
	 */
	void expectAndSkip(int tokenKind) throws ParseException {
		if (this.lookahead == null) {
			this.lookahead = this.readToken();
		}

		if (this.lookahead.kind != tokenKind) {
			throw new ParseException("Token kind mismatch; expected " + tokenKind + ", was " + this.lookahead.kind + " (" + this.sourceName + ')', 0);
		} else {
			this.skipToken();
		}
	}

	/**
	 * Reads a token first if none is pending, so each call consumes exactly one token.
	 */
	void skipToken() {
		if (this.lookahead == null) {
			this.lookahead = this.readToken();
		}

		this.tokenPool.recycle(this.lookahead);
		this.lookahead = this.lookahead.next;
	}

	public ByteStream getCharStream() {
		return this.charStream;
	}

	/**
	 * An RC4 (/V2) key is applied with RC4Engine, any other crypt filter (AES) with its own decrypt;
	 * null turns decryption off.
	 */
	void setDecryptKey(CryptFilter key) {
		// rc4Key is set first because aesKey is chosen by whether rc4Key ended up null.
		this.rc4Key = key != null && key.getMethod().equals("/V2") ? key.getKey() : null;
		this.aesKey = this.rc4Key == null ? key : null;
	}

	/**
	 * Decrypts a string (one char per byte) in place. Each string is decrypted from a freshly keyed
	 * RC4 state, so the keystream never carries over between strings. Strings read in stream state
	 * are left as they are.
	 */
	private void decrypt(StringBuffer buffer) {
		if (this.lexicalState != 1 && this.rc4Key != null) {
			if (this.rc4Engine == null) {
				this.rc4Engine = RC4Engine.instance(this.rc4Key);
			} else {
				this.rc4Engine.reset(this.rc4Key);
			}

			int l = buffer.length();

			for(int i = 0; i < l; ++i) {
				// Each char holds one byte; masking with 255 keeps the result in 0..255 so the
				// buffer stays one byte per char.
				buffer.setCharAt(i, (char)(this.rc4Engine.cryptByte((byte)buffer.charAt(i)) & 255));
			}
		} else if (this.lexicalState != 1 && this.aesKey != null && buffer.length() > 16) {
			byte[] bytes = new byte[buffer.length()];
			for(int i = 0; i < bytes.length; ++i) {
				bytes[i] = (byte)buffer.charAt(i);
			}
			// The decrypted array can have a different length, so the buffer is rebuilt rather
			// than overwritten in place.
			bytes = this.aesKey.decrypt(bytes);
			buffer.setLength(0);
			for(int i = 0; i < bytes.length; ++i) {
				buffer.append((char)(bytes[i] & 255));
			}
		}
	}

	private void throwParseError(String msg) throws ParseException {
		// The message includes everything from the token start to the end of the data array, so it
		// can be long inside a large stream.
		byte[] data = this.charStream.getData();
		throw new ParseException(msg + " [" + new String(data, this.charStream.tokenStart(), data.length - this.charStream.tokenStart()) + "] (" + this.sourceName + ')', 0);
	}

	public void setState(int newState) {
		this.lexicalState = newState;
	}

	int getState() {
		return this.lexicalState;
	}

	String getSourceName() {
		return this.sourceName;
	}

	byte readChar() throws IOException, EOFException {
		return this.charStream.readChar();
	}

	void backup(int ntimes) {
		this.charStream.backup(ntimes);
	}

	void unread2() throws IOException {
		this.charStream.unread();
	}

	/**
	 * Skips whitespace and comments, marks the token start, then dispatches on lexicalState. Any
	 * failure (a reader finding nothing, an unknown state, an I/O error, end of input) returns the
	 * token to the pool and yields nullToken; only end of input goes unlogged. endToken is reached
	 * only on success.
	 */
	private Tokenizer.PDFToken readToken() {
		Tokenizer.PDFToken token = this.tokenPool.take();

		try {
			this.skipWhitespace();
			// Each skipComment call consumes one comment and the whitespace after it, so the loop
			// handles consecutive comment lines.
			while(this.skipComment()) {}

			this.charStream.beginToken();
			switch(this.lexicalState) {
				case 0:
					if (!this.readNonStreamToken(token)) {
						throw new ParseException("No proper nonstream token found", 0);
					}
					break;
				case 1:
					if (!this.readStreamToken(token)) {
						throw new ParseException("No proper stream token found", 0);
					}
					break;
				case 2:
					if (!this.readCmapToken(token)) {
						throw new ParseException("No proper cmap token found", 0);
					}
					break;
				case 3:
					if (!this.readCmapChar(token)) {
						throw new ParseException("No proper cmapChar token found", 0);
					}
					break;
				default:
					log.error("Invalid lexical state " + this.lexicalState + "  (" + this.sourceName + ')');
					return this.releaseToken(token);
			}
		} catch (ParseException e) {
			log.error("Tokenizer error (" + this.sourceName + ')', e);
			return this.releaseToken(token);
		} catch (EOFException e) {
			return this.releaseToken(token);
		} catch (IOException e) {
			log.error("I/O error occurred (" + this.sourceName + ')', e);
			return this.releaseToken(token);
		}

		this.charStream.endToken();
		return token;
	}

	private Tokenizer.PDFToken releaseToken(Tokenizer.PDFToken t) {
		this.tokenPool.recycle(t);
		return nullToken;
	}

	private boolean readOperator(Tokenizer.PDFToken token) throws IOException, EOFException {
		if (PdfKeywordTable.match(this, token)) {
			return true;
		} else {
			// Backing up by the token length puts the stream back at the token start for the next
			// reader.
			this.charStream.backup(this.charStream.tokenLength());
			return false;
		}
	}

	private boolean readCmapToken(Tokenizer.PDFToken into) throws IOException, EOFException {
		// When no reader fits, bytes up to the next whitespace are skipped and the readers are
		// tried again, so this only returns true or ends with an exception from the stream, such
		// as EOFException.
		while(!this.readLiteralString(into) && !this.readName(into) && !this.readOperator(into) && !this.readNumber(into)) {
			this.skipToNextToken();
		}

		return true;
	}

	/**
	 * Tries a keyword first, then a hex code in angle brackets, and otherwise a number.
	 */
	private boolean readCmapChar(Tokenizer.PDFToken into) throws IOException, EOFException {
		if (this.readOperator(into)) {
			return true;
		} else {
			byte b = this.charStream.readChar();
			if (b == 60) {
				this.charStream.beginToken();

				do {
					b = this.charStream.readChar();
				} while(b >= 48 && b <= 57 || b >= 65 && b <= 70 || b >= 97 && b <= 102);

				if (b == 62) {
					this.charStream.backup(1);
					if (this.charStream.tokenLength() > 0) {
						String img = this.charStream.getTokenImage();
						into.set(32, img);
						into.text = img;
						this.charStream.readChar();
						return true;
					}
				}

				this.charStream.backup(this.charStream.tokenLength() + 1);
			} else {
				this.charStream.backup(1);
			}

			return this.readNumber(into);
		}
	}

	private boolean readStreamToken(Tokenizer.PDFToken into) throws IOException, ParseException {
		// Bytes that no reader accepts are skipped up to the next whitespace until some token is
		// read.
		while(!this.readNonStreamToken(into)) {
			this.skipToNextToken();
		}

		// A kind 35 token is followed by raw bytes. They are skipped and the next token is read
		// into the same object, so the caller never sees the kind 35 token.
		if (into.kind == 35) {
			this.skipInlineImage();
			this.readStreamToken(into);
		}

		return true;
	}

	private boolean readNonStreamToken(Tokenizer.PDFToken into) throws IOException, ParseException {
		// The first reader that matches wins; each reader that doesn't match backs up, so the next
		// one starts at the same byte.
		return this.readOperator(into) || this.readName(into) || this.readAnyString(into) || this.readNumber(into);
	}

	/**
	 * Scans for a line end followed by 'E', 'I' and one whitespace byte. A partial match is
	 * unread, so its bytes are scanned again. Afterwards whitespace is skipped and a new token
	 * start is marked.
	 */
	private void skipInlineImage() throws IOException, EOFException {
		while(true) {
			if (isEol(this.charStream.readChar())) {
				if (this.charStream.readChar() != 69) {
					this.charStream.backup(1);
				} else {
					if (this.charStream.readChar() != 73) {
						this.charStream.backup(2);
						continue;
					}

					if (isWhitespace(this.charStream.readChar())) {
						break;
					}

					this.charStream.backup(3);
				}
			}
		}

		this.skipWhitespace();
		this.charStream.beginToken();
	}

	private void skipToNextToken() throws IOException, EOFException {
		// Consumes bytes through the first whitespace byte; end of input ends the loop with
		// EOFException.
		while(!isWhitespace(this.charStream.readChar())) {}

		this.skipWhitespace();
		this.charStream.beginToken();
	}

	private void skipWhitespace() throws IOException {
		while(isWhitespace(this.charStream.readChar())) {}

		// The loop always reads one byte past the whitespace run, so that byte is unread.
		this.charStream.backup(1);
	}

	private static boolean isEol(int c) {
		return c == 10 || c == 13;
	}

	static boolean isDelimiter(int c) {
		// ASCII codes of the PDF delimiters '%', '(', ')', '/', '<', '>', '[', ']', '{' and '}'.
		switch(c) {
			case 37:
			case 40:
			case 41:
			case 47:
			case 60:
			case 62:
			case 91:
			case 93:
			case 123:
			case 125:
				return true;
			default:
				return false;
		}
	}

	static boolean isWhitespace(int c) {
		// Only tab, line feed, carriage return and space count as whitespace here.
		switch(c) {
			case 9:
			case 10:
			case 13:
			case 32:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Peeks at up to three tokens, chaining them through next, and reports whether they are kind
	 * 2, kind 2 (the kind readNumber gives) and kind 12; reading stops at the first mismatch. The
	 * peeked tokens stay pending and nextToken and skipToken hand them out in order.
	 */
	boolean isCmapOperatorAhead() {
		if (this.lookahead == null) {
			this.lookahead = this.readToken();
		}

		if (this.lookahead.kind != 2) {
			return false;
		} else {
			if (this.lookahead.next == null) {
				this.lookahead.next = this.readToken();
			}

			if (this.lookahead.next.kind != 2) {
				return false;
			} else {
				if (this.lookahead.next.next == null) {
					this.lookahead.next.next = this.readToken();
				}

				return this.lookahead.next.next.kind == 12;
			}
		}
	}

	private boolean readNumber(Tokenizer.PDFToken into) throws IOException, EOFException {
		Number n = NumberFactory.parseStream(this.charStream);
		if (n == null) {
			// NumberFactory returns null when no number starts here; the stream is then backed up
			// to the token start.
			this.charStream.backup(this.charStream.tokenLength());
			return false;
		} else {
			into.set(2, n);
			return true;
		}
	}

	private boolean readName(Tokenizer.PDFToken into) throws IOException, EOFException {
		if (this.charStream.readChar() == 47) {
			byte b;
			do {
				// The name ends before the first whitespace or delimiter, so "/A/B" gives two
				// names and "/A[" stops before the '['.
				b = this.charStream.readChar();
			} while(!isWhitespace(b) && !isDelimiter(b));

			this.charStream.backup(1);
			String img = this.charStream.getTokenImage();
			into.set(5, img);
			into.text = img;
			return true;
		} else {
			this.charStream.backup(1);
			return false;
		}
	}

	private boolean skipComment() throws IOException, EOFException {
		// A '%' comment runs to the first CR or LF; that line end and any whitespace after it are
		// consumed.
		if (this.charStream.readChar() == 37) {
			while(!isEol(this.charStream.readChar())) {
				;
			}

			this.skipWhitespace();
			return true;
		} else {
			this.charStream.backup(1);
			return false;
		}
	}

	private boolean readAnyString(Tokenizer.PDFToken into) throws IOException, EOFException, ParseException {
		// Literal form is tried before hex; both forms produce kind 13, so a caller can't tell
		// them apart by kind.
		String s = this.readLiteralStringBody();
		if (s == null) {
			s = this.readHexString();
		}

		if (s == null) {
			return false;
		} else {
			into.set(13, s);
			into.text = s;
			return true;
		}
	}

	/**
	 * Used in cmap state, whose reader tries no hex strings.
	 */
	private boolean readLiteralString(Tokenizer.PDFToken into) throws IOException, EOFException {
		String s = this.readLiteralStringBody();
		if (s == null) {
			return false;
		} else {
			into.set(13, s);
			into.text = s;
			return true;
		}
	}

	/**
	 * Counts unescaped parentheses so balanced pairs stay inside the string: "(a(b)c)" gives
	 * "a(b)c". Decryption runs on the whole body once the matching ')' arrives, and text decoding
	 * runs only in default state.
	 */
	private String readLiteralStringBody() throws IOException, EOFException {
		if (this.charStream.readChar() == 40) {
			this.literalBuffer.delete(0, this.literalBuffer.length());
			int parenLevel = 1;

			while(true) {
				char nextChar = (char)(this.charStream.readChar() & 255);

				if (nextChar == 41) {
					--parenLevel;
					if (parenLevel == 0) {
						this.decrypt(this.literalBuffer);
						return this.lexicalState == 0 ? textString(this.literalBuffer) : this.literalBuffer.toString();
					}
				} else if (nextChar == 40) {
					++parenLevel;
				} else if (nextChar == 92) {
					nextChar = (char)(this.charStream.readChar() & 255);
					// Takes up to three octal digits; a non-octal byte ends the sequence and is
					// unread. "\101" gives 'A' (65), and "\7x" gives char 7 followed by 'x'.
					if (nextChar >= '0' && nextChar <= '7') {
						this.octalBuffer.delete(0, this.octalBuffer.length());
						this.octalBuffer.append(nextChar);
						nextChar = (char)(this.charStream.readChar() & 255);
						if (nextChar >= '0' && nextChar <= '7') {
							this.octalBuffer.append(nextChar);
							nextChar = (char)(this.charStream.readChar() & 255);
							if (nextChar >= '0' && nextChar <= '7') {
								this.octalBuffer.append(nextChar);
							} else {
								this.charStream.backup(1);
							}
						} else {
							this.charStream.backup(1);
						}

						nextChar = (char)Integer.parseInt(this.octalBuffer.toString(), 8);
					} else {
						// a backslash before a line end continues the string on the next line
						if (isEol(nextChar)) {
							// Every CR and LF byte in a row after the backslash is dropped, and
							// the first other byte is unread.
							while(isEol((char)(this.charStream.readChar() & 255))) {
								;
							}

							this.charStream.backup(1);
							continue;
						}

						switch(nextChar) {
							case '(':
							case ')':
							case '\\':
								break;
							case 'b':
								nextChar = '\b';
								break;
							case 'f':
								nextChar = '\f';
								break;
							case 'n':
								nextChar = '\n';
								break;
							case 'r':
								nextChar = '\r';
								break;
							case 't':
								nextChar = '\t';
								break;
							default:
								if (debugEnabled) {
									log.debug("Illegal backslash escape in literal string starting with [" + this.literalBuffer.toString() + "] (" + this.sourceName + ')');
								}

								// For an unknown escape the backslash is kept and the byte after
								// it is unread, so "\q" yields "\q".
								nextChar = '\\';
								this.charStream.backup(1);
						}
					}
				}

				this.literalBuffer.append(nextChar);
			}
		} else {
			this.charStream.backup(1);
			return null;
		}
	}

	private String readHexString() throws IOException, EOFException, ParseException {
		byte b = this.charStream.readChar();
		if (b != 60) {
			this.charStream.backup(1);
			return null;
		} else {
			do {
				b = this.charStream.readChar();
			} while(b >= 48 && b <= 57 || b >= 65 && b <= 70 || b >= 97 && b <= 102 || isWhitespace(b));

			if (b != 62) {
				this.charStream.backup(this.charStream.tokenLength());
				return null;
			} else {
				// The decoder input starts one byte past the token start, skipping the '<'.
				ASCIIHexInputStream ahis = new ASCIIHexInputStream(new ByteArrayInputStream(this.charStream.getData(), this.charStream.tokenStart() + 1, this.charStream.tokenLength() - 1));
				StringBuffer sb = new StringBuffer(this.charStream.tokenLength() / 2);

				try {
					int c;
					while((c = ahis.read()) != -1) {
						sb.append((char)c);
					}
				} catch (Exception e) {
					String msg = "Error parsing hex string [" + this.charStream.getTokenImage() + "] (" + this.sourceName + ')';
					log.error(msg, e);
					this.throwParseError(msg);
				}

				// Only object strings are encrypted; hex strings of cmaps (state 2) are not.
				if (this.lexicalState == 0) {
					this.decrypt(sb);
					return textString(sb);
				}
				return sb.toString();
			}
		}
	}

	/**
	 * An object string (one char per byte) that starts with the byte order mark FE FF is UTF-16BE text, as
	 * 005's lex.Tokenizer reads it; any other string is returned as it is.
	 */
	private static String textString(StringBuffer sb) {
		// Bytes FE FF 00 41 00 42 give "AB"; an odd trailing byte is dropped by the i + 1 bound.
		if (sb.length() < 2 || sb.charAt(0) != 0xFE || sb.charAt(1) != 0xFF) {
			return sb.toString();
		}
		StringBuffer text = new StringBuffer(sb.length() / 2);
		for (int i = 2; i + 1 < sb.length(); i += 2) {
			text.append((char)(sb.charAt(i) << 8 | sb.charAt(i + 1)));
		}
		return text.toString();
	}

	static Tokenizer.PDFToken getNullToken() {
		return nullToken;
	}

	static String sourceNameOf(Tokenizer tokenizer) {
		return tokenizer.sourceName;
	}

	static Log getLog() {
		return log;
	}

	static {
		log = LoggingRegistry.getLog(Tokenizer.class);
		// Read once when the class loads, so later changes to the log level don't switch the
		// bad-escape debug message on or off.
		debugEnabled = log.isDebugEnabled();
		nullToken = new Tokenizer.PDFToken(0);
	}

	/**
	 * Reads chars from a slice of a char array, each returned as an int in full without masking.
	 * The unread methods only move the cursor back, never before the slice start, and ignore the
	 * bytes passed in. With (chars, 4, 3), indices 4 to 6 are read and then -1.
	 */
	static class CharacterArrayInputStream extends InputStream implements BackupInputStream {
		private final char[] chars;
		private final int end;
		private final int start;
		private int pos;

		public CharacterArrayInputStream(char[] chars, int pos, int len) {
			this.chars = chars;
			this.pos = pos;
			this.start = pos;
			this.end = pos + len;
		}

		public int read() {
			return this.pos >= this.end ? -1 : this.chars[this.pos++];
		}

		public void unread(int ntimes) throws IOException {
			if (this.pos - ntimes < this.start) {
				throw new IOException("Cannot back up " + ntimes + ", cursor already at " + this.pos);
			} else {
				this.pos -= ntimes;
			}
		}

		public void unread(byte[] bytes) throws IOException {
			if (this.pos - bytes.length < this.start) {
				throw new IOException("Cannot back up " + bytes.length + ", cursor already at " + this.pos);
			} else {
				this.pos -= bytes.length;
			}
		}

		public void unread(byte[] bytes, int offset, int length) throws IOException {
			if (this.pos - length < this.start) {
				throw new IOException("Cannot back up " + length + ", cursor already at " + this.pos);
			} else {
				this.pos -= length;
			}
		}
	}

	/**
	 * next links pending lookahead tokens and poolNext links free tokens in the pool; clear resets
	 * every field when the pool hands the token out again.
	 */
	static class PDFToken {
		private Object value;
		Tokenizer.PDFToken poolNext;
		int kind;
		String text;
		Tokenizer.PDFToken next;

		public PDFToken() {
		}

		public PDFToken(int tokenKind) {
			this(tokenKind, (Object)null);
		}

		public PDFToken(int tokenKind, Object value) {
			this.set(tokenKind, value);
		}

		public Object getValue() {
			return this.value;
		}

		void set(int tokenKind, Object value) {
			this.kind = tokenKind;
			this.value = value;
		}

		void clear() {
			this.value = null;
			this.kind = 0;
			this.text = null;
			this.next = null;
			this.poolNext = null;
		}
	}

	/**
	 * Free list linked through poolNext: tokens are taken from head and returned at tail. It
	 * starts with 18 tokens and grows by 16 whenever a take finds fewer than 5.
	 */
	private class TokenPool {
		private Tokenizer.PDFToken head;
		private Tokenizer.PDFToken tail;
		private int count;
		private final Tokenizer owner;

		private TokenPool() {
			this.owner = Tokenizer.this;
			this.head = new Tokenizer.PDFToken();
			this.tail = this.head.poolNext = new Tokenizer.PDFToken();
			this.count = 2;
			this.grow(16);
		}

		void grow(int amount) {
			for(int i = 0; i < amount; ++i) {
				this.tail.poolNext = new Tokenizer.PDFToken();
				this.tail = this.tail.poolNext;
			}

			this.count += amount;
		}

		public void recycle(Tokenizer.PDFToken t) {
			// Recycling the current tail or nullToken is ignored, so the list never links a token
			// to itself or holds the shared null token.
			if (t != this.tail && t != Tokenizer.getNullToken()) {
				if (this.head == null) {
					Tokenizer.getLog().warn("Had to refill token pool for (" + Tokenizer.sourceNameOf(this.owner) + ')');
					this.grow(16);
				}

				this.tail.poolNext = t;
				this.tail = t;
				++this.count;
			}
		}

		public Tokenizer.PDFToken take() {
			// The threshold of 5 keeps a few tokens in reserve ahead of head, which also covers
			// the three that isCmapOperatorAhead can hold at once.
			if (this.count < 5) {
				Tokenizer.getLog().warn("Had to refill token pool for (" + Tokenizer.sourceNameOf(this.owner) + ')');
				this.grow(16);
			}

			Tokenizer.PDFToken t = this.head;
			this.head = this.head.poolNext;
			t.clear();
			--this.count;
			return t;
		}
	}
}
