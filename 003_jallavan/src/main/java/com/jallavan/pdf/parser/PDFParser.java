/*
 * Parses PDF syntax read from a tokenizer: indirect object headers with their dictionaries and
 * bodies, cross-reference tables, trailers, embedded CMap definitions and page content streams.
 * pdfObj reads one object. For a stream it configures the StreamDecoder, then either sends the
 * data to a redirect stream or runs parseContentStream. That method dispatches operators to the
 * shared TextState and GraphicsState and reports content through the callback. Callers prepare
 * each stream with reset and each page with newPage and endPage. Form XObjects recurse into
 * parseContentStream with the stream, current object and resources swapped in, and all three are
 * put back afterwards.
 */
package com.jallavan.pdf.parser;

import com.jallavan.io.BackupInputStream;
import com.jallavan.io.ExposedByteArrayInputStream;
import com.jallavan.pdf.AbstractPage;
import com.jallavan.pdf.ByteOffset;
import com.jallavan.pdf.CMapFont;
import com.jallavan.pdf.CryptFilter;
import com.jallavan.pdf.GraphicsState;
import com.jallavan.pdf.PDFConstants;
import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFObjRef;
import com.jallavan.pdf.PDFTextStreamCallback;
import com.jallavan.pdf.Resources;
import com.jallavan.pdf.StreamDecoder;
import com.jallavan.pdf.TextState;
import com.jallavan.pdf.fonts.CMapEncodingFactory;
import com.jallavan.pdf.fonts.Codespace;
import com.jallavan.pdf.fonts.MultiByteEncoding;
import com.jallavan.pdf.util.PDFRedirectionOutputStream;
import com.jallavan.util.CappedLinkedList;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance holds mutable parse state (stream, current object, resources, operands, graphics
 * and text state). Every public entry point reads and changes that shared state.
 */
public class PDFParser {
   /**
    * The logger's class is looked up by name once and cached in cachedClass; classForName turns a
    * missing class into a NoClassDefFoundError.
    */
   private static final Log log = LoggingRegistry.getLog(PDFParser.cachedClass == null ? (PDFParser.cachedClass = classForName("com.jallavan.pdf.parser.PDFParser")) : PDFParser.cachedClass);
   /**
    * Read once when the class loads, so changing the log level later does not switch the debug
    * messages guarded by this flag on or off.
    */
   private static final boolean debugEnabled = log.isDebugEnabled();
   /**
    * Passed to setDictionary for objects whose header is not followed by a dictionary; one
    * unmodifiable map is shared by all such objects and all parser instances.
    */
   private static final Map emptyDictionary = Collections.unmodifiableMap(new HashMap());
   /**
    * Taken from the page in newPage and used here only in log messages.
    */
   int pageNumber;
   private Tokenizer tokenizer;
   StreamDecoder streamDecoder;
   /**
    * Replaced by setStream and put back by setByteStream; the tokenizer reads from whichever
    * ByteStream was set last.
    */
   public ByteStream byteStream;
   /**
    * The object whose body is being parsed; processXObject swaps in the form object and restores
    * this one afterwards, and log messages read its id.
    */
   PDFObj currentObj;
   /**
    * Resolves font and XObject names for operators; replaced on each newPage and, for the duration
    * of a form, by the form's own resources.
    */
   Resources resources;
   /**
    * Reassigned on every graphics save and restore, so code outside should fetch it after those
    * calls rather than keep an old reference.
    */
   public TextState textState;
   /**
    * Decides whether objects may be skipped, resolves indirect stream lengths and receives image
    * content passed through the text state.
    */
   final PDFTextStreamCallback textStreamCallback;
   private final boolean skipImageContent;
   GraphicsState graphicsState;
   /**
    * Operand values pushed before each operator; the capacity of 6 equals the most operands any
    * handler here reads, the three-point bezier.
    */
   CappedLinkedList operands;
   /**
    * Holds the array most recently read in a content stream; only the text operator routed to OpTJ
    * uses it.
    */
   ArrayList arrayOperands;
   private final String sourceName;
   /**
    * Cleared by readObjectHeader and set by parseObject once the body step has run, including when
    * no body token was present.
    */
   boolean streamPending;
   /**
    * Handed in by setCMapFont and filled by CMap parsing; getCMapFont hands it back once and
    * clears it.
    */
   private CMapFont cmapFont;
   static Class cachedClass;

   /**
    * The graphics state receives the same TextState instance the parser holds, so both see the
    * same text state until a save or restore replaces it.
    */
   public PDFParser(PDFTextStreamCallback callback, String sourceName, boolean skipImageContent) {
      this.sourceName = sourceName;
      this.textStreamCallback = callback;
      this.skipImageContent = skipImageContent;
      this.tokenizer = new Tokenizer(sourceName);
      this.operands = new CappedLinkedList(6, sourceName);
      this.textState = new TextState(sourceName);
      this.graphicsState = new GraphicsState(sourceName);
      this.graphicsState.setTextState(this.textState);
      // Starts as an empty ByteStream; reset or setStream supply data before anything is parsed.
      this.byteStream = new ByteStream();
   }

   public Tokenizer getTokenizer() {
      return this.tokenizer;
   }

   public void setCMapFont(CMapFont font) {
      this.cmapFont = font;
   }

   /**
    * Returns the font set by setCMapFont and clears the field, so a second call with no new
    * setCMapFont in between returns null.
    */
   public CMapFont getCMapFont() {
      CMapFont font = this.cmapFont;
      this.cmapFont = null;
      return font;
   }

   /**
    * The key goes to the tokenizer, which applies it to the strings it reads; the parser itself
    * keeps no reference.
    */
   public void setDecryptKey(CryptFilter key) {
      this.tokenizer.setDecryptKey(key);
   }

   /**
    * Puts back an earlier ByteStream object, as processXObject does once a form's content has been
    * parsed.
    */
   private void setByteStream(ByteStream stream) {
      this.byteStream = stream;
      this.tokenizer.setCharStream(this.byteStream);
   }

   /**
    * Wraps raw input in a new ByteStream instead of resetting the current one, so the previous
    * ByteStream object is left intact and can be restored.
    */
   private void setStream(BackupInputStream stream) {
      this.byteStream = new ByteStream(stream);
      this.tokenizer.setCharStream(this.byteStream);
   }

   /**
    * Points the existing ByteStream at new input and rebinds the tokenizer to it. The text state
    * is cleared only when resetTextState is true; otherwise it carries over from the previous
    * stream.
    */
   public void reset(BackupInputStream stream, StreamDecoder decoder, boolean resetTextState) {
      this.byteStream.reset(stream);
      this.tokenizer.setCharStream(this.byteStream);
      this.streamDecoder = decoder;
      if(resetTextState) {
         this.textState.reset();
      }

   }

   /**
    * Each page starts with a fresh GraphicsState linked to the shared TextState, so saved states
    * and graphics settings from the previous page do not carry over. Resources come from the page
    * object.
    */
   public void newPage(AbstractPage page) {
      this.pageNumber = page.getPageNumber();
      this.textState.newPage(page);
      this.graphicsState = new GraphicsState(this.sourceName);
      this.graphicsState.setTextState(this.textState);
      this.resources = page.getPageObject().getResources();
   }

   /**
    * Only the text state is told the page ended; the graphics state is replaced on the next
    * newPage.
    */
   public void endPage(AbstractPage page) {
      this.textState.endPage();
   }

