/*
 * Recognises PDF keywords and content operators with one prefix trie per lexical state, built once
 * into a shared instance. match picks the root for the lexer's current state and follows child
 * links byte by byte as far as they go. If the node it reaches carries a token type, it unreads
 * the byte that stopped the walk, assigns that type to the token and may switch the lexer to
 * another state. addKeyword, called only from the private constructor, lays down each keyword's
 * path and stores its type and next state at the path's last node.
 */
package com.jallavan.pdf.lexer;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;

/**
 * Singleton implementation of the tokenizer machine.
 *
 */
class TokenTrie {


    private static final Log LOG = LoggingRegistry.getLog(TokenTrie.class);
    /**
     * Read once at class load, so later changes to the log level do not turn debug output on or
     * off here.
     */
    private static final boolean DEBUG = LOG.isDebugEnabled();

    private static final TokenTrie INSTANCE
            = new TokenTrie();

    private class TrieNode {

        private final char symbol;
        /**
         * Token type handed to the lexer's token when the walk ends at this node, or -1 when no
         * keyword ends here.
         */
        private int tokenType;
        /**
         * Lexical state passed to setLexicalState after a match on this node, or -1 to keep the
         * current state.
         */
        private int skipCount;
        /**
         * Indexed by byte value with 128 slots, and allocated on the first setChild so that leaf
         * nodes carry no array.
         */
        private TrieNode[] children;


        public TrieNode(char sym) {
            this.symbol = sym;
            this.tokenType = -1;
            this.skipCount = -1;
        }

        /**
         * Returns null both for a node without children and for bytes 128 to 255, which no keyword
         * uses, so in match such a byte simply ends the walk.
         */
        public TrieNode getChild(int c) {
            if (children == null) {
                return null;
            } else if (c >= 128) {
                if (DEBUG) LOG.debug("Invalid child character index " + c);
                return null;
            }

            return children[c];
        }

        public void setChild(int c, TrieNode child) {
            // Keywords must be 7-bit ASCII; anything else is rejected rather than indexed past the
            // array.
            if (c >= 128) {
                throw new IllegalArgumentException("Invalid child character index " + c);
            }

            if (children == null) {
                children = new TrieNode[128];
            }

            children[c] = child;
        }

    }

    private TrieNode contentRoot;
    private TrieNode operatorRoot;
    private TrieNode cmapRoot;
    private TrieNode cmapSectionRoot;

    /**
     * Maps a lexical state to its root; an unknown state is logged with the source name and falls
     * back to the state 0 root.
     */
    private TrieNode stateRoot(int state, String sourceName) {
        switch (state) {
        case 0:
            return contentRoot;
        case 1:
            return operatorRoot;
        case 2:
            return cmapRoot;
        case 3:
            return cmapSectionRoot;
        default:
            LOG.error("Invalid lexical state " + state + " (" + sourceName + ")");
            return contentRoot;
        }
    }

    /**
     * Walks the trie for the lexer's current lexical state over the
     * following bytes. On a match, the provided {@link PdfLexer.Token}
     * is assigned the keyword's token type, and the lexical state is
     * switched if the keyword names a following state.
     */
    public static boolean match(PdfLexer lexer, PdfLexer.Token result) throws IOException {
        TokenTrie trie = INSTANCE;
        TrieNode curr = trie.stateRoot(lexer.getLexicalState(), lexer.getSourceName());
        TrieNode root = curr;
        // Set when input ends after at least one byte of a walk, in which case there is no
        // stopping byte to unread.
        boolean noDataLeft = false;
        while (true) {
            char nchar = 0;
            try {
                nchar = (char)(lexer.readByte() & 0xFF);
            } catch (EOFException e) {
                // End of input before any byte is read is passed on to the caller; after that, it
                // just ends the walk.
                if (curr == root) {
                    throw e;
                }
                noDataLeft = true;
                break;
            }
            TrieNode child = curr.getChild(nchar);
            // There is no backtracking: reading "BM " in state 1 stops at the node for "BM", which
            // has no type, so match fails even though "B" alone is a keyword.
            if (child == null) {
                break;
            }
            curr = child;
        }

        // The longest path wins: in state 1, "SCN" then a space walks S, SC and SCN and returns
        // type 91. The byte after a keyword is never checked, so "nullx" in state 0 still matches
        // null, with x left unread.
        if (curr.tokenType != -1) {
            if (!noDataLeft) {
                // Only the one byte that had no child is pushed back; on a false return, nothing
                // read here is unread.
                lexer.unread(1);
            }
            result.assign(curr.tokenType, null);
            if (curr.skipCount != -1) {
                lexer.setLexicalState(curr.skipCount);
            }
            return true;
        }
        return false;
    }

    /**
     * Shares nodes with earlier keywords of the same state, so "Td" and "TD" hang off one T node;
     * adding a keyword again overwrites its type and state.
     */
    private void addKeyword(StringReader in, int state, int type, int skipState) throws IOException {
        TrieNode curr = stateRoot(state, null);

        // Each state has its own root, so a keyword added to two states, such as "<<", gets a
        // separate path in each.
        for (int c = in.read(); c != -1; c = in.read()) {
            TrieNode child = curr.getChild((char)c);
            if (child == null) {
                child = new TrieNode((char)c);
                curr.setChild((char)c, child);
            }
            curr = child;
        }
        curr.tokenType = type;
        curr.skipCount = skipState;
    }

    /**
     * Builds the trie. Lexical states: 0 objects, 1 content operators,
     * 2 cmap, 3 cmap section.
     */
    private TokenTrie() {
        // Roots never receive a token type, since no empty keyword is added, so a first byte with
        // no child makes match return false.
        this.contentRoot = new TrieNode((char)0);
        this.operatorRoot = new TrieNode((char)0);
        this.cmapRoot = new TrieNode((char)0);
        this.cmapSectionRoot = new TrieNode((char)0);

        // Any failure is logged as fatal and swallowed, leaving the trie with whatever keywords
        // were added before it.
        try {
            // Matching "stream" in object state switches the lexer to content operator state, and
            // "endstream" there switches it back.
            addKeyword(new StringReader("stream"), 0, 7, 1);
            addKeyword(new StringReader("null"), 0, 16, -1);
            addKeyword(new StringReader("true"), 0, 14, -1);
            addKeyword(new StringReader("false"), 0, 15, -1);
            addKeyword(new StringReader("<<"), 0, 4, -1);
            addKeyword(new StringReader("<<"), 1, 4, -1);
            addKeyword(new StringReader(">>"), 0, 6, -1);
            addKeyword(new StringReader(">>"), 1, 6, -1);
            addKeyword(new StringReader("["), 0, 17, -1);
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
            addKeyword(new StringReader("endstream"), 1, 8, 0);
            // In operator state, "/CIDInit" enters cmap state, whose "begin..." keywords enter
            // cmap section state. Each "end..." keyword there returns to cmap state, and "endcmap"
            // returns to operator state.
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
            // "n" exists in states 0 and 1 with different types, and each lookup uses only the
            // current state's root.
            addKeyword(new StringReader("n"), 1, 45, -1);
            addKeyword(new StringReader("S"), 1, 43, -1);
            // Several operators share one type: "f", "F" and "f*" all give 99, and "B", "B*", "b"
            // and "b*" all give 100.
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
            addKeyword(new StringReader("Tr"), 1, 101, -1);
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
        } catch (Throwable t) {
            LOG.fatal("Error occurred building parsing apparatus", t);
        }
    }

}
