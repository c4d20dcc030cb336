/*
 * Recognizes PDF keywords and operators with one character trie per lexical state: normal object
 * syntax, content streams, CMap bodies and CMap range blocks. The private constructor fills the
 * tries once for the shared static instance. match then reads bytes from the Tokenizer, walks the
 * trie for the tokenizer's current state as far as the input allows, and reports the token stored
 * at the node where the walk stops. A keyword can carry a next state, so matching it switches the
 * tokenizer's lexical state; for example, stream enters content mode and endstream leaves it.
 */
package com.jallavan.pdf.parser;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;

class PdfKeywordTable {

    private static final Log log = LoggingRegistry.getLog(PdfKeywordTable.class);
    /**
     * Read once when the class loads; the debug check in getChild uses this cached value.
     */
    private static final boolean debugEnabled = log.isDebugEnabled();
    
    /**
     * Built when the class is initialized; match reaches the tries only through this instance.
     */
    private static final PdfKeywordTable instance = new PdfKeywordTable();
    
    /**
     * Each root ends no keyword itself; its character is unused, and its children begin every
     * keyword of its state.
     */
    private CharNode rootNormal = new CharNode((char) 0);
    private CharNode rootContent = new CharNode((char) 0);
    private CharNode rootCMap = new CharNode((char) 0);
    private CharNode rootCMapEnd = new CharNode((char) 0);
    
    /**
     * Maps states 0 to 3 to their roots; an unknown state is logged with the source name and falls
     * back to the normal root, so matching goes on instead of failing.
     */
    private CharNode stateRoot(int state, String source) {
        switch (state) {
        	case 0: return rootNormal;
        	case 1: return rootContent;
        	case 2: return rootCMap;
        	case 3: return rootCMapEnd;
        	default:
				log.error("Invalid lexical state " + state + " (" + source + ")");
        }
        return rootNormal;
    }
    
    /**
     * Greedy walk that follows children while the next byte continues a keyword and stops at the
     * first byte with no child; it succeeds only if that last node ends a keyword, and it does not
     * step back to a shorter keyword passed on the way.
     */
    public static boolean match(Tokenizer tokenizer, Tokenizer.PDFToken retval) throws IOException, EOFException {
        CharNode root = instance.stateRoot(tokenizer.getState(), tokenizer.getSourceName());
        CharNode lastMatch = root;
        CharNode match;
        char c;
        boolean multi = false;
        while (true) {
            try {
                // Masked to 0..255; a byte of 128 or above never has a child, so it ends the walk.
                c = (char) (0xff & tokenizer.readChar());
            } catch (EOFException eof) {
                // End of input before any character has matched is passed on to the caller; after
                // at least one match it ends the walk normally.
                if (lastMatch == root) { throw eof; }
                // Marks that no lookahead byte was read, so nothing is pushed back.
                multi = true;
                break;
            }
            match = lastMatch.getChild(c);
            if (match == null) { break; }
            lastMatch = match;
        }
        
        if (CharNode.getToken(lastMatch) != -1) {
            if (!multi) {
                // The byte that stopped the walk belongs to the next token; for example, in state
                // 1 the input "f* " walks f then *, stops on the space, pushes it back and yields
                // 99.
                tokenizer.backup(1);
            }
            retval.set(CharNode.getToken(lastMatch), null);
            // A value of -1 keeps the current state; any other value switches the tokenizer, for
            // example beginbfchar moves state 2 to 3.
            if (CharNode.getNextState(lastMatch) != -1) {
            	tokenizer.setState(CharNode.getNextState(lastMatch));
            }
            return true;
        }
        return false;
    }
    
    /**
     * Walks from the start state's root, creating nodes for missing characters, then stores the
     * token and next state on the last node. A prefix node such as f in state 0 can therefore end
     * one keyword and also lead on to another, like false. Adding the same text again overwrites
     * the earlier token.
     */
    private void addKeyword(StringReader reader, int startState, int token, int nextState) throws IOException {
        int c;
        
        CharNode cn = stateRoot(startState, null);
        while ((c = reader.read()) != -1) {
            CharNode tmp = cn.getChild((char) c);
            if (tmp == null) { 
                tmp = new CharNode((char) c);
                cn.setChild((char) c, tmp); 
            }
            cn = tmp;
        }
        CharNode.setToken(cn, token);
        CharNode.setNextState(cn, nextState);
    }
    
