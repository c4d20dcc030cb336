package com.jallavan.pdf.afm;

/**
 * Lexical error of AfmTokenizer: no token rule matches the input. Unchecked, since nextToken()
 * declares no exception.
 */
public class ParseException2 extends Error {
	public ParseException2(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar, int reason) {
		super("Lexical error at line " + errorLine + ", column " + errorColumn + " (state " + lexState + "). Encountered: " +
				(eofSeen ? "<EOF> " : "\"" + curChar + "\" (" + (int)curChar + "), ") + "after : \"" + errorAfter + "\"");
	}
}
