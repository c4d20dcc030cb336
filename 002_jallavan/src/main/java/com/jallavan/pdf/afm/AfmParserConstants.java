/*
 * Display text for each token kind, indexed by kind number. Quoted entries are literal keywords
 * and angle-bracketed ones name token classes; parse error messages print these.
 */
package com.jallavan.pdf.afm;

public interface AfmParserConstants {
	String[] tokenImage = {
			"<EOF>","<START_CHAR_METRICS>","\"StartKernData\"","\"StartComposites\"",
			"<NAME>","<DIGITS>","<C_ALL>","<END_COMPOSITES>","<K_ALL>",
			"<END_KERNING>","\"W0X\"","\"W1X\"","\"WY\"","\"W0Y\"","\"W1Y\"",
			"\"W\"","\"W0\"","\"W1\"","\"VV\"","\"B\"","\"L\"","\"C\"",
			"\"CH\"","\"WX\"","\"N\"","\";\"","<C_EOL>","<END_CHAR_METRICS>",
			"<C_WHITESPACE>","<NUMBER>","\"null\"","<EOL>","\"[\"","\"]\"",
			"<WHITESPACE>","<BOOLEAN>","<STRING>"
		};
}
