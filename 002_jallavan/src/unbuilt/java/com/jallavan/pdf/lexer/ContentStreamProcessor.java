/*
 * Parses PDF object syntax and content streams through one PdfLexer and turns content operators
 * into calls on a GraphicsState and its renderer. parseIndirectObject reads an object header, an
 * optional dictionary and, when asked, the body; readStreamBody hands the stream to the
 * ContentListener, rewinds the lexer and, unless the object is an inline image, runs
 * processSafely. processStream then parses either an embedded cmap into the font set by
 * setPendingFont or page content, where operands collect on a capped stack until an operator token
 * consumes them. The Do handler recurses through drawXObject, which swaps the lexer source,
 * currentObject and resources and restores them afterwards. beginPage must come before content is
 * processed, because it sets the resources that font, color space and XObject lookups read;
 * readXrefTable and readTrailer fill offset maps and return trailer dictionaries from the same
 * lexer.
 */
package com.jallavan.pdf.lexer;

import com.jallavan.io.RewindableByteArrayStream;
import com.jallavan.io.Unreadable;
import com.jallavan.pdf.AbstractPage;
import com.jallavan.pdf.ByteOffset;
import com.jallavan.pdf.ColorSpace;
import com.jallavan.pdf.ContentListener;
import com.jallavan.pdf.CryptFilter;
import com.jallavan.pdf.GraphicsState;
import com.jallavan.pdf.ObjectReference;
import com.jallavan.pdf.PdfDocumentImpl;
import com.jallavan.pdf.PdfObject;
import com.jallavan.pdf.ResourceScope;
import com.jallavan.pdf.TextSink;
import com.jallavan.pdf.TypeNames;
import com.jallavan.pdf.font.CMapEncoding;
import com.jallavan.pdf.font.CMapRegistry;
import com.jallavan.pdf.font.CodeRange;
import com.jallavan.pdf.layout.Region;
import com.jallavan.pdf.util.ResettableBuffer;
import com.jallavan.util.CappedLinkedList;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parser and processor for streams of PDF content operators.
 *
 * <p>It handles
 * <ul>
 *   <li>tokenizing indirect objects, dictionaries, arrays, xref tables and trailers</li>
 *   <li>graphics state updating while processing content streams</li>
 *   <li>embedded font cmap parsing</li>
 * </ul></p>
 *
 * <p>Instances hold mutable parsing state and should be treated as single-threaded.</p>
 */
@SuppressWarnings("unchecked")
public class ContentStreamProcessor {
    private static final Log log = LoggingRegistry.getLog(ContentStreamProcessor.class);

    /**
     * Read once when the class loads, so changing the log level later does not turn the guarded
     * debug messages on or off.
     */
    private static final boolean debugEnabled = log.isDebugEnabled();

    /**
     * Shared read-only map used as the attributes of objects that have no dictionary; code that
     * puts into an object's attributes would get UnsupportedOperationException for such objects.
     */
    private static final Map emptyMap = Collections.unmodifiableMap(new HashMap());

    /**
     * Set by beginPage and used here only to make log messages for XObject problems more specific.
     */
    int pageNumber;
    
    /**
     * The single lexer used for every kind of parse; drawXObject points it at a nested stream and
     * later back again, so all reads go to whichever source it currently holds.
     */
    private PdfLexer tokenizer;
    /**
     * Despite its name this holds the listener set by startStream; readObject attaches
     * inline-image buffers to it and readStreamBody writes stream resources to it and finishes it.
     */
    ContentListener input;
    /**
     * Buffer the lexer reads from; startStream resets it in place, while setInput replaces it with
     * a fresh buffer so a saved outer buffer stays untouched.
     */
    public LexerBuffer currentStream;
    /**
     * Object being read or drawn; readStreamBody reads its attributes, log messages report its
     * numbers, and drawXObject saves and restores it around nested content.
     */
    PdfObject currentObject;
    /**
     * Scope used to look up fonts, color spaces and XObjects by name; beginPage sets it from the
     * page and drawXObject switches it to the form's owner for the duration of the nested draw.
     */
    ResourceScope resources;

    /**
     * Consulted for lenient parsing and passed along when image XObjects are rendered.
     */
    final PdfDocumentImpl document;
    
    /**
     * Replaced rather than mutated on save and restore, so every handler must read this field
     * afresh instead of keeping a reference across operators.
     */
    GraphicsState graphicsState;
    
    /**
     * Operands read from content streams wait here until an operator uses them; handlers read them
     * through an iterator and assign the first value read to the last operand, so moveTo reads y
     * before x.
     */
    CappedLinkedList operandStack;
    
    /**
     * Arrays read in content streams are kept here instead of on the operand stack; the text-array
     * operator (kind 82) is the only handler here that reads it.
     */
    ArrayList pendingArray;
    
    /**
     * References of the form XObjects currently being drawn, outermost first.
     */
    private final Set activeXObjects = new HashSet();
    
    /**
     * Passed to the lexer, operand stack and graphics state, and appended to log messages so that
     * problems can be traced to their source.
     */
    private final String sourceId; 

    /**
     * Cleared when an object header is read and set only when readObject finishes parsing content
     * normally; the lenient early returns and calls without FLAG_PARSE_CONTENT leave it false.
     */
    boolean objectComplete;
    
    public ContentStreamProcessor(PdfDocumentImpl parent_document, String sourceId) {
        this.sourceId = sourceId;
        this.document = parent_document;
        
        // The lexer is created once here and reused for every object, stream and cmap this
        // instance parses.
        tokenizer = new PdfLexer(sourceId);
        // A cap of six covers the largest operand count any handler here reads, the six
        // coordinates of the c-type bezier.
        operandStack = new CappedLinkedList(6, sourceId);
        
        // Initial state before any page; beginPage replaces it so that saved states never carry
        // from one page to the next.
        graphicsState = new GraphicsState(this.sourceId);
        // Starts as an empty buffer; startStream resets it with real input before it is read.
        currentStream = new LexerBuffer();

        // number of preceding array elements that an operator token found inside an array consumes
        arityByToken = new HashMap();
        // With this entry, a kind-73 token met inside an array removes the element just before it,
        // so elements a, b, then that token leave only a.
        arityByToken.put(new Integer(73), new Integer(1));
    }
    
    public PdfLexer getTokenizer() {
        return tokenizer;
    }
    
    /**
     * While a font is pending, processStream parses the next stream as a cmap for it instead of as
     * page content.
     */
    public void setPendingFont(TextSink sink) {
        this.pendingFont = sink;
    }
    
    /**
     * Returns the pending font and clears it, so that later streams are processed as content
     * again.
     */
    public TextSink takePendingFont() {
        TextSink ret = pendingFont;
        pendingFont = null;
        return ret;
    }
    
    /**
     * Any decryptor given here is applied by the lexer to the data it reads from then on.
     */
    public void setHandler(CryptFilter handler) {
        tokenizer.setDecryptor(handler);
    }
    
    /**
     * Restores a previously saved buffer as the current one and releases the lexer's current token
     * against it, so the next peek reads from that buffer.
     */
    private void setStream(LexerBuffer ser) {
        this.currentStream = ser;
        tokenizer.releaseToken(currentStream);
    }
    
    /**
     * Builds a new buffer instead of resetting the shared one, which keeps the outer buffer saved
     * by drawXObject intact for setStream to restore.
     */
    private void setInput(Unreadable input) {
        currentStream = new LexerBuffer(input);
        tokenizer.releaseToken(currentStream);
    }
    
    /**
     * Reuses the current buffer by resetting it to the new input, stores the listener, and resets
     * the renderer only when the caller asks for a new rendering context.
     */
    public void startStream(Unreadable input, ContentListener output, boolean newRenderingContext) {
        currentStream.reset(input);
        tokenizer.releaseToken(currentStream); 
        this.input = output;
        if(newRenderingContext) graphicsState.getRenderer().reset();
    }
   