   /**
    * Reads one PDF comment: the first byte must be '%' (37), then bytes are appended up to CR
    * (13), LF (10) or end of input. The terminator is consumed but not returned, e.g. "%abc\r\n"
    * returns "%abc" and leaves "\n" unread. Each byte is cast directly to char, giving values 0 to
    * 255.
    */
   public static String comment(InputStream in) throws IOException, ParseException {
      int first = in.read();
      if(first == 37) {
         StringBuffer buffer = new StringBuffer(256);

         buffer.append((char)first);

         int next;
         while((next = in.read()) != 10 && next != 13 && next != -1) {
            buffer.append((char)next);
         }

         return buffer.toString();
      } else {
         // Both the character and its numeric value go into the message; at end of input the value
         // shown is -1.
         throw new ParseException((new StringBuffer()).append("Could not read comment; expected \'%\', was actually \'").append((char)first).append("\' [").append(first).append(']').toString(), 0);
      }
   }

   /**
    * Scans forward for the given sequence, leaves the tokenizer positioned at its first character
    * and returns true. An IOException while reading ends the search and returns false. For
    * example, seeking "obj" in "xobj" reads x, o, b, j and then backs up three, so the next read
    * returns 'o'.
    */
   public boolean seek(char[] chars) {
		try {
			int matched = 0;
			int count = chars.length;

			while (matched < count) {
				if (chars[matched] == this.tokenizer.readChar()) {
					matched++;
				} else {
					// After a partial match, the tokenizer steps back by the matched count before
					// matching restarts. Seeking "ab" in "aab" matches 'a', fails on the second
					// 'a', steps back one so that 'a' is read again and matched, and then 'b'
					// completes the match.
					if (matched > 0) {
						this.tokenizer.backup(matched);
					}
					matched = 0;
				}
			}

			this.tokenizer.backup(count);
			return true;
		} catch (IOException ex) {
			log.error(new StringBuffer().append("Error finding \'").append(new String(chars)).append('\'').toString(), ex);
			return false;
		}
	}

   /**
    * store() returns the state to continue with. The text state is held by the graphics state, so
    * the field must be re-read after every store or restore, or later text operators would change
    * a different TextState.
    */
   void saveGraphicsState() {
      this.graphicsState = this.graphicsState.store();
      this.textState = this.graphicsState.getTextState();
   }

   void restoreGraphicsState() {
      this.graphicsState = this.graphicsState.restore();
      this.textState = this.graphicsState.getTextState();
   }

   /**
    * Applies a /Matrix value to the text state only when it is a list of exactly six Numbers. A
    * non-list, a wrong length or any null or non-Number element leaves the state unchanged and at
    * most logs at debug level. For example, [1 0 0 1 50 100] passes 1, 0, 0, 1, 50 and 100 to Opcm
    * as floats.
    */
   private void applyMatrix(Object matrix, String description) {
      if(matrix != null) {
         if(matrix instanceof List) {
            List values = (List)matrix;
            if(values.size() == 6) {
               for(int index = 0; index < 6; ++index) {
                  if(values.get(index) == null) {
                     if(debugEnabled) {
                        log.debug((new StringBuffer()).append("Encountered null in matrix value at position [").append(index).append("] in ").append(description).append(", skipping matrix application (").append(this.sourceName).append(')').toString());
                     }

                     return;
                  }

                  if(!(values.get(index) instanceof Number)) {
                     if(debugEnabled) {
                        log.debug((new StringBuffer()).append("Encountered non-Number in matrix value [").append(values.get(index).getClass().getName()).append("] in ").append(description).append(", skipping matrix application (").append(this.sourceName).append(')').toString());
                     }

                     return;
                  }
               }

               this.textState.Opcm(((Number)values.get(0)).floatValue(), ((Number)values.get(1)).floatValue(), ((Number)values.get(2)).floatValue(), ((Number)values.get(3)).floatValue(), ((Number)values.get(4)).floatValue(), ((Number)values.get(5)).floatValue());
            } else if(debugEnabled) {
               log.debug((new StringBuffer()).append("Encountered matrix array value for ").append(description).append(" with improper length ").append(values.size()).append(" (").append(this.sourceName).append(')').toString());
            }
         } else if(debugEnabled) {
            log.debug((new StringBuffer()).append("Encountered non-array matrix value for ").append(description).append(": ").append(matrix.getClass().getName()).append(" (").append(this.sourceName).append(')').toString());
         }
      }

   }

   /**
    * Image XObjects are passed to the text state for emission without parsing, and a form's
    * content is parsed only when it is a byte array. Before parsing, the graphics state is saved
    * and the form's /Matrix applied; then stream, current object and resources are swapped in and
    * later restored in reverse order. parseContentStream catches every Throwable, so these restore
    * steps run even when the form's content fails to parse.
    */
   void processXObject(PDFObj xObject, String name) throws ParseException {
      Object content = xObject.getContent();
      if(xObject.isImageXObject()) {
         this.textState.emitContent(xObject, this.graphicsState, this.textStreamCallback);
      } else if(content == null) {
         if(debugEnabled) {
            log.debug((new StringBuffer()).append("Skipping XObject [").append(name).append("] referenced on page ").append(this.pageNumber).append(" in PDF obj [").append(xObject.getKeyedString()).append("] has no content. (").append(this.sourceName).append(')').toString());
         }
      } else if(!(content instanceof byte[])) {
         if(debugEnabled) {
            log.debug((new StringBuffer()).append("Skipping XObject [").append(name).append("] referenced on page ").append(this.pageNumber).append(" in PDF obj [").append(xObject.getKeyedString()).append("] has non-stream content [").append(content.getClass().getName()).append("] (").append(this.sourceName).append(')').toString());
         }
      } else {
         // Saving first confines the matrix applied next to the form; restoreGraphicsState at the
         // end drops it again.
         this.saveGraphicsState();
         this.applyMatrix(xObject.getDictEntry("/Matrix"), (new StringBuffer()).append("XObject [").append(xObject.getKeyedString()).append(']').toString());
         // The outer ByteStream object is kept so setByteStream can put it back once the form is
         // done.
         ByteStream previousStream = this.tokenizer.getCharStream();
         this.setStream(new ExposedByteArrayInputStream((byte[])content));
         PDFObj previousObj = this.currentObj;
         Resources previousResources = this.resources;
         this.currentObj = xObject;
         // While the form is parsed, its own resources replace the enclosing ones, so names used
         // inside the form resolve against the form.
         this.resources = this.currentObj.getResources();
         this.parseContentStream();
         this.setByteStream(previousStream);
         this.currentObj = previousObj;
         this.resources = previousResources;
         this.restoreGraphicsState();
      }
   }

   /**
    * Turns a hex destination into chars: up to four digits give one char, and longer strings are
    * cut into groups of four digits each. For example, "41" gives 'A' and "00410042" gives {'A',
    * 'B'}.
    */
   char[] hexToChars(int codeLength, String hex) {
      if(hex.length() <= 4) {
         return new char[]{(char)((int)Long.parseLong(hex, 16))};
      } else {
         char[] chars = new char[hex.length() / 4];
         int offset = 0;

         for(int charIndex = 0; offset < hex.length(); offset += 4) {
            chars[charIndex++] = (char)((int)Long.parseLong(hex.substring(offset, offset + 4), 16));
         }

         return chars;
      }
   }

   /**
    * Entry point for reading one indirect object at the current position; the tokenizer is put
    * into state 0 first, as xref and trailer also do.
    */
   public PDFObj pdfObj(boolean readContent, PDFRedirectionOutputStream redirectStream) throws ParseException {
      this.tokenizer.setState(0);
      return this.parseObject(readContent, redirectStream);
   }

