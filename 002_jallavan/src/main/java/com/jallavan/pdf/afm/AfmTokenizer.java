/*
 * Splits AFM-style font metrics text into tokens, switching among five lexical states: DEFAULT
 * looks for the StartCharMetrics, StartKernData and StartComposites lines, CHARMETRICS reads
 * metric keys and numbers, VALUE reads brackets, null, true, false and free text up to a line end,
 * and KERNING and COMPOSITES drop characters until their End line. nextToken marks a token start
 * and dispatches on the current state to a scanner. Each scanner first follows fixed spellings one
 * character at a time and then hands over to an NFA runner that steps a set of states per
 * character. Scanners and runners report only through the shared fields matchKind, matchLength,
 * lookahead, stack, visited, generation and stackTop, and return how many characters they read.
 * nextToken then backs up the extra characters, builds or skips the token according to acceptMask,
 * and moves to the state given by successorStates.
 */
package com.jallavan.pdf.afm;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

/**
 * Tokenizer used by the AFM parser.
 */
public class AfmTokenizer implements AfmParserConstants {
    private final static Log LOG = LoggingRegistry.getLog(AfmTokenizer.class);
    /**
     * Read once when the class is initialised, so a later change of the log level does not change
     * this flag.
     */
    private final static boolean DEBUG_ENABLED = LOG.isDebugEnabled();
    
    public java.io.PrintStream out = System.out;
   
    /**
     * Maps a position inside the StartKernData/StartComposites literal scan to a state of
     * runMainNfa, so scanning can resume there once the literal path fails. curState is the index
     * of the last character consumed, and activeBits says which keywords were still possible (bit
     * 2 StartKernData, bit 3 StartComposites). Each case also records a kind-4 match, because any
     * non-whitespace prefix is a valid word. Example: after "StartC" (index 5, bit 3) it returns
     * 12, the state expecting the 'h' of StartCharMetrics. After "StartK" it returns 19, the plain
     * word state. -1 means there is no state to resume.
     */
    private final int stepState(int curState, long activeBits) {
        switch(curState) {
            case 0:
                // matchLength is left as the caller set it; nextToken zeroes it before scanning,
                // which is the right index for the single character 'S'.
                if ((activeBits & 0xcL) != 0L) {
                    matchKind = 4;
                    return 17;
                }
                return -1;
            case 1:
                if ((activeBits & 0xcL) != 0L) {
                    matchKind = 4;
                    matchLength = 1;
                    return 16;
                }
                return -1;
            case 2:
                if ((activeBits & 0xcL) != 0L) {
                    matchKind = 4;
                    matchLength = 2;
                    return 15;
                }
                return -1;
            case 3:
                if ((activeBits & 0xcL) != 0L) {
                    matchKind = 4;
                    matchLength = 3;
                    return 14;
                }
                return -1;
            case 4:
                if ((activeBits & 0xcL) != 0L) {
                    matchKind = 4;
                    matchLength = 4;
                    return 13;
                }
                return -1;
            case 5:
                // After "StartK" only the generic word path remains, but after "StartC" the main
                // NFA can still reach StartCharMetrics through state 12.
                if ((activeBits & 0x4L) != 0L) {
                    matchKind = 4;
                    matchLength = 5;
                    return 19;
                }
                if ((activeBits & 0x8L) != 0L) {
                    matchKind = 4;
                    matchLength = 5;
                    return 12;
                }
                return -1;
            case 6:
                // From index 6 on, no keyword of the main NFA shares this prefix, so every case
                // resumes in the word state 19 with the length so far.
                if ((activeBits & 0xcL) != 0L) {
                    matchKind = 4;
                    matchLength = 6;
                    return 19;
                }
                return -1;
            case 7:
                if ((activeBits & 0xcL) != 0L) {
                    matchKind = 4;
                    matchLength = 7;
                    return 19;
                }
                return -1;
            case 8:
                if ((activeBits & 0xcL) != 0L) {
                    matchKind = 4;
                    matchLength = 8;
                    return 19;
                }
                return -1;
            case 9:
                if ((activeBits & 0xcL) != 0L) {
                    matchKind = 4;
                    matchLength = 9;
                    return 19;
                }
                return -1;
            case 10:
                if ((activeBits & 0xcL) != 0L) {
                    matchKind = 4;
                    matchLength = 10;
                    return 19;
                }
                return -1;
            case 11:
                if ((activeBits & 0xcL) != 0L) {
                    matchKind = 4;
                    matchLength = 11;
                    return 19;
                }
                return -1;
            case 12:
                if ((activeBits & 0x8L) != 0L) {
                    matchKind = 4;
                    matchLength = 12;
                    return 19;
                }
                if ((activeBits & 0x4L) != 0L) {
                    return 19;
                }
                return -1;
            case 13:
                if ((activeBits & 0x8L) != 0L) {
                    matchKind = 4;
                    matchLength = 13;
                    return 19;
                }
                return -1;

        }
        return -1;
    }

    /**
     * Hands control from the literal scanner to runMainNfa: the state from stepState becomes the
     * only start state, and oldState + 1, the number of characters already consumed, becomes the
     * starting position. The current lookahead, which failed the literal test, is the first
     * character the NFA examines.
     */
    private final int stepAndRescan(int oldState, long bits) {
        return runMainNfa(stepState(oldState, bits), oldState + 1);
    }

    /**
     * Records a fixed-text match ending at index jjmatchLengthVal without reading further. The
     * return value is the count of characters consumed: setMatch(0, 19) for "B" returns 1, so
     * nextToken backs up nothing.
     */
    private final int setMatch(int jjmatchLengthVal, int jjmatchKindVal) {
        matchKind = jjmatchKindVal;
        matchLength = jjmatchLengthVal;
        return jjmatchLengthVal + 1;
    }

    /**
     * Records a completed keyword, then reads one more character and lets runMainNfa continue from
     * nextAccept, so a longer word can replace it. Example: "StartKernDataX" first records kind 2
     * at index 12, then state 19 accepts 'X' as kind 4 at index 13, and the longer match is the
     * one reported.
     */
    private final int setMatchAndScan(int jjmatchLengthVal, int jjmatchKindVal,
        int nextAccept) {
        matchKind = jjmatchKindVal;
        matchLength = jjmatchLengthVal;
        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            // End of input right after the keyword: the keyword match stands and the count of
            // characters consumed is returned.
            return jjmatchLengthVal + 1;
        }