    /**
     * Starting a page discards all graphics state, including saved states left unbalanced on the
     * previous page, and points name lookups at the resources that own the page's content.
     */
    public void beginPage(AbstractPage page) {
        pageNumber = page.getPageNumber();
        graphicsState = new GraphicsState(this.sourceId);
        graphicsState.getRenderer().startPage(page);
        
        resources = page.getContentInfo().getOwner();
    }
    
    /**
     * Lets the renderer close out the page; nothing else is reset here, so the graphics state
     * stays until the next beginPage.
     */
    public void endPage(AbstractPage page) {
        graphicsState.getRenderer().finishPage();
    }

    /**
     * Reads one byte that must be a percent sign, then gathers bytes until CR, LF or end of input;
     * the terminator is consumed but not returned, so the input "%abc" followed by a newline gives
     * "%abc". Each byte is cast straight to a char, and an empty stream throws ParseException
     * because -1 is not a percent sign.
     */
    public static String readComment(InputStream in) throws IOException, ParseException {
        StringBuilder s;
        int i = in.read();
        if(i == '%') {
            s = new StringBuilder(256);
            s.append((char) i);
            while((i = in.read()) != '\n' && i != '\r' && i != -1) {
                s.append((char) i);
            }
            return s.toString();
        } else {
            throw new ParseException("Could not read comment; expected '%', was actually '"+((char)i)+"' ["+i+"]", 0);
        }
    }
    
    /**
     * Reads bytes from the lexer until the given sequence has been matched, then unreads the
     * matched bytes so that the next read starts at its first byte; returns false at end of input
     * or on an I/O error.
     */
    public boolean skipUntilBytes(char[] bytes) {
        try {
            int progress = 0;
            int length = bytes.length;
            while(progress < length) {
                int c = tokenizer.readByte();
                // For the pattern "ab" over the input "aab", the first a gives progress 1, the
                // second a mismatches but equals the first byte, so progress stays 1, and b
                // completes the match.
                if (bytes[progress] == c) {
                    progress ++;
                } else {
                    // the mismatching byte may itself start a new match
                    progress = bytes[0] == c ? 1 : 0;
                }
            }
            // Putting back exactly the pattern length leaves the match itself unread for the
            // caller.
            tokenizer.unread(length);
            return true;
        } catch (EOFException e) {
            return false;
        } catch(IOException e) {
            log.error("Error finding '" + new String(bytes) + "'", e);
            return false;
        }
    }

    /**
     * GraphicsState.save returns the state that is current from now on, and restore returns the
     * state to go back to, which keeps the field pointing at the active state.
     */
    void pushGraphicsState() {
        graphicsState = graphicsState.save();
    }

    void popGraphicsState() {
        graphicsState = graphicsState.restore();
    }

    /**
     * Concatenates a form matrix onto the renderer only if it is a List of exactly six Numbers; a
     * null matrix is silently ignored, and any other shape or element type is logged in debug mode
     * and leaves the transformation unchanged.
     */
    private void applyMatrix(Object matrix, String context) {
        if(matrix != null) {
            if(matrix instanceof List) {
                List values = (List) matrix;
                if(values.size() == 6) {
                    // Every element is checked before any is used, so a bad sixth element leaves
                    // the transformation untouched rather than half-applied.
                    for(int i = 0; i < 6; i++) {
                        if(values.get(i) == null) {
                            if(debugEnabled) {
                                log.debug("Encountered null in matrix value at position [" + i + "] in " + context
                                        + ", skipping matrix application (" + sourceId + ')');
                            }
                            return;
                        }
                        if(!(values.get(i) instanceof Number)) {
                            if(debugEnabled) {
                                log.debug("Encountered non-Number in matrix value [" + values.get(i).getClass().getName()
                                        + "] in " + context + ", skipping matrix application (" + sourceId + ')');
                            }
                            return;
                        }
                    }
                    // List positions 0 through 5 are passed in order as the six matrix values.
                    graphicsState.getRenderer().concatenate(((Number) values.get(0)).floatValue(), ((Number) values.get(1)).floatValue(),
                            ((Number) values.get(2)).floatValue(), ((Number) values.get(3)).floatValue(),
                            ((Number) values.get(4)).floatValue(), ((Number) values.get(5)).floatValue());
                    return;
                }
                if(debugEnabled) {
                    log.debug("Encountered matrix array value for " + context + " with improper length " + values.size() + " ("
                            + sourceId + ')');
                }
            } else if(debugEnabled) {
                log.debug("Encountered non-array matrix value for " + context + ": " + matrix.getClass().getName() + " (" + sourceId + ')');
            }
        }
    }
    
    /**
     * Draws a non-image XObject by running its stream as nested content. It skips objects with no
     * content, content that is not a byte array, or a reference already in activeXObjects, so a
     * form that draws itself, directly or through another form, is drawn only once. Objects
     * without a reference are not tracked and so get no such protection.
     */
    void drawXObject(PdfObject xobj, String name) {
        Object o = xobj.getContent();
        Object ref = xobj.getReference();
        if(o == null) {
            if(debugEnabled)log.debug("Skipping XObject [" + name +"] referenced on page " + pageNumber + " in PDF obj [" + xobj.getReference() + "] has no content. (" + sourceId+ ')');
        } else if(!(o instanceof byte[])) {
            if(debugEnabled)log.debug("Skipping XObject [" + name +"] referenced on page " + pageNumber + " in PDF obj [" + xobj.getReference() + "] has non-stream content [" + o.getClass().getName() +"] (" + sourceId+ ')');
        } else if(ref != null && activeXObjects.contains(ref)) {
            if(debugEnabled)log.debug("Skipping XObject [" + name +"] referenced on page " + pageNumber + " in PDF obj [" + ref + "] as it is already being drawn (" + sourceId+ ')');
        } else {
            if(ref != null) activeXObjects.add(ref);
            // Saving state before applying the form's matrix means the popGraphicsState below
            // undoes both the matrix and any changes the nested content makes.
            pushGraphicsState();
            
            applyMatrix(xobj.getAttribute("/Matrix"), "XObject [" + xobj.getReference()+ ']');
            
            // The outer source is kept so that parsing can resume exactly where the Do operator
            // left it.
            LexerBuffer notGood = tokenizer.getSource();
            // The nested content gets its own buffer over the XObject's bytes, leaving the outer
            // buffer as it was.
            setInput(new RewindableByteArrayStream((byte[])o));
            PdfObject old = currentObject;
            ResourceScope prevR = resources;
            this.currentObject = xobj;
            // Names used inside the form are looked up in the form's owner scope, not the page's.
            resources = currentObject.getOwner();
            
            // processSafely logs failures instead of throwing, so the restore steps below run even
            // when the nested content fails to parse.
            processSafely();
            
            setStream(notGood);
            currentObject = old;
            resources = prevR;
            
            popGraphicsState();
            // Removing the reference after drawing lets the same XObject be drawn again by a
            // later, non-nested Do.
            if(ref != null) activeXObjects.remove(ref);
        }
    }

    /**
     * Turns a hex string into chars of four hex digits each; up to four digits give a single char,
     * so "41" gives char 65, and "00410042" gives chars 65 and 66. Longer strings must have a
     * length that is a multiple of four.
     */
    char[] parseHexChars(int byteLength, String s) {
        if(s.length() <= 4) {
            return new char[]{(char) Long.parseLong(s, 16)};
        }
        char[] c = new char[s.length() / 4];
        int j = 0;
        int length = s.length();
        int k = 0;
        while(j < length) {
            c[k] = (char) Long.parseLong(s.substring(j, j + 4), 16);
            j += 4;
            k++;
        }
        return c;
    }
    
    /**
     * Switches the lexer to lexical state 0 before reading, so object syntax is tokenized no
     * matter what state a previous cmap or content parse left it in.
     */
    public PdfObject parseIndirectObject(ObjectReference ref, int flags, ResettableBuffer input) throws ParseException {
        tokenizer.setLexicalState(0);
        return readObject(ref, flags, input);
    }
    