   /**
    * Reads the header, an optional dictionary and, when readContent is true, the body. When the
    * callback allows shortcuts, some objects return right after the dictionary with the body
    * unread and streamPending still false: image XObjects when skipImageContent is set, and
    * objects whose /Type or /Subtype is in OBJ_TYPES_NONTEXT. A redirect stream is attached to the
    * decoder before anything is read, so the stream bytes go there.
    */
   private PDFObj parseObject(boolean readContent, PDFRedirectionOutputStream redirectStream) throws ParseException {
      boolean redirected = redirectStream != null;
      if(redirected) {
         this.streamDecoder.redirectStreamTo(redirectStream);
      }

      this.currentObj = this.readObjectHeader();
      Map dictionary;
      // An object without a dictionary gets the shared empty map instead of null.
      switch(this.tokenizer.peekKind()) {
      case 4:
         dictionary = this.readDictionary();
         break;
      default:
         dictionary = emptyDictionary;
      }

      this.currentObj.setDictionary(dictionary);
      if(readContent) {
         // a raw read (redirected, not decoded) takes no shortcut: it keeps the data, e.g. of an image for PdfImage
         if(this.textStreamCallback.takeShortcuts() && (!redirected || redirectStream.decodeStreamData())) {
            if(this.currentObj.isXObject()) {
               // Form XObjects are excluded from this test, so with image skipping on their bodies
               // are still read.
               if(!this.currentObj.isFormXObject() && this.skipImageContent && this.currentObj.isImageXObject()) {
                  if(debugEnabled) {
                     log.debug((new StringBuffer()).append("Skipping content handling of XObject at [").append(this.currentObj.getKeyedString()).append("] with ").append("/Subtype").append(" of [").append(dictionary.get("/Subtype")).append("] and ").append("/Subtype2").append(" of [").append(dictionary.get("/Subtype2")).append("] (").append(this.sourceName).append(')').toString());
                  }

                  return this.currentObj;
               }
            } else {
               Object type = this.currentObj.getDictEntry("/Type");
               Object subtype = this.currentObj.getDictEntry("/Subtype");
               if(type != null && PDFConstants.OBJ_TYPES_NONTEXT.contains(type) || subtype != null && PDFConstants.OBJ_TYPES_NONTEXT.contains(subtype)) {
                  if(debugEnabled) {
                     log.debug((new StringBuffer()).append("Skipping read of pdf content due to object type: ").append(this.currentObj.getDictEntry("/Type")).toString());
                  }

                  return this.currentObj;
               }
            }
         }

         // Each listed kind starts a body that parseStreamContent reads, and control then falls
         // into the default branch. That branch skips one following kind-1 token if present and
         // marks the stream pending. Any other kind leaves the body unread but still sets
         // streamPending.
         switch(this.tokenizer.peekKind()) {
         case 2:
         case 5:
         case 7:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
            this.parseStreamContent(redirected);
         default:
            if(this.tokenizer.peekKind() == 1) {
               this.tokenizer.skipToken();
            }

            this.streamPending = true;
            return this.currentObj;
         }
      } else {
         return this.currentObj;
      }
   }

   /**
    * Reads the object number, the generation number and the kind-3 token after them. For example,
    * numbers 12 and 0 give PDFObj(12, 0). It also clears streamPending for the new object.
    */
   private PDFObj readObjectHeader() throws ParseException {
      int id = ((Number)this.tokenizer.expect(2).getValue()).intValue();
      int genNum = ((Number)this.tokenizer.expect(2).getValue()).intValue();
      this.tokenizer.expectAndSkip(3);
      this.streamPending = false;
      return new PDFObj(id, genNum);
   }

   /**
    * Reads name and value pairs until the closing kind-6 token; any other token where a key is
    * expected throws. Entries whose value reads as null are left out, and a repeated key keeps the
    * last value put.
    */
   private Map readDictionary() throws ParseException {
      HashMap dictionary = new HashMap();
      this.tokenizer.expectAndSkip(4);

      while(true) {
         switch(this.tokenizer.peekKind()) {
         case 5:
            String key = this.tokenizer.expect(5).text;
            Object entry = this.dictOrValue();
            if(entry != null) {
               dictionary.put(key, entry);
            }
            break;
         case 6:
            this.tokenizer.expectAndSkip(6);
            return dictionary;
         default:
            throw new ParseException((new StringBuffer()).append("Dictionary not terminated properly, encountered token of kind ").append(this.tokenizer.peekKind()).append(" (").append(this.sourceName).append(')').toString(), 0);
         }
      }
   }

   /**
    * Reads either a nested dictionary or a plain value. Kinds 3 and 6 through 12, and any kind not
    * listed, cannot start one here and throw.
    */
   public final Object dictOrValue() throws ParseException {
      switch(this.tokenizer.peekKind()) {
      case 2:
      case 5:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
         return this.value();
      case 3:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      default:
         throw new ParseException("Failed to find dictionary or value at head of data", 0);
      case 4:
         return this.readDictionary();
      }
   }

   /**
    * When the body is a direct value, that value becomes the object's content, for example a
    * number or an array. For kind 7, the decoder is configured from /Filter and /Length, the
    * tokenizer steps back with unread2 and the decoder starts. The content is then parsed unless
    * redirected, and a closing kind-8 token is skipped.
    */
   private void parseStreamContent(boolean redirected) throws ParseException {
      switch(this.tokenizer.peekKind()) {
      case 2:
      case 5:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
         this.currentObj.setContent(this.value());
         break;
      case 7:
         this.tokenizer.skipToken();
         if(debugEnabled) {
            log.debug((new StringBuffer()).append("Starting stream for PDFObj(").append(this.currentObj.getId()).append(',').append(this.currentObj.getGenNum()).append(").").toString());
         }

         this.textState.newMatrix();
         // A single filter name is wrapped in a one-element list, so the decoder is given a list
         // in both accepted cases; any other type is only logged, and no filter is set.
         Object filter = this.currentObj.getDictEntry("/Filter");
         if(filter != null) {
            if(filter instanceof String) {
               this.streamDecoder.setNextStreamFilters(Arrays.asList(filter));
            } else if(filter instanceof List) {
               this.streamDecoder.setNextStreamFilters((List)filter);
            } else {
               log.warn((new StringBuffer()).append("Invalid /Filter value type for object ").append(this.currentObj.getKeyedString()).append(" [").append(filter.getClass()).append("] (").append(this.sourceName).append(')').toString());
            }
         }

         // An indirect /Length is resolved through the callback; if that lookup throws, the error
         // is logged, no length is set and reading continues. A direct value that is not a Number
         // is only logged at debug level.
         Object length = this.currentObj.getDictEntry("/Length");
         if(length != null) {
            if(length instanceof PDFObjRef) {
               try {
                  this.streamDecoder.setNextStreamLength(this.textStreamCallback.getStreamLength((PDFObjRef)length));
               } catch (IOException ex) {
                  log.error((new StringBuffer()).append("Could not set stream length for pdf obj [").append(this.currentObj.getKeyedString()).append("] (").append(this.sourceName).append(')').toString(), ex);
               }
            } else if(length instanceof Number) {
               this.streamDecoder.setNextStreamLength(((Number)length).intValue());
            } else if(debugEnabled) {
               log.debug((new StringBuffer()).append("Invalid object type for /Length entry on [").append(this.currentObj.getKeyedString()).append("]: ").append(length.getClass()).append(" (").append(this.sourceName).append(')').toString());
            }
         }

         // Filters and length are set before unread2 and startStream. A failure in either of these
         // two steps is logged and aborts the object with a ParseException.
         try {
            this.tokenizer.unread2();
         } catch (IOException ex) {
            String message = (new StringBuffer()).append("Could not unread data before start of stream data for ").append(this.currentObj.getKeyedString()).append(" (").append(this.sourceName).append(')').toString();
            log.error(message, ex);
            throw new ParseException(message, 0);
         }

         try {
            this.streamDecoder.startStream();
         } catch (IOException ex) {
            log.error((new StringBuffer()).append("Could not initialize stream for pdf obj ").append(this.currentObj.getKeyedString()).append(" (").append(this.sourceName).append(')').toString(), ex);
            throw new ParseException((new StringBuffer()).append("Could not initialize stream for pdf obj ").append(this.currentObj.getKeyedString()).append(" (").append(this.sourceName).append(')').toString(), 0);
         }

         // redirected stream data is copied out rather than parsed
         if(!redirected) {
            this.parseContentStream();
         }

         // The token that ends the stream is skipped only when it comes next.
         if(this.tokenizer.peekKind() == 8) {
            this.tokenizer.skipToken();
         }
         break;
      default:
         throw new ParseException("content() production failed", 0);
      }
   }