    private PdfKeywordTable() {
        try {
            // keyword, lexical state it is recognized in, token type, state to switch to (-1 keeps the current one)
            addKeyword(new StringReader("stream"), 0, 7, 1);
            addKeyword(new StringReader("null"), 0, 16, -1);
            addKeyword(new StringReader("true"), 0, 14, -1);
            addKeyword(new StringReader("false"), 0, 15, -1);
            addKeyword(new StringReader("<<"), 0, 4, -1);
            addKeyword(new StringReader(">>"), 0, 6, -1);
            addKeyword(new StringReader("["), 0, 17, -1);
            // Brackets are registered separately in states 0, 1 and 3 because each state has its
            // own trie; state 2 gets no bracket entries.
            addKeyword(new StringReader("["), 1, 17, -1);
            addKeyword(new StringReader("["), 3, 17, -1);
            addKeyword(new StringReader("]"), 0, 18, -1);
            addKeyword(new StringReader("]"), 1, 18, -1);
            addKeyword(new StringReader("]"), 3, 18, -1);
            addKeyword(new StringReader("R"), 0, 12, -1);
            addKeyword(new StringReader("endobj"), 0, 1, -1);
            addKeyword(new StringReader("obj"), 0, 3, -1);
            addKeyword(new StringReader("f"), 0, 9, -1);
            addKeyword(new StringReader("n"), 0, 10, -1);
            addKeyword(new StringReader("trailer"), 0, 11, -1);
            addKeyword(new StringReader("q"), 1, 33, -1);
            addKeyword(new StringReader("Q"), 1, 34, -1);
            // The states chain together: stream enters 1, /CIDInit enters 2, the begin keywords
            // enter 3, their end keywords return to 2, endcmap returns to 1 and endstream returns
            // to 0.
            addKeyword(new StringReader("endstream"), 1, 8, 0);
            addKeyword(new StringReader("/CIDInit"), 1, 19, 2);
            addKeyword(new StringReader("cm"), 1, 47, -1);
            addKeyword(new StringReader("Do"), 1, 48, -1);
            addKeyword(new StringReader("m"), 1, 37, -1);
            addKeyword(new StringReader("l"), 1, 41, -1);
            addKeyword(new StringReader("c"), 1, 38, -1);
            addKeyword(new StringReader("v"), 1, 39, -1);
            addKeyword(new StringReader("y"), 1, 40, -1);
            addKeyword(new StringReader("re"), 1, 42, -1);
            addKeyword(new StringReader("h"), 1, 46, -1);
            addKeyword(new StringReader("n"), 1, 45, -1);
            addKeyword(new StringReader("S"), 1, 43, -1);
            // Several spellings share one token: f, F and f* all give 99, and B, B*, b and b* all
            // give 100.
            addKeyword(new StringReader("f"), 1, 99, -1);
            addKeyword(new StringReader("F"), 1, 99, -1);
            addKeyword(new StringReader("f*"), 1, 99, -1);
            addKeyword(new StringReader("s"), 1, 44, -1);
            addKeyword(new StringReader("B*"), 1, 100, -1);
            addKeyword(new StringReader("B"), 1, 100, -1);
            addKeyword(new StringReader("b"), 1, 100, -1);
            addKeyword(new StringReader("b*"), 1, 100, -1);
            addKeyword(new StringReader("BI"), 1, 35, -1);
            addKeyword(new StringReader("CS"), 1, 87, -1);
            addKeyword(new StringReader("cs"), 1, 88, -1);
            addKeyword(new StringReader("SC"), 1, 89, -1);
            addKeyword(new StringReader("sc"), 1, 90, -1);
            addKeyword(new StringReader("SCN"), 1, 91, -1);
            addKeyword(new StringReader("scn"), 1, 92, -1);
            addKeyword(new StringReader("G"), 1, 93, -1);
            addKeyword(new StringReader("g"), 1, 94, -1);
            addKeyword(new StringReader("RG"), 1, 95, -1);
            addKeyword(new StringReader("rg"), 1, 96, -1);
            addKeyword(new StringReader("K"), 1, 97, -1);
            addKeyword(new StringReader("k"), 1, 98, -1);
            addKeyword(new StringReader("BT"), 1, 72, -1);
            addKeyword(new StringReader("ET"), 1, 86, -1);
            addKeyword(new StringReader("Td"), 1, 80, -1);
            addKeyword(new StringReader("TD"), 1, 81, -1);
            addKeyword(new StringReader("Tm"), 1, 78, -1);
            addKeyword(new StringReader("T*"), 1, 79, -1);
            addKeyword(new StringReader("TL"), 1, 76, -1);
            addKeyword(new StringReader("Tj"), 1, 83, -1);
            addKeyword(new StringReader("'"), 1, 84, -1);
            addKeyword(new StringReader("\""), 1, 85, -1); 
            addKeyword(new StringReader("TJ"), 1, 82, -1);
            addKeyword(new StringReader("Tc"), 1, 73, -1);
            addKeyword(new StringReader("Tf"), 1, 77, -1);
            addKeyword(new StringReader("Tw"), 1, 74, -1);
            addKeyword(new StringReader("Tz"), 1, 75, -1);
            addKeyword(new StringReader("W"), 1, 49, -1);
            addKeyword(new StringReader("W*"), 1, 50, -1);
            addKeyword(new StringReader("w"), 1, 51, -1);
            addKeyword(new StringReader("J"), 1, 52, -1);
            addKeyword(new StringReader("j"), 1, 53, -1);
            addKeyword(new StringReader("M"), 1, 54, -1);
            addKeyword(new StringReader("d"), 1, 55, -1);
            addKeyword(new StringReader("i"), 1, 56, -1);
            addKeyword(new StringReader("ri"), 1, 57, -1);
            addKeyword(new StringReader("gs"), 1, 58, -1);
            addKeyword(new StringReader("Tr"), 1, 59, -1);
            addKeyword(new StringReader("Ts"), 1, 60, -1);
            addKeyword(new StringReader("d0"), 1, 61, -1);
            addKeyword(new StringReader("d1"), 1, 62, -1);
            addKeyword(new StringReader("sh"), 1, 63, -1);
            addKeyword(new StringReader("ID"), 1, 64, -1);
            addKeyword(new StringReader("MP"), 1, 65, -1);
            addKeyword(new StringReader("DP"), 1, 66, -1);
            addKeyword(new StringReader("BX"), 1, 67, -1);
            addKeyword(new StringReader("EX"), 1, 68, -1);
            addKeyword(new StringReader("BMC"), 1, 69, -1);
            addKeyword(new StringReader("BDC"), 1, 70, -1);
            addKeyword(new StringReader("EMC"), 1, 71, -1);
            addKeyword(new StringReader("beginbfchar"), 2, 23, 3);
            addKeyword(new StringReader("beginbfrange"), 2, 27, 3);
            addKeyword(new StringReader("begincidchar"), 2, 24, 3);
            addKeyword(new StringReader("begincidrange"), 2, 28, 3);
            addKeyword(new StringReader("begincodespacerange"), 2, 21, 3);
            addKeyword(new StringReader("usecmap"), 2, 20, -1);
            addKeyword(new StringReader("endcmap"), 2, 31, 1);
            addKeyword(new StringReader("endbfchar"), 3, 25, 2);
            addKeyword(new StringReader("endbfrange"), 3, 29, 2);
            addKeyword(new StringReader("endcidchar"), 3, 26, 2);
            addKeyword(new StringReader("endcidrange"), 3, 30, 2);
            addKeyword(new StringReader("endcodespacerange"), 3, 22, 2);
        } catch (Throwable e) {
        	log.fatal("Error occurred building parsing apparatus", e);
        }
    }
    