    /**
     * Bit flags for readObject; combine them with bitwise OR, for example FLAG_PARSE_CONTENT |
     * FLAG_RESET_STATE.
     */
    public static int FLAG_PARSE_CONTENT = 1;
    public static int FLAG_RESET_STATE = 2;

    /**
     * Reads an object header and optional dictionary, and with FLAG_PARSE_CONTENT also its body. A
     * non-null buffer marks an inline image and is attached to the listener first, and it also
     * stops readStreamBody from processing the stream as content.
     */
    private PdfObject readObject(ObjectReference ref, int flags, ResettableBuffer input) throws ParseException {
        boolean parseContent = (flags & FLAG_PARSE_CONTENT) != 0;
        boolean reset = (flags & FLAG_RESET_STATE) != 0;
        boolean inlineImage = (input != null);
        if(inlineImage) {
            this.input.attachOutput(input);
        }
        // readObjectHeader also clears objectComplete, so the flag reflects only this object.
        currentObject = readObjectHeader();
        Map attribs;
        // The dictionary is read only when the next token is the kind readDictionary expects to
        // open one; otherwise the object gets the shared empty map.
        switch(tokenizer.peekKind()) {
            case 4:
                attribs = readDictionary();
                break;
            default:
                attribs = emptyMap;
                break;
        }
        currentObject.setAttributes(attribs);
        // Without FLAG_PARSE_CONTENT the lexer stops right after the dictionary, leaving any body
        // unread.
        if(parseContent) {
            // in lenient mode, images and reserved object types don't need their content read
            if(document.isLenient()) {
                if(currentObject.isXObject()) {
                    if(!currentObject.isForm() && currentObject.isImage()) {
                        // Lenient image objects have their stream read only when FLAG_RESET_STATE
                        // is set, and they return without marking objectComplete.
                        if(reset) {
                            readStreamBody(inlineImage);
                        }
                        return currentObject;
                    }
                } else {
                    Object type = currentObject.getAttribute("/Type");
                    Object subtype = currentObject.getAttribute("/Subtype");
                    // A Type or Subtype listed in RESERVED_KEYS causes the body to be left unread
                    // in lenient mode.
                    if((type != null && TypeNames.RESERVED_KEYS.contains(type))
                    || (subtype != null && TypeNames.RESERVED_KEYS.contains(subtype))) {
                        if(debugEnabled)log.debug("Skipping read of pdf content due to object type: " + currentObject.getAttribute("/Type"));
                        return currentObject;
                    }
                }
            }
            // The body is read when the next token is a value kind or kind 7, the kind
            // readStreamBody treats as the start of stream data.
            switch(tokenizer.peekKind()) {
                case 2:
                case 5:
                case 7:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    readStreamBody(inlineImage);
                    break;
                default:
                    break;
            }
            // An optional kind-1 token after the body is consumed so the lexer stands past the
            // whole object.
            if(tokenizer.peekKind() == 1) {
                tokenizer.advance();
            }
            objectComplete = true;
            return currentObject;
        }
        return currentObject;
    }
    
    /**
     * Expects two numeric tokens and then a kind-3 token, so the tokens 12 and 0 followed by that
     * token give PdfObject(12, 0); any other token makes the expect calls throw.
     */
    private PdfObject readObjectHeader() throws ParseException {
        int objno = ((Number) tokenizer.expect(2).getValue()).intValue();
        int genno = ((Number) tokenizer.expect(2).getValue()).intValue();
        tokenizer.expectKind(3);
        objectComplete = false;
        return new PdfObject(objno, genno);
    }
    
    /**
     * Reads name-and-value pairs until the closing kind-6 token. A value that reads as null is
     * left out, so such a key looks the same as a missing one, and a repeated key keeps its last
     * value. Any other token ends the dictionary early, returning the pairs read so far and
     * leaving that token unconsumed.
     */
    private Map readDictionary() throws ParseException {
        HashMap dict = new HashMap();
        tokenizer.expectKind(4);
        while(true) {
            switch(tokenizer.peekKind()) {
                case 5: {
                    String name = tokenizer.expect(5).image;
                    Object value = readObjectValue();
                    if(value != null) {
                        dict.put(name, value);
                    }
                    break;
                }
                case 6: {
                    tokenizer.expectKind(6);
                    return dict;
                }
                default: {
                    if(debugEnabled)log.debug("Dictionary not terminated properly, encountered token of kind " + tokenizer.peekKind() + " (" + sourceId + ')');
                    return dict;
                }
            }
        }
    }
    
    /**
     * Reads one value or nested dictionary. For any other token it logs and returns a new empty
     * map without consuming the token, so a calling loop sees the same token next.
     */
    public final Object readObjectValue() throws ParseException {
        switch (tokenizer.peekKind()) {
            case 2:
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // Kind-2 tokens reach readOperand's default branch, which checks for an indirect
                // reference before reading a plain number.
                return readOperand();
            case 4: {
                return readDictionary();
            }
            default: {
                if(debugEnabled)log.debug("Failed to find dictionary or value at head of data  (" + sourceId + ')');
                return new HashMap();
            }
        }
    }
    
    /**
     * Reads an object body. A value token becomes the object's content directly. For kind 7 the
     * stream attributes go to the listener, the lexer is rewound and the listener is finished, and
     * unless the object is an inline image the stream is then parsed by processSafely. An optional
     * kind-8 token is consumed afterwards; any other opening token throws.
     */
    private void readStreamBody(boolean inCurrentContext) throws ParseException {
        switch(tokenizer.peekKind()) {
            case 2:
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                currentObject.setContent(readOperand());
                break;
            case 7:
                tokenizer.advance();
                if(debugEnabled)log.debug("Starting stream for PDFObj("+currentObject.getObjectNumber()+','+currentObject.getGenerationNumber()+").");
                // The renderer's text state is reset before each stream's data is handed on.
                graphicsState.getRenderer().beginText();
                try {
                    input.writeResource(currentObject.getAttributes(), currentObject.getReference());
                    // Rewinding after writeResource puts the lexer back in step with the data the
                    // listener now holds; an IOException here becomes a ParseException at offset
                    // 0.
                    tokenizer.rewind();
                } catch(IOException e) {
                    String message = "Could not unread data before start of stream data for " + currentObject.getReference() + " (" + sourceId + ')';
                    log.error(message, e);
                    throw new ParseException(message, 0);
                }
                try {
                    input.finish();
                } catch(IOException e) {
                    log.error("Could not initialize stream for pdf obj " + currentObject.getReference() + " (" + sourceId + ')', e);
                    throw new ParseException("Could not initialize stream for pdf obj " + currentObject.getReference() + " (" + sourceId + ')',0);
                }
                // Inline images share the surrounding content's context, so their data is not
                // parsed as a separate stream here.
                if(!inCurrentContext) {
                    processSafely();
                }
                if(tokenizer.peekKind() == 8) {
                    tokenizer.advance();
                }
                break;
            default:
                throw new ParseException("content() production failed",0);
        }
    }
    
    /**
     * Reads entries while the next token is numeric, each being two numbers and an optional
     * marker. With no marker the pair is a subsection header whose first number becomes the next
     * object number. Entries with a kind-9 marker only advance that number, and entries with a
     * kind-10 marker record the first number as a byte offset for the next object number and the
     * second as its generation. For example, header 5 2 followed by 1200 0 and 1400 0, both kind
     * 10, maps (5,0) to 1200 and (6,0) to 1400.
     */
    public final void readXrefTable(Map offsets) throws ParseException {
        int startingObjectFixme = 0;
        tokenizer.setLexicalState(0);
        while(tokenizer.peekKind() == 2) {
            long objOffset = ((Number) tokenizer.nextToken().getValue()).longValue();
            int objGeneration = ((Number) tokenizer.expect(2).getValue()).intValue();
            PdfLexer.Token t;
            switch(tokenizer.peekKind()) {
                case 9:
                case 10:
                    t = tokenizer.nextToken();
                    break;
                default:
                    t = null;
                    break;
            }
            
            if(t == null) {
                // a subsection header: first object number and entry count
                startingObjectFixme = (int) objOffset;
                continue;
            }
            if(t.kind == 9) {
                startingObjectFixme++;
                continue;
            }
            if(t.kind == 10) {
                ObjectReference ref = new ObjectReference(startingObjectFixme++, objGeneration);
                // An existing entry is never replaced, so when several tables fill the same map
                // the first one read keeps priority.
                if(!offsets.containsKey(ref)) {
                    offsets.put(ref, new ByteOffset(objOffset));
                }
            }
        }
    }
    