   /**
    * Reads cross-reference entries into offsets. A pair of numbers with no entry type sets the
    * object number of a new subsection. A kind-9 entry only advances that number, and a kind-10
    * entry maps a reference to its offset. For example, after "5 2", two kind-10 entries "1200 0"
    * and "1500 0" map (5,0) to 1200 and (6,0) to 1500.
    */
   public final void xref(Map offsets) throws ParseException {
      int objectNumber = 0;
      long lastOffset = 0L;
      int entryCount = 0;
      this.tokenizer.setState(0);

      // The loop runs while the next token is a number, so the first token that is not a number
      // ends the table without being consumed.
      while(this.tokenizer.peekKind() == 2) {
         long first = ((Number)this.tokenizer.nextToken().getValue()).longValue();
         int second = ((Number)this.tokenizer.expect(2).getValue()).intValue();
         Tokenizer.PDFToken entryType;
         switch(this.tokenizer.peekKind()) {
         case 9:
         case 10:
            entryType = this.tokenizer.nextToken();
            break;
         default:
            entryType = null;
         }

         // a line without an entry type starts a new subsection at the given object number
         if(entryType == null) {
            objectNumber = (int)first;
         } else if(entryType.kind == 9) {
            ++objectNumber;
         } else if(entryType.kind == 10) {
            PDFObjRef ref = new PDFObjRef(objectNumber++, second);
            // An offset already present is kept, so when several tables are read into one map, the
            // first one read for a reference wins.
            if(!offsets.containsKey(ref)) {
               offsets.put(ref, new ByteOffset(first));
            }
         }
      }

   }

   /**
    * The kind-11 token must come first, then the dictionary after it is returned as read by
    * readDictionary.
    */
   public final Map trailer() throws ParseException {
      this.tokenizer.setState(0);
      this.tokenizer.expectAndSkip(11);
      return this.readDictionary();
   }

   /**
    * Builds a reference from an object number and a generation number. The kind-12 token after
    * them is consumed in the finally block, so that step is also attempted when reading either
    * number throws.
    */
   private PDFObjRef readObjectRef() throws ParseException {
      try {
         PDFObjRef ref = new PDFObjRef(((Number)this.tokenizer.expect(2).getValue()).intValue(), ((Number)this.tokenizer.expect(2).getValue()).intValue());
         return ref;
      } finally {
         this.tokenizer.expectAndSkip(12);
      }
   }

   /**
    * Maps the next token to a Java value: names give their text, strings their token value, kinds
    * 14 and 15 the Booleans, kind 16 null and kind 17 an ArrayList. For a number,
    * isCmapOperatorAhead decides between reading two numbers and a kind-12 token as a PDFObjRef,
    * or returning the single number's value.
    */
   public Object value() throws ParseException {
      switch(this.tokenizer.peekKind()) {
      case 5:
         Tokenizer.PDFToken nameToken = this.tokenizer.expect(5);
         return nameToken.text;
      case 13:
         Tokenizer.PDFToken stringToken = this.tokenizer.expect(13);
         return stringToken.getValue();
      case 14:
         this.tokenizer.skipToken();
         return Boolean.TRUE;
      case 15:
         this.tokenizer.skipToken();
         return Boolean.FALSE;
      case 16:
         this.tokenizer.skipToken();
         return null;
      case 17:
         return this.readArray();
      default:
         if(this.tokenizer.isCmapOperatorAhead()) {
            return this.readObjectRef();
         }

         switch(this.tokenizer.peekKind()) {
         case 2:
            return this.tokenizer.expect(2).getValue();
         default:
            throw new ParseException("Current production failed", 0);
         }
      }
   }

   /**
    * Elements are read with dictOrValue until kind 18. Unlike in dictionaries, elements read as
    * null are kept, so a three-element array with a null in the middle gives a list of size three.
    */
   private ArrayList readArray() throws ParseException {
      ArrayList list = new ArrayList();
      this.tokenizer.expectAndSkip(17);

      while(true) {
         switch(this.tokenizer.peekKind()) {
         case 2:
         case 4:
         case 5:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
            list.add(this.dictOrValue());
            break;
         case 18:
            this.tokenizer.skipToken();
            return list;
         default:
            throw new ParseException((new StringBuffer()).append("Array not properly terminated; encountered token of kind ").append(this.tokenizer.peekKind()).append(" (").append(this.sourceName).append(')').toString(), 0);
         }
      }
   }

   /**
    * Always reads /Registry and /Ordering into the font's character collection.
    */
   final void parseCMap() throws ParseException {
      this.parseCMapBody(true);
   }

   /**
    * Lets the caller choose whether /Registry and /Ordering set the character collection.
    */
   public final void cmap(boolean readCharacterCollection) throws ParseException {
      this.parseCMapBody(readCharacterCollection);
   }

