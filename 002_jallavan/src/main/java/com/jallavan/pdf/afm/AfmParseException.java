/*
 * Reports a failure to parse AFM font-metric input. When built by the parser from the last matched
 * token, the expected token-kind sequences and the token image table, getMessage renders the
 * offending tokens, their position and the expected tokens. The other two constructors keep a
 * plain message, which is null for the no-argument one.
 */
package com.jallavan.pdf.afm;

public class AfmParseException extends Exception {
	protected boolean specialConstructor;
	public Token currentToken;
	public int[][] expectedTokenSequences;
	public String[] tokenImage;
	public AfmParseException(Token currentTokenVal, int[][] expectedTokenSequencesVal, String[] tokenImageVal) {
		super("");
		specialConstructor = true;
		currentToken = currentTokenVal;
		expectedTokenSequences = expectedTokenSequencesVal;
		tokenImage = tokenImageVal;
	}
	public AfmParseException() {
		specialConstructor = false;
	}
	public AfmParseException(String message) {
		super(message);
		specialConstructor = false;
	}
	@Override
	public String getMessage() {
		if(!specialConstructor) {
			return super.getMessage();
		}
		// Each expected sequence is printed as its token images, followed by "..." unless it ends
		// at end of input (kind 0). maxSize records the longest sequence, which sets how many
		// actual tokens are echoed below.
		String expected = "";
		int maxSize = 0;
		for(int i = 0; i < expectedTokenSequences.length; ++i) {
			if(maxSize < expectedTokenSequences[i].length) maxSize = expectedTokenSequences[i].length;
			for(int j = 0; j < expectedTokenSequences[i].length; ++j)
				expected += tokenImage[expectedTokenSequences[i][j]] + " ";
			if(expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0)
				expected += "...";
			expected += lineSeparator + "    ";
		}
		String retval = "Encountered \"";
		Token tok = currentToken.next;
		for(int i = 0; i < maxSize; i++) {
			if(i != 0) retval += " ";
			if(tok.kind == 0) {
				retval += tokenImage[0];
				break;
			}
			retval += addEscapes(tok.image);
			tok = tok.next;
		}
		// Line and column come from currentToken.next, the token that failed to match.
		retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
		retval += "." + lineSeparator;
		if(expectedTokenSequences.length == 1) retval += "Was expecting:" + lineSeparator + "    ";
		else retval += "Was expecting one of:" + lineSeparator + "    ";
		retval += expected;
		return retval;
	}
	protected String lineSeparator = System.getProperty("line.separator", "\n");
	protected String addEscapes(String str) {
		StringBuffer retval = new StringBuffer();
		for(int i = 0; i < str.length(); ++i) {
			switch(str.charAt(i)) {
				case '\0': break;
				case '\b': retval.append("\\b"); break;
				case '\t': retval.append("\\t"); break;
				case '\n': retval.append("\\n"); break;
				case '\f': retval.append("\\f"); break;
				case '\r': retval.append("\\r"); break;
				case '\"': retval.append("\\\""); break;
				case '\'': retval.append("\\\'"); break;
				case '\\': retval.append("\\\\"); break;
				default:
					char ch;
					if((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
						String s = "0000" + Integer.toString(ch,16);
						retval.append("\\u" + s.substring(s.length() - 4,s.length()));
					} else retval.append(ch);
			}
		}
		return retval.toString();
	}
}