    /**
     * Toggles the lexer's raw-strings mode; readTrailer turns it on only while the trailer
     * dictionary is read.
     */
    public void setRecording(boolean live) {
        tokenizer.setRawStrings(live);
    }
    
    /**
     * Expects a kind-11 token and then reads a dictionary; the finally block switches raw strings
     * off again even when parsing throws.
     */
    public final Map readTrailer() throws ParseException {
        try {
            setRecording(true);
            tokenizer.setLexicalState(0);
            tokenizer.expectKind(11); 
            return readDictionary();
        } finally {
            setRecording(false);
        }
    }    
    
    /**
     * Builds a reference from two numeric tokens and consumes the kind-12 token that follows them.
     */
    private ObjectReference readReference() throws ParseException {
        try {
            return new ObjectReference(((Number)tokenizer.expect(2).getValue()).intValue(), ((Number)tokenizer.expect(2).getValue()).intValue());
        } finally {
            tokenizer.expectKind(12);
        }
    }
    
    /**
     * Reads one operand: kind 5 gives the token image, kind 13 its value, kinds 14 and 15 the
     * Booleans, kind 16 null and kind 17 an array. Numeric tokens are first checked for an
     * indirect reference, so two numbers followed by the reference token give an ObjectReference
     * and a lone number gives the number; anything else throws.
     */
    public Object readOperand() throws ParseException {
        switch(tokenizer.peekKind()) {
            case 5:
                return tokenizer.expect(5).image;
            case 13:
                return tokenizer.expect(13).getValue();
            case 14:
                tokenizer.advance();
                return Boolean.TRUE;
            case 15:
                tokenizer.advance();
                return Boolean.FALSE;
            case 16:
                tokenizer.advance();
                return null;
            case 17: {
                return readArray();
            }
            default:
                if(tokenizer.isIndirectReference()) {
                    return readReference();
                }
                switch(tokenizer.peekKind()) { 
                    case 2: {
                        return tokenizer.expect(2).getValue();
                    }
                    default:
                        throw new ParseException("Current production failed",0);
                }
        }
    }
    
    /**
     * Top-level arrays start with embedded set to false, which makes them the point where an
     * early-terminated nested array is unwound.
     */
    private ArrayList readArray() throws ParseException {
        return readArrayBody(false);
    }

    /**
     * Thrown out of nested arrays when an array is terminated by an operator, carrying the
     * elements read so far up to the outermost array.
     */
    private static final class ArrayUnwindError extends Error {
        /**
         * The outer arrays prepend their own elements to this list as it passes upward, so by the
         * time it reaches the outermost array it holds every element in source order.
         */
        public final ArrayList items;
        public ArrayUnwindError(ArrayList a) {
            this.items = a;
        }
    }
        
    /**
     * Recursively lifts the elements of nested lists into one flat list, so elements a, [b, [c]],
     * d give a, b, c, d.
     */
    private static ArrayList flattenArray(List array) {
        ArrayList out = new ArrayList(array.size());
        for(Object o : array) {
            if(o instanceof List) {
                for(Object j : flattenArray((List)o)) {
                    out.add(j);
                }
                continue;
            }
            out.add(o);
        }
        return out;
    }
    
    /**
     * Reads an array up to its closing kind-18 token, recursing for nested arrays with embedded
     * set to true. Tokens listed in arityByToken remove that many trailing elements and are
     * skipped. A kind-82 token in lexical state 1 ends the array early: a nested array throws
     * ArrayUnwindError, each embedded level prepends its own elements and rethrows, and the
     * outermost level appends the collected elements and returns. For example a, then [b, then [c
     * and the kind-82 token gives a, b, c.
     */
    private ArrayList readArrayBody(boolean embedded)throws ParseException{
        ArrayList arr = new ArrayList();
        tokenizer.expectKind(17);
        while(true) {
            int kind = tokenizer.peekKind();
            switch(kind) {
                case 2:
                case 4:
                case 5:
                case 13:
                case 14:
                case 15:
                case 16:
                    // Numeric tokens in arrays go through readObjectValue and so can become
                    // indirect references; kind 4 reads a nested dictionary.
                    arr.add(readObjectValue());
                    break;
                case 17: {
                    try {
                        arr.add(readArrayBody(true));
                    } catch(ArrayUnwindError e) {
                        if(embedded) {
                            e.items.addAll(0, arr);
                            throw e;
                        }
                        arr.addAll(e.items);
                        return arr;
                    }
                    break;
                }
                case 18:
                    tokenizer.advance();
                    return arr;
                default: {
                    if(arityByToken.containsKey(new Integer(kind))) {
                        int arity = (Integer) arityByToken.get(new Integer(kind));
                        // Removal starts at the last element and moves toward the front, one
                        // element per unit of arity.
                        int i = arr.size() - 1;
                        for(int j = 0; j < arity; j ++) {
                            arr.remove(i);
                            i--;
                        }
                        tokenizer.advance();
                        break;
                    }
                    // A kind-82 token closes every open array at once, so the outermost array is
                    // flattened before it is returned.
                    if(kind == 82 && tokenizer.getLexicalState() == 1) {
                        tokenizer.advance();
                        if(embedded) {
                            throw new ArrayUnwindError(arr);
                        }
                        return flattenArray(arr);
                    }
                    // Any other token, including end of input, aborts the array with a
                    // ParseException.
                    throw new ParseException("Array not properly terminated; encountered token of kind " + tokenizer.peekKind() + " (" + sourceId + ')', 0);
                }
            }
        }
    }
    
    /**
     * Font whose embedded cmap is to be parsed from the next stream.
     */
    private TextSink pendingFont;
    
    /**
     * Keyed by token kind as Integer; filled once in the constructor and read only by
     * readArrayBody.
     */
    private Map arityByToken;
    
    /**
     * Embedded parsing also applies /Registry and /Ordering strings to the font, which the
     * non-embedded form ignores.
     */
    final void parseEmbeddedCMap() throws ParseException {
        parseCMapBody(true);
    }
    
    public final void parseCMap(boolean embedded) throws ParseException {
        parseCMapBody(embedded);
    }
    