   /**
    * Reads CMap sections into cmapFont: the writing mode, character collection, base encoding,
    * codespace ranges, single-code mappings and range mappings. The variable key holds the most
    * recent name, and it decides what a following number, string or kind-20 token means. Parsing
    * stops at the kind-31 end token.
    */
   private final void parseCMapBody(boolean readCharacterCollection) throws ParseException {
      Tokenizer.PDFToken numberToken = null;
      String registry = null;
      String key = null;
      this.tokenizer.expect(19);
      // Without a target font the body is not parsed: after the opening token, the tokenizer is
      // switched to state 1 and the method returns.
      if(this.cmapFont == null) {
         if(debugEnabled) {
            log.debug((new StringBuffer()).append("cmapFont reference null, but cmap parsing began for pdf obj [").append(this.currentObj.getKeyedString()).append("] (").append(this.sourceName).append(')').toString());
         }

         this.tokenizer.setState(1);
         return;
      }

      while(true) {
         section:
         switch(this.tokenizer.peekKind()) {
         case 2: {
            Tokenizer.PDFToken token = this.tokenizer.expect(2);
            // A number counts as the writing mode only when it follows /WMode; 0 sets horizontal
            // to true, and any other value sets it to false.
            if(key != null && key.equals("/WMode")) {
               int writingMode = ((Number)token.getValue()).intValue();
               this.cmapFont.getMBEncoding().setHorizontal(writingMode == 0);
               key = null;
            }
            break;
         }
         case 5:
            key = this.tokenizer.expect(5).text;
            break;
         case 13: {
            Tokenizer.PDFToken token = this.tokenizer.expect(13);
            // The registry must be read before the ordering. With registry "X" and ordering "Y"
            // the collection looked up is "X-Y"; if /Ordering comes first, StringBuffer appends
            // "null" for the missing registry.
            if(readCharacterCollection && key != null) {
               if(key.equals("/Registry")) {
                  registry = token.text;
               } else if(key.equals("/Ordering")) {
                  String collection = (new StringBuffer()).append(registry).append('-').append(token.text).toString();
                  this.cmapFont.getMBEncoding().setCharacterCollection(CMapEncodingFactory.instance().getCharacterCollection(collection));
               }

               key = null;
            }
            break;
         }
         case 20: {
            this.tokenizer.expect(20);
            // The base encoding is looked up by the name read just before this token; if none is
            // found, a warning is logged and the font's encoding is left unchanged.
            MultiByteEncoding baseEncoding = CMapEncodingFactory.instance().getCMapEncoding(key, false);
            if(baseEncoding == null) {
               log.warn((new StringBuffer()).append("Could not find base encoding for cmap for font ").append(this.cmapFont.getPdfFontId()).append(" (").append(this.sourceName).append(')').toString());
            } else {
               this.cmapFont.getMBEncoding().applyBaseEncoding(baseEncoding);
            }

            key = null;
            break;
         }
         // Reads low and high strings in pairs while the next token is a kind-32 string, then the
         // kind-22 terminator. Each pair becomes a codespace, e.g. texts "00" and "FF" give one
         // range.
         case 21:
            this.tokenizer.skipToken();

            do {
               String low = this.readCMapString();
               String high = this.readCMapString();
               this.cmapFont.getMBEncoding().addCodespace(low, high);
            } while(this.tokenizer.peekKind() == 32);

            this.tokenizer.expectAndSkip(22);
            break;
         case 23:
         // Reads single-code mappings until a terminator. Kind 24 maps codes to CIDs and kind 23
         // maps codes to chars; each source is a hex string, and the destination is either a
         // number or a hex string.
         case 24: {
            int cidMode;
            switch(this.tokenizer.peekKind()) {
            case 23:
               this.tokenizer.skipToken();
               cidMode = 0;
               break;
            case 24:
               this.tokenizer.skipToken();
               cidMode = 1;
               break;
            default:
               throw new ParseException("Current production failed", 0);
            }

            while(true) {
               if(this.tokenizer.peekKind() == 32) {
                  String source = this.readCMapString();
                  String destination = null;
                  switch(this.tokenizer.peekKind()) {
                  case 2:
                     numberToken = this.tokenizer.expect(2);
                     break;
                  case 32:
                     destination = this.readCMapString();
                     break;
                  default:
                     throw new ParseException("Current production failed", 0);
                  }

                  // In CID mode the source maps to the number or the hex destination; for example,
                  // source "0003" with number 17 maps code 3 to CID 17.
                  if(cidMode != 0) {
                     int cid;
                     if(destination == null) {
                        cid = ((Number)numberToken.getValue()).intValue();
                     } else {
                        cid = (int)Long.parseLong(destination, 16);
                     }

                     this.cmapFont.mapCodeToCID((int)Long.parseLong(source, 16), cid);
                     continue;
                  }

                  // A char mapping needs a codespace whose code length fits the source. If none
                  // matches, a codespace covering only this code is added, so the mapping is still
                  // recorded.
                  Codespace codespace = this.cmapFont.getMBEncoding().getMatchingCodespace(source);
                  if(codespace == null || !codespace.codeMatchesCSLength(source)) {
                     codespace = this.cmapFont.getMBEncoding().addCodespace(source, source);
                     if(debugEnabled) {
                        log.debug((new StringBuffer()).append("No matching codespace found for source char code ").append(source).append(" for font ").append(this.cmapFont.getPdfFontId()).append("; adding ad hoc codespace to ensure output (").append(this.sourceName).append(')').toString());
                     }
                  }

                  // For example, source "20" with destination "0041" maps code 0x20 to 'A'; a
                  // destination of eight digits gives two chars for one code.
                  char[] chars = this.hexToChars(codespace.getCodelength() * 2, destination);
                  this.cmapFont.mapCodeToChars((int)Long.parseLong(source, 16), chars, chars.length);
                  continue;
               }

               // Any token that is not a kind-32 string must be one of this section's two
               // terminators; after it is skipped, the labelled switch is left.
               switch(this.tokenizer.peekKind()) {
               case 25:
                  this.tokenizer.skipToken();
                  break;
               case 26:
                  this.tokenizer.skipToken();
                  break;
               default:
                  throw new ParseException("Current production failed", 0);
               }
               break section;
            }
         }
         case 27:
         // Reads range mappings until a terminator: low code, high code, then a number or a hex
         // destination. Kind 28 maps to CIDs and kind 27 maps to chars.
         case 28: {
            int cidMode;
            switch(this.tokenizer.peekKind()) {
            case 27:
               this.tokenizer.skipToken();
               cidMode = 0;
               break;
            case 28:
               this.tokenizer.skipToken();
               cidMode = 1;
               break;
            default:
               throw new ParseException("Current production failed", 0);
            }

            while(true) {
               if(this.tokenizer.peekKind() == 32) {
                  String destination = null;
                  String low = this.readCMapString();
                  String high = this.readCMapString();
                  switch(this.tokenizer.peekKind()) {
                  case 2:
                     numberToken = this.tokenizer.expect(2);
                     break;
                  case 32:
                     destination = this.readCMapString();
                     break;
                  default:
                     throw new ParseException("Current production failed", 0);
                  }

                  // Both ends are inclusive; "20" to "22" covers the three codes 0x20, 0x21 and
                  // 0x22.
                  int code = (int)Long.parseLong(low, 16);
                  int lastCode = (int)Long.parseLong(high, 16);
                  int target;
                  if(destination == null) {
                     target = ((Number)numberToken.getValue()).intValue();
                  } else {
                     Codespace codespace = this.cmapFont.getMBEncoding().getMatchingCodespace(low);
                     // A range whose low code matches no codespace is dropped entirely.
                     if(codespace == null) {
                        if(debugEnabled) {
                           log.debug((new StringBuffer()).append("No matching codespace found for source char code ").append(low).append(" for font [").append(this.cmapFont.getPdfFontId()).append("] (").append(this.sourceName).append(')').toString());
                        }
                        continue;
                     }

                     // a multi-character destination is only mapped to the first code of the range
                     if(destination.length() > 4) {
                        char[] chars = this.hexToChars(codespace.getCodelength() * 2, destination);
                        this.cmapFont.mapCodeToChars(code, chars, chars.length);
                        if(debugEnabled && code != lastCode) {
                           log.debug((new StringBuffer()).append("Long character sequence found in range section of cmap for font [").append(this.cmapFont.getPdfFontId()).append("] (").append(this.sourceName).append(')').toString());
                        }
                        continue;
                     }

                     // A short destination is parsed as one number and incremented for each code;
                     // "20" to "22" with "0041" maps 0x20, 0x21 and 0x22 to 'A', 'B' and 'C'.
                     target = Integer.parseInt(destination, 16);
                  }

                  // In CID mode the number is the first CID; "20" to "22" with 100 maps the three
                  // codes to CIDs 100, 101 and 102.
                  if(cidMode != 0) {
                     while(code <= lastCode) {
                        this.cmapFont.mapCodeToCID(code, target);
                        ++code;
                        ++target;
                     }
                     continue;
                  }

                  while(code <= lastCode) {
                     this.cmapFont.mapCodeToChars(code, new char[]{(char)target}, 1);
                     ++code;
                     ++target;
                  }
                  continue;
               }

               switch(this.tokenizer.peekKind()) {
               case 29:
                  this.tokenizer.skipToken();
                  break;
               case 30:
                  this.tokenizer.skipToken();
                  break;
               default:
                  throw new ParseException("Current production failed", 0);
               }
               break section;
            }
         }
         default:
            throw new ParseException("Current production failed", 0);
         }

         // After each section, a token that can begin another entry keeps the loop going; anything
         // else must be the kind-31 end token, which is consumed before returning.
         switch(this.tokenizer.peekKind()) {
         case 2:
         case 5:
         case 13:
         case 20:
         case 21:
         case 23:
         case 24:
         case 27:
         case 28:
            continue;
         default:
            this.tokenizer.expect(31);
            return;
         }
      }
   }

