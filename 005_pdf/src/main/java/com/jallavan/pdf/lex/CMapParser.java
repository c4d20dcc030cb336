package com.jallavan.pdf.lex;

import com.jallavan.io.BackupInputStream;
import com.jallavan.pdf.CharMapping;
import com.jallavan.pdf.Decrypter;
import com.jallavan.pdf.Resources;
import com.jallavan.pdf.cmap.CMap;
import com.jallavan.pdf.cmap.CMapCache;
import com.jallavan.pdf.cmap.CMapEntry;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;

/**
 * Reads a CMap file into a CMap with the Tokenizer: codespace ranges, bfchar and bfrange mappings
 * to characters, cidchar and cidrange mappings to CIDs, the writing mode, usecmap (through
 * CMapCache) and the character collection named by /Registry and /Ordering. parse() sets the input;
 * finish() reads it from "/CIDInit" (in content state) to endcmap.
 */
public class CMapParser {

	private static final Log log = LoggingRegistry.getLog(CMapParser.class);
	private static final boolean debugEnabled = log.isDebugEnabled();

	private final Tokenizer tokenizer;
	private final String sourceName;
	private Resources resources;
	private Result result;

	/**
	 * The parsed CMap.
	 */
	public static class Result {
		private final CMap cmap;

		Result(CMap cmap) {
			this.cmap = cmap;
		}

		public CMap getCMap() {
			return cmap;
		}
	}

	/**
	 * resources are those of the font the CMap belongs to (null if none yet; see setResources).
	 */
	public CMapParser(Resources resources, String sourceName) {
		this.resources = resources;
		this.sourceName = sourceName;
		this.tokenizer = new Tokenizer(sourceName);
	}

	public Tokenizer getTokenizer() {
		return tokenizer;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Reads from in next; strings are decrypted with decrypter (null for none). With reset, the
	 * result of an earlier parse is dropped.
	 */
	public void parse(BackupInputStream in, Decrypter decrypter, boolean reset) {
		tokenizer.setSource(new ByteSource(in));
		tokenizer.setDecrypter(decrypter);
		if (reset) result = null;
	}

	/**
	 * Null until finish() has read a CMap.
	 */
	public Result getResult() {
		return result;
	}

	/**
	 * Reads the CMap body. Codes and CIDs are read from their hex digits; a bfchar or bfrange
	 * destination of more than one UTF-16 unit gives a character sequence (a range then maps only
	 * its first code). A bfchar code outside every codespace range of its length gets a range of
	 * its own.
	 */
	public void finish() throws IOException {
		CMap cmap = new CMap();
		String registry = null, key = null;
		tokenizer.expectKind(19);
		while (true) {
			switch (tokenizer.peekKind()) {
			case 2: {
				Number n = (Number) tokenizer.expectToken(2).getValue();
				if (key != null && key.equals("/WMode")) {
					cmap.setHorizontal(n.intValue() == 0);
					key = null;
				}
				break;
			}
			case 5:
				key = tokenizer.expectToken(5).text;
				break;
			case 13: {
				String s = tokenizer.expectToken(13).text;
				if (key != null) {
					if (key.equals("/Registry")) registry = s;
					else if (key.equals("/Ordering")) cmap.withEncoding(CMapCache.lookup(registry, s, "UCS2"));
					key = null;
				}
				break;
			}
			case 20: {
				tokenizer.skipToken();
				CMap base = CMapCache.getCMap(key, false);
				if (base == null) log.warn("Could not find base cmap " + key + " (" + sourceName + ')');
				else cmap.copyFrom(base);
				key = null;
				break;
			}
			case 21:
				tokenizer.skipToken();
				do {
					String low = readHex();
					cmap.addMapping(low, readHex());
				} while (tokenizer.peekKind() == 32);
				tokenizer.expectKind(22);
				break;
			case 23:
			case 24:
				readChars(cmap, tokenizer.nextToken().kind == 24);
				break;
			case 27:
			case 28:
				readRanges(cmap, tokenizer.nextToken().kind == 28);
				break;
			case 103:
				tokenizer.skipToken();
				break;
			default:
				tokenizer.expectKind(31);
				cmap.setParent(resources);
				result = new Result(cmap);
				return;
			}
		}
	}

	private String readHex() throws IOException {
		return tokenizer.expectToken(32).text;
	}

	/**
	 * bfchar (cid false) or cidchar lines: a source code, then a hex or number destination.
	 */
	private void readChars(CMap cmap, boolean cid) throws IOException {
		while (tokenizer.peekKind() == 32) {
			String source = readHex();
			String destination = null;
			int number = 0;
			if (tokenizer.peekKind() == 2) number = ((Number) tokenizer.expectToken(2).getValue()).intValue();
			else destination = readHex();
			int code = (int) Long.parseLong(source, 16);
			if (cid) {
				cmap.mapCode(code, destination == null ? number : (int) Long.parseLong(destination, 16));
				continue;
			}
			CMapEntry e = cmap.findMapping(source);
			if (e == null || e.priority != source.length() / 2) {
				cmap.addMapping(source, source);
				if (debugEnabled) log.debug("No matching codespace found for source char code " + source + "; adding one (" + sourceName + ')');
			}
			cmap.putGlyph(code, new CharMapping(destination == null ? new char[] { (char) number } : hexToChars(destination)));
		}
		tokenizer.expectKind(cid ? 26 : 25);
	}

	/**
	 * bfrange (cid false) or cidrange lines: low and high codes, then the destination of the low
	 * code; the following codes take the following destinations.
	 */
	private void readRanges(CMap cmap, boolean cid) throws IOException {
		while (tokenizer.peekKind() == 32) {
			String low = readHex();
			int code = (int) Long.parseLong(low, 16);
			int last = (int) Long.parseLong(readHex(), 16);
			int target;
			if (tokenizer.peekKind() == 2) target = ((Number) tokenizer.expectToken(2).getValue()).intValue();
			else {
				String destination = readHex();
				if (cmap.findMapping(low) == null) {
					if (debugEnabled) log.debug("No matching codespace found for source char code " + low + " (" + sourceName + ')');
					continue;
				}
				if (destination.length() > 4) {
					cmap.putGlyph(code, new CharMapping(hexToChars(destination)));
					continue;
				}
				target = Integer.parseInt(destination, 16);
			}
			for (; code <= last; code++, target++) {
				if (cid) cmap.mapCode(code, target);
				else cmap.putGlyph(code, new CharMapping(new char[] { (char) target }));
			}
		}
		tokenizer.expectKind(cid ? 30 : 29);
	}

	/**
	 * Four hex digits per UTF-16 unit; "0041" gives 'A', "00410042" gives "AB".
	 */
	private static char[] hexToChars(String hex) {
		if (hex.length() <= 4) return new char[] { (char) Long.parseLong(hex, 16) };
		char[] chars = new char[hex.length() / 4];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) Long.parseLong(hex.substring(i * 4, i * 4 + 4), 16);
		}
		return chars;
	}
}