    /**
     * Parses a cmap into the pending font. It skips an optional kind-0 token, switches the lexer
     * to state 2 and skips leading numbers and an optional kind-19 token; with no pending font it
     * switches to state 1 and returns without reading the body. Otherwise it reads entries in a
     * loop: the last name read is kept in key, and the next number or string may apply it to the
     * font. After each entry the loop continues only if another entry kind follows, and otherwise
     * it expects kind 31 and returns.
     */
    @SuppressWarnings("unchecked")
    private final void parseCMapBody(boolean embedded) throws ParseException {
        PdfLexer.Token t = null;
        String registry = null;
        String key = null;
        if(tokenizer.peekKind() == 0) {
            tokenizer.expectKind(0);
        }
        tokenizer.setLexicalState(2);
        while(tokenizer.peekKind() == 2) {
            tokenizer.expectKind(2);
        }
        if(tokenizer.peekKind() == 19) {
            tokenizer.expectKind(19);
        }
        if(pendingFont == null) {
            if(debugEnabled)log.debug("cmapFont reference null, but cmap parsing began for pdf obj [" + currentObject.getReference() + "] (" + sourceId +')');
            tokenizer.setLexicalState(1);
            return;
        }
        while(true) {
            entries:
            switch(tokenizer.peekKind()) {
                case 2: {
                    PdfLexer.Token number = tokenizer.expect(2);
                    // A /WMode of 0 makes the font horizontal and any other value makes it not
                    // horizontal; clearing key keeps later numbers from being applied again.
                    if(key != null && key.equals("/WMode")) {
                        int mode = ((Number) number.getValue()).intValue();
                        pendingFont.getTarget().setHorizontal(mode == 0);
                        key = null;
                    }
                    break;
                }
                case 5:
                    key = tokenizer.expect(5).image;
                    break;
                case 13: {
                    PdfLexer.Token string = tokenizer.expect(13);
                    // For embedded cmaps, a registry string "X" followed by an ordering string "Y"
                    // looks up the character collection "X-Y", so Registry must be read before
                    // Ordering for the combined name to include it.
                    if(embedded && key != null) {
                        if(key.equals("/Registry")) {
                            registry = string.image;
                        } else if(key.equals("/Ordering")) {
                            String s = registry + '-' + string.image;
                            pendingFont.getTarget().setCharacterCollection(CMapRegistry.getInstance().getCharacterCollection(s));
                        }
                        key = null;
                    }
                    break;
                }
                case 20: {
                    tokenizer.expect(20);
                    // Uses the most recent name as the key of the base encoding; when none is
                    // found a warning is logged and the font's encoding is left unchanged.
                    CMapEncoding enc = CMapRegistry.getInstance().getEncoding(key, false);
                    if(enc == null) {
                        log.warn("Could not find base encoding for cmap for font " + pendingFont.getFontName() + " (" + sourceId + ')');
                    } else {
                        pendingFont.getTarget().setBaseEncoding(enc);
                    }
                    key = null;
                    break;
                }
                case 21:
                    // codespace ranges
                    tokenizer.advance();
                    // Reads low and high hex codes in pairs, adding each as a codespace, until
                    // something other than a hex token follows, which must then be kind 22.
                    while(true) {
                        String low = readHexToken();
                        String high = readHexToken();
                        pendingFont.getTarget().addCodespace(low, high);
                        switch(tokenizer.peekKind()) {
                            case 32:
                                continue;
                            default:
                                tokenizer.expectKind(22);
                                // Breaking out of the labeled switch sends control to the check
                                // below, which decides whether another entry follows.
                                break entries;
                        }
                    }
                case 23:
                case 24: {
                    // single character mappings; cid is set for cid mappings, clear for unicode mappings
                    int cid;
                    switch(tokenizer.peekKind()) {
                        case 23:
                            tokenizer.advance();
                            cid = 0;
                            break;
                        case 24:
                            tokenizer.advance();
                            cid = 1;
                            break;
                        default:
                            throw new ParseException("Current production failed", 0);
                    }
                    // Each entry is a hex source code followed by either a number or a hex
                    // destination. In CID mode a source of 0003 with the number 17 gives putInt(3,
                    // 17). In text mode the source's codespace is looked up, or a single-code
                    // codespace is added, and the destination becomes chars, so source 0041 with
                    // destination 0042 gives putText(65, {66}).
                    while(true) {
                        switch(tokenizer.peekKind()) {
                            case 32: {
                                String source = readHexToken();
                                String dest = null;
                                switch(tokenizer.peekKind()) {
                                    case 2:
                                        t = tokenizer.expect(2);
                                        break;
                                    case 32:
                                        dest = readHexToken();
                                        break;
                                    default:
                                        throw new ParseException("Current production failed", 0);
                                }
                                // CID mode reads the numeric token or parses the hex destination
                                // as one integer.
                                if(cid != 0) {
                                    int code = dest == null ? ((Number) t.getValue()).intValue()
                                            : (int) Long.parseLong(dest, 16);
                                    pendingFont.putInt((int) Long.parseLong(source, 16), code);
                                    continue;
                                }
                                CodeRange range = pendingFont.getTarget().findCodespace(source);
                                // A source that no codespace covers gets a codespace of just
                                // itself, so its mapping is still stored and a codespace with its
                                // byte length is available.
                                if(range == null || !range.contains(source)) {
                                    range = pendingFont.getTarget().addCodespace(source, source);
                                    if(debugEnabled) {
                                        log.debug("No matching codespace found for source char code " + source
                                                + " for font " + pendingFont.getFontName()
                                                + "; adding ad hoc codespace to ensure output (" + sourceId + ')');
                                    }
                                }
                                char[] chars = parseHexChars(range.getByteLength() * 2, dest);
                                pendingFont.putText((int) Long.parseLong(source, 16), chars);
                                continue;
                            }
                            default:
                                // The section ends on either kind 25 or kind 26, whichever kind
                                // opened it, and any other token throws.
                                switch(tokenizer.peekKind()) {
                                    case 25:
                                        tokenizer.advance();
                                        break;
                                    case 26:
                                        tokenizer.advance();
                                        break;
                                    default:
                                        throw new ParseException("Current production failed", 0);
                                }
                                break entries;
                        }
                    }
                }
                case 27:
                case 28: {
                    // range mappings; cid is set for cid mappings, clear for unicode mappings
                    int cid;
                    switch(tokenizer.peekKind()) {
                        case 27:
                            tokenizer.advance();
                            cid = 0;
                            break;
                        case 28:
                            tokenizer.advance();
                            cid = 1;
                            break;
                        default:
                            throw new ParseException("Current production failed", 0);
                    }
                    // Declared outside the loop, so an entry that does not set it keeps the value
                    // from the previous entry of this section.
                    int dest = 0;
                    while(true) {
                        switch(tokenizer.peekKind()) {
                            case 32: {
                                // Each entry is a low and high hex code followed by a numeric
                                // start value, a list of hex destinations or a single hex
                                // destination.
                                ArrayList list = null;
                                String destHex = null;
                                String low = readHexToken();
                                String high = readHexToken();
                                switch(tokenizer.peekKind()) {
                                    case 2:
                                        t = tokenizer.expect(2);
                                        break;
                                    case 17: {
                                        tokenizer.expect(17);
                                        list = new ArrayList();
                                        while(tokenizer.peekKind() != 18) {
                                            if(tokenizer.peekKind() == 32) {
                                                list.add(readHexToken());
                                                continue;
                                            }
                                            log.debug("Non-code token encountered: " + tokenizer.peekKind() + " (" + sourceId + ")");
                                            tokenizer.advance();
                                        }
                                        tokenizer.expect(18);
                                        break;
                                    }
                                    case 32:
                                        destHex = readHexToken();
                                        break;
                                    default:
                                        throw new ParseException("Current production failed: " + tokenizer.peekKind(), 0);
                                }
                                // The codespace is found from the low code alone; the high code is
                                // not checked against it.
                                CodeRange range = pendingFont.getTarget().findCodespace(low);
                                int code = (int) Long.parseLong(low, 16);
                                int last = (int) Long.parseLong(high, 16);
                                if(destHex == null && list == null) {
                                    dest = ((Number) t.getValue()).intValue();
                                } else if(destHex != null) {
                                    // A hex destination whose low code has no codespace is skipped
                                    // entirely, in CID mode as well.
                                    if(range == null) {
                                        if(debugEnabled) {
                                            log.debug("No matching codespace found for source char code " + low
                                                    + " for font [" + pendingFont.getFontName() + "] (" + sourceId + ')');
                                        }
                                        continue;
                                    }
                                    // A destination longer than four hex digits maps only the low
                                    // code; for example low 0010, high 0012 and destination
                                    // 00410042 give code 16 the chars 65 and 66, and codes 17 and
                                    // 18 get nothing.
                                    if(destHex.length() > 4) {
                                        char[] chars = parseHexChars(range.getByteLength() * 2, destHex);
                                        pendingFont.putText(code, chars);
                                        if(debugEnabled && code != last) {
                                            log.debug("Long character sequence found in range section of cmap for font ["
                                                    + pendingFont.getFontName() + "] (" + sourceId + ')');
                                        }
                                        continue;
                                    }
                                    dest = Integer.parseInt(destHex, 16);
                                }
                                // CID mode maps consecutive codes to consecutive values; low 0020,
                                // high 0022 and start 100 give 32 to 100, 33 to 101 and 34 to 102.
                                if(cid != 0) {
                                    while(code <= last) {
                                        pendingFont.putInt(code, dest);
                                        code++;
                                        dest++;
                                    }
                                    continue;
                                }
                                // The list maps codes in order and stops at the shorter of the
                                // list and the range: low 0010 and high 0012 with four entries map
                                // three codes, with two entries map two.
                                if(list != null) {
                                    if(range == null) {
                                        if(debugEnabled) {
                                            log.debug("No matching codespace found for source char code " + low
                                                    + " for font [" + pendingFont.getFontName() + "] (" + sourceId + ')');
                                        }
                                        continue;
                                    }
                                    // Entries of up to four hex digits become one char, and longer
                                    // entries are split by parseHexChars.
                                    int count = Math.min(list.size(), last - code + 1);
                                    for(int n = 0; n < count; n++) {
                                        String s = (String) list.get(n);
                                        if(s.length() <= 4) {
                                            pendingFont.putText(code + n, new char[]{(char) Integer.parseInt(s, 16)});
                                        } else {
                                            char[] chars = parseHexChars(range.getByteLength() * 2, s);
                                            pendingFont.putText(code + n, chars);
                                        }
                                    }
                                    continue;
                                }
                                // A text range whose first destination equals its first code adds
                                // nothing; otherwise each code maps to one char, and destinations
                                // below 32 are skipped code by code. For example low 0041, high
                                // 0043 and destination 0061 map 65, 66 and 67 to 97, 98 and 99.
                                if(code != dest) {
                                    while(code <= last) {
                                        if(dest >= 32) {
                                            pendingFont.putText(code, new char[]{(char) dest});
                                        }
                                        code++;
                                        dest++;
                                    }
                                }
                                continue;
                            }
                            default:
                                // As with single mappings, either kind 29 or kind 30 ends the
                                // section, whichever kind opened it.
                                switch(tokenizer.peekKind()) {
                                    case 29:
                                        tokenizer.advance();
                                        break;
                                    case 30:
                                        tokenizer.advance();
                                        break;
                                    default:
                                        throw new ParseException("Current production failed", 0);
                                }
                                break entries;
                        }
                    }
                }
                // Any token that cannot start an entry here ends the parse with a ParseException.
                default:
                    throw new ParseException("Current production failed", 0);
            }
            // Only these kinds can start another entry; any other token must be the closing kind
            // 31.
            switch(tokenizer.peekKind()) {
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
                default: {
                    tokenizer.expect(31);
                    return;
                }
            }
        }
    }
    