   /**
    * Returns the text of the next kind-32 token, which callers parse as hex digits.
    */
   final String readCMapString() throws ParseException {
	   Tokenizer.PDFToken token = this.tokenizer.expect(32);
	   return token.text;
   }

   /**
    * Runs the operator loop until kind 0 or 8 is next; neither is consumed. Numbers, names and
    * strings are pushed onto operands, and arrays go to arrayOperands. Each operator's token is
    * skipped, and its handler reads the recent operands. Handlers catch IllegalStateException from
    * the typed iterator and log it, so a wrongly typed operand skips only that operator. Too few
    * operands is logged at debug level, and an unknown kind throws ParseException.
    */
   final void processContentOperators() throws ParseException {
      while(true) {
         switch(this.tokenizer.peekKind()) {
         case 0:
         case 8:
            return;
         case 2:
         case 5:
         case 13:
            this.operands.add(this.tokenizer.nextToken().getValue());
            break;
         case 17:
            this.arrayOperands = this.readArray();
            break;
         case 33:
            this.tokenizer.skipToken();
            // Kind 33 saves and kind 34 restores the graphics state; both keep textState in step
            // with it.
            this.saveGraphicsState();
            break;
         case 34:
            this.tokenizer.skipToken();
            this.restoreGraphicsState();
            break;
         case 35:
            this.tokenizer.skipToken();
            break;
         case 36:
            this.tokenizer.skipToken();
            break;
         case 37:
            this.tokenizer.skipToken();
            // The current path is closed before the new origin is set, even when the operands turn
            // out to be too few.
            this.graphicsState.closePath();
            // Two numbers are needed; with fewer, nothing changes apart from a debug message.
            if(this.operands.size() >= 2) {
               try {
                  CappedLinkedList.TypedIterator iterator = this.operands.iterator();
                  float y = iterator.nextNumber().floatValue();
                  float x = iterator.nextNumber().floatValue();
                  this.graphicsState.setOrigin(this.textState, x, y);
               } catch (IllegalStateException ex) {
                  log.error("Type error while processing <NEW_SUBPATH>, skipping", ex);
               }
            } else if(debugEnabled) {
               log.debug((new StringBuffer()).append("Too few graphics state parameters defined for new-subpath operand [").append(this.operands.size()).append("] (").append(this.sourceName).append(')').toString());
            }
            break;
         case 38:
            this.tokenizer.skipToken();
            // Six numbers are needed. The iterator's first value is taken as the end point's y and
            // its sixth as the first control point's x, so the iterator is relied on to return
            // operands in reverse of their written order.
            if(this.operands.size() >= 6) {
               try {
                  CappedLinkedList.TypedIterator iterator = this.operands.iterator();
                  float y3 = iterator.nextNumber().floatValue();
                  float x3 = iterator.nextNumber().floatValue();
                  float y2 = iterator.nextNumber().floatValue();
                  float x2 = iterator.nextNumber().floatValue();
                  float y1 = iterator.nextNumber().floatValue();
                  float x1 = iterator.nextNumber().floatValue();
                  this.graphicsState.bezier_dual_ctrl(this.textState, x1, y1, x2, y2, x3, y3);
               } catch (IllegalStateException ex) {
                  log.error("Type error while processing <BEZIER_C>, skipping", ex);
               }
            } else if(debugEnabled) {
               log.debug((new StringBuffer()).append("Too few graphics state parameters defined for c-type bezier operand [").append(this.operands.size()).append("] (").append(this.sourceName).append(')').toString());
            }
            break;
         case 39:
            this.tokenizer.skipToken();
            // Four numbers are needed, read in the same reversed order as above: the end point
            // first, then the single control point.
            if(this.operands.size() >= 4) {
               try {
                  CappedLinkedList.TypedIterator iterator = this.operands.iterator();
                  float y2 = iterator.nextNumber().floatValue();
                  float x2 = iterator.nextNumber().floatValue();
                  float y1 = iterator.nextNumber().floatValue();
                  float x1 = iterator.nextNumber().floatValue();
                  this.graphicsState.bezier_start_ctrl(this.textState, x1, y1, x2, y2);
               } catch (IllegalStateException ex) {
                  log.error("Type error while processing <BEZIER_V>, skipping", ex);
               }
            } else if(debugEnabled) {
               log.debug((new StringBuffer()).append("Too few graphics state parameters defined for v-type bezier operand [").append(this.operands.size()).append("] (").append(this.sourceName).append(')').toString());
            }
            break;
         case 40:
            this.tokenizer.expectAndSkip(40);
            // Four numbers are needed, read end point first like the other bezier forms, and
            // passed to bezier_end_ctrl.
            if(this.operands.size() >= 4) {
               try {
                  CappedLinkedList.TypedIterator iterator = this.operands.iterator();
                  float y2 = iterator.nextNumber().floatValue();
                  float x2 = iterator.nextNumber().floatValue();
                  float y1 = iterator.nextNumber().floatValue();
                  float x1 = iterator.nextNumber().floatValue();
                  this.graphicsState.bezier_end_ctrl(this.textState, x1, y1, x2, y2);
               } catch (IllegalStateException ex) {
                  log.error("Type error while processing <BEZIER_Y>, skipping", ex);
               }
            } else if(debugEnabled) {
               log.debug((new StringBuffer()).append("Too few graphics state parameters defined for y-type bezier operand [").append(this.operands.size()).append("] (").append(this.sourceName).append(')').toString());
            }
            break;
         case 41:
            this.tokenizer.skipToken();
            if(this.operands.size() >= 2) {
               try {
                  CappedLinkedList.TypedIterator iterator = this.operands.iterator();
                  float y = iterator.nextNumber().floatValue();
                  float x = iterator.nextNumber().floatValue();
                  this.graphicsState.line(this.textState, x, y);
               } catch (IllegalStateException ex) {
                  log.error("Type error while processing <LINE>, skipping", ex);
               }
            } else if(debugEnabled) {
               log.debug((new StringBuffer()).append("Not enough graphics state parameters defined for line operand (").append(this.sourceName).append(')').toString());
            }
            break;
         case 42:
            this.tokenizer.skipToken();
            // Four numbers are needed: x, y, width and height, read in reverse order.
            if(this.operands.size() >= 4) {
               try {
                  CappedLinkedList.TypedIterator iterator = this.operands.iterator();
                  float height = iterator.nextNumber().floatValue();
                  float width = iterator.nextNumber().floatValue();
                  float y = iterator.nextNumber().floatValue();
                  float x = iterator.nextNumber().floatValue();
                  // normalize rectangles given with negative extents
                  if(width < 0.0F) {
                     width = -width;
                     x -= width;
                  }

                  if(height < 0.0F) {
                     height = -height;
                     y -= height;
                  }

                  // Passes opposite corners. For example, x 10, y 20, width -5 and height 8 become
                  // x 5 and width 5, so the corners are (5,20) and (10,28).
                  this.graphicsState.rect(this.textState, x, y, x + width, y + height);
               } catch (IllegalStateException ex) {
                  log.error("Type error while processing <RE>, skipping", ex);
               }
            } else if(debugEnabled) {
               log.debug((new StringBuffer()).append("Invalid number of graphics state parameters going into 're' operand (").append(this.sourceName).append("): ").append(this.operands).toString());
            }
            break;
         case 43:
            this.tokenizer.skipToken();
            this.graphicsState.strokePaths(this.textState);
            break;
         case 44:
            this.tokenizer.skipToken();
            // Closes the path before stroking it.
            this.graphicsState.closePath();
            this.graphicsState.strokePaths(this.textState);
            break;
         case 45:
            this.tokenizer.skipToken();
            this.graphicsState.resetPaths();
            break;
         case 46:
            this.tokenizer.skipToken();
            this.graphicsState.closePath();
            break;
         case 47:
            this.tokenizer.skipToken();
            // The whole operand list goes to the text state, unlike applyMatrix, which checks for
            // six Numbers first.
            this.textState.Opcm(this.operands);
            break;
         case 48:
            this.tokenizer.skipToken();

            try {
               // The XObject name is the first string the iterator yields. An undefined name is
               // only logged, so parsing of the page goes on.
               String name = this.operands.iterator().nextString();
               PDFObj xObject = this.resources.getXObject(name);
               if(xObject != null) {
                  this.processXObject(xObject, name);
               } else {
                  log.warn((new StringBuffer()).append("XObject [").append(name).append("] referenced on page ").append(this.pageNumber).append(" in PDF obj [").append(this.currentObj.getKeyedString()).append("] is undefined. (").append(this.sourceName).append(')').toString());
               }
            } catch (IllegalStateException ex) {
               log.error("Type error while processing <XOBJECT_DO>, skipping", ex);
            }
            break;
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
         case 62:
         case 63:
         case 64:
         case 65:
         case 66:
         case 67:
         case 68:
         case 69:
         case 70:
         case 71:
            // These operator kinds are consumed with no effect on any state.
            this.tokenizer.skipToken();
            break;
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
         case 77:
         case 78:
         case 79:
         case 80:
         case 81:
         case 82:
         case 83:
         case 84:
         case 85:
         case 86:
            this.processTextOperator();
            break;
         case 87:
         case 88:
         case 89:
         case 90:
         case 91:
         case 92:
         case 93:
         case 94:
         case 95:
         case 96:
         case 97:
         case 98:
            this.processColorOperator();
            break;
         case 99:
            this.tokenizer.skipToken();
            // Closes, then fills the current path.
            this.graphicsState.closePath();
            this.graphicsState.fillPaths(this.textState);
            break;
         case 100:
            this.tokenizer.skipToken();
            // Fills and strokes the current path without closing it first.
            this.graphicsState.fillAndStrokePaths(this.textState);
            break;
         default:
            throw new ParseException((new StringBuffer()).append("Current production failed (").append(this.sourceName).append(")").toString(), 0);
         }
      }
   }

