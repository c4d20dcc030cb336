/*
 * Splits the bytes of a LexerBuffer into PDF tokens under four lexical states (plain objects,
 * content streams, CMaps and CMap character codes), chosen by setLexicalState. A parser drives it
 * with peekKind, nextToken, expect, expectKind and advance. All of these pull tokens lazily
 * through readToken into a one-token lookahead, which isIndirectReference can extend into a chain
 * through Token.next. readToken skips whitespace and comments, marks the token start, then tries
 * the readers in turn; a reader that fails rewinds the buffer so the next one sees the same bytes.
 * Token objects come from an internal pool, and any parse or I/O failure yields the shared kind-0
 * EOF token.
 */
package com.jallavan.pdf.lexer;

import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.pdf.CryptFilter;
import com.jallavan.pdf.EmptyGlyph;
import com.jallavan.pdf.Glyph;
import com.jallavan.pdf.HexInputStream;
import com.jallavan.pdf.font.FontEncoding;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfLexer {

	private static final Log LOG = LoggingRegistry.getLog(PdfLexer.class);
	/**
	 * Read once when the class loads, so later changes to the log level do not turn the
	 * literal-string escape messages on or off.
	 */
	private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();

	/**
	 * Kind 0 marks end of input or a failed read; this one instance is what releaseToken returns,
	 * and TokenPool refuses to take it in.
	 */
	private static final Token EOF_TOKEN = new Token(0);

	private LexerBuffer source;

	private final String sourceName;

	private CryptFilter decryptor;

	// 0 = nonstream, 1 = stream, 2 = cmap, 3 = cmapChar
	private int lexicalState = 0;

	/**
	 * Current lookahead token, or null when the next one has not been read yet; further pre-read
	 * tokens hang off its next field.
	 */
	private Token token;
	private TokenPool pool = new TokenPool();

	/**
	 * When true, literal strings keep their raw bytes as chars 0-255 and skip decryption and glyph
	 * mapping, as they do in stream state.
	 */
	private boolean rawStrings = false;

	/**
	 * Scratch buffers reused by every literal-string read; each is emptied at the start of its
	 * use.
	 */
	private StringBuilder octalBuffer = new StringBuilder(3);
	private ExposedByteArrayOutputStream literalBuffer = new ExposedByteArrayOutputStream(120);
	private StringBuilder stringBuffer = new StringBuilder(120);

	/**
	 * Static, so every lexer instance shares it; it maps single bytes of decoded literal strings
	 * to glyph characters.
	 */
	private static FontEncoding charMap = EmptyGlyph.getDefaultEncoding();
	
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");

	public PdfLexer(String srcName) {
		sourceName = srcName;
	}

	/**
	 * Replacing the source puts the pending lookahead token back into the pool, so it is not
	 * handed out against the new buffer.
	 */
	void setSource(LexerBuffer srcProvider) {
		source = srcProvider;
		if (token != null) {
			pool.recycle(token);
		}
		token = null;
	}

	int peekKind() { return (token == null ? (token = readToken()) : token).kind; }

	/**
	 * Moves the lookahead to the chained next token, which stays null unless isIndirectReference
	 * read ahead.
	 */
	Token nextToken() {
		if (token == null) {
			token = readToken();
		}
		Token result = token;
		pool.recycle(result);
		token = token.next;
		return result;
	}
	
	/**
	 * Unlike expectKind, this hands the matched token back to the caller; both report the expected
	 * and actual kind numbers with offset 0.
	 */
	Token expect(int tokenKind) throws ParseException {
		if (token == null) {
			token = readToken();
		}
		if (token.kind == tokenKind) {
			return nextToken();
		}
		
		throw new ParseException("Token kind mismatch; expected " + tokenKind + ", was " + token.kind + " (" + sourceName + ')', 0);
	}
	
	void expectKind(int tokenKind) throws ParseException {
		if (token == null) {
			token = readToken();
		}
		if (token.kind == tokenKind) {
			advance();
			return;
		}
		
		throw new ParseException("Token kind mismatch; expected " + tokenKind + ", was " + token.kind + " (" + sourceName + ')', 0);
	}
	
	void advance() {
		if (token == null) {
			token = readToken();
		}
		
		pool.recycle(token);
		token = token.next;
	}

	public LexerBuffer getSource() { return source; }

	void setDecryptor(CryptFilter decrypt) { decryptor = decrypt; }

	/**
	 * The message quotes everything from the token start to the end of the buffer, not just the
	 * failed token.
	 */
	private void throwParseError(String msg) throws ParseException {
		byte[] buf = source.getBuffer();
		throw new ParseException(msg + " [" + new String(buf, source.getTokenStart(), buf.length - source.getTokenStart()) + "] (" + sourceName + ')', 0);
	}
	
	public void setLexicalState(int newState) {
		lexicalState = newState;
	}
	
	int getLexicalState() { return lexicalState; }
	
	String getSourceName() { return sourceName; }
	
	byte readByte() throws IOException {
		return source.nextByte();
	}
	
	void unread(int length) {
		source.rewind(length);
	}
	
	void pushBack() throws IOException {
		source.pushBack();
	}

	/**
	 * Comments are skipped in a loop because one comment may follow another. A reader that finds
	 * nothing counts as a parse error. Every failure path recycles the acquired token and returns
	 * EOF_TOKEN, so callers see kind 0 instead of an exception.
	 */
	private Token readToken() {
		Token curToken = pool.acquire();
		try {
			skipWhitespace();
			while (skipComment()) {}
			source.setTokenStart();
			
			switch (lexicalState) {
			case 0:
				if (!readNonStreamToken(curToken)) { throw new ParseException("No proper nonstream token found", 0); }
				break;
			case 1:
				if (!readStreamToken(curToken)) { throw new ParseException("No proper stream token found", 0); }
				break;
			case 2:
				if (!readCMapToken(curToken)) { throw new ParseException("No proper cmap token found", 0); }
				break;
			case 3:
				if (!readCMapCharToken(curToken)) { throw new ParseException("No proper cmapChar token found", 0); }
				break;
			default:
					LOG.error("Invalid lexical state " + lexicalState + "  (" + sourceName + ')');
					return releaseToken(curToken);
			}
		} catch (ParseException pe) {
			LOG.error("Tokenizer error (" + sourceName + ')', pe);
			return releaseToken(curToken);
		} catch(EOFException e) {
			// Running out of bytes is the normal end of input and is not logged.
			return releaseToken(curToken);
		} catch(IOException e) {
			LOG.error("I/O error occurred (" + sourceName + ')', e);
			return releaseToken(curToken);
		}
		
		source.mark();
		return curToken;
	}

	private Token releaseToken(Token curToken) {
		pool.recycle(curToken);
		return EOF_TOKEN;
	}
	
	/**
	 * On a miss the buffer returns to the token start, so the next reader begins on the same
	 * bytes.
	 */
	private boolean tryParseSpecial(Token result) throws IOException {
		if (TokenTrie.match(this, result)) {
			return true;
		}
		source.rewind(source.getTokenLength());
		return false;
	}
	
	/**
	 * Hex strings are not tried here. Bytes that no reader accepts are skipped up to the next
	 * whitespace and the loop retries, so it ends only with a token or an I/O exception.
	 */
	private boolean readCMapToken(Token result) throws IOException {
		while (!( readLiteralToken(result) ||
				readName(result) ||
				tryParseSpecial(result) ||
				readNumber(result))) {
			skipInlineImageOrToken();
		}
		return true;
	}
	
	private boolean readCMapCharToken(Token result) throws IOException {
		if (tryParseSpecial(result)) return true;
		
		byte b = source.nextByte();
		// '<' starts a hex character code
		if (b == 60) {
			// The token start moves past '<' so the code excludes it; whitespace between digits is
			// skipped while scanning.
			source.setTokenStart();
			byte next;
			do {
				skipWhitespace();
				next = source.nextByte();
			} while (((next >= 48) && (next <= 57)) ||
						((next >= 65) && (next <= 70)) || 
						((next >= 97) && (next <= 102)));
			
			// For example <1A> yields a kind-32 token whose value and image are "1A", and < 1 A >
			// gives the same once the whitespace is stripped.
			if (next == 62) {
				source.rewind(1);
				if (source.getTokenLength() > 0) {
					String content = source.getToken();
					
					// Strip whitespace
					Matcher matcher = WHITESPACE_PATTERN.matcher(content);
					content = matcher.replaceAll("");
					
					result.assign(32, content);
					result.image = content;
					
					source.nextByte(); // Skip over gt
					return true;
				}
			}
			// Rewinding the scanned bytes plus the '<' lets readNumber start from the original
			// position; an empty <> also ends up here.
			source.rewind(source.getTokenLength() + 1);
		} else {
			source.rewind(1);
		}
		
		return readNumber(result);
	}

	/**
	 * Unrecognized runs are skipped to the next whitespace and retried. After the inline image
	 * data marker, the binary data is skipped and the token after it is read into the same Token.
	 */
	private boolean readStreamToken(Token result) throws IOException, ParseException {
		while (!readNonStreamToken(result)) {
			skipInlineImageOrToken();
		}
		// 35 = inline image data marker
		if (result.kind == 35) {
			skipInlineImage();
			readStreamToken(result);
		}
		return true;
	}
	
	private boolean readNonStreamToken(Token result) throws IOException, ParseException {
		return (tryParseSpecial(result) ||
				readName(result) ||
				readString(result) ||
				readNumber(result));
	}
	
	// Skips inline image data up to an EOL followed by "EI"
	private void skipInlineImage() throws IOException {
		// On a mismatch the extra bytes are unread so that a second line end is not missed. With
		// \r\nEI, the '\n' is not 'E', so it is unread and then matches as the line end before
		// "EI".
		outER:
		while(true) {
			switch (source.nextByte()) {
			case 10:
			case 13:
				if (source.nextByte() == 69) {
					if (source.nextByte() == 73) {
						// The next token starts right after "EI".
						source.setTokenStart();
						break outER;
					} else {
						source.rewind(2);
						continue;
					}
				} else {
					source.rewind(1);
					continue;
				}
			default:
				continue;
			}
		}
	}
	
	/**
	 * Skips the rest of a run no reader accepted, up to whitespace, and then all the whitespace
	 * that follows.
	 */
	private void skipInlineImageOrToken() throws IOException {
		while (!isWhitespace(source.nextByte())) {}
		skipWhitespace();
		source.setTokenStart();
	}
	
	private void skipWhitespace() throws IOException {
		while (isWhitespace(source.nextByte())) { }
		// Unreads the first non-whitespace byte so the next reader starts on it.
		source.rewind(1);
	}
	
	public void setRawStrings(boolean rawStrings) {
		this.rawStrings = rawStrings;
	}
	
	private static boolean isEol(int b) {
		return (b == 10 ||
				b == 13);
	}
	
	/**
	 * The PDF delimiters % ( ) / < > [ ] { } in ASCII.
	 */
	static boolean isDelimiter(int b) {
		switch (b) {
		case 37:
			return true;
		case 40:
			return true;
		case 41:
			return true;
		case 47:
			return true;
		case 60:
			return true;
		case 62:
			return true;
		case 91:
			return true;
		case 93:
			return true;
		case 123:
			return true;
		case 125:
			return true;
		}
		return false;
	}

	/**
	 * Tab, LF, CR and space only; form feed and NUL are not treated as whitespace.
	 */
	static boolean isWhitespace(int b) {
		switch (b) {
		case 9:
			return true;
		case 10:
			return true;
		case 13:
			return true;
		case 32:
			return true;
		}
		return false;
	}

	// Looks ahead for "<number> <number> <ref>"
	boolean isIndirectReference() {
		if (token == null) {
			token = readToken();
		}

		if (token.kind != 2) { return false; }
		if (token.next == null) { token.next = readToken(); }
		if (token.next.kind != 2) { return false; }
		if (token.next.next == null) { token.next.next = readToken(); }
		return token.next.next.kind == 12;
	}
	
	/**
	 * NumberParser reads from the buffer directly; when it returns null, the consumed bytes are
	 * given back by rewinding to the token start.
	 */
	private boolean readNumber(Token result) throws IOException {
		Number value = NumberParser.parseNumber(source);
		
		if (value == null) {
			source.rewind(source.getTokenLength());
			return false;
		}
		
		result.assign(2, value);
		
		return true;
	}
	
	/**
	 * A name runs from '/' to the first whitespace or delimiter byte, which is unread; /Type/Font
	 * stops before the second '/'.
	 */
	private boolean readName(Token result) throws IOException {
		if (source.nextByte() == 47) {
			byte next;
			do {
				next = source.nextByte();
			} while (!isWhitespace(next) && !isDelimiter(next));
			
			source.rewind(1);
			String content = source.getToken();
			
			result.assign(5, content);
			result.image = content;
			
			return true;
		}
		
		source.rewind(1);
		return false;
	}

	/**
	 * A comment runs from '%' through the first CR or LF. The following whitespace is consumed as
	 * well, so readToken can check at once for another comment.
	 */
	private boolean skipComment() throws IOException {
		if (source.nextByte() != 37) {
			source.rewind(1);
			return false;
		}
		
		byte next;
		do {
			next = source.nextByte();
		} while (!isEol(next));
		
		skipWhitespace();
		return true;
	}
	
	/**
	 * The literal form is tried first; both forms produce kind 13.
	 */
	private boolean readString(Token result) throws IOException, ParseException {
		String str = readLiteralString();
		if (str == null) { 
			str = readHexString();
		}
		if (str == null) { return false; }
        result.assign(13, str);
        result.image = str;
        return true;
	}
	
	/**
	 * Used in CMap state, where only the parenthesized form is read as a string.
	 */
	private boolean readLiteralToken(Token result) throws IOException {
		String literal = readLiteralString();
		if (literal == null) { return false; }
		
        result.assign(13, literal);
        result.image = literal;
        return true;
	}
	
	/**
	 * The depth counter tracks unescaped parentheses so balanced pairs stay in the text: (a(b)c)
	 * gives a(b)c.
	 */
	private String readLiteralString() throws IOException {
		byte next = source.nextByte();
		if (next == 40) {
			char c;
			byte[] buf;
			int len, depth = 1;
			literalBuffer.reset();
			readLoop : while (true) {
				c = (char) source.nextByte();
				if (c == ')') {
					if (--depth == 0) {
						break;
					}
				} else if (c == '(') {
					depth++;
				} else if (c == '\\') {
					c = (char) source.nextByte();
					// Takes up to three octal digits and unreads the first non-digit; (\101) gives
					// 'A' (65), and (\7x) gives char 7 followed by x.
					if (c >= '0' && c <= '7') {
						octalBuffer.delete(0, octalBuffer.length());
						octalBuffer.append(c);
						c = (char) source.nextByte();
						if (c >= '0' && c <= '7') {
							octalBuffer.append(c);
							c = (char) source.nextByte();
							if (c >= '0' && c <= '7') {
								octalBuffer.append(c);
							} else {
								source.rewind(1);
							}
						} else {
							source.rewind(1);
						}
						c = (char) Integer.parseInt(octalBuffer
								.toString(), 8);
					} else if (isEol(c)) {
						// Skip EOL.
						do {
							// A backslash before a line end joins the lines: all following CR/LF
							// bytes are dropped and nothing is written.
							c = (char) source.nextByte();
						} while (isEol(c));
						source.rewind(1);
						continue readLoop;
					} else {
						switch (c) {
						case '(':   c = '(';   break;
						case ')':   c = ')';   break;
						case '\\': c = '\\';   break;
						case 'n':   c = '\n'; break;
						case 'r':   c = '\r';  break;
						case 't':   c = '\t';  break;
						case 'b':   c = '\b';  break;
						case 'f':   c = '\f';  break;
						// Unknown escapes keep the backslash and unread the character, so it is
						// written on the next pass; \q stays \q.
						default:
							if (DEBUG_ENABLED) {
								LOG.debug("Illegal backslash escape in literal string starting with [" + literalBuffer.toString() + "] (" + sourceName + ')');							
							}
							c = '\\';
							source.rewind(1);
							break;
						}
					}
				}
				literalBuffer.write(c);
			}

			// Raw mode (stream state or rawStrings) turns each byte into a char 0-255 unchanged.
			buf = literalBuffer.getBytes();
			len = literalBuffer.size();
			stringBuffer.delete(0, Integer.MAX_VALUE);
			if (lexicalState == 1 || rawStrings) {
				for (int pos = 0; pos < len; pos++) {
					stringBuffer.append((char) (buf[pos] & 0xff));
				}
			} else {
				if (decryptor != null && len > 0) {
					// Copies exactly len bytes, because the exposed buffer array may be longer
					// than its content.
					byte[] tmp = new byte[len];
					System.arraycopy(buf, 0, tmp, 0, len);
					buf = decryptor.decrypt(tmp);
					len = buf.length;
				}
				// A leading FE FF byte order mark switches to UTF-16 decoding of the whole buffer.
				// Otherwise each byte goes through charMap, and bytes without a glyph are kept as
				// chars 0-255.
				if (len > 1 && buf[0] == -2 && buf[1] == -1) { return new String(buf, 0, len, "UTF-16"); }
				for (int pos = 0; pos < len; pos++) {
					Glyph mapped = charMap.getGlyph(buf[pos] & 0xff);
					if (mapped == null) {
						stringBuffer.append((char) (buf[pos] & 0xff));
					} else {
						stringBuffer.append(mapped.chars, 0, mapped.length());
					}
				}
			}
            return stringBuffer.toString();
		}
		
		source.rewind(1);
        return null;
	}
    
	private String readHexString() throws IOException, ParseException {
		byte nextByte = source.nextByte();
		// Accepts hex digits and whitespace after '<'. Any other stopping byte, such as a second
		// '<', rewinds to the token start and returns null.
		if (nextByte == 60) {
			do {
				nextByte = source.nextByte();
			} while ((nextByte >= 48 && nextByte <= 57) ||
					(nextByte >= 65 && nextByte <= 70) ||
					(nextByte >= 97 && nextByte <= 102) ||
					isWhitespace(nextByte));
			
			if (nextByte == 62) {
				// The slice begins just after the '<' at the token start and covers the rest of
				// the token; it is decrypted only outside stream state.
				InputStream in = new HexInputStream(
                        new ByteArrayInputStream(source.getBuffer(), source.getTokenStart() + 1, source.getTokenLength() - 1));
                if (decryptor != null && lexicalState != 1) { in = decryptor.decryptStream(in); }
                int b;
                StringBuilder result = new StringBuilder(source.getTokenLength() / 2);
                try {
                    while ((b = in.read()) != -1) {
                    	result.toString().getBytes();
                    	
                        // Each decoded byte is kept as one char 0-255.
                        result.append((char) b);
                    }
                } catch(Exception e) {
                	String msg = "Error parsing hex string [" + source.getToken() + "] (" + sourceName + ')';
                	LOG.error(msg, e);
                	throwParseError(msg);
                }

                // As with literal strings, a leading FE FF switches to UTF-16; the chars are first
                // narrowed back to bytes.
                if (result.length() > 1 && result.charAt(0) == (char) 0xfe
                        && result.charAt(1) == (char) 0xff) {
                	byte[] raw = new byte[result.length()];
                	for (int i = 0; i < raw.length; i++) {
                		raw[i] = (byte) result.charAt(i);
                	}
                    return new String(raw, "UTF-16");
                } else {
                    return result.toString();
                }
			}
			source.rewind(source.getTokenLength());
			return null;
		}
		source.rewind(1);
		return null;
	}
	
	/**
	 * value holds the payload set together with kind, while image is set separately for names,
	 * strings and CMap codes. next chains lookahead tokens; poolNext links free tokens inside
	 * TokenPool.
	 */
	static class Token {
		
		private Object value;
		
		Token poolNext;
		
		int kind;
		String image;

		Token next;
		
		public Token() {}
		
		public Token(int kind) {
			this(kind, null);
		}
		
		public Token(int kind, Object value) {
			assign(kind, value);
		}
		
		public Object getValue() { return value; }

		void assign(int kind, Object value) {
			this.kind = kind;
			this.value = value;
		}
		
		/**
		 * Clears both links, so a reused token carries no stale lookahead or pool chain.
		 */
		void reset() {
			value = null;
			kind = 0;
			image = null;
			next = null;
			poolNext = null;
		}
	}
	
	/**
	 * Free list of Tokens linked through poolNext: acquire takes from head and recycle appends at
	 * tail. It starts with 34 tokens, two plus 32.
	 */
	private class TokenPool {
		
		private Token head = new Token();
		private Token tail = head.poolNext = new Token();
		
		private int size = 2;
		
		private TokenPool() {
			grow(32);
		}
		
		void grow(int amount) {
			for (int i = 0; i < amount; i++) {
				tail = tail.poolNext = new Token();
			}
			size += amount;
		}
		
		public void recycle(Token token) {
			// The tail is never appended to itself, which would form a cycle, and the shared
			// EOF_TOKEN is kept out of the pool.
			if (token == tail || token == EOF_TOKEN) { return; }
			if (head == null) {
				LOG.warn("Had to refill token pool for (" + sourceName + ')');
				grow(32);
			}
			
			tail.poolNext = token;
			tail = token;
			
			size++;
		}
		
		public Token acquire() {
			// Refilling below five keeps spare tokens behind head, so head.poolNext is still set
			// after a take.
			if (size < 5) {
				LOG.warn("Had to refill token pool for (" + sourceName + ')');
				grow(32);
			}
			Token result = head;
			head = head.poolNext;
			
			result.reset();
			size--;
			
			return result;
		}
		
	}
}