    /**
     * Expects a kind-32 token and returns its image, throwing if the next token is of another
     * kind.
     */
    final String readHexToken() throws ParseException {
        return tokenizer.expect(32).image;
    }
    
    /**
     * Runs content operators until a kind-0 or kind-8 token, which is left unconsumed. At the top
     * level, with no XObject being drawn, it first translates by the negated lower-left corner of
     * the layout bounds, so with lx 10 and by 20 the point (10, 20) maps to (0, 0); nested XObject
     * content skips this so the shift is applied only once.
     */
    final void processContent() throws ParseException {
        if(activeXObjects.isEmpty()) {
            Region rgn = graphicsState.getRenderer().layout.getBounds();
            graphicsState.getRenderer().concatenate(1.0F, 0.0F, 0.0F, 1.0F, - rgn.lx(), - rgn.by());
        }
        while(true) {
            switch(tokenizer.peekKind()) {
                case 0:
                case 8:
                    return;
                // operands
                case 2:
                case 5:
                case 13:
                    // Numbers, names and strings are pushed as token values and dictionaries as
                    // maps, while arrays are kept apart in pendingArray.
                    operandStack.add(tokenizer.nextToken().getValue());
                    break;
                case 4:
                    operandStack.add(readDictionary());
                    break;
                case 17:
                    pendingArray = readArray();
                    break;
                // Kind 33 saves and kind 34 restores the graphics state; nothing here checks that
                // they are balanced.
                case 33:
                    tokenizer.advance();
                    pushGraphicsState();
                    break;
                case 34:
                    tokenizer.advance();
                    popGraphicsState();
                    break;
                // Kinds 35 and 36 are consumed and have no effect.
                case 35:
                    tokenizer.advance();
                    break;
                case 36:
                    tokenizer.advance();
                    break;
                case 37: // new subpath
                    tokenizer.advance();
                    // The current segment is committed before moving, so the previous subpath is
                    // finished before the new one starts.
                    graphicsState.commitSegment();
                    // Each path operator first checks that enough operands are on the stack and
                    // skips itself if not; type errors reported as IllegalStateException are
                    // logged and the operator is skipped.
                    if(operandStack.size() >= 2) {
                        try {
                            CappedLinkedList.Iterator ops = operandStack.iterator();
                            float y = ops.nextNumber().floatValue();
                            float x = ops.nextNumber().floatValue();
                            graphicsState.moveTo(x, y);
                        } catch(IllegalStateException e) {
                            log.error("Type error while processing <NEW_SUBPATH>, skipping",e);
                        }
                    } else {
                        if(debugEnabled) { 
                            log.debug("Too few graphics state parameters defined for new-subpath operand [" + operandStack.size() + "] (" + sourceId + ')');
                        }
                    }
                    break;
                    
                case 38: // c-type bezier
                    tokenizer.advance();
                    if(operandStack.size() >= 6) {
                        try {
                            // Operands written as x1 y1 x2 y2 x3 y3 are read back newest first,
                            // hence y3 comes out first.
                            CappedLinkedList.Iterator it = operandStack.iterator();
                            float y3 = it.nextNumber().floatValue();
                            float x3 = it.nextNumber().floatValue();
                            float y2 = it.nextNumber().floatValue();
                            float x2 = it.nextNumber().floatValue();
                            float y1 = it.nextNumber().floatValue();
                            float x1 = it.nextNumber().floatValue();
                            graphicsState.curveTo(x1, y1, x2, y2, x3, y3);
                        } catch(IllegalStateException e) {
                            log.error("Type error while processing <BEZIER_C>, skipping", e);
                        }
                    } else {
                        if(debugEnabled) {
                            log.debug("Too few graphics state parameters defined for c-type bezier operand [" + operandStack.size() + "] (" + sourceId + ')');
                        }
                    }
                    break;
                    
                case 39: // v-type bezier
                    tokenizer.advance();
                    // The four operands give a control point and an end point, which are passed to
                    // quadTo in that order.
                    if(operandStack.size() >= 4) {
                        try {
                            CappedLinkedList.Iterator it = operandStack.iterator();
                            float y = it.nextNumber().floatValue();
                            float x = it.nextNumber().floatValue();
                            float y2 = it.nextNumber().floatValue();
                            float x2 = it.nextNumber().floatValue();
                            graphicsState.quadTo(x2, y2, x, y);
                        } catch(IllegalStateException e) {
                            log.error("Type error while processing <BEZIER_V>, skipping", e);
                        }
                    } else {
                        if(debugEnabled) {
                            log.debug("Too few graphics state parameters defined for v-type bezier operand [" + operandStack.size() + "] (" + sourceId + ')');
                        }
                    }
                    break;
                    
                case 40: // y-type bezier
                    // expectKind consumes this token just as advance does for the other operators.
                    tokenizer.expectKind(40);
                    if(operandStack.size() >= 4) {
                        try {
                            CappedLinkedList.Iterator it = operandStack.iterator();
                            float y = it.nextNumber().floatValue();
                            float x = it.nextNumber().floatValue();
                            float y1 = it.nextNumber().floatValue();
                            float x1 = it.nextNumber().floatValue();
                            graphicsState.smoothCurveTo(x1, y1, x, y);
                        } catch(IllegalStateException e) {
                            log.error("Type error while processing <BEZIER_Y>, skipping", e);
                        }
                    } else {
                        if(debugEnabled) {
                            log.debug("Too few graphics state parameters defined for y-type bezier operand [" + operandStack.size() + "] (" + sourceId + ')');
                        }
                    }
                    break;
                    
                case 41: // line
                    tokenizer.advance();
                    if(operandStack.size() >= 2) {
                        try {
                            CappedLinkedList.Iterator it = operandStack.iterator();
                            float y = it.nextNumber().floatValue();
                            float x = it.nextNumber().floatValue();
                            graphicsState.lineTo(x, y);
                        } catch(IllegalStateException e) {
                            log.error("Type error while processing <LINE>, skipping", e);
                        }
                    } else {
                        if(debugEnabled) {
                            log.debug("Not enough graphics state parameters defined for line operand (" + sourceId + ')');
                        }
                    }
                    break;
                    
                case 42: // rectangle
                    tokenizer.advance();
                    if(operandStack.size() >= 4) {
                        try {
                            CappedLinkedList.Iterator it = operandStack.iterator();
                            float h = it.nextNumber().floatValue();
                            float w = it.nextNumber().floatValue();
                            float y = it.nextNumber().floatValue();
                            float x = it.nextNumber().floatValue();
                            // normalize negative extents so the rectangle runs from its lower-left corner
                            if(w < 0.0F) {
                                w = -w;
                                x -= w;
                            }
                            if(h < 0.0F) {
                                h = -h;
                                y -= h;
                            }
                            graphicsState.addRect(x, y, x + w, y + h);
                        } catch(IllegalStateException e) {
                            log.error("Type error while processing <RE>, skipping", e);
                        }
                    } else {
                        if(debugEnabled) {
                            log.debug("Invalid number of graphics state parameters going into 're' operand (" + sourceId + "): " + operandStack);
                        }
                    }
                    break;
                // Kind 43 strokes, kind 44 commits the segment and then strokes, kind 45 fills,
                // and kind 46 only commits the segment.
                case 43:
                    tokenizer.advance();
                    graphicsState.stroke();
                    break;
                case 44:
                    tokenizer.advance();
                    graphicsState.commitSegment();
                    graphicsState.stroke();
                    break;
                case 45:
                    tokenizer.advance();                
                    graphicsState.fill();
                    break;
                case 46:
                    tokenizer.advance();
                    graphicsState.commitSegment();
                    break;
                case 47:
                    tokenizer.advance();
                    // The renderer receives the whole operand stack and reads the matrix values
                    // from it.
                    graphicsState.getRenderer().concatMatrix(operandStack);
                    break;
                case 48: // XObject Do
                    tokenizer.advance();
                    try {
                        // The XObject name is the most recent operand; images are rendered in
                        // place, other XObjects are run as nested content, and unknown names are
                        // logged as warnings.
                        String name = operandStack.iterator().nextString();
                        PdfObject xobj = resources.getDictionary(name);
                        if(xobj != null) {
                            if(xobj.isImage()) {
                                graphicsState.render(xobj, document);
                            } else {
                                drawXObject(xobj, name);
                            }
                        } else {
                            log.warn("XObject [" + name +"] referenced on page " + pageNumber + " in PDF obj [" + currentObject.getReference() + "] is undefined. (" + sourceId+ ')');
                        }
                    } catch(IllegalStateException e) {
                        log.error("Type error while processing <XOBJECT_DO>, skipping", e);
                    } catch(IOException e) {
                        log.error("Type error while processing <XOBJECT_DO>, skipping", e);
                    }
                    break;
                // These kinds are consumed and have no effect.
                case 49:
                case 50:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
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
                    tokenizer.advance();
                    break;
                case 51:
                    tokenizer.advance();
                    try {
                        // The line width is taken from the most recent operand.
                        graphicsState.setLineWidth(operandStack.iterator().nextNumber().floatValue());
                    } catch(IllegalStateException e) {
                        log.error("Type error while processing <LINE_WIDTH>, skipping", e);
                    }
                    break;
                // Text operators, including kind 101, are handled by processTextOperator, which
                // checks the kind again before advancing.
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
                case 101:
                    processTextOperator();
                    break;
                // Color operators are handled by processColorOperator.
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
                    processColorOperator();
                    break;
                // Kind 99 commits the segment and then fills and strokes; kind 100 clears the path
                // without painting it.
                case 99:
                    tokenizer.advance();
                    graphicsState.commitSegment();
                    graphicsState.fillAndStroke();
                    break;
                case 100:
                    tokenizer.advance();
                    graphicsState.clearPath();
                    break;
                default:
                    // An unknown kind stops the loop; under processSafely the rest of the stream
                    // is abandoned and the failure is logged.
                    throw new ParseException("Current production failed ("+ sourceId + ")", 0);
            }
        }
    }