   /**
    * Each text operator skips its token and passes the operand list to the matching TextState
    * method. Kind 82 uses arrayOperands instead, kinds 72 and 79 take no operands, and kind 86 has
    * no effect.
    */
   private void processTextOperator() throws ParseException {
      switch(this.tokenizer.peekKind()) {
      case 72:
         this.tokenizer.skipToken();
         this.textState.newMatrix();
         break;
      case 73:
         this.tokenizer.skipToken();
         this.textState.OpTc(this.operands);
         break;
      case 74:
         this.tokenizer.skipToken();
         this.textState.OpTw(this.operands);
         break;
      case 75:
         this.tokenizer.skipToken();
         this.textState.OpTz(this.operands);
         break;
      case 76:
         this.tokenizer.skipToken();
         this.textState.OpTl(this.operands);
         break;
      case 77:
         this.tokenizer.skipToken();

         try {
            // A size and a font name are needed, read in reverse order. With one operand or none,
            // only a debug message is written and the font stays as it was.
            if(this.operands.size() > 1) {
               CappedLinkedList.TypedIterator iterator = this.operands.iterator();
               float fontSize = iterator.nextNumber().floatValue();
               String fontName = iterator.nextString();
               this.textState.OpTf(this.resources.getFont(fontName), fontSize, fontName);
            } else if(debugEnabled) {
               log.debug((new StringBuffer()).append("Font setting operator encountered with insufficient parameters: ").append(this.operands).toString());
            }
         } catch (IllegalStateException ex) {
            log.error("Type error while processing <FONT_CHANGE>, skipping", ex);
         }
         break;
      case 78:
         this.tokenizer.skipToken();
         this.textState.OpTm(this.operands);
         break;
      case 79:
         this.tokenizer.skipToken();
         this.textState.OpTStar();
         break;
      case 80:
         this.tokenizer.skipToken();
         this.textState.OpTd(this.operands);
         break;
      case 81:
         this.tokenizer.skipToken();
         this.textState.OpTD(this.operands);
         break;
      case 82:
         this.tokenizer.skipToken();
         this.textState.OpTJ(this.arrayOperands);
         break;
      case 83:
         this.tokenizer.skipToken();
         this.textState.OpTj(this.operands);
         break;
      case 84:
         this.tokenizer.skipToken();
         this.textState.OpQuote(this.operands);
         break;
      case 85:
         this.tokenizer.skipToken();
         this.textState.OpDoubleQuote(this.operands);
         break;
      case 86:
         this.tokenizer.skipToken();
         break;
      default:
         throw new ParseException("Current production failed", 0);
      }

   }

