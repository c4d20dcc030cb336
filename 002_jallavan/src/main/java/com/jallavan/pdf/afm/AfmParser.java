/*
 * Recursive-descent parser that turns AFM text into an AfmInfo, reading tokens from an
 * AfmTokenizer. parseFontMetrics loops over character-metric, kerning, composite and property
 * sections until end of input, handing each to its own method. Those methods read tokens through
 * consume and peek with nextKind. One instance is reused: parse hands it a new Reader and resets
 * the token chain and error bookkeeping, then parseFontMetrics runs, and getAfmInfo returns the
 * result. When a token does not fit, generateParseError builds an AfmParseException listing the
 * token kinds that would have been accepted.
 */
package com.jallavan.pdf.afm;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedList;
import java.util.Vector;

public class AfmParser implements AfmParserConstants {
	private static final Log log = LoggingRegistry.getLog(AfmParser.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	private String sourceName;
	private AfmInfo afmInfo;
	/**
	 * The character-metric line being read; -1 or null means its C, width or N entry has not
	 * appeared yet.
	 */
	int charCode, charWidth;
	String charName;
	public AfmParser() {
		this(new ByteArrayInputStream(new byte[0]));
	}
	public void parse(Reader r, String sourceName) {
		this.sourceName = sourceName;
		reset(r);
	}
	public AfmInfo getAfmInfo() {
		return afmInfo;
	}
	final public void parseFontMetrics() throws AfmParseException {
		//Expecting StartCharMetrics, StartKernData, StartComposites or a property name
		afmInfo = new AfmInfo(sourceName);
		charName = null; charCode = charWidth = -1;
		label_1: while(true) {
			// Dispatches on a section start or a property name. After each section, the inner
			// switch either comes back here for another section or requires end of input (kind 0)
			// and then loads the collected data.
			switch((currentKind == -1)? nextKind() : currentKind) {
				case 1: parseCharMetrics();
					break;
				case 2: parseKernData();
					break;
				case 3: parseComposites();
					break;
				case 4: parseProperties();
					break;
				// Recording matchCount marks this choice point as current, so generateParseError
				// adds its first set to the expected kinds; consume(-1) is then used to raise that
				// error.
				default: {this.expectedTokenIndices[0] = this.matchCount;
					consume( -1);
					throw new AfmParseException();
				}
			}
			
			label_2: while(true) {
				switch((currentKind == -1)? nextKind() : currentKind) {
					case 1:
					case 2:
					case 3:
					case 4: {break label_2;}
					default: {this.expectedTokenIndices[1] = this.matchCount;
						consume( 0);
						afmInfo.load();
						return;
					}
				}
			}
		}
	}
	final public void parseComposites() throws AfmParseException {
		//Expecting START_COMPOSITES, END_COMPOSITES
		consume( 3);
		consume( 7);
	}
	final public void parseKernData() throws AfmParseException {
		//Only wait for the end-token so we don't have to parse out the Kerning data
		//Expecting START_KERN_DATA, END_KERNING
		consume( 2);
		consume( 9);
	}
	final public void parseCharMetrics() throws AfmParseException {
		//Expecting START_CHAR_METRICS, END_CHAR_METRICS
		consume( 1);
		// Each pass reads one metric entry. Another metric keyword keeps the loop on the same
		// line, while C_EOL (kind 26) ends the line and commits it.
		label_3: while(true) {
			parseCharMetric();
			switch((currentKind == -1)? nextKind() : currentKind) {
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24: {;break;}
				default: {this.expectedTokenIndices[2] = this.matchCount;
					consume( 26);
					// A line without N is dropped; a line without a width is still added, with
					// width -1.
					if(charName == null) {
						if(debugEnabled) {
							log.debug("Hit EOL on character metric, but charName is still null (" + sourceName + ')');
						}
					} else {	
						if(charWidth == -1 && debugEnabled) 
							log.debug("Hit EOL on character metric, but character width has " +
									"default value for character name (" + charName + 
									"), using default character width (" + sourceName + ')');
						// The name is passed with a leading '/'. A code of -1 is passed through as
						// well, and addEncoding then keeps only its width by name and by character.
						afmInfo.addEncoding(charCode, charWidth, '/' + charName);
					}
					// Reset so the next line does not inherit these values; for example, "C 32 ;
					// WX 278 ; N space ;" reaches the call above as 32, 278 and "/space".
					charCode = charWidth = -1; charName = null;
					label_4: while(true) {
						switch((currentKind == -1)? nextKind() : currentKind) {
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
							case 19:
							case 20:
							case 21:
							case 22:
							case 23:
							case 24: {break label_4;}
							// Anything but another metric keyword must be END_CHAR_METRICS (kind
							// 27), which closes the section.
							default: {this.expectedTokenIndices[3] = this.matchCount;
								consume( 27);
								return;
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Parses one keyword entry and its closing ';' (kind 25). Only C, N and WX or W0X are kept;
	 * W1X, the Y widths, the four bounding-box numbers and the L and CH values are read and
	 * discarded.
	 */
	final public void parseCharMetric() throws AfmParseException {
		switch((currentKind == -1)? nextKind() : currentKind) {
			case 10: // W0X
			case 23: { // WX
				switch((currentKind == -1)? nextKind() : currentKind) {
					case 10: consume( 10);
						break;
					case 23: consume( 23);
						break;
					default: {this.expectedTokenIndices[4] = this.matchCount;
						consume( -1);
						throw new AfmParseException();
					}
				}
				// Codes must be decimal integers; a width such as "250.5" is rounded to the
				// nearest integer. If both W0X and WX appear, the later one wins.
				charWidth = Math.round(Float.parseFloat(consume( 29).image));
				break;
			}
			case 11: { // W1X
				consume( 11);
				consume( 29);
				break;
			}
			case 12: // WY
			case 13: // W0Y
			case 14: { // W1Y
				switch((currentKind == -1)? nextKind() : currentKind) {
					case 12: consume( 12);
						break;
					case 13: consume( 13);
						break;
					case 14: consume( 14);
						break;
					default: {this.expectedTokenIndices[5] = this.matchCount;
						consume( -1);
						throw new AfmParseException();
					}
				}
				consume( 29);
				break;
			}
			case 19: { // B (bounding box)
				consume( 19);
				consume( 29);
				consume( 29);
				consume( 29);
				consume( 29);
				break;
			}
			case 20: { // L (ligature)
				consume( 20);
				readValue();
				break;
			}
			case 21: { // C (character code)
				consume( 21);
				// A code that is not an integer throws NumberFormatException out of the parser
				// instead of an AfmParseException.
				charCode = Integer.parseInt(consume( 29).image,10);
				break;
			}
			case 22: { // CH
				consume( 22);
				readValue();
				break;
			}
			case 24: { // N (character name)
				consume( 24);
				charName = readValue();
				break;
			}
			default: {this.expectedTokenIndices[6] = this.matchCount;
				consume( -1);
				throw new AfmParseException();
			}
		}
		consume( 25);
	}
	/**
	 * Reads raw characters from the tokenizer's stream up to a newline, carriage return or ';',
	 * then backs up one so the terminator is tokenized next. For example, " Aacute ;" returns
	 * "Aacute" and leaves ';' for consume(25). No token may be peeked since the last consume, or
	 * that token would already have taken these characters.
	 */
	String readValue() throws AfmParseException {
		try {
			StringBuilder sb = new StringBuilder();
			char c;
			while((c = tokenManager.reader.readChar()) != '\n'
					&& c != '\r' && c != ';') {
				sb.append(c);
			}
			tokenManager.reader.backup(1);
			return sb.toString().trim();
		} catch(IOException ioe) {
			String msg = "Error reading character data from afm file " + sourceName;
			log.error(msg,ioe);
			throw new AfmParseException(msg);
		}
	}
	/**
	 * Reads NAME value EOL lines for as long as a NAME follows. A NAME directly followed by end of
	 * input returns after consuming it. The value is an array, a run of kind-34 tokens that stores
	 * nothing, a STRING, or absent; only non-null values are set.
	 */
	final public void parseProperties() throws AfmParseException {
		Token t;
		String name;
		Object value = null;
		label_5: while(true) {
			t = consume( 4);
			name = t.image;
			switch((currentKind == -1)? nextKind() : currentKind) {
				case 0: {
					consume( 0);
					return;
				}
				default: {this.expectedTokenIndices[7] = this.matchCount;
				}
			}
			switch((currentKind == -1)? nextKind() : currentKind) {
				case 32: 
				case 34: 
				case 36: {
					switch((currentKind == -1)? nextKind() : currentKind) {
						case 32: {
							value = parseArray();
							break;
						}
						case 34: {
							label_6: while(true) {
								consume( 34);
								switch((currentKind == -1)? nextKind() : currentKind) {
									case 34: continue label_6;
									default: {this.expectedTokenIndices[8] = this.matchCount;
										break label_6;
									}
								}
							}
							break;
						}
						case 36: {
							t = consume( 36);
							// A STRING ending in a digit is tried as a Float, so "-12.5" becomes
							// -12.5f, while "1.0.2" is kept raw and untrimmed; other strings are
							// trimmed.
							if(Character.isDigit(t.image.charAt(t.image.length() - 1))) {
								try {
									value = Float.valueOf(t.image);
								} catch(NumberFormatException nfe) {
									//not a valid number after all, keep the raw text
									value = t.image;
								}
							} else
								value = t.image.trim();
							break;
						}
						default: {this.expectedTokenIndices[9] = this.matchCount;
							consume( -1);
							throw new AfmParseException();
						}
					}
					break;
				}
				default: {this.expectedTokenIndices[10] = this.matchCount;
				}
			}
			consume( 31);
			if(value != null) { afmInfo.setProperty(name,value); value = null; }
			switch((currentKind == -1)? nextKind() : currentKind) {
				case 4: {break;}
				default: {this.expectedTokenIndices[11] = this.matchCount;
					return;
				}
			}
		}
	}
	/**
	 * NUMBER tokens with a '.' become Float and others Integer, "null" adds a null element, STRING
	 * stays text and '[' recurses, so "[1 2.5 null]" yields {1, 2.5f, null}.
	 */
	final public Object[] parseArray() throws AfmParseException {
		LinkedList l = new LinkedList();
		consume( 32);
		label_7: while(true) {
			switch((currentKind == -1)? nextKind() : currentKind) {
				case 29:
				case 30:
				case 32:
				case 36: {break;}
				default: {this.expectedTokenIndices[12] = this.matchCount;
					break label_7;}
			}
			switch((currentKind == -1)? nextKind() : currentKind) {
				case 32: {
					l.add(parseArray());
					break;
				}
				case 29: {
					Token t = consume( 29);
					l.add((t.image.indexOf('.') > -1)? (Object) new Float(t.image) : (Object) new Integer(Integer.parseInt(t.image,10)));
					break;
				}
				case 36: {
					l.add(consume( 36).image);
					break;
				}
				case 30: {
					consume( 30);
					l.add(null);
					break;
				}
				default: {this.expectedTokenIndices[13] = this.matchCount;
					consume( -1);
					throw new AfmParseException();
				}
			}
		}
		consume( 33);
		return l.toArray();
	}
	
	/**
	 * One slot per choice point, holding the matchCount at which that point last took its default
	 * branch; only slots equal to the current matchCount feed an error's expected set.
	 */
	private final int[] expectedTokenIndices = new int[14];
	/**
	 * Bit j of firstSetMasks[i] marks kind j, and bit j of followSetMasks[i] marks kind 32 + j, as
	 * acceptable at choice point i.
	 */
	private static int[] firstSetMasks,followSetMasks;
	private static void initFirstSetMasks() {
		firstSetMasks = new int[]{
				0x1e,0x1e,0x1f87c00,0x1f87c00,
				0x800400,0x7000,0x1f87c00,
				0x1,0x0,0x0,0x0,0x10,
				0x60000000,0x60000000
			};
	}
	private static void initFollowSetMasks() {
		followSetMasks = new int[]{
				0x0,0x0,0x0,0x0,0x0,
				0x0,0x0,0x0,0x4,0x15,
				0x15,0x0,0x11,0x11
			};
	}
	public AfmTokenizer tokenManager;
	CharStream charStream;
	public Token token;
	public Token lookahead;
	private int currentKind;
	private int matchCount;
	public AfmParser(InputStream is) {
		charStream = new CharStream(is,1,1);
		tokenManager = new AfmTokenizer(charStream);
		token = new Token();
		currentKind = -1;
		matchCount = 0;
		for(int i = 0; i < 14; ++i) expectedTokenIndices[i] = -1;
	}
	/**
	 * Needed before each input, so that token links, the peeked kind and choice-point records from
	 * the last input are not reused.
	 */
	public void reset(Reader is) {
		charStream.reInit(is,1,1);
		tokenManager.reset(charStream);
		token = new Token();
		currentKind = -1;
		matchCount = 0;
		for(int i = 0; i < 14; ++i) expectedTokenIndices[i] = -1;
	}
	/**
	 * Advances one token, reusing a token peeked by nextKind or pulling a new one, and returns it
	 * if its kind matches. On a mismatch, the position is restored and the wanted kind joins the
	 * error's expected set.
	 */
	final private Token consume(int kind) throws AfmParseException {
		Token oldToken;
		if((oldToken = token).next != null) token = token.next;
		else token = token.next = tokenManager.nextToken();
		currentKind = -1;
		if(token.kind == kind) {
			++matchCount;
			return token;
		}
		token = oldToken;
		expectedKind = kind;
		throw generateParseError();
	}
	/**
	 * Peeks at the next kind without moving token; a fetched token is stored in token.next so the
	 * next consume reuses it.
	 */
	private final int nextKind() {
		if((lookahead = token.next) == null)
			return (currentKind = (token.next = tokenManager.nextToken()).kind);
		return (currentKind = lookahead.kind);
	}
	private Vector expansions = new Vector();
	private int[] tempExpansion;
	private int expectedKind = -1;
	static {
		initFirstSetMasks();
		initFollowSetMasks();
	}
	/**
	 * Builds a 37-slot set, one per tokenImage entry. It marks the kind the failing consume wanted
	 * plus the mask bits of every choice point recorded at the current matchCount, then turns each
	 * marked kind into a one-element expected sequence.
	 */
	public AfmParseException generateParseError() {
		expansions.removeAllElements();
		boolean[] tokenSet = new boolean[32 + 5];
		for(int i = 0; i < 32 + 5; ++i) tokenSet[i] = false;
		if(expectedKind >= 0) {
			tokenSet[expectedKind] = true;
			expectedKind = -1;
		}
		for(int i = 0; i < 14; ++i) {
			if(expectedTokenIndices[i] != matchCount) continue;
			for(int j = 0; j < 32; ++j) {
				if((firstSetMasks[i] & (1 << j)) != 0) tokenSet[j] = true;
				if((followSetMasks[i] & (1 << j)) != 0) tokenSet[32 + j] = true;
			}
		}
		for(int i = 0; i < 32 + 5; ++i) {
			if(!tokenSet[i]) continue;
			tempExpansion = new int[1];
			tempExpansion[0] = i;
			expansions.addElement(tempExpansion);
		}
		int[][] exptokseq = new int[expansions.size()][];
		for(int i = 0; i < expansions.size(); ++i)
			exptokseq[i] = (int[]) expansions.elementAt(i);
		return new AfmParseException(token,exptokseq,tokenImage);
	}
}