    /**
     * Dispatches one text operator to the renderer; most handlers pass the whole operand stack and
     * let the renderer read what it needs.
     */
    private void processTextOperator() throws ParseException {
        switch(tokenizer.peekKind()) {
            case 72:
                tokenizer.advance();
                graphicsState.getRenderer().beginText();
                break;
            case 73:
                tokenizer.advance();
                graphicsState.getRenderer().showText(operandStack);
                break;
            case 74:
                tokenizer.advance();
                graphicsState.getRenderer().nextLineShowText(operandStack);
                break;
            case 75:
                tokenizer.advance();
                graphicsState.getRenderer().nextLineShowTextSpaced(operandStack);
                break;
            case 76:
                tokenizer.advance();
                graphicsState.getRenderer().moveText(operandStack);
                break;
            case 77: // font change
                tokenizer.advance();
                try {
                    // Needs at least two operands; the size comes out first and then the font
                    // name, which is looked up in the current resources and also passed to the
                    // renderer.
                    if(operandStack.size() > 1) {
                        CappedLinkedList.Iterator it = operandStack.iterator();
                        float size = it.nextNumber().floatValue();
                        String name = it.nextString();
                        graphicsState.getRenderer().setFont(resources.getFont(name), size, name);
                        break;
                    }
                    if(debugEnabled) {
                        log.debug("Font setting operator encountered with insufficient parameters: " + operandStack);
                    }
                } catch(IllegalStateException e) {
                    log.error("Type error while processing <FONT_CHANGE>, skipping", e);
                }
                break;
            case 78:
                tokenizer.advance();
                graphicsState.getRenderer().moveTextSetLeading(operandStack);
                break;
            case 79:
                tokenizer.advance();
                graphicsState.getRenderer().nextLine();
                break;
            case 80:
                tokenizer.advance();
                graphicsState.getRenderer().setTextMatrix(operandStack);
                break;
            case 81:
                tokenizer.advance();
                graphicsState.getRenderer().setLeading(operandStack);
                break;
            case 82:
                tokenizer.advance();
                // Unlike the other text operators this one reads pendingArray, the last array
                // parsed in the content.
                graphicsState.getRenderer().showTextArray(pendingArray);                
                break;
            case 83:
                tokenizer.advance();
                graphicsState.getRenderer().setCharSpacing(operandStack);
                break;
            case 84:
                tokenizer.advance();
                graphicsState.getRenderer().setWordSpacing(operandStack);
                break;
            case 85:
                tokenizer.advance();
                graphicsState.getRenderer().setHorizontalScaling(operandStack);
                break;
            case 86:
                tokenizer.advance();
                break;
            case 101:
                tokenizer.advance();
                // The rendering mode is the most recent operand, truncated to an int.
                graphicsState.getRenderer().setRenderingMode(operandStack.iterator().nextNumber().intValue());
                break;
            default:
                throw new ParseException("Current production failed", 0);
        }
    }
    
