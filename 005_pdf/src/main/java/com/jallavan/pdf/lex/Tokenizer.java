/*
 * Splits PDF-style bytes from a ByteSource into tokens: names, numbers, literal and hex strings,
 * cmap character codes, and the keywords and delimiters matched by TokenTrie. Callers peek at and
 * consume tokens through a lookahead slot, which isIndirectRef can extend into a chain of up to
 * three pre-read tokens. readToken skips whitespace and comments, marks the token start,
 * dispatches on the lexical state set by the caller, and accepts the consumed bytes; any end of
 * input or I/O failure yields the shared eof token. Token objects are recycled through a linked
 * pool, and string decryption depends on the Decrypter set by the caller.
 */
package com.jallavan.pdf.lex;

import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.pdf.ASCIIHexInputStream;
import com.jallavan.pdf.CharMapping;
import com.jallavan.pdf.Decrypter;
import com.jallavan.pdf.Encodings;
import com.jallavan.pdf.cmap.CMapSource;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class Tokenizer {

	private static final Log log = LoggingRegistry.getLog(Tokenizer.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	
	/**
	 * Shared end-of-input token of kind 0, returned by every failed read; the pool never takes it
	 * back.
	 */
	private static final Token eofToken = new Token(0);
	
	/**
	 * Pooled token: poolNext links the pool's free list, while next chains tokens read ahead by
	 * isIndirectRef.
	 */
	static class Token {
		Token poolNext, next;
		int kind;
		String text;
		private Object value;
		
		public Token() { super(); }
		public Token(int kind) { this(kind, null); }
		public Token(int kind, Object value) { setKindAndValue(kind, value); }
		
		public Object getValue() { return value; }
		
		void setKindAndValue(int kind, Object value) {
			this.kind = kind; this.value = value;
		}
		
		void reset() {
			this.value = null; this.kind = 0; this.text = null; this.next = null;
			this.poolNext = null;
		}
	}
	
	/**
	 * Free list of tokens linked through poolNext, taken from head and appended at tail; the
	 * constructor builds 2 tokens plus 32, giving 34.
	 */
	private class TokenPool {
		private Token head = new Token(), tail;
		/**
		 * Counts the head and the initial tail created in the field initializer.
		 */
		private int size = 2;
		private TokenPool() {
			head.poolNext = tail = new Token();
			refill(32);
		}
		
		void refill(int amount) {
			for (int i = 0; i < amount; i++) {
				tail.poolNext = new Token();
				tail = tail.poolNext;
			}
			size += amount;
		}
		
		public void release(Token t) {
			// Re-appending the tail would link it to itself, and eofToken is shared, so both are
			// ignored.
			if (t == tail || t == eofToken) return;
			if (head == null) {
				log.warn("Had to refill token pool for (" + sourceName + ')');
				refill(32);
			}
			tail.poolNext = t;
			tail = t;
			size++;
		}
		
		public Token acquire() {
			// Keeps a margin of tokens: at size 4 the pool grows to 36 before one is taken,
			// leaving 35.
			if (size < 5) {
				log.warn("Had to refill token pool for (" + sourceName + ')');
				refill(32);
			}
			Token ret = head;
			head = head.poolNext;
			// Clears kind, value, text and both links left over from the token's previous use.
			ret.reset();
			size--;
			return ret;
		}
	}
	
	private ByteSource source;
	private final String sourceName;
	private Decrypter decrypter;
	private int lexicalState;
	private Token lookahead;
	private TokenPool pool;
	private boolean raw;
	private StringBuilder octalBuffer;
	private ExposedByteArrayOutputStream byteBuffer;
	private StringBuilder textBuffer;
	/**
	 * Static, so one byte-to-character mapping from the static block serves every instance.
	 */
	private static com.jallavan.pdf.cmap.CMapSource encoding;
	
	private static final Pattern whitespace;
		
	public Tokenizer(String sourceName) {
		this.lexicalState = 0;
		this.pool = new TokenPool();
		this.raw = false;
		this.octalBuffer = new StringBuilder(3);
		this.byteBuffer = new ExposedByteArrayOutputStream(120);
		this.textBuffer = new StringBuilder(120);
		this.sourceName = sourceName;
	}
	
	/**
	 * Discards any pending lookahead so tokens read from the old source are not returned for the
	 * new one.
	 */
	void setSource(ByteSource source) {
		this.source = source;
		if (lookahead != null) pool.release(lookahead);
		lookahead = null;
	}
	
	int peekKind() {
		if (lookahead == null) lookahead = readToken();
		return lookahead.kind;
	}
	
	/**
	 * The token is put back on the pool's tail before it is returned, and lookahead moves to the
	 * next pre-read token, which is null unless isIndirectRef filled the chain.
	 */
	Token nextToken() {
		if (lookahead == null) lookahead = readToken();
		Token next = lookahead;
		pool.release(next);
		lookahead = lookahead.next;
		return next;
	}
	
	Token expectToken(int kind) throws IOException {
		if (lookahead == null) lookahead = readToken();
		
		if (lookahead.kind == kind) return nextToken();
		throw new IOException("Token kind mismatch; expected " + kind + ", was " + lookahead.kind + " (" + sourceName + ')');
	}
	
	/**
	 * Same check as expectToken, but the matching token is discarded instead of returned.
	 */
	void expectKind(int kind) throws IOException {
		if (lookahead == null) lookahead = readToken();
		
		if (lookahead.kind != kind) {
			throw new IOException("Token kind mismatch; expected " + kind + ", was " + lookahead.kind + " (" + sourceName + ')');
		}
		skipToken();
	}
	
	void skipToken() {
		if (lookahead == null) lookahead = readToken();
		pool.release(lookahead);
		lookahead = lookahead.next;
	}
	
	public ByteSource getSource() { return source; }
	
	void setDecrypter(Decrypter d) { this.decrypter = d; }
	
	/**
	 * Appends the source buffer's bytes from the current offset to the end of the buffer, to show
	 * where parsing stopped.
	 */
	private void throwParseError(String msg) throws IOException {
		byte[] buf = source.buffer();
		throw new IOException(msg + " [" + new String(buf, source.offset(), (buf.length - source.offset())) + "] (" + sourceName + ')');
	}
	
	public void setLexicalState(int state) {
		lexicalState = state;
	}
	
	int getLexicalState() { return lexicalState; }
	
	String getSourceName() { return sourceName; }
	
	byte readByte() throws IOException {
		return source.read();
	}
	
	void unreadBytes(int len) {
		source.unread(len);
	}
	
	void commit() throws IOException {
		source.flush();
	}
	
	/**
	 * An acquired token is either filled and returned, or released again when eofToken is returned
	 * instead.
	 */
	private Token readToken() {
		Token t = pool.acquire();
		try {
			skipWhitespace();
			while (skipComment());
			// Marks the token start; scanners rewind to this mark and read the token text from it.
			source.mark();
			
			// State 0 scans ordinary objects, 1 content streams, 2 cmap programs and 3 cmap
			// character codes; any other value logs an error and ends input.
			switch (lexicalState) {
			case 0: if (!scanNonStreamToken(t)) throw new IOException("No proper nonstream token found"); break;
			case 1: if (!scanStreamToken(t)) throw new IOException("No proper stream token found"); break;
			case 2: if (!scanCmapToken(t)) throw new IOException("No proper cmap token found"); break;
			case 3: if (!scanCmapChar(t)) throw new IOException("No proper cmapChar token found"); break;
			default: log.error("Invalid lexical state " + lexicalState + "  (" + sourceName + ')'); return returnEof(t);
			}
		}
		catch (EOFException eof) { return returnEof(t); }
		catch (IOException ioe) { log.error("I/O error occurred (" + sourceName + ')', ioe); return returnEof(t); }

		// Commits the bytes consumed by the successful scan.
		source.accept();
		return t;
	}
	
	private Token returnEof(Token t) {
		pool.release(t);
		return eofToken;
	}
	
	/**
	 * On failure rewinds everything read since the mark, so the next scanner starts at the same
	 * byte.
	 */
	private boolean tryParseSpecial(Token t) throws IOException {
		if (TokenTrie.read(this, t)) return true;
		
		source.unread(source.remaining());
		return false;
	}
	
	/**
	 * Tries each kind in turn and skips any unrecognised word up to the next whitespace before
	 * retrying; the loop ends only on a match or when the source throws.
	 */
	private boolean scanCmapToken(Token t) throws IOException {
		while (true) {
			if (scanLiteralString(t)) return true;
			if (scanName(t)) return true;
			if (tryParseSpecial(t)) return true;
			if (scanNumber(t)) return true;
			skipRegular();
		}
	}
	
	/**
	 * Code points such as "<00 1F>" are returned as kind 32 with text "001F"; an empty "<>" or a
	 * non-hex byte rewinds past the '<' and falls back to a number.
	 */
	private boolean scanCmapChar(Token t) throws IOException {
		if (tryParseSpecial(t)) return true;
		byte b = source.read();
		if (b == '<') {
			// Re-marks after the '<', so the text taken below excludes both brackets.
			source.mark();
			while (true) {
				skipWhitespace();
				b = source.read();
				if (b >= '0' && b <= '9' || b >= 'A' && b <= 'F' || b >= 'a' && b <= 'f') continue;
				if (b == '>') {
					source.unread(1);
					if (source.remaining() > 0) {
						String s = whitespace.matcher(source.text()).replaceAll("");
						// hex character code
						t.setKindAndValue(32, s);
						t.text = s;
						// Consumes the closing '>' that was unread to measure the hex digits.
						source.read();
						return true;
					}
				}
				source.unread(source.remaining() + 1);
				break;
			}
		}
		else {
			source.unread(1);
		}
		return scanNumber(t);
	}
	
	/**
	 * Skips unrecognised words until a non-stream token matches.
	 */
	private boolean scanStreamToken(Token t) throws IOException {
		while (true) {
			if (scanNonStreamToken(t)) break;
			skipRegular();
		}
		// start of inline image data
		if (t.kind == 35) {
			skipInlineImage();
			// Fills the same token with whatever follows the EI that ends the image data.
			scanStreamToken(t);
		}
		return true;
	}
	
	private boolean scanNonStreamToken(Token t) throws IOException {
		if (tryParseSpecial(t)) return true;
		if (scanName(t)) return true;
		if (scanString(t)) return true;
		if (scanNumber(t)) return true;
		return false;
	}
	
	/**
	 * Image data ends at a space, CR or LF followed by "EI"; marking there keeps the image bytes
	 * out of the next token.
	 */
	private void skipInlineImage() throws IOException {
		while (true) {
			switch (source.read()) {
			case ' ': case '\r': case '\n':
				byte b = source.read();
				if (b == 'E') {
					if (source.read() == 'I') {
						source.mark();
						return;
					}
					// Unreads the 'E' and the non-'I' byte so scanning resumes at the 'E'.
					source.unread(2);
				}
				else source.unread(1);
			}
		}
	}
	
	/**
	 * Re-marks after the skipped word and whitespace so the next scan attempt starts fresh.
	 */
	private void skipRegular() throws IOException {
		while (!isWhitespace(source.read()));
		skipWhitespace();
		source.mark();
	}
	
	private void skipWhitespace() throws IOException {
		while (isWhitespace(source.read()));
		source.unread(1);
	}
	
	public void setRaw(boolean raw) { this.raw = raw; }
	
	private static boolean isEol(int b) {
		return b == '\n' || b == '\r';
	}
	
	static boolean isDelimiter(int b) {
		switch (b) {
		case '(': case ')': case '<': case '>': case '[': case ']': case '{': case '}': case '/': case '%':
			return true;
		default: return false;
		}
	}
	
	/**
	 * Only CR, LF, space and tab count here.
	 */
	static boolean isWhitespace(int b) {
		switch (b) {
		case '\r': case '\n': case ' ': case '\t':
			return true;
		default: return false;
		}
	}
	
	// true if the next tokens are number, number, reference marker
	boolean isIndirectRef() {
		// Extra tokens are hung on the lookahead chain and later consumed in order by nextToken
		// and skipToken; for example "12 0 R" gives kinds 2, 2, 12.
		if (lookahead == null) lookahead = readToken();
		if (lookahead.kind != 2) return false;
		if (lookahead.next == null) lookahead.next = readToken();
		if (lookahead.next.kind != 2) return false;
		if (lookahead.next.next == null) lookahead.next.next = readToken();
		return lookahead.next.next.kind == 12;
	}
	
	private boolean scanNumber(Token t) throws IOException {
		// NumberParser yields null when no number starts here, and the bytes it read are then
		// rewound.
		Number str = NumberParser.parse(source);
		if (str == null) {
			source.unread(source.remaining());
			return false;
		}
		
		t.setKindAndValue(2, str);
		return true;
	}
	
	/**
	 * The name keeps its leading '/' because the mark precedes it; "/Type/Page" yields "/Type",
	 * stopping at the second '/'.
	 */
	private boolean scanName(Token t) throws IOException {
		byte b;
		if ((b = source.read()) != '/') {
			source.unread(1);
			return false;
		}
		
		while (!isWhitespace(b = source.read()) && !isDelimiter(b));
		source.unread(1);
		String n = source.text();
		t.setKindAndValue(5, n);
		t.text = n;
		return true;
	}
	
	/**
	 * Consumes the comment through its end-of-line byte and any whitespace after it, so
	 * readToken's loop handles consecutive comment lines.
	 */
	private boolean skipComment() throws IOException {
		byte b = source.read();
		if (b != '%') {
			source.unread(1);
			return false;
		}
		
		while (!isEol(source.read()));
		skipWhitespace();
		return true;
	}
	
	/**
	 * Literal and hex strings both produce kind 13; the hex form is tried only when the source
	 * does not start with '('.
	 */
	private boolean scanString(Token t) throws IOException {
		String str = readLiteralString();
		if (str == null) str = readHexString();
		if (str == null) return false;
		
		t.setKindAndValue(13, str);
		t.text = str;
		return true;
	}
	
	private boolean scanLiteralString(Token t) throws IOException {
		String str = readLiteralString();
		if (str == null) return false;
		
		t.setKindAndValue(13, str);
		t.text = str;
		return true;
	}
	
	private String readLiteralString() throws IOException {
		byte c;
		int level;
		char e;
		if ((c = source.read()) != '(') {
			source.unread(1);
			return null;
		}
		byteBuffer.reset();
		// Counts unescaped parentheses so balanced pairs such as "(a(b)c)" stay in the string as
		// "a(b)c".
		level = 1;
		c = source.read();
		while (true) {
			e = (char) c;
			if (e == ')') {
				if (--level == 0) break;
			}
			else if (e == '(') level++;
			else if (e == '\\') {
				c = source.read();
				e = (char) c;
				// Reads up to three octal digits: "\101" becomes 'A' (65), while "\7x" becomes 7
				// and the 'x' is unread.
				if (e >= '0' && e <= '7') {
					octalBuffer.delete(0, octalBuffer.length());
					octalBuffer.append(e);
					c = source.read();
					e = (char) c;
					if (e >= '0' && e <= '7') {
						octalBuffer.append(e);
						c = source.read();
						e = (char) c;
						if (e >= '0' && e <= '7') octalBuffer.append(e);
						else source.unread(1);
					}
					else source.unread(1);
					e = (char) Integer.parseInt(octalBuffer.toString(), 8);
				}
				else {
					// A backslash before a line end is a line continuation; the backslash and
					// every following CR or LF are dropped.
					if (isEol(c)) {
						while (isEol(source.read()));
						source.unread(1);
						c = source.read();
						continue;
					}
					
					switch (c) {
					case '\\': break;
					case '(': break;
					case ')': break;
					case 'b': e = 8; break;
					case 'f': e = 12; break;
					case 'n': e = 10; break;
					case 'r': e = 13; break;
					case 't': e = 9; break;
					// An unknown escape keeps the backslash and unreads the next byte so it is
					// added as an ordinary character.
					default:
						if (debugEnabled) log.debug("Illegal backslash escape in literal string starting with [" + byteBuffer.toString() + "] (" + sourceName + ')');
						e = '\\';
						source.unread(1);
					}
				}
			}
			byteBuffer.write(e);
			c = source.read();
		}
		byte[] buf = byteBuffer.getBytes();
		// The buffer's backing array may be longer than its content, so this size is used as the
		// length.
		int offset = byteBuffer.size();
		textBuffer.delete(0, Integer.MAX_VALUE);
		// Decryption and character mapping apply only outside content-stream state and when raw
		// mode is off; otherwise each byte maps directly to a char from 0 to 255.
		if (lexicalState != 1 && !raw) {
			if (decrypter != null && offset > 0) {
				byte[] bytes = new byte[offset];
				System.arraycopy(buf, 0, bytes, 0, offset);
				bytes = decrypter.decrypt(bytes);
				buf = bytes;
				offset = bytes.length;
			}
			// A leading FE FF byte-order mark makes the whole string decode as UTF-16.
			if (offset > 1 && buf[0] == (byte) 0xFE && buf[1] == (byte) 0xFF) {
				return new String(buf, 0, offset, "UTF-16");
			}
			for (int i = 0; i < offset; i++) {
				CharMapping cm = encoding.decode(buf[i] & 0xFF);
				// Bytes without a mapping keep their own value as the character.
				if (cm == null) textBuffer.append((char) (buf[i] & 0xFF));
				else textBuffer.append(cm.chars, 0, cm.length());
			}
		}
		else {
			for (int i = 0; i < offset; i++) {
				textBuffer.append((char) (buf[i] & 0xFF));
			}
		}
		return textBuffer.toString();
	}
	
	private String readHexString() throws IOException {
		byte b;
		b = source.read();
		if (b != '<') {
			source.unread(1);
			return null;
		}
		
		// Checks that only hex digits and whitespace occur up to '>' before decoding; any other
		// byte rewinds and the method returns null.
		while (true) {
			b = source.read();
			if (b >= '0' && b <= '9' || b >= 'A' && b <= 'F' || b >= 'a' && b <= 'f'
					|| isWhitespace(b)) continue;
			if (b != '>') {
				source.unread(source.remaining());
				return null;
			}
			break;
		}
		
		// Decodes from just past the opening '<', using the bytes read since the mark.
		InputStream in = new ASCIIHexInputStream(new ByteArrayInputStream(source.buffer(), source.offset() + 1, source.remaining() - 1));
		if (decrypter != null && lexicalState != 1) {
			in = decrypter.decrypt(in);
		}
		
		StringBuilder sb = new StringBuilder(source.remaining()/2);
		byte[] bytes;
		try {
			int c;
			// Each decoded byte becomes one char from 0 to 255.
			while ((c = in.read()) != -1) {
				bytes = sb.toString().getBytes();
				sb.append((char) c);
			}
		}
		catch (Exception e) {
			String msg = "Error parsing hex string [" + source.text() + "] (" + sourceName + ')';
			log.error(msg, e);
			throwParseError(msg);
		}
		// With a FE FF mark the chars are turned back into bytes and decoded as UTF-16.
		if (sb.length() > 1 && sb.charAt(0) == (char) 0xFE && sb.charAt(1) == (char) 0xFF) {
			bytes = new byte[sb.length()];
			for (int i = 0 ; i < bytes.length; i++) bytes[i] = (byte) sb.charAt(i);
			return new String(bytes, "UTF-16");
		}
		else return sb.toString();
	}
	
	static {
		encoding = Encodings.cmapSource();
		
		// Used to strip whitespace from cmap hex character codes.
		whitespace = Pattern.compile("\\s");
	}
}
