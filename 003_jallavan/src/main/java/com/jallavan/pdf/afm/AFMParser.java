/*
 * Parses font-metrics text into an AfmInfo by recursive descent over numbered token kinds from
 * AFMParserTokenManager, looking one token ahead. run dispatches on the next kind to the
 * character-metrics, kerning, composites and global rules until input ends, then calls
 * AfmInfo.load. Each metric line is collected in charCode, charWidth and charName and then added
 * as an encoding. Global entries become AfmInfo properties, and kerning and composites sections
 * are taken as two tokens each. To use it: ReInit with input, call run, then read getFontInfo.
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

public class AFMParser implements AfmParserConstants {
   private static final Log log;
   /**
    * This flag is read once, when the class loads, so raising the log level later does not enable
    * the debug messages about incomplete metric lines.
    */
   private static final boolean debugEnabled;
   private String afmFilename;
   private AfmInfo fontInfo;
   /**
    * These fields hold the metric line currently being read. -1 and null mean "not set", and
    * charMetrics resets them after each line.
    */
   int charCode;
   int charWidth;
   String charName;
   public AFMParserTokenManager token_source;
   SimpleCharStream jj_input_stream;
   /**
    * token is the last consumed token. Tokens already fetched for lookahead hang off its next
    * chain, so consuming them reuses those tokens instead of asking the token manager again.
    */
   public Token token;
   public Token jj_nt;
   /**
    * Holds the kind of the token after token, or -1 when it has not been looked up yet. Every
    * consume resets it to -1, and the repeated "jj_ntk == -1 ? jj_ntk() : jj_ntk" expression fills
    * it lazily.
    */
   private int jj_ntk;
   private int jj_gen;
   /**
    * Each choice point that takes its fall-through branch stores the current jj_gen in its own
    * slot. Since jj_gen grows with every successful consume, only slots equal to jj_gen belong to
    * the position where parsing failed.
    */
   private final int[] jj_la1 = new int[14];
   private static int[] jj_la1_0;
   private static int[] jj_la1_1;
   private Vector jj_expentries = new Vector();
   private int[] jj_expentry;
   private int jj_kind = -1;

   /**
    * Starts on an empty stream, so real input must be supplied with ReInit(stream, afmFilename)
    * before run is called.
    */
   public AFMParser() {
      this(new ByteArrayInputStream(new byte[0]));
   }

   public void ReInit(InputStream stream, String afmFilename) {
      this.afmFilename = afmFilename;
      this.ReInit(stream);
   }

   public String getAfmFilename() {
      return this.afmFilename;
   }

   public AfmInfo getFontInfo() {
      return this.fontInfo;
   }

   public final void run() throws ParseException {
      // Each run builds a fresh AfmInfo, so the parser can be reused after ReInit. Any earlier
      // result is discarded even if this run fails.
      this.fontInfo = new AfmInfo(this.afmFilename);
      this.charName = null;
      this.charCode = -1;
      this.charWidth = -1;

      while(true) {
         switch(this.jj_ntk == -1?this.jj_ntk():this.jj_ntk) {
         case 1:
            this.charMetrics();
            break;
         case 2:
            this.kerning();
            break;
         case 3:
            this.composites();
            break;
         case 4:
            this.globals();
            break;
         default:
            this.jj_la1[0] = this.jj_gen;
            // Unless the next token has kind -1, this consume throws the detailed exception built
            // from the recorded choice points, so the bare ParseException after it is only a
            // fallback.
            this.jj_consume_token(-1);
            throw new ParseException();
         }

         int kind = this.jj_ntk == -1?this.jj_ntk():this.jj_ntk;
         if(kind != 1 && kind != 2 && kind != 3 && kind != 4) {
            break;
         }
      }

      this.jj_la1[1] = this.jj_gen;
      // Kind 0 must follow the last section. AfmInfo.load runs only after that token is consumed,
      // so run never loads data from a parse that threw.
      this.jj_consume_token(0);
      this.fontInfo.load();
   }

   /**
    * The section is checked as a keyword token plus one more token, and its contents are not
    * interpreted.
    */
   public final void composites() throws ParseException {
      this.jj_consume_token(3);
      this.jj_consume_token(7);
   }

   public final void kerning() throws ParseException {
      this.jj_consume_token(2);
      this.jj_consume_token(9);
   }

   public final void charMetrics() throws ParseException {
      this.jj_consume_token(1);

      while(true) {
         this.cmetric();
         int kind;
         // A kind that cannot start a metric ends the line. Kind 26 is then required before the
         // gathered fields are committed.
         if((kind = this.jj_ntk == -1?this.jj_ntk():this.jj_ntk) != 10 && kind != 11 && kind != 12 && kind != 13 && kind != 14 && kind != 19 && kind != 24 && kind != 20 && kind != 21 && kind != 22 && kind != 23) {
            this.jj_la1[2] = this.jj_gen;
            this.jj_consume_token(26);
            // A line that never set a name is dropped, even if it set a code or a width.
            if(this.charName == null) {
               if(debugEnabled) {
                  log.debug((new StringBuffer()).append("Hit EOL on character metric, but charName is still null (").append(this.afmFilename).append(')').toString());
               }
            } else {
               if(this.charWidth == -1 && debugEnabled) {
                  log.debug((new StringBuffer()).append("Hit EOL on character metric, but character width has default value for character name (").append(this.charName).append("), using default character width (").append(this.afmFilename).append(')').toString());
               }

               // For example, code 65, width 722 and name A become addEncoding(65, 722, "/A"). A
               // code or width that was never set is passed as -1.
               this.fontInfo.addEncoding(this.charCode, this.charWidth, (new StringBuffer()).append('/').append(this.charName).toString());
            }

            this.charCode = -1;
            this.charWidth = -1;
            this.charName = null;
            // If the following token also cannot start a metric, the section must close with kind
            // 27; otherwise the loop goes on to read the next line.
            if((kind = this.jj_ntk == -1?this.jj_ntk():this.jj_ntk) != 10 && kind != 11 && kind != 12 && kind != 13 && kind != 14 && kind != 19 && kind != 24 && kind != 20 && kind != 21 && kind != 22 && kind != 23) {
               this.jj_la1[3] = this.jj_gen;
               this.jj_consume_token(27);
               return;
            }
         }
      }
   }

   public final void cmetric() throws ParseException {
      int kind = this.jj_ntk == -1?this.jj_ntk():this.jj_ntk;
      switch(kind) {
      case 10:
      case 23:
         switch(this.jj_ntk == -1?this.jj_ntk():this.jj_ntk) {
         case 10:
            this.jj_consume_token(10);
            break;
         case 23:
            this.jj_consume_token(23);
            break;
         default:
            this.jj_la1[4] = this.jj_gen;
            this.jj_consume_token(-1);
            throw new ParseException();
         }

         // The width may be fractional and is rounded half up, so 722.4 gives 722 and 722.5 gives
         // 723.
         this.charWidth = Math.round(Float.parseFloat(this.jj_consume_token(29).image));
         break;
      case 11:
         // The value is checked for shape and then discarded; only the width, the code and the
         // name are kept.
         this.jj_consume_token(11);
         this.jj_consume_token(29);
         break;
      case 12:
      case 13:
      case 14:
         switch(this.jj_ntk == -1?this.jj_ntk():this.jj_ntk) {
         case 12:
            this.jj_consume_token(12);
            break;
         case 13:
            this.jj_consume_token(13);
            break;
         case 14:
            this.jj_consume_token(14);
            break;
         default:
            this.jj_la1[5] = this.jj_gen;
            this.jj_consume_token(-1);
            throw new ParseException();
         }

         this.jj_consume_token(29);
         break;
      case 15:
      case 16:
      case 17:
      case 18:
      case 25:
      default:
         this.jj_la1[6] = this.jj_gen;
         this.jj_consume_token(-1);
         throw new ParseException();
      case 19:
         // Four numbers follow this keyword, and all of them are discarded.
         this.jj_consume_token(19);
         this.jj_consume_token(29);
         this.jj_consume_token(29);
         this.jj_consume_token(29);
         this.jj_consume_token(29);
         break;
      case 20:
         this.jj_consume_token(20);
         this.readCharData();
         break;
      case 21:
         this.jj_consume_token(21);
         // The value is parsed as a decimal int, so a fractional value throws
         // NumberFormatException rather than ParseException.
         this.charCode = Integer.parseInt(this.jj_consume_token(29).image, 10);
         break;
      case 22:
         this.jj_consume_token(22);
         this.readCharData();
         break;
      case 24:
         this.jj_consume_token(24);
         this.charName = this.readCharData();
      }

      // Every metric, whatever its keyword, must end with kind 25.
      this.jj_consume_token(25);
   }

   // reads raw text up to the end of the line or the next ';'
   String readCharData() throws ParseException {
      try {
         StringBuffer buffer = new StringBuffer();
         // Reads straight from the token manager's input, bypassing tokenization, so nothing may
         // have peeked at the next token first. cmetric calls this right after consuming the
         // keyword, while jj_ntk is still -1.
         char c = this.token_source.input_stream.readChar();

         while(c != '\n' && c != '\r' && c != ';') {
            buffer.append(c);
            c = this.token_source.input_stream.readChar();
         }

         // The terminator is pushed back so the tokenizer reads it as the next token; for example,
         // " A ;" returns "A" and leaves the ';' to be read.
         this.token_source.input_stream.backup(1);
         return buffer.toString().trim();
      } catch (IOException e) {
         // The IOException is logged with its cause, then rethrown as a ParseException that names
         // the file.
         log.error((new StringBuffer()).append("Error reading character data from afm file ").append(this.afmFilename).toString(), e);
         throw new ParseException((new StringBuffer()).append("Error reading character data from afm file ").append(this.afmFilename).toString());
      }
   }

   public final void globals() throws ParseException {
      Object value = null;

      while(true) {
         Token keyToken = this.jj_consume_token(4);
         // A key token directly followed by kind 0 ends the section, consuming that token without
         // storing the key.
         if((this.jj_ntk == -1?this.jj_ntk():this.jj_ntk) == 0) {
            this.jj_consume_token(0);
            return;
         }

         this.jj_la1[7] = this.jj_gen;
         int kind = this.jj_ntk == -1?this.jj_ntk():this.jj_ntk;
         // A key with none of these kinds has no value. value stays null and only the closing kind
         // 31 is required.
         if(kind == 32 || kind == 34 || kind == 36) {
            switch(this.jj_ntk == -1?this.jj_ntk():this.jj_ntk) {
            case 32:
               value = this.array();
               break;
            case 34:
               // A run of kind-34 tokens is consumed but sets no value, so that entry is not
               // stored.
               while(true) {
                  this.jj_consume_token(34);
                  if((this.jj_ntk == -1?this.jj_ntk():this.jj_ntk) != 34) {
                     this.jj_la1[8] = this.jj_gen;
                     break;
                  }
               }
               break;
            case 36:
               Token valueToken = this.jj_consume_token(36);
               // A value ending in a digit is tried as a Float, so "12.5" gives 12.5f. A value
               // that fails, such as "1-2", keeps its raw image. Any other value is kept trimmed.
               if(Character.isDigit(valueToken.image.charAt(valueToken.image.length() - 1))) {
                  try {
                     value = Float.valueOf(valueToken.image);
                  } catch (NumberFormatException e) {
                     value = valueToken.image;
                  }
               } else {
                  value = valueToken.image.trim();
               }
               break;
            default:
               this.jj_la1[9] = this.jj_gen;
               this.jj_consume_token(-1);
               throw new ParseException();
            }
         } else {
            this.jj_la1[10] = this.jj_gen;
         }

         this.jj_consume_token(31);
         // value is cleared after it is stored, so it cannot carry over to the next key.
         if(value != null) {
            this.fontInfo.setProperty(keyToken.image, value);
            value = null;
         }

         if((this.jj_ntk == -1?this.jj_ntk():this.jj_ntk) != 4) {
            this.jj_la1[11] = this.jj_gen;
            break;
         }
      }

   }

   public final Object[] array() throws ParseException {
      LinkedList list = new LinkedList();
      this.jj_consume_token(32);

      while(true) {
         int kind;
         // Elements are read until a kind that cannot start one, which must then be the closing
         // kind 33. Nested arrays are read by recursion.
         if((kind = this.jj_ntk == -1?this.jj_ntk():this.jj_ntk) == 29 || kind == 30 || kind == 32 || kind == 36) {
            switch(this.jj_ntk == -1?this.jj_ntk():this.jj_ntk) {
            case 29:
               Token numberToken = this.jj_consume_token(29);
               // A number containing '.' becomes a Float and any other number becomes a decimal
               // Integer, so "3" gives Integer 3 and "3.0" gives Float 3.0.
               list.add(numberToken.image.indexOf(46) > -1?(Object)(new Float(numberToken.image)):(Object)(new Integer(Integer.parseInt(numberToken.image, 10))));
               break;
            case 30:
               this.jj_consume_token(30);
               // Kind 30 adds a null element to the array.
               list.add((Object)null);
               break;
            default:
               this.jj_la1[13] = this.jj_gen;
               this.jj_consume_token(-1);
               throw new ParseException();
            case 32:
               list.add(this.array());
               break;
            case 36:
               list.add(this.jj_consume_token(36).image);
            }
         } else {
            this.jj_la1[12] = this.jj_gen;
            this.jj_consume_token(33);
            return list.toArray();
         }
      }
   }

   private static void jj_la1_0() {
      // Each entry matches the jj_la1 slot with the same index and is a bit mask of the expected
      // kinds 0 to 31. jj_la1_1 holds the kinds from 32 upward for the same slots.
      jj_la1_0 = new int[]{30, 30, 33061888, 33061888, 8389632, 28672, 33061888, 1, 0, 0, 0, 16, 1610612736, 1610612736};
   }

   private static void jj_la1_1() {
      jj_la1_1 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 4, 21, 21, 0, 17, 17};
   }

   public AFMParser(InputStream stream) {
      this.jj_input_stream = new SimpleCharStream(stream, 1, 1);
      this.token_source = new AFMParserTokenManager(this.jj_input_stream);
      this.token = new Token();
      this.jj_ntk = -1;
      this.jj_gen = 0;

      for(int i = 0; i < 14; ++i) {
         this.jj_la1[i] = -1;
      }

   }

   /**
    * Resets the token chain, the lookahead cache, jj_gen and every choice-point slot, so no state
    * from the previous input remains. afmFilename and fontInfo are left as they are.
    */
   public void ReInit(InputStream stream) {
      this.jj_input_stream.ReInit(stream, 1, 1);
      this.token_source.ReInit(this.jj_input_stream);
      this.token = new Token();
      this.jj_ntk = -1;
      this.jj_gen = 0;

      for(int i = 0; i < 14; ++i) {
         this.jj_la1[i] = -1;
      }

   }

   public AFMParser(Reader reader) {
      this.jj_input_stream = new SimpleCharStream(reader, 1, 1);
      this.token_source = new AFMParserTokenManager(this.jj_input_stream);
      this.token = new Token();
      this.jj_ntk = -1;
      this.jj_gen = 0;

      for(int i = 0; i < 14; ++i) {
         this.jj_la1[i] = -1;
      }

   }

   public void ReInit(Reader reader) {
      this.jj_input_stream.ReInit(reader, 1, 1);
      this.token_source.ReInit(this.jj_input_stream);
      this.token = new Token();
      this.jj_ntk = -1;
      this.jj_gen = 0;

      for(int i = 0; i < 14; ++i) {
         this.jj_la1[i] = -1;
      }

   }

   public AFMParser(AFMParserTokenManager token_source) {
      this.token_source = token_source;
      this.token = new Token();
      this.jj_ntk = -1;
      this.jj_gen = 0;

      for(int i = 0; i < 14; ++i) {
         this.jj_la1[i] = -1;
      }

   }

   public void ReInit(AFMParserTokenManager token_source) {
      this.token_source = token_source;
      this.token = new Token();
      this.jj_ntk = -1;
      this.jj_gen = 0;

      for(int i = 0; i < 14; ++i) {
         this.jj_la1[i] = -1;
      }

   }

   /**
    * Moves to the next token, reusing one already fetched for lookahead. On a kind mismatch it
    * restores the previous token and records the wanted kind in jj_kind so the exception can list
    * it. A success increments jj_gen, which makes older jj_la1 slots stale.
    */
   private final Token jj_consume_token(int kind) throws ParseException {
      Token previous;
      if((previous = this.token).next != null) {
         this.token = this.token.next;
      } else {
         this.token = this.token.next = this.token_source.getNextToken();
      }

      this.jj_ntk = -1;
      if(this.token.kind == kind) {
         ++this.jj_gen;
         return this.token;
      } else {
         this.token = previous;
         this.jj_kind = kind;
         throw this.generateParseException();
      }
   }

   /**
    * Advances one token without checking its kind.
    */
   public final Token getNextToken() {
      if(this.token.next != null) {
         this.token = this.token.next;
      } else {
         this.token = this.token.next = this.token_source.getNextToken();
      }

      this.jj_ntk = -1;
      ++this.jj_gen;
      return this.token;
   }

   /**
    * Looks index tokens ahead without consuming anything, fetching and linking any tokens that are
    * missing. An index of 0 returns the current token.
    */
   public final Token getToken(int index) {
      Token current = this.token;

      for(int i = 0; i < index; ++i) {
         if(current.next != null) {
            current = current.next;
         } else {
            current = current.next = this.token_source.getNextToken();
         }
      }

      return current;
   }

   /**
    * Peeks at the token after token, fetching and linking it if needed, and caches its kind in
    * jj_ntk.
    */
   private final int jj_ntk() {
      if((this.jj_nt = this.token.next) == null) {
         return this.jj_ntk = (this.token.next = this.token_source.getNextToken()).kind;
      } else {
         return this.jj_ntk = this.jj_nt.kind;
      }
   }

   /**
    * Marks the kind a failed consume wanted, then adds every kind set in the masks of each slot
    * equal to jj_gen. Each marked kind becomes a one-token expected sequence, and jj_kind is
    * cleared for the next error.
    */
   public ParseException generateParseException() {
      this.jj_expentries.removeAllElements();
      boolean[] expected = new boolean[37];

      int i;
      for(i = 0; i < 37; ++i) {
         expected[i] = false;
      }

      if(this.jj_kind >= 0) {
         expected[this.jj_kind] = true;
         this.jj_kind = -1;
      }

      for(i = 0; i < 14; ++i) {
         if(this.jj_la1[i] == this.jj_gen) {
            for(int bit = 0; bit < 32; ++bit) {
               if((jj_la1_0[i] & 1 << bit) != 0) {
                  expected[bit] = true;
               }

               if((jj_la1_1[i] & 1 << bit) != 0) {
                  expected[32 + bit] = true;
               }
            }
         }
      }

      for(i = 0; i < 37; ++i) {
         if(expected[i]) {
            this.jj_expentry = new int[1];
            this.jj_expentry[0] = i;
            this.jj_expentries.addElement(this.jj_expentry);
         }
      }

      int[][] expectedSequences = new int[this.jj_expentries.size()][];

      for(i = 0; i < this.jj_expentries.size(); ++i) {
         expectedSequences[i] = (int[])this.jj_expentries.elementAt(i);
      }

      return new ParseException(this.token, expectedSequences, tokenImage);
   }

   /**
    * Tracing is not supported, so both tracing methods do nothing.
    */
   public final void enable_tracing() {
   }

   public final void disable_tracing() {
   }

   static {
      log = LoggingRegistry.getLog(AFMParser.class);
      debugEnabled = log.isDebugEnabled();
      // The mask tables are filled here, at class load, before any parse error can need them.
      jj_la1_0();
      jj_la1_1();
   }
}