    /**
     * Each operator comes in a pair of kinds, and the second kind of each pair sets fill to 1
     * while the first sets it to 0; kind 88, for instance, gives fill 1.
     */
    final void processColorOperator() throws ParseException {
        switch(tokenizer.peekKind()) {
            case 87:
            case 88: {
                // set color space
                int fill = tokenizer.nextToken().kind == 88 ? 1 : 0;
                try {
                    String name = operandStack.iterator().nextString();
                    // The color space is looked up by name in the current resources; when none is
                    // found the current space is kept and the case is only logged.
                    ColorSpace space = resources.getEncoding(name);
                    if(space == null) {
                        if(debugEnabled)log.debug("No colorspace available for name " + name);
                        break;
                    }
                    graphicsState.setColorSpace(space, fill);
                } catch(IllegalStateException e) {
                    log.error("Type error while setting nonstroking color space, skipping", e);
                }
                break;
            }
            case 89:
            case 90: {
                // set color in the current color space
                int fill = tokenizer.nextToken().kind == 90 ? 1 : 0;
                // Operands are read according to the name of the current color space: one for
                // gray, three for RGB and four for CMYK, newest first, so blue is read before red.
                String space = graphicsState.getColorSpace(fill).getName();
                if(space != null) {
                    CappedLinkedList.Iterator it = operandStack.iterator();
                    try {
                        if(space.equals("/DeviceGray")) {
                            graphicsState.setGray(it.nextNumber().floatValue(), fill);
                            break;
                        }
                        if(space.equals("/DeviceRGB")) {
                            float blue = it.nextNumber().floatValue();
                            float green = it.nextNumber().floatValue();
                            float red = it.nextNumber().floatValue();
                            graphicsState.setRgb(red, green, blue, fill);
                            break;
                        }
                        if(space.equals("/DeviceCMYK")) {
                            float black = it.nextNumber().floatValue();
                            float yellow = it.nextNumber().floatValue();
                            float magenta = it.nextNumber().floatValue();
                            float cyan = it.nextNumber().floatValue();
                            graphicsState.setCmyk(cyan, magenta, yellow, black, fill);
                            break;
                        }
                        // For a pattern only the pattern name is consumed and the color becomes
                        // the PATTERN_COLOR constant; color spaces with any other name are
                        // ignored.
                        if(space.equals("/Pattern")) {
                            it.nextString();
                            graphicsState.setColor(GraphicsState.PATTERN_COLOR, fill);
                        }
                    } catch(IllegalStateException e) {
                        log.warn("Type error while processing <SET_COLOR>, skipping", e);
                    }
                }
                break;
            }
            case 91:
            case 92: {
                // Same handling as the previous pair; the only difference is that the iterator is
                // created before the color space is looked up.
                int fill = tokenizer.nextToken().kind == 92 ? 1 : 0;
                CappedLinkedList.Iterator it = operandStack.iterator();
                String space = graphicsState.getColorSpace(fill).getName();
                if(space != null) {
                    try {
                        if(space.equals("/DeviceGray")) {
                            graphicsState.setGray(it.nextNumber().floatValue(), fill);
                            break;
                        }
                        if(space.equals("/DeviceRGB")) {
                            float blue = it.nextNumber().floatValue();
                            float green = it.nextNumber().floatValue();
                            float red = it.nextNumber().floatValue();
                            graphicsState.setRgb(red, green, blue, fill);
                            break;
                        }
                        if(space.equals("/DeviceCMYK")) {
                            float black = it.nextNumber().floatValue();
                            float yellow = it.nextNumber().floatValue();
                            float magenta = it.nextNumber().floatValue();
                            float cyan = it.nextNumber().floatValue();
                            graphicsState.setCmyk(cyan, magenta, yellow, black, fill);
                            break;
                        }
                        if(space.equals("/Pattern")) {
                            it.nextString();
                            graphicsState.setColor(GraphicsState.PATTERN_COLOR, fill);
                        }
                    } catch(IllegalStateException e) {
                        log.warn("Type error while processing <SET_COLOR>, skipping", e);
                    }
                }
                break;
            }
            case 93:
            case 94: {
                int fill = tokenizer.nextToken().kind == 94 ? 1 : 0;
                // The color space is switched to gray before the operand is read, so a bad operand
                // still leaves the space changed.
                graphicsState.setColorSpace(ColorSpace.DEVICE_GRAY, fill);
                try {
                    graphicsState.setGray(operandStack.iterator().nextNumber().floatValue(), fill);
                } catch(IllegalStateException e) {
                    log.error("Type error while processing <SET_GRAY>, skipping", e);
                }
                break;
            }
            case 95:
            case 96: {
                PdfLexer.Token t;
                // The kind is peeked again so that the consumed token tells the stroking and
                // filling variants apart.
                switch(tokenizer.peekKind()) {
                    case 95:
                        t = tokenizer.expect(95);
                        break;
                    case 96:
                        t = tokenizer.expect(96);
                        break;
                    default:
                        throw new ParseException("Current production failed", 0);
                }
                int fill = t.kind == 96 ? 1 : 0;
                // As with gray, the color space changes even if reading the three components
                // fails.
                graphicsState.setColorSpace(ColorSpace.DEVICE_RGB, fill);
                CappedLinkedList.Iterator it = operandStack.iterator();
                try {
                    float blue = it.nextNumber().floatValue();
                    float green = it.nextNumber().floatValue();
                    float red = it.nextNumber().floatValue();
                    graphicsState.setRgb(red, green, blue, fill);
                } catch(IllegalStateException e) {
                    log.error("Type error while processing <SET_RGB>, skipping", e);
                }
                break;
            }
            case 97:
            case 98: {
                PdfLexer.Token t;
                switch(tokenizer.peekKind()) {
                    case 97:
                        t = tokenizer.expect(97);
                        break;
                    case 98:
                        t = tokenizer.expect(98);
                        break;
                    default:
                        throw new ParseException("Current production failed", 0);
                }
                int fill = t.kind == 98 ? 1 : 0;
                // The CMYK space is set first, then the four components are read newest first,
                // from black back to cyan.
                graphicsState.setColorSpace(ColorSpace.DEVICE_CMYK, fill);
                CappedLinkedList.Iterator it = operandStack.iterator();
                try {
                    float black = it.nextNumber().floatValue();
                    float yellow = it.nextNumber().floatValue();
                    float magenta = it.nextNumber().floatValue();
                    float cyan = it.nextNumber().floatValue();
                    graphicsState.setCmyk(cyan, magenta, yellow, black, fill);
                } catch(IllegalStateException e) {
                    log.error("Type error while processing <SET_CMYK>, skipping", e);
                }
                break;
            }
            default:
                throw new ParseException("Current production failed", 0);
        }
    }
    
    /**
     * Parses the current stream as an embedded cmap if a font is pending, otherwise as page content.
     */
    final void processStream() throws ParseException {
        // pendingFont is not cleared here, so every later stream is parsed as a cmap until
        // takePendingFont is called.
        if(pendingFont != null) {
            parseEmbeddedCMap();
        } else {
            processContent();
        }
    }

    /**
     * Processes the current stream, logging instead of propagating any failure.
     */
    void processSafely() {
        // Catches every Throwable so that a bad stream never aborts page processing or the state
        // restores in drawXObject. With debug on, the message goes to debug without the exception
        // text; otherwise it includes that text and goes to warn.
        try {
            processStream();
        } catch (Throwable oh) {
            String msg = "Could not parse content stream of object " + currentObject.getObjectNumber() + ',' + currentObject.getGenerationNumber()+ (debugEnabled ? "" : " due to exception {" + oh + '}') + " (" + sourceId + ')';
            if (debugEnabled) {
                log.debug(msg, oh);
            } else {
                log.warn(msg, oh);
            }
        }
    }
}