   /**
    * Each color operator comes as a pair of kinds. The second kind of each pair uses index 1 of
    * the graphics state's color settings and the first kind uses index 0, and components are read
    * in reverse order.
    */
   final void processColorOperator() throws ParseException {
      switch(this.tokenizer.peekKind()) {
      case 87:
      case 88:
         byte spaceIndex;
         if(this.tokenizer.nextToken().kind == 88) {
            spaceIndex = 1;
         } else {
            spaceIndex = 0;
         }

         try {
            // Only the color space name is stored here; components are set by the operators that
            // follow.
            String colorSpace = this.operands.iterator().nextString();
            this.graphicsState.setColorSpaceInd(colorSpace, spaceIndex);
         } catch (IllegalStateException ex) {
            log.error("Type error while setting nonstroking color space, skipping", ex);
         }
         break;
      case 89:
      case 90:
         byte colorIndex;
         if(this.tokenizer.nextToken().kind == 90) {
            colorIndex = 1;
         } else {
            colorIndex = 0;
         }

         // Components are read only when isColorspaceSupported accepts the current space, and only
         // the three device spaces below set a color; any other space leaves the color unchanged.
         String currentSpace = this.graphicsState.getColorSpaceInd(colorIndex);
         if(GraphicsState.isColorspaceSupported(currentSpace)) {
            CappedLinkedList.TypedIterator colorIterator = this.operands.iterator();

            try {
               if(currentSpace.equals("/DeviceGray")) {
                  float gray = colorIterator.nextNumber().floatValue();
                  this.graphicsState.setColorGray(gray, colorIndex);
               } else if(currentSpace.equals("/DeviceRGB")) {
                  float blue = colorIterator.nextNumber().floatValue();
                  float green = colorIterator.nextNumber().floatValue();
                  float red = colorIterator.nextNumber().floatValue();
                  this.graphicsState.setColorRGB(red, green, blue, colorIndex);
               } else if(currentSpace.equals("/DeviceCMYK")) {
                  float black = colorIterator.nextNumber().floatValue();
                  float yellow = colorIterator.nextNumber().floatValue();
                  float magenta = colorIterator.nextNumber().floatValue();
                  float cyan = colorIterator.nextNumber().floatValue();
                  this.graphicsState.setColorCMYK(cyan, magenta, yellow, black, colorIndex);
               }
            } catch (IllegalStateException ex) {
               log.error("Type error while processing <SET_COLOR>, skipping", ex);
            }
         }
         break;
      case 91:
      case 92:
         byte componentIndex;
         if(this.tokenizer.nextToken().kind == 92) {
            componentIndex = 1;
         } else {
            componentIndex = 0;
         }

         // the number of numeric operands decides between gray, RGB and CMYK
         CappedLinkedList.TypedIterator componentIterator = this.operands.iterator();
         if(componentIterator.hasNext() && componentIterator.isNumberNext()) {
            float top = componentIterator.nextNumber().floatValue();
            if(componentIterator.hasNext() && componentIterator.isNumberNext()) {
               float second = componentIterator.nextNumber().floatValue();
               if(componentIterator.hasNext() && componentIterator.isNumberNext()) {
                  float third = componentIterator.nextNumber().floatValue();
                  if(componentIterator.hasNext() && componentIterator.isNumberNext()) {
                     float fourth = componentIterator.nextNumber().floatValue();
                     // For example, operands yielding 0.1, 0.2, 0.3 and 0.4 in iterator order set
                     // cyan 0.4, magenta 0.3, yellow 0.2 and black 0.1.
                     this.graphicsState.setColorCMYK(fourth, third, second, top, componentIndex);
                  } else {
                     this.graphicsState.setColorRGB(third, second, top, componentIndex);
                  }
               }
            } else {
               // A single number is taken as gray. If the current space is not /DeviceGray the
               // value is inverted, so 0.25 becomes 0.75.
               boolean invert;
               if (!this.graphicsState.getColorSpaceInd(componentIndex).equals(
                     "/DeviceGray")) {
                  invert = true;
               } else {
                  invert = false;
               }

               float gray = invert?1.0F - top:top;
               this.graphicsState.setColorGray(gray, componentIndex);
            }
         }
         break;
      case 93:
      case 94:
         byte grayIndex;
         if(this.tokenizer.nextToken().kind == 94) {
            grayIndex = 1;
         } else {
            grayIndex = 0;
         }

         // The space is set before the value is read, so it becomes /DeviceGray even when the
         // operand has the wrong type and no color is set.
         this.graphicsState.setColorSpaceInd("/DeviceGray", grayIndex);

         try {
            float gray = this.operands.iterator().nextNumber().floatValue();
            this.graphicsState.setColorGray(gray, grayIndex);
         } catch (IllegalStateException ex) {
            log.error("Type error while processing <SET_GRAY>, skipping", ex);
         }
         break;
      case 95:
      case 96:
         Tokenizer.PDFToken rgbToken;
         switch(this.tokenizer.peekKind()) {
         case 95:
            rgbToken = this.tokenizer.expect(95);
            break;
         case 96:
            rgbToken = this.tokenizer.expect(96);
            break;
         default:
            throw new ParseException("Current production failed", 0);
         }

         byte rgbIndex;
         if(rgbToken.kind == 96) {
            rgbIndex = 1;
         } else {
            rgbIndex = 0;
         }

         // As with gray, the space switches to /DeviceRGB before the three components are read,
         // and stays switched if reading them fails.
         this.graphicsState.setColorSpaceInd("/DeviceRGB", rgbIndex);
         CappedLinkedList.TypedIterator rgbIterator = this.operands.iterator();

         try {
            float blue = rgbIterator.nextNumber().floatValue();
            float green = rgbIterator.nextNumber().floatValue();
            float red = rgbIterator.nextNumber().floatValue();
            this.graphicsState.setColorRGB(red, green, blue, rgbIndex);
         } catch (IllegalStateException ex) {
            log.error("Type error while processing <SET_RGB>, skipping", ex);
         }
         break;
      case 97:
      case 98:
         Tokenizer.PDFToken cmykToken;
         switch(this.tokenizer.peekKind()) {
         case 97:
            cmykToken = this.tokenizer.expect(97);
            break;
         case 98:
            cmykToken = this.tokenizer.expect(98);
            break;
         default:
            throw new ParseException("Current production failed", 0);
         }

         byte cmykIndex;
         if(cmykToken.kind == 98) {
            cmykIndex = 1;
         } else {
            cmykIndex = 0;
         }

         // The space switches to /DeviceCMYK first; the four components are read black first, e.g.
         // iterator values 0.1, 0.2, 0.3, 0.4 give black 0.1 and cyan 0.4.
         this.graphicsState.setColorSpaceInd("/DeviceCMYK", cmykIndex);
         CappedLinkedList.TypedIterator cmykIterator = this.operands.iterator();

         try {
            float black = cmykIterator.nextNumber().floatValue();
            float yellow = cmykIterator.nextNumber().floatValue();
            float magenta = cmykIterator.nextNumber().floatValue();
            float cyan = cmykIterator.nextNumber().floatValue();
            this.graphicsState.setColorCMYK(cyan, magenta, yellow, black, cmykIndex);
         } catch (IllegalStateException ex) {
            log.error("Type error while processing <SET_CMYK>, skipping", ex);
         }
         break;
      default:
         throw new ParseException("Current production failed", 0);
      }

   }

   /**
    * A stream whose first token is kind 19 is parsed as a CMap definition; anything else goes
    * through the operator loop.
    */
   final void processOperator() throws ParseException {
      switch(this.tokenizer.peekKind()) {
      case 19:
         this.parseCMap();
         break;
      default:
         this.processContentOperators();
      }

   }

   /**
    * Catches every Throwable, errors included, so a broken stream ends only its own parsing and
    * the caller continues. With debug on, the exception text is left out of the message and the
    * whole is logged at debug level; otherwise the text is added and logged as a warning.
    */
   void parseContentStream() {
      try {
         this.processOperator();
      } catch (Throwable ex) {
         String message = (new StringBuffer()).append("Could not parse content stream of object ").append(this.currentObj.getId()).append(',').append(this.currentObj.getGenNum()).append(debugEnabled?"":(new StringBuffer()).append(" due to exception {").append(ex).append("}").toString()).append(" (").append(this.sourceName).append(')').toString();
         if(debugEnabled) {
            log.debug(message, ex);
         } else {
            log.warn(message, ex);
         }
      }

   }

   /**
    * Loads a class by name. A ClassNotFoundException is wrapped in NoClassDefFoundError, and
    * whatever is thrown leaves through rethrow unchanged.
    */
   static Class classForName(String className) {
      try {
         try {
            return Class.forName(className);
         } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError().initCause(ex);
         }
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   /**
    * Throws the given Throwable as the unchecked type parameter T, so checked exceptions leave
    * without a throws clause. The RuntimeException return type only lets callers write throw
    * rethrow(...); nothing is ever returned.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
