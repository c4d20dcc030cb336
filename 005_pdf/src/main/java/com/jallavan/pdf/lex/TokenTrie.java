/*
 * Recognises PDF content and CMap keywords in a byte stream by walking one of four character
 * tries, one for each lexical state of the tokenizer. A single shared instance registers every
 * keyword when the class loads, each with a token kind and optionally a state to switch to
 * afterwards. read starts at the root for the tokenizer's current state, follows bytes as long as
 * a child exists, and succeeds only if the node where the walk stops carries a token. Keywords
 * drive the state changes: stream enters content, /CIDInit enters the CMap body, and begin and end
 * keywords move between states 2 and 3.
 */
package com.jallavan.pdf.lex;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.EOFException;
import java.io.IOException;

class TokenTrie {

    private static final Log LOG = LoggingRegistry.getLog(TokenTrie.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final TokenTrie INSTANCE = new TokenTrie();
    

    /**
     * Roots for states 0 to 3; a root's own character is never matched.
     */
    private TrieNode defaultState = new TrieNode('\0');
    private TrieNode contentState = new TrieNode('\0');
    private TrieNode cmapState = new TrieNode('\0');
    private TrieNode endState = new TrieNode('\0');
    
    private class TrieNode {
        
        private final char ch;
        /**
         * A token of -1 marks a prefix that is not itself a keyword; a nextState of -1 keeps the
         * current lexical state.
         */
        private int token = -1, nextState = -1;
        private TrieNode[] children;
        
        public TrieNode(char ch) {
            this.ch = ch;
        } 
		
		/**
		 * Children are indexed by byte value, and only 0 to 0x7F are held, so a byte of 0x80 or
		 * more ends the walk just like a missing child.
		 */
		public TrieNode child(int ci) {
		    if ( children == null ) return null;
		    if ( ci >= 0x80 ) {
		        if (DEBUG) LOG.debug("Invalid child character index " + ci);
		        return null;
		    }
			return children[ci];
		}
		
		/**
		 * The 128-slot child array is allocated on the first child only, so leaf nodes keep
		 * children null.
		 */
		public void setChild(int ci, TrieNode child) {
		    if ( ci >= 0x80 ) {
		        throw new IllegalArgumentException("Invalid child character index " + ci);
		    }
		    if ( children == null ) {
		        children = new TrieNode[0x80];
		    }
			children[ci] = child;
		}
    }
    
    /**
     * An unknown state is logged with err and falls back to the default trie instead of failing.
     */
    private TrieNode stateFor(int state, String err) {
        switch ( state ) {
        case 0: return defaultState;
        case 1: return contentState;
        case 2: return cmapState;
        case 3: return endState;
        default: LOG.error("Invalid lexical state " + state + " (" + err + ')');
        }
        return defaultState;
    }
	
	/** Matches the longest registered keyword for the tokenizer's current lexical
	 * state; on a match, pushes back the lookahead byte, sets the token kind and
	 * switches the lexical state if the keyword requires it. **/
	public static boolean read(Tokenizer p, Tokenizer.Token target) throws IOException {
		final TrieNode start = INSTANCE.stateFor(p.getLexicalState(), p.getSourceName());
		TrieNode cur = start;
		boolean ate = false;
		loop: while ( true ) {
		    char nb;
		    try {
		        // Masking keeps the byte in 0 to 255 so that it can index the child array.
		        nb = (char)(p.readByte() & 0xff);
		    } catch ( EOFException ee ) {
		        // End of input before any byte was read is passed on; after a partial keyword it
		        // ends the walk with no lookahead byte to return.
		        if ( cur == start ) throw ee;
		        ate = true;
		        break loop;
		    }
			final TrieNode next = cur.child(nb);
			// The walk is greedy and never backs up. In state 1, "SCx" stops at the SC node and
			// yields 89, but "BM " stops at the BM node, which has no token, so nothing matches
			// even though "B" alone is a keyword.
			if ( next == null ) break loop;
			cur = next;
		}
		if ( cur.token != -1 ) {
		    // The byte that had no child was read as lookahead and is pushed back for the next
		    // token. The byte after a keyword is not checked for being a delimiter, so "nullx" in
		    // state 0 yields the null token and leaves "x".
		    if ( !ate ) p.unreadBytes(1);
			target.setKindAndValue(cur.token, null);
			if ( cur.nextState != -1 ) p.setLexicalState(cur.nextState);
			return true;
		}
		return false;
	}
	
	/**
	 * Registering a keyword again in the same state overwrites its token and next state.
	 */
	private void register(String s, final int lexState, int token, int nextState) {
	    final TrieNode start = stateFor(lexState, null);
		TrieNode cur = start;
		final int l = s.length();
		for ( int i = 0; i < l; i++ ) {
			final char c = s.charAt(i);
			TrieNode next = cur.child(c);
			if ( next == null ) {
				next = new TrieNode(c);
				cur.setChild(c, next);
			}
			cur = next;
		}
		cur.token = token;
		cur.nextState = nextState;
	}
	
	private TokenTrie() {
		try {
		    // START DEFAULT (state 0)
		    register("stream", 0, 7, 1);
			register("null", 0, 16, -1);
			register("true", 0, 14, -1);
			register("false", 0, 15, -1);
			// Each state has its own trie, so a keyword needed in several states, such as << or [,
			// is registered once per state.
			register("<<", 0, 4, -1);
			register("<<", 1, 4, -1);
			register(">>", 0, 6, -1);
			register(">>", 1, 6, -1);
			register("[", 0, 17, -1);
			register("[", 1, 17, -1);
			register("[", 3, 17, -1);
			register("]", 0, 18, -1);
			register("]", 1, 18, -1);
			register("]", 3, 18, -1);
			register("R", 0, 12, -1);
			register("endobj", 0, 1, -1);
			register("obj", 0, 3, -1);
			// The same letters can mean different kinds in different states: "f" is 9 here but 99
			// in state 1, and "n" is 10 here but 45 there.
			register("f", 0, 9, -1);
            register("n", 0, 10, -1);
			register("trailer", 0, 11, -1);
			
			// START CONTENT (state 1)
			register("q", 1, 33, -1);
			register("Q", 1, 34, -1);
			// endstream returns to state 0, and /CIDInit switches content into the CMap state 2.
			register("endstream", 1, 8, 0);
			register("/CIDInit", 1, 19, 2);
			register("cm", 1, 47, -1);
			register("Do", 1, 48, -1);
			register("m", 1, 37, -1);
			register("l", 1, 41, -1);
			register("c", 1, 38, -1);
			register("v", 1, 39, -1);
			register("y", 1, 40, -1);
			register("re", 1, 42, -1);
			register("h", 1, 46, -1);
			register("n", 1, 45, -1);
			register("S", 1, 43, -1);
			// Several operators share one kind: f, F and f* all give 99, just as B, B*, b and b*
			// all give 100.
			register("f", 1, 99, -1);
			register("F", 1, 99, -1);
			register("f*", 1, 99, -1);
			register("s", 1, 44, -1);
			register("B*", 1, 100, -1);
			register("B", 1, 100, -1);
			register("b", 1, 100, -1);
			register("b*", 1, 100, -1);
			register("BI", 1, 35, -1);
			register("CS", 1, 87, -1);
			register("cs", 1, 88, -1);
			register("SC", 1, 89, -1);
			register("sc", 1, 90, -1);
			register("SCN", 1, 91, -1);
			register("scn", 1, 92, -1);
			register("G", 1, 93, -1);
			register("g", 1, 94, -1);
			register("RG", 1, 95, -1);
			register("rg", 1, 96, -1);
			register("K", 1, 97, -1);
			register("k", 1, 98, -1);
				
			register("BT", 1, 72, -1);
			register("ET", 1, 86, -1);
			register("Td", 1, 80, -1);
			register("TD", 1, 81, -1);
			register("Tm", 1, 78, -1);
			register("T*", 1, 79, -1);
			register("Tr", 1, 101, -1);
			register("TL", 1, 76, -1);
			register("Tj", 1, 83, -1);
			register("'", 1, 84, -1);
			register("\"", 1, 85, -1);
			register("TJ", 1, 82, -1);
			register("Tc", 1, 73, -1);
			register("Tf", 1, 77, -1);
			register("Tw", 1, 74, -1);
			register("Tz", 1, 75, -1);
			
			register("W", 1, 49, -1);
			register("W*", 1, 50, -1);
			register("w", 1, 51, -1);
			register("J", 1, 52, -1);
			register("j", 1, 53, -1);
			register("M", 1, 54, -1);
			register("d", 1, 55, -1);
			register("i", 1, 56, -1);
			register("ri", 1, 57, -1);
			register("gs", 1, 58, -1);
			register("Ts", 1, 60, -1);
			// type3-specific text operators
			register("d0", 1, 61, -1);
			register("d1", 1, 62, -1);
			
			// shading
			register("sh", 1, 63, -1);
			
			// inline image data (after ID)
			register("ID", 1, 64, -1);
			
			register("MP", 1, 65, -1);
			register("DP", 1, 66, -1);
			register("BX", 1, 67, -1);
			register("EX", 1, 68, -1);
			register("BMC", 1, 69, -1);
			register("BDC", 1, 70, -1);
			register("EMC", 1, 71, -1);
			
			// START CMAP (state 2)
			register("beginbfchar", 2, 23, 3);
			// Each begin keyword moves to state 3, where only [, ] and the end keywords are
			// registered, and each end keyword returns to state 2.
			register("beginbfrange", 2, 27, 3);
			register("begincidchar", 2, 24, 3);
			register("begincidrange", 2, 28, 3);
			register("begincodespacerange", 2, 21, 3);
			register("usecmap", 2, 20, -1);
			// endcmap leaves the CMap body for the content state.
			register("endcmap", 2, 31, 1);
			register("def", 2, 103, 2);
			
			// START END_CMAP (state 3)
            register("endbfchar", 3, 25, 2);
            register("endbfrange", 3, 29, 2);
            register("endcidchar", 3, 26, 2);
            register("endcidrange", 3, 30, 2);
			register("endcodespacerange", 3, 22, 2);
			
		} catch ( Throwable t ) {
            // A failure here, such as setChild rejecting a character of 0x80 or more, is only
            // logged, and the keywords after it stay unregistered.
            LOG.fatal("Error occurred building parsing apparatus", t);
		}
	}
  
}