    /**
     * Trie node whose children array is indexed by character code and allocated on the first
     * setChild, so leaf nodes carry no array.
     */
    private class CharNode {
        
        private final char ch;
        /**
         * A value of -1 in token means the node ends no keyword; -1 in nextState means no state
         * change.
         */
        private int token = -1;
        private int nextState = -1;
        private CharNode[] children;
        
        public CharNode(char ch) {
            this.ch = ch;
        }
        
        /**
         * Returns null for a leaf and for any code of 128 or more, logging the latter only when
         * debug output is enabled.
         */
        public CharNode getChild(int chr) {
            if (children == null) {
                return null;
            } else if (chr >= 128) {
                if (isDebugEnabled()) {
                	getLog().debug("Invalid child character index " + chr);
                }
                return null;
            } else {
                return children[chr];
            }
        }
        
        /**
         * Rejects codes of 128 or more with an exception instead of growing the 128-slot array.
         */
        public void setChild(int chr, CharNode child) {
            if (chr >= 128) {
                throw new IllegalArgumentException("Invalid child character index " + chr);
            } else {
                if (children == null) { children = new CharNode[128]; }
                children[chr] = child;
            }
        }
        
        static int getToken(CharNode cn) {
            return cn.token;
        }
        
        static int getNextState(CharNode cn) {
            return cn.nextState;
        }
        
        /**
         * Each setter returns the value it stored.
         */
        static int setToken(CharNode cn, int token) {
            return cn.token = token;
        }
        
        static int setNextState(CharNode cn, int nextState) {
            return cn.nextState = nextState;
        }
        
    }

	/**
	 * Lets CharNode reach the outer class's cached debug flag and logger.
	 */
	static boolean isDebugEnabled() {
		return debugEnabled;
	}

	static Log getLog() {
		return log;
	}
    
}