        return runMainNfa(nextAccept, jjmatchLengthVal + 1);
    }

    /**
     * Entry for the DEFAULT state. Only 'S' can begin StartKernData or StartComposites, so it
     * takes the literal path with both keyword bits (0xc) active. Any other character goes
     * straight to the main NFA's start state 18.
     */
    private final int scanStart() {
        switch(lookahead) {
            case 'S':
                return scanFirstChar(0xcL);
            default:
                break;
        }
        return runMainNfa(18, 0);
    }

    /**
     * Each scan method in this chain follows one pattern. It narrows the still-possible keyword
     * bits with the mask chosen by the previous character, then reads the next character. It then
     * either descends to the next method or falls back to the NFA through stepAndRescan, using the
     * index of the last character that matched. On a read failure it calls stepState only to
     * record the characters so far as a kind-4 word, and returns their count.
     */
    private final int scanFirstChar(long bits) {
        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            // End of input after "S": stepState is called for its side effect of recording "S" as
            // a kind-4 word; the state it returns is not needed.
            stepState(0, bits);
            return 1;
        }
        switch(lookahead) {
            case 't':
                return scanSecondChar(bits, 0xcL);
            default:
                break;
        }
        return stepAndRescan(0, bits);
    }

    private final int scanSecondChar(long bits, long ignoreBits) {
        // ignoreBits is the set of keywords that the just-matched character allows; intersecting
        // it with bits keeps only keywords whose spelling fits every character so far.
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(0, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(1, active);
            return 2;
        }
        switch(lookahead) {
            case 'a':
                return scanThirdChar(active, 0xcL);
            default:
                break;
        }
        return stepAndRescan(1, active);
    }

    private final int scanThirdChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(1, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(2, active);
            return 3;
        }
        switch(lookahead) {
            case 'r':
                return scanFourthChar(active, 0xcL);
            default:
                break;
        }
        return stepAndRescan(2, active);
    }

    private final int scanFourthChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(2, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(3, active);
            return 4;
        }
        switch(lookahead) {
            case 't':
                return scanFifthChar(active, 0xcL);
            default:
                break;
        }
        return stepAndRescan(3, active);
    }

    private final int scanFifthChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(3, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(4, active);
            return 5;
        }
        switch(lookahead) {
            case 'C':
                // This is the branch point after the shared prefix "Start": 'C' keeps only
                // StartComposites (bit 3) and 'K' only StartKernData (bit 2).
                return scanSixthChar(active, 0x8L);
            case 'K':
                return scanSixthChar(active, 0x4L);
            default:
                break;
        }
        // Neither keyword continues here, so index 4 goes to stepState, which records "Start" as a
        // word and resumes in state 13, where the text still counts as a word.
        return stepAndRescan(4, active);
    }

    private final int scanSixthChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(4, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(5, active);
            return 6;
        }
        // From here the switch lists letters of both keywords at this position; the mask passed
        // down names the keyword a letter belongs to, so a letter of the other keyword empties
        // active in the next method and causes a fallback.
        switch(lookahead) {
            case 'e':
                // Example: "StartCe" passes mask 0x4, the next method finds 0x8 & 0x4 == 0 and
                // falls back with index 5 and bit 3, so stepState resumes in state 12 and the text
                // continues as a kind-4 word.
                return scanSeventhChar(active, 0x4L);
            case 'o':
                return scanSeventhChar(active, 0x8L);
            default:
                break;
        }
        // Example: the 'h' of "StartCh" is not part of StartComposites, so the scan falls back
        // with index 5 and bit 3. stepState returns 12, and runMainNfa reads this same 'h' as the
        // next letter of StartCharMetrics.
        return stepAndRescan(5, active);
    }

    private final int scanSeventhChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(5, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(6, active);
            return 7;
        }
        switch(lookahead) {
            case 'm':
                return scanEighthChar(active, 0x8L);
            case 'r':
                return scanEighthChar(active, 0x4L);
            default:
                break;
        }
        return stepAndRescan(6, active);
    }

    /**
     * Same pattern for the eighth character: 'n' continues StartKernData, 'p' continues
     * StartComposites.
     */
    private final int scanEighthChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(6, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(7, active);
            return 8;
        }
        switch(lookahead) {
            case 'n':
                return scanNinthChar(active, 0x4L);
            case 'p':
                return scanNinthChar(active, 0x8L);
            default:
                break;
        }
        return stepAndRescan(7, active);
    }

    private final int scanNinthChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(7, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(8, active);
            return 9;
        }
        switch(lookahead) {
            case 'D':
                return scanTenthChar(active, 0x4L);
            case 'o':
                return scanTenthChar(active, 0x8L);
            default:
                break;
        }
        return stepAndRescan(8, active);
    }

    /**
     * Tenth character: 'a' for StartKernData, 's' for StartComposites; a mismatch falls back with
     * index 9 into the word state 19.
     */
    private final int scanTenthChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(8, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(9, active);
            return 10;
        }
        switch(lookahead) {
            case 'a':
                return scanEleventhChar(active, 0x4L);
            case 's':
                return scanEleventhChar(active, 0x8L);
            default:
                break;
        }
        return stepAndRescan(9, active);
    }

    private final int scanEleventhChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(9, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(10, active);
            return 11;
        }
        switch(lookahead) {
            case 'i':
                return scanTwelfthChar(active, 0x8L);
            case 't':
                return scanTwelfthChar(active, 0x4L);
            default:
                break;
        }
        return stepAndRescan(10, active);
    }

    /**
     * Twelfth character: StartKernData may finish here, while StartComposites still needs "tes".
     */
    private final int scanTwelfthChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(10, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(11, active);
            return 12;
        }
        switch(lookahead) {
            case 'a':
                // 'a' at index 12 completes the 13-character "StartKernData" only when bit 2
                // survived. setMatchAndScan records kind 2 with matchLength 12 and continues in
                // state 19 in case the word is longer.
                if ((active & 0x4L) != 0L)
                    return setMatchAndScan(12, 2, 19);
                break;
            case 't':
                return scanThirteenthChar(active, 0x8L);
            default:
                break;
        }
        return stepAndRescan(11, active);
    }

    /**
     * The last two letters of StartComposites; only bit 3 can still be active on this path.
     */
    private final int scanThirteenthChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(11, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(12, active);
            return 13;
        }
        switch(lookahead) {
            case 'e':
                return scanFourteenthChar(active, 0x8L);
            default:
                break;
        }
        return stepAndRescan(12, active);
    }

    private final int scanFourteenthChar(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndRescan(12, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepState(13, active);
            return 14;
        }
        switch(lookahead) {
            case 's':
                // 's' at index 14 completes the 15-character "StartComposites" as kind 3, again
                // continuing in state 19 so a longer word can replace it.
                if ((active & 0x8L) != 0L)
                    return setMatchAndScan(14, 3, 19);
                break;
            default:
                break;
        }
        return stepAndRescan(13, active);
    }

    /**
     * Adds a state to the set for the next character unless it was already added during the
     * current step. visited[state] == generation marks that, and generation advances once per
     * character, so the set holds each state at most once without ever being cleared.
     */
    private final void markAndPush(int kind) {
        if (visited[kind] != generation) {
            stack[stackTop++] = kind;
            visited[kind] = generation;
        }
    }

    /**
     * Pushes stateTargets[start..end], both ends inclusive, without the visited check. The
     * do-while compares the old start with end before incrementing, so start == end pushes exactly
     * one entry.
     */
    private final void pushRange(int start, int end) {
        do stack[stackTop++] = stateTargets[start]; while (start++ != end);
    }

    /**
     * Adds the two given state numbers themselves, not stateTargets entries, each through the
     * visited check. Example: pushPair(2, 3) in runMainNfa keeps the digit state looping and also
     * enables the line-end state.
     */
    private final void pushPair(int start, int end) {
        markAndPush(start);
        markAndPush(end);
    }

    /**
     * Like pushRange over stateTargets[start..end] inclusive, but every entry goes through
     * markAndPush, so duplicates within one step are dropped; markRange(5, 9) adds states 22 to 26
     * in runTokenNfa.
     */
    private final void markRange(int start, int end) {
        do markAndPush(stateTargets[start]); while (start++ != end);
    }

    /**
     * Acceptance bitmap for characters at 128 and above, indexed by bits 6 and 7 of the
     * character's low byte. Words 0 and 1 are zero and words 2 and 3 are all ones, so such a
     * character counts only when its low byte is 128 to 255. Example: 0xE9 gives index 3 and
     * passes, while U+0100 gives index 0 and does not.
     */
    static final long[] highCharBits = { 0L, 0L, -1L, -1L };

    /**
     * Simulates the DEFAULT-state NFA from one start state, stepping every live state on each
     * character until none remain or input ends. States for the current character are popped from
     * one half of stack, from top down to pushBase, while successors are pushed into the other
     * half from stackTop; the halves start at 0 and 21. Each step keeps the smallest kind reached.
     * Every step with an acceptance overwrites matchKind and matchLength, so the longest match
     * wins. Returns the number of characters consumed.
     */
    private final int runMainNfa(int initial, int startPos) {
        int kind = Integer.MAX_VALUE, pos = startPos, pushBase = 0;
        // Successors of the first step go into the upper half, because the initial state sits at
        // stack[0] in the lower half.
        stackTop = 21;
        int top = 1;
        stack[0] = initial;

        for( ;; ) {
            // generation is about to reach Integer.MAX_VALUE: resetMarks restarts the counter and
            // clears every mark, so no stale visited entry can equal a later generation.
            if (++generation == Integer.MAX_VALUE)
                resetMarks();

            // Characters below 64 are one bit of a 64-bit mask. 0x100002600 holds tab, line feed,
            // carriage return and space, 0x2400 line feed and carriage return, 0x100000200 tab and
            // space, and 0x3ff000000000000 the digits '0' to '9'.
            if (lookahead < 64) {
                long bit = 1L << lookahead;
                do switch(stack[--top]) {
                    case 1:
                        // States 1, 2 and 3 finish StartCharMetrics: spaces or tabs in state 1,
                        // then digits in state 2, then one or more line ends in state 3. Together
                        // they give kind 1, so the token's text includes the count and the line
                        // break.
                        if ((0x100000200L & bit) != 0L)
                            markRange(0, 2);
                        break;
                    case 2:
                        if ((0x3ff000000000000L & bit) != 0L)
                            pushPair(2, 3);
                        break;
                    case 3:
                        if ((0x2400L & bit) == 0L) break;
                        // Assigned without the minimum test; 1 is below every other kind this NFA
                        // produces, so it would win the comparison anyway.
                        kind = 1;
                        markAndPush(3);
                        break;
                    case 12:
                        // States 12 to 19 also stand for a partial word: any character other than
                        // tab, line feed, carriage return or space extends it as kind 4 through
                        // state 19.
                        if ((~0x100002600L & bit) == 0L) break;
                        // kind keeps the smallest kind number accepted in this step, so when two
                        // patterns end at the same character the lower-numbered one is reported.
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 13:
                        if ((~0x100002600L & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 14:
                        if ((~0x100002600L & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 15:
                        if ((~0x100002600L & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 16:
                        if ((~0x100002600L & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 19:
                    case 17:
                        if ((~0x100002600L & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 18:
                        // State 18 is the start state for ordinary input. A character other than
                        // tab, line end or space starts a kind-4 word in state 19, and a digit
                        // also enters state 20 for kind 5.
                        if ((~0x100002600L & bit) != 0L) {
                            if (kind > 4) kind = 4;
                            markAndPush(19);
                        }
                        if ((0x3ff000000000000L & bit) != 0L) {
                            if (kind > 5) kind = 5;
                            markAndPush(20);
                        }
                        break;
                    case 20:
                        if ((0x3ff000000000000L & bit) == 0L) break;
                        if (kind > 5) kind = 5;
                        markAndPush(20);
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }
            else if (lookahead < 128) {
                // For 64 to 127 only the low six bits index the mask, and most states here compare
                // lookahead directly; every character in this range is non-whitespace.
                long bit = 1L << (lookahead & 0x3f);
                do switch(stack[--top]) {
                    case 0:
                        // States 18 down to 0 spell "StartCharMetrics": 18 expects 'S', 17 't', 16
                        // 'a' and so on down to 4 'c' and 0 's'. After that, states 1, 2 and 3
                        // from stateTargets[0..2] take over. Chain states are pushed without
                        // marking because each has a single predecessor case, so none can be added
                        // twice in one step.
                        if (lookahead == 's')
                            pushRange(0, 2);
                        break;
                    case 4:
                        if (lookahead == 'c')
                            stack[stackTop++] = 0;
                        break;
                    case 5:
                        if (lookahead == 'i')
                            stack[stackTop++] = 4;
                        break;
                    case 6:
                        if (lookahead == 'r')
                            stack[stackTop++] = 5;
                        break;
                    case 7:
                        if (lookahead == 't')
                            stack[stackTop++] = 6;
                        break;
                    case 8:
                        if (lookahead == 'e')
                            stack[stackTop++] = 7;
                        break;
                    case 9:
                        if (lookahead == 'M')
                            stack[stackTop++] = 8;
                        break;
                    case 10:
                        if (lookahead == 'r')
                            stack[stackTop++] = 9;
                        break;
                    case 11:
                        if (lookahead == 'a')
                            stack[stackTop++] = 10;
                        break;
                    case 12:
                        // States 12 to 18 also push 19, and 19 keeps re-pushing itself, so the
                        // word continues as kind 4 after the spelling fails. "StartCharX"
                        // therefore ends as one kind-4 word of 10 characters.
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        if (lookahead == 'h')
                            stack[stackTop++] = 11;
                        break;
                    case 13:
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        if (lookahead == 'C')
                            stack[stackTop++] = 12;
                        break;
                    case 14:
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        if (lookahead == 't')
                            stack[stackTop++] = 13;
                        break;
                    case 15:
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        if (lookahead == 'r')
                            stack[stackTop++] = 14;
                        break;
                    case 16:
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        if (lookahead == 'a')
                            stack[stackTop++] = 15;
                        break;
                    case 17:
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        if (lookahead == 't')
                            stack[stackTop++] = 16;
                        break;
                    case 18:
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        if (lookahead == 'S')
                            stack[stackTop++] = 17;
                        break;
                    case 19:
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }
            else {
                // Characters at 128 and above are tested against highCharBits; only the word
                // states accept them, so they can extend a kind-4 word but never a keyword.
                int hiIndex = (lookahead & 0xff) >> 6;
                long bit = 1L << (lookahead & 0x3f);
                do switch(stack[--top]) {
                    case 12:
                        if ((highCharBits[hiIndex] & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 13:
                        if ((highCharBits[hiIndex] & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 14:
                        if ((highCharBits[hiIndex] & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 15:
                        if ((highCharBits[hiIndex] & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 16:
                        if ((highCharBits[hiIndex] & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 18:
                        if ((highCharBits[hiIndex] & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    case 17:
                    case 19:
                        if ((highCharBits[hiIndex] & bit) == 0L) break;
                        if (kind > 4) kind = 4;
                        markAndPush(19);
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }

            // Any acceptance in this step moves the recorded match to the current position. pos
            // counts from the token's first character, so matchLength is the index of its last
            // character. kind is then reset so the next step reports only its own acceptances.
            if (kind != Integer.MAX_VALUE) {
                matchKind = kind;
                matchLength = pos;
                kind = Integer.MAX_VALUE;
            }
            ++pos;
            // swap stack halves: the newly pushed states become the current set
            top = stackTop;
            stackTop = pushBase;
            // pushBase flips between 0 and 21. When top equals the new base, no successor was
            // pushed and the scan ends; pos is then the number of characters read, one past the
            // last one examined.
            if (top == (pushBase = 21 - pushBase))
                return pos;
            try {
                // A read failure is treated as end of input: the scan stops with the match found
                // so far.
                lookahead = reader.readChar();
            }
            catch(java.io.IOException e) {
                return pos;
            }
        }
    }

    /**
     * Entry for the KERNING state. The only pattern is "EndKernData" from state 12, so any other
     * character produces no match and nextToken turns it into a skipped one-character kind 8.
     */
    private final int scanKerningStart() {
        return runKerningNfa(12, 0);
    }

    /**
     * Same stepping scheme as runMainNfa, with stack halves of 13. States 12 down to 0 spell
     * "EndKernData". Then states 1 and 2 from stateTargets[3..4] accept optional spaces or tabs
     * and one or more line ends, giving kind 9, whose successor state is DEFAULT.
     */
    private final int runKerningNfa(int initial, int startPos) {
        int kind = Integer.MAX_VALUE, pos = startPos, pushBase = 0;
        stackTop = 13;
        int top = 1;
        stack[0] = initial;

        for( ;; ) {
            if (++generation == Integer.MAX_VALUE)
                resetMarks();

            if (lookahead < 64) {
                long bit = 1L << lookahead;
                do switch(stack[--top]) {
                    case 1:
                        // Spaces or tabs keep both states live; state 2 repeats on each line end,
                        // so "\r\n" stays inside one token.
                        if ((0x100000200L & bit) != 0L)
                            pushPair(1, 2);
                        break;
                    case 2:
                        if ((0x2400L & bit) == 0L) break;
                        // Assigned directly because 9 is the only kind this NFA can produce.
                        kind = 9;
                        markAndPush(2);
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }
            else if (lookahead < 128) {
                long bit = 1L << (lookahead & 0x3f);
                do switch(stack[--top]) {
                    case 0:
                        if (lookahead == 'a')
                            pushRange(3, 4);
                        break;
                    case 3:
                        if (lookahead == 't')
                            stack[stackTop++] = 0;
                        break;
                    case 4:
                        if (lookahead == 'a')
                            stack[stackTop++] = 3;
                        break;
                    case 5:
                        if (lookahead == 'D')
                            stack[stackTop++] = 4;
                        break;
                    case 6:
                        if (lookahead == 'n')
                            stack[stackTop++] = 5;
                        break;
                    case 7:
                        if (lookahead == 'r')
                            stack[stackTop++] = 6;
                        break;
                    case 8:
                        if (lookahead == 'e')
                            stack[stackTop++] = 7;
                        break;
                    case 9:
                        if (lookahead == 'K')
                            stack[stackTop++] = 8;
                        break;
                    case 10:
                        if (lookahead == 'd')
                            stack[stackTop++] = 9;
                        break;
                    case 11:
                        if (lookahead == 'n')
                            stack[stackTop++] = 10;
                        break;
                    case 12:
                        if (lookahead == 'E')
                            stack[stackTop++] = 11;
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }
            else {
                // No pattern of this state accepts characters at 128 or above, so the loop only
                // drains the current set.
                int hiIndex = (lookahead & 0xff) >> 6;
                long bit = 1L << (lookahead & 0x3f);
                do switch(stack[--top]) {
                    default:
                        break;
                } while (top != pushBase);
            }

            if (kind != Integer.MAX_VALUE) {
                matchKind = kind;
                matchLength = pos;
                kind = Integer.MAX_VALUE;
            }
            ++pos;
            // swap stack halves: the newly pushed states become the current set
            top = stackTop;
            stackTop = pushBase;
            if (top == (pushBase = 13 - pushBase))
                return pos;
            try {
                lookahead = reader.readChar();
            }
            catch(java.io.IOException e) {
                return pos;
            }
        }
    }

    /**
     * Counterpart of stepState for the VALUE state's "null" literal. From index curState of a
     * partial "nul", it records the text so far as kind 36 and resumes runCompositesNfa in state
     * 10, the free-text state. Example: "nu" followed by end of input arrives here with index 1
     * and becomes kind 36 of two characters.
     */
    private final int stepMetricState(int curState, long activeBits) {
        switch(curState) {
            case 0:
                if ((activeBits & 0x300000000L) != 0L)
                    return 10;
                if ((activeBits & 0x40000000L) != 0L) {
                    matchKind = 36;
                    return 10;
                }
                return -1;
            case 1:
                if ((activeBits & 0x40000000L) != 0L) {
                    matchKind = 36;
                    matchLength = 1;
                    return 10;
                }
                return -1;
            case 2:
                if ((activeBits & 0x40000000L) != 0L) {
                    matchKind = 36;
                    matchLength = 2;
                    return 10;
                }
                return -1;

        }
        return -1;
    }

    /**
     * Falls back from the "null" literal to runCompositesNfa with the state from stepMetricState
     * and the count of characters already read.
     */
    private final int stepMetricAndRescan(int oldState, long bits) {
        return runCompositesNfa(stepMetricState(oldState, bits), oldState + 1);
    }

    /**
     * Records a fixed match, reads on, and continues in runCompositesNfa from nextAccept, so
     * longer text wins. Example: '[' followed by "abc" ends as kind 36 covering "[abc", not kind
     * 32.
     */
    private final int setMetricMatch(int jjmatchLengthVal, int jjmatchKindVal, int nextAccept) {
        matchKind = jjmatchKindVal;
        matchLength = jjmatchLengthVal;
        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            return jjmatchLengthVal + 1;
        }

        return runCompositesNfa(nextAccept, jjmatchLengthVal + 1);
    }

    /**
     * Entry for the VALUE state. '[' and ']' are matched as kinds 32 and 33, 'n' tries the "null"
     * literal (kind 30), and every other character starts runCompositesNfa at state 1.
     */
    private final int scanSpecialStart() {
        switch(lookahead) {
            case '[':
                return setMetricMatch(0, 32, 10);
            case ']':
                return setMetricMatch(0, 33, 10);
            case 'n':
                return scanNullStart(0x40000000L);
            default:
                break;
        }
        return runCompositesNfa(1, 0);
    }

    /**
     * Reads "u", "l", "l" after 'n' through three methods. A mismatch or end of input falls back
     * through stepMetricState, so the letters read so far continue as free text.
     */
    private final int scanNullStart(long bits) {
        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            // End of input right after 'n': stepMetricState records the single 'n' as kind 36.
            stepMetricState(0, bits);
            return 1;
        }
        switch(lookahead) {
            case 'u':
                return scanNullSecond(bits, 0x40000000L);
            default:
                break;
        }
        return stepMetricAndRescan(0, bits);
    }

    private final int scanNullSecond(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepMetricAndRescan(0, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepMetricState(1, active);
            return 2;
        }
        switch(lookahead) {
            case 'l':
                return scanNullThird(active, 0x40000000L);
            default:
                break;
        }
        return stepMetricAndRescan(1, active);
    }

    private final int scanNullThird(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepMetricAndRescan(1, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepMetricState(2, active);
            return 3;
        }
        switch(lookahead) {
            case 'l':
                // "null" completes at index 3 as kind 30; setMetricMatch then lets a longer run
                // such as "nullx" replace it as kind 36.
                if ((active & 0x40000000L) != 0L)
                    return setMetricMatch(3, 30, 10);
                break;
            default:
                break;
        }
        return stepMetricAndRescan(2, active);
    }

    /**
     * Stepping scheme of runMainNfa for the VALUE state, with stack halves of 11. Start state 1
     * splits input into several kinds. Free text up to a tab, form feed or line end, spaces
     * included, is kind 36 (state 10). Line-end runs are kind 31 (state 0), whose successor is
     * DEFAULT. A single tab, form feed or space is kind 34. The words "true" and "false" are kind
     * 35.
     */
    private final int runCompositesNfa(int initial, int startPos) {
        int kind = Integer.MAX_VALUE, pos = startPos, pushBase = 0;
        stackTop = 11;
        int top = 1;
        stack[0] = initial;

        for( ;; ) {
            if (++generation == Integer.MAX_VALUE)
                resetMarks();

            if (lookahead < 64) {
                long bit = 1L << lookahead;
                do switch(stack[--top]) {
                    case 1:
                        // For a space both the first and the last test pass, giving kind 36 and
                        // then kind 34; the smaller 34 is kept for a one-character token. If more
                        // text follows, state 10 produces a longer kind-36 match that replaces it.
                        if ((~0x3600L & bit) != 0L) {
                            if (kind > 36) kind = 36;
                            markAndPush(10);
                        }
                        else if ((0x2400L & bit) != 0L) {
                            if (kind > 31) kind = 31;
                            markAndPush(0);
                        }
                        if ((0x100001200L & bit) != 0L)
                            if (kind > 34) kind = 34;
                        break;
                    case 0:
                        if ((0x2400L & bit) == 0L) break;
                        kind = 31;
                        markAndPush(0);
                        break;
                    case 10:
                        if ((~0x3600L & bit) == 0L) break;
                        if (kind > 36) kind = 36;
                        markAndPush(10);
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }
            else if (lookahead < 128) {
                long bit = 1L << (lookahead & 0x3f);
                do switch(stack[--top]) {
                    case 1:
                        if (kind > 36) kind = 36;
                        markAndPush(10);
                        // 'f' and 't' also start the spellings of false (states 8, 7, 6, 2) and
                        // true (states 4, 3, 2), while state 10 carries the same characters as
                        // text.
                        if (lookahead == 'f') {
                            stack[stackTop++] = 8;
                        }
                        else if (lookahead == 't')
                            stack[stackTop++] = 4;
                        break;
                    case 2:
                        // Both words end in state 2 on 'e' as kind 35. Since 35 is below 36, the
                        // word wins over the text reading of the same characters, but a longer run
                        // such as "trueish" becomes kind 36.
                        if (lookahead == 'e')
                            if (kind > 35) kind = 35;
                        break;
                    case 3:
                        if (lookahead == 'u')
                            markAndPush(2);
                        break;
                    case 4:
                        if (lookahead == 'r')
                            stack[stackTop++] = 3;
                        break;
                    case 5:
                        if (lookahead == 't')
                            stack[stackTop++] = 4;
                        break;
                    case 6:
                        if (lookahead == 's')
                            markAndPush(2);
                        break;
                    case 7:
                        if (lookahead == 'l')
                            stack[stackTop++] = 6;
                        break;
                    case 8:
                        if (lookahead == 'a')
                            stack[stackTop++] = 7;
                        break;
                    case 9:
                        if (lookahead == 'f')
                            stack[stackTop++] = 8;
                        break;
                    case 10:
                        if (kind > 36) kind = 36;
                        markAndPush(10);
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }
            else {
                // Characters at 128 and above only continue free text, under the highCharBits
                // rule.
                int hiIndex = (lookahead & 0xff) >> 6;
                long bit = 1L << (lookahead & 0x3f);
                do switch(stack[--top]) {
                    case 1:
                    case 10:
                        if ((highCharBits[hiIndex] & bit) == 0L) break;
                        if (kind > 36) kind = 36;
                        markAndPush(10);
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }

            if (kind != Integer.MAX_VALUE) {
                matchKind = kind;
                matchLength = pos;
                kind = Integer.MAX_VALUE;
            }
            ++pos;
            // swap stack halves: the newly pushed states become the current set
            top = stackTop;
            stackTop = pushBase;
            if (top == (pushBase = 11 - pushBase))
                return pos;
            try {
                lookahead = reader.readChar();
            }
            catch(java.io.IOException e) {
                return pos;
            }
        }
    }

    /**
     * The CHARMETRICS literal scan has no partial-keyword fallback: every state maps to -1, so
     * runTokenNfa starts with no live state and only counts the character already read.
     */
    private final int stepEmpty(int curState, long activeBits) {
        switch(curState) {

            default:
                return -1;
        }
    }

    /**
     * Falls back after a failed multi-letter literal: runTokenNfa(-1, oldState + 1) finds nothing
     * and returns oldState + 2, so nextToken backs up to whatever shorter literal was recorded.
     * Example: "W " records W at index 0, fails on the space, returns 2, and one character is
     * pushed back.
     */
    private final int stepAndScanToken(int oldState, long bits) {
        return runTokenNfa(stepEmpty(oldState, bits), oldState + 1);
    }

    /**
     * Entry for CHARMETRICS. The single letters B, L, N and ';' are complete at once. 'C', 'W' and
     * 'V' may begin two- or three-letter keys, so C and W first record their one-letter kind
     * before reading on. V has no one-letter kind and needs "VV".
     */
    private final int scanTokenStart() {
        switch(lookahead) {
            case 'B':
                return setMatch(0, 19);
            case 'C':
                matchKind = 21;
                return scanVariantStart(0x400000L);
            case 'L':
                return setMatch(0, 20);
            case 'N':
                return setMatch(0, 24);
            case 'W':
                matchKind = 15;
                // 0x837C00 holds the bit of every key that starts with W: kinds 10 to 14, 16, 17
                // and 23.
                return scanVariantStart(0x837C00L);
            case 'V':
                return scanVariantStart(0x40000L);
            case ';':
                return setMatch(0, 25);
            default:
                break;
        }
        // Everything else, including digits, '-', '.', whitespace and the 'E' of EndCharMetrics,
        // goes to runTokenNfa's start state 16.
        return runTokenNfa(16, 0);
    }

    private final int scanVariantStart(long bits) {
        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            // End of input after the first letter: the one-letter kind recorded for C or W stands,
            // while a lone V has no match and nextToken reports an error.
            stepEmpty(0, bits);
            return 1;
        }
        switch(lookahead) {
            case '0':
                // '0' records "W0" (kind 16) at once; afterwards only W0X and W0Y (bits 10 and 13)
                // stay possible for a third character.
                if ((bits & 0x10000L) != 0L) {
                    matchKind = 16;
                    matchLength = 1;
                }
                return scanVariantSecond(bits, 0x2400L);
            case '1':
                // '1' records "W1" (kind 17); afterwards only W1X and W1Y (bits 11 and 14) stay
                // possible.
                if ((bits & 0x20000L) != 0L) {
                    matchKind = 17;
                    matchLength = 1;
                }
                return scanVariantSecond(bits, 0x4800L);
            case 'H':
                // 'H' completes "CH" only when the first letter was C; W followed by 'H' falls
                // through and keeps "W".
                if ((bits & 0x400000L) != 0L)
                    return setMatch(1, 22);
                break;
            case 'V':
                if ((bits & 0x40000L) != 0L)
                    return setMatch(1, 18);
                break;
            case 'X':
                if ((bits & 0x800000L) != 0L)
                    return setMatch(1, 23);
                break;
            case 'Y':
                if ((bits & 0x1000L) != 0L)
                    return setMatch(1, 12);
                break;
            default:
                break;
        }
        return stepAndScanToken(0, bits);
    }

    /**
     * Third letter after W0 or W1: 'X' or 'Y' gives W0X, W1X, W0Y or W1Y. Any other character
     * falls back, and nextToken backs up to the two-letter W0 or W1 already recorded: runTokenNfa
     * returns 3, matchLength is 1, so one character goes back.
     */
    private final int scanVariantSecond(long bits, long ignoreBits) {
        long active = ignoreBits & bits;
        if (active == 0L)
            return stepAndScanToken(0, bits);

        try {
            lookahead = reader.readChar();
        }
        catch(java.io.IOException e) {
            stepEmpty(1, active);
            return 2;
        }
        switch(lookahead) {
            case 'X':
                if ((active & 0x400L) != 0L)
                    return setMatch(2, 10);
                if ((active & 0x800L) != 0L)
                    return setMatch(2, 11);
                break;
            case 'Y':
                if ((active & 0x2000L) != 0L)
                    return setMatch(2, 13);
                if ((active & 0x4000L) != 0L)
                    return setMatch(2, 14);
                break;
            default:
                break;
        }
        return stepAndScanToken(1, active);
    }

    /**
     * Stepping scheme of runMainNfa for CHARMETRICS, with stack halves of 28; its states 0 to 27
     * fill all 28 entries of visited and both halves of stack. From start state 16, line-end runs
     * give kind 26 and a single tab, form feed or space gives kind 28. Signed decimal numbers give
     * kind 29. "EndCharMetrics" with optional spaces or tabs and line ends gives kind 27, whose
     * successor is DEFAULT.
     */
    private final int runTokenNfa(int initial, int startPos) {
        int kind = Integer.MAX_VALUE, pos = startPos, pushBase = 0;
        stackTop = 28;
        int top = 1;
        stack[0] = initial;

        for( ;; ) {
            if (++generation == Integer.MAX_VALUE)
                resetMarks();

            if (lookahead < 64) {
                long bit = 1L << lookahead;
                do switch(stack[--top]) {
                    case 0:
                        if ((0x2400L & bit) == 0L) break;
                        if (kind > 26) kind = 26;
                        markAndPush(0);
                        break;
                    case 2:
                        if ((0x100000200L & bit) != 0L)
                            pushPair(2, 3);
                        break;
                    case 3:
                        if ((0x2400L & bit) == 0L) break;
                        if (kind > 27) kind = 27;
                        markAndPush(3);
                        break;
                    case 16:
                        // A leading digit reaches states 22 to 26 together. State 22 loops over an
                        // integer, 23 and 24 accept a trailing '.', and 25, 26 and 27 accept a
                        // fraction. Example: "12.5" is accepted after "1", "12", "12." and "12.5",
                        // and the longest is kept.
                        if ((0x3ff000000000000L & bit) != 0L) {
                            if (kind > 29) kind = 29;
                            markRange(5, 9);
                        }
                        else if ((0x100001200L & bit) != 0L) {
                            if (kind > 28) kind = 28;
                        }
                        else if ((0x2400L & bit) != 0L) {
                            if (kind > 26) kind = 26;
                            markAndPush(0);
                        }
                        else if (lookahead == '.')
                            markAndPush(20);
                        else if (lookahead == '-')
                            pushRange(10, 11);
                        break;
                    case 23:
                        if ((0x3ff000000000000L & bit) != 0L)
                            pushPair(23, 24);
                        break;
                    case 25:
                        if ((0x3ff000000000000L & bit) != 0L)
                            pushPair(25, 26);
                        break;
                    case 26:
                        if (lookahead == '.')
                            markAndPush(27);
                        break;
                    case 27:
                        if ((0x3ff000000000000L & bit) == 0L) break;
                        if (kind > 29) kind = 29;
                        markAndPush(27);
                        break;
                    case 17:
                        if ((0x100001200L & bit) != 0L)
                            if (kind > 28) kind = 28;
                        break;
                    case 18:
                        if (lookahead == '-')
                            pushRange(10, 11);
                        break;
                    case 19:
                        if (lookahead == '.')
                            markAndPush(20);
                        break;
                    case 20:
                        if ((0x3ff000000000000L & bit) == 0L) break;
                        if (kind > 29) kind = 29;
                        markAndPush(20);
                        break;
                    case 21:
                        if ((0x3ff000000000000L & bit) == 0L) break;
                        if (kind > 29) kind = 29;
                        markRange(5, 9);
                        break;
                    case 22:
                        if ((0x3ff000000000000L & bit) == 0L) break;
                        if (kind > 29) kind = 29;
                        markAndPush(22);
                        break;
                    case 24:
                        if (lookahead == '.')
                            if (kind > 29) kind = 29;
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }
            else if (lookahead < 128) {
                long bit = 1L << (lookahead & 0x3f);
                do switch(stack[--top]) {
                    // States 16 down to 1 spell "EndCharMetrics" (16 expects 'E', 4 'c', 1 's').
                    // States 2 and 3 from stateTargets[12..13] then take optional spaces or tabs
                    // and one or more line ends.
                    case 1:
                        if (lookahead == 's')
                            pushRange(12, 13);
                        break;
                    case 4:
                        if (lookahead == 'c')
                            stack[stackTop++] = 1;
                        break;
                    case 5:
                        if (lookahead == 'i')
                            stack[stackTop++] = 4;
                        break;
                    case 6:
                        if (lookahead == 'r')
                            stack[stackTop++] = 5;
                        break;
                    case 7:
                        if (lookahead == 't')
                            stack[stackTop++] = 6;
                        break;
                    case 8:
                        if (lookahead == 'e')
                            stack[stackTop++] = 7;
                        break;
                    case 9:
                        if (lookahead == 'M')
                            stack[stackTop++] = 8;
                        break;
                    case 10:
                        if (lookahead == 'r')
                            stack[stackTop++] = 9;
                        break;
                    case 11:
                        if (lookahead == 'a')
                            stack[stackTop++] = 10;
                        break;
                    case 12:
                        if (lookahead == 'h')
                            stack[stackTop++] = 11;
                        break;
                    case 13:
                        if (lookahead == 'C')
                            stack[stackTop++] = 12;
                        break;
                    case 14:
                        if (lookahead == 'd')
                            stack[stackTop++] = 13;
                        break;
                    case 15:
                        if (lookahead == 'n')
                            stack[stackTop++] = 14;
                        break;
                    case 16:
                        if (lookahead == 'E')
                            stack[stackTop++] = 15;
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }
            else {
                int hiIndex = (lookahead & 0xff) >> 6;
                long bit = 1L << (lookahead & 0x3f);
                do switch(stack[--top]) {
                    default:
                        break;
                } while (top != pushBase);
            }

            if (kind != Integer.MAX_VALUE) {
                matchKind = kind;
                matchLength = pos;
                kind = Integer.MAX_VALUE;
            }
            ++pos;
            // swap stack halves: the newly pushed states become the current set
            top = stackTop;
            stackTop = pushBase;
            if (top == (pushBase = 28 - pushBase))
                return pos;
            try {
                lookahead = reader.readChar();
            }
            catch(java.io.IOException e) {
                return pos;
            }
        }
    }

    /**
     * Entry for the COMPOSITES state. Only "EndComposites" is recognised, so other characters come
     * back unmatched and nextToken skips them one at a time as kind 6.
     */
    private final int scanNameStart() {
        return runKeywordNfa(14, 0);
    }

    /**
     * Stack halves of 15. States 14 down to 0 spell "EndComposites". States 1 and 2 via
     * stateTargets[3..4] then take spaces or tabs and line ends for kind 7, whose successor is
     * DEFAULT.
     */
    private final int runKeywordNfa(int initial, int startPos) {
        int kind = Integer.MAX_VALUE, pos = startPos, pushBase = 0;
        stackTop = 15;
        int top = 1;
        stack[0] = initial;

        for( ;; ) {
            if (++generation == Integer.MAX_VALUE)
                resetMarks();

            if (lookahead < 64) {
                long bit = 1L << lookahead;
                do switch(stack[--top]) {
                    case 1:
                        if ((0x100000200L & bit) != 0L)
                            pushPair(1, 2);
                        break;
                    case 2:
                        if ((0x2400L & bit) == 0L) break;
                        // Assigned directly because 7 is the only kind this NFA can produce.
                        kind = 7;
                        markAndPush(2);
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }
            else if (lookahead < 128) {
                long bit = 1L << (lookahead & 0x3f);
                do switch(stack[--top]) {
                    case 0:
                        if (lookahead == 's')
                            pushRange(3, 4);
                        break;
                    case 3:
                        if (lookahead == 'e')
                            stack[stackTop++] = 0;
                        break;
                    case 4:
                        if (lookahead == 't')
                            stack[stackTop++] = 3;
                        break;
                    case 5:
                        if (lookahead == 'i')
                            stack[stackTop++] = 4;
                        break;
                    case 6:
                        if (lookahead == 's')
                            stack[stackTop++] = 5;
                        break;
                    case 7:
                        if (lookahead == 'o')
                            stack[stackTop++] = 6;
                        break;
                    case 8:
                        if (lookahead == 'p')
                            stack[stackTop++] = 7;
                        break;
                    case 9:
                        if (lookahead == 'm')
                            stack[stackTop++] = 8;
                        break;
                    case 10:
                        if (lookahead == 'o')
                            stack[stackTop++] = 9;
                        break;
                    case 11:
                        if (lookahead == 'C')
                            stack[stackTop++] = 10;
                        break;
                    case 12:
                        if (lookahead == 'd')
                            stack[stackTop++] = 11;
                        break;
                    case 13:
                        if (lookahead == 'n')
                            stack[stackTop++] = 12;
                        break;
                    case 14:
                        if (lookahead == 'E')
                            stack[stackTop++] = 13;
                        break;
                    default:
                        break;
                } while (top != pushBase);
            }
            else {
                int hiIndex = (lookahead & 0xff) >> 6;
                long bit = 1L << (lookahead & 0x3f);
                do switch(stack[--top]) {
                    default:
                        break;
                } while (top != pushBase);
            }

            if (kind != Integer.MAX_VALUE) {
                matchKind = kind;
                matchLength = pos;
                kind = Integer.MAX_VALUE;
            }
            ++pos;
            // swap stack halves: the newly pushed states become the current set
            top = stackTop;
            stackTop = pushBase;
            if (top == (pushBase = 15 - pushBase))
                return pos;
            try {
                lookahead = reader.readChar();
            }
            catch(java.io.IOException e) {
                return pos;
            }
        }
    }

    /**
     * Shared successor lists read by pushRange and markRange through index ranges. [0..2] gives 1,
     * 2, 3 in runMainNfa, and [3..4] gives 1, 2 in runKerningNfa and runKeywordNfa. [5..9] gives
     * the number states 22 to 26, [10..11] gives states 19 and 21 after '-', and [12..13] gives
     * states 2 and 3 after EndCharMetrics.
     */
    static final int[] stateTargets = new int[] { 1, 2, 3, 1, 2, 22, 23, 24, 25, 26, 19, 21, 2, 3, };

    /**
     * Fixed image per kind. A null entry means makeToken takes the token's text from the reader
     * instead, as for numbers, words, free text and line-end runs. Index 0 serves the end-of-input
     * token.
     */
    public static final String[] tokenNames = new String[] { "", null, "StartKernData", "StartComposites", null, null, null, null, null, null, "W0X",
        "W1X", "WY", "W0Y", "W1Y", "W", "W0", "W1", "VV", "B", "L", "C", "CH", "WX", "N", ";", null, null, null, null, "null", null, "[",
        "]", null, null, null, };

    /** Lexer state names. */
    public static final String[] stateNames = new String[] { "DEFAULT", "COMPOSITES", "KERNING", "CHARMETRICS", "VALUE", };

    /** Lex State array. */
    public static final int[] successorStates = new int[] { -1, 3, 2, 1, 4, -1, -1, 0, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, -1, -1, };

    /**
     * One bit per kind: a set bit makes nextToken return a token, a clear bit makes it drop the
     * text and scan again. The clear bits are kinds 6, 8 and 28: the one-character fallbacks of
     * COMPOSITES and KERNING, and the lone whitespace of CHARMETRICS.
     */
    static final long[] acceptMask = new long[] { 0x1FEFFFFEBFL, };

    /**
     * Holds exactly the kinds missing from acceptMask (6, 8 and 28); nextToken decides by
     * acceptMask alone.
     */
    static final long[] skipMask = new long[] { 0x10000140L, };

    /**
     * Character source. Scanners pull characters with readChar, while nextToken marks token starts
     * with beginToken and returns unread characters with backup.
     */
    protected CharStream reader;

    /**
     * Per-state record of the generation in which the state was last pushed.
     */
    private final int[] visited = new int[28];

    /**
     * Two halves, each large enough for the biggest NFA: one holds the states being stepped, the
     * other collects their successors.
     */
    private final int[] stack = new int[56];

    /**
     * Last character read. Each scanner leaves the first character past its match here, and the
     * error path reports it as the offending character.
     */
    protected char lookahead;

    /**
     * Starts in state 0 (DEFAULT). generation is raised to 1 before the first mark check, so the
     * zero-filled visited array does not count as marked.
     */
    public AfmTokenizer(CharStream stream) {
        reader = stream;
    }

    /**
     * Reuses this tokenizer for a new stream: the lexical state returns to initialState, the match
     * length and stack pointer are cleared, and every visited mark is reset.
     */
    public void reset(CharStream reader0) {
        stackTop = 0;
        matchLength = 0;
        state = initialState;
        reader = reader0;
        resetMarks();
    }

    /**
     * Restarts generation at Integer.MIN_VALUE + 1 and sets every mark to Integer.MIN_VALUE.
     * generation never takes that value again before the next reset, so no state appears already
     * pushed.
     */
    private final void resetMarks() {
        generation = Integer.MIN_VALUE + 1;
        int i = 28;
        while (i-- > 0)
            visited[i] = Integer.MIN_VALUE;
    }

    /**
     * Builds the token for the current match. The kind comes from matchKind, the image from
     * tokenNames or, where that entry is null, from the reader's current token text, and the
     * position from the reader. nextToken calls it after backing up, so the reader's text and end
     * position cover only the matched characters.
     */
    protected Token makeToken() {
        Token t;

        t = Token.newToken(matchKind);
        t.kind = matchKind;
        String im = tokenNames[matchKind];
        t.image = (im == null) ? reader.getImage() : im;
        t.beginLine = reader.getBeginLine();
        t.beginColumn = reader.getBeginColumn();
        t.endLine = reader.getEndLine();
        t.endColumn = reader.getEndColumn();
        return t;
    }

    /**
     * Current lexical state, an index into stateNames and into the switch in nextToken; changed
     * only through successorStates after a match, or by reset.
     */
    int state = 0;

    int initialState = 0;

    /**
     * Next free slot in the half of stack that receives successors.
     */
    int stackTop;

    /**
     * Step counter compared with visited; see markAndPush.
     */
    int generation;

    /**
     * Index of the last character of the best match so far, counted from the token start; 0 means
     * a one-character match or none.
     */
    int matchLength;

    /**
     * Kind of the best match so far; Integer.MAX_VALUE means no match.
     */
    int matchKind;

    /**
     * Returns the next token, looping internally past skipped kinds. Each pass marks a token
     * start, runs the scanner for the current state and backs up characters read past the match.
     * It then returns a token or skips, applying successorStates in both cases. If nothing
     * matched, it throws ParseException2 with the position after the text read. A read failure at
     * a token start yields the kind-0 end-of-input token.
     */
    public Token nextToken() {
        int curPos = 0;

        EOFLoop:
            for( ;; ) {
                try {
                    lookahead = reader.beginToken();
                }
                catch(java.io.IOException e) {
                    matchKind = 0;
                    return makeToken();
                }

                switch(state) {
                    case 0:
                        // Each state clears the match before scanning, so a matchKind still at
                        // Integer.MAX_VALUE afterwards means nothing matched.
                        matchKind = Integer.MAX_VALUE;
                        matchLength = 0;
                        curPos = scanStart();
                        break;
                    case 1:
                        matchKind = Integer.MAX_VALUE;
                        matchLength = 0;
                        curPos = scanNameStart();
                        // Nothing matched, so the single character becomes kind 6, which
                        // acceptMask skips; text in this state is dropped one character at a time.
                        // Example: "Ex" reads two characters without a match, becomes kind 6 with
                        // length 0, and one character is backed up.
                        if (matchLength == 0 && matchKind > 6) {
                            matchKind = 6;
                        }
                        break;
                    case 2:
                        matchKind = Integer.MAX_VALUE;
                        matchLength = 0;
                        curPos = scanKerningStart();
                        // Same one-character fallback for KERNING, as the skipped kind 8.
                        if (matchLength == 0 && matchKind > 8) {
                            matchKind = 8;
                        }
                        break;
                    case 3:
                        matchKind = Integer.MAX_VALUE;
                        matchLength = 0;
                        curPos = scanTokenStart();
                        break;
                    case 4:
                        matchKind = Integer.MAX_VALUE;
                        matchLength = 0;
                        curPos = scanSpecialStart();
                        break;
                }
                // No scanner matched: leave the loop and report a lexical error.
                if (matchKind == Integer.MAX_VALUE)
                    break EOFLoop;
                // curPos characters were read but only matchLength + 1 belong to the token, so the
                // rest go back to the reader. Example: curPos 5 and matchLength 2 back up 2
                // characters.
                if (matchLength + 1 < curPos)
                    reader.backup(curPos - matchLength - 1);
                // matchKind >> 6 picks the 64-bit word and matchKind & 077 the bit within it; with
                // 37 kinds, only word 0 is ever used.
                if ((acceptMask[matchKind >> 6] & (1L << (matchKind & 077))) != 0L) {
                    Token matchedToken = makeToken();
                    // The state changes after the token is built, so the returned token is the
                    // last one scanned under the old state.
                    if (successorStates[matchKind] != -1) {
                        state = successorStates[matchKind];
                    }
                    return (matchedToken);
                }
                // Skipped kinds may also switch state; kinds 6, 8 and 28 all map to -1, so they
                // leave the state unchanged.
                if (successorStates[matchKind] != -1) {
                    state = successorStates[matchKind];
                }
            }
        // The error position starts at the end of the text read so far.
        int error_line = reader.getEndLine();
        int error_column = reader.getEndColumn();
        String error_after = null;
        boolean eofSeen = false;
        try {
            // Probe one character to learn whether input has ended; backup(1) returns it to the
            // reader.
            reader.readChar();
            reader.backup(1);
        }
        catch(java.io.IOException e1) {
            eofSeen = true;
            // At end of input the error text is what this token read, or empty when at most one
            // character was read.
            error_after = curPos <= 1 ? "" : reader.getImage();
            // The unmatched lookahead is counted in the position: a line end moves to the next
            // line at column 0, anything else one column right.
            if (lookahead == '\n' || lookahead == '\r') {
                error_line++;
                error_column = 0;
            }
            else
                error_column++;
        }
        if (!eofSeen) {
            // Not at end of input: one more character is backed up before the token text is
            // captured.
            reader.backup(1);
            error_after = curPos <= 1 ? "" : reader.getImage();
        }
        // Carries whether input ended, the lexical state, the computed position, the text read
        // before the error and the offending character.
        throw new ParseException2(eofSeen, state, error_line, error_column, error_after, lookahead, 0);
    }
}
