/*
 * Parses a PDF object stream. The constructor checks the /N count in the stream dictionary,
 * parseObjects reads the header pairs and then the objects in order, and getObject looks up the
 * parsed entries. Each parsed object gets generation 0 and is stored both in header order and by
 * object number. getObject finds only what parseObjects has stored, so before parsing it returns
 * null.
 */
package com.jallavan.pdf;

import com.jallavan.io.Unreadable;
import com.jallavan.pdf.lexer.ContentStreamProcessor;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ObjectStream {

  static final Log LOG = LoggingRegistry.getLog(ObjectStream.class);
  private static final boolean DEBUG = LOG.isDebugEnabled();
  
  private final String description;
  private PdfObject streamDict;
  private final int objectCount;
  
  private final ArrayList objects;
  private final HashMap objectsByNumber;
  
  public ObjectStream (PdfObject streamDict, String description) throws IOException {
    super();
    this.objectsByNumber = new HashMap();
    final Number n = (Number)streamDict.getAttribute("/N");
    // /N must exist and be non-negative, and either failure throws an IOException naming the
    // stream reference and description. Zero is accepted and gives an empty stream.
    if (n == null) {
      throw new IOException("No object count specified for object stream [" + streamDict.getReference() + "] (" + description + ')');
    }
    else if (n.intValue() < 0) {
      throw new IOException("Invalid object count [" + n + "] specified for object stream [" + streamDict.getReference() + "] (" + description + ')');
    }
    else {
      this.objectCount = n.intValue();
    }
    this.objects = new ArrayList();
    this.description = description;
    this.streamDict = streamDict;
  }
  
  public PdfObject getObject (int objectNumber, int index) {
    // the list may hold fewer than objectCount entries if parsing stopped early
    if (index < this.objects.size()) {
      final PdfObject o = (PdfObject)this.objects.get(index);
      if (o.getObjectNumber() == objectNumber) {
        return o;
      }
    }
    return (PdfObject)this.objectsByNumber.get(new Integer(objectNumber));
  }
  
  public String toString () {
    return "ObjectStream[" + this.objectCount + ", " + this.streamDict + ']';
  }
  
  public void parseObjects (final Unreadable content, final ContentStreamProcessor lexer) throws ParseException {
    lexer.startStream(content, null, true);
    lexer.setHandler((CryptFilter)null);
    final ArrayList<Number> objNos = new ArrayList<Number>();
    {
      Object val;
      for (int i = 0; i < this.objectCount; i++) {
        val = lexer.readOperand();
        if (!(val instanceof Number)) {
          throw new ParseException("Invalid value type [" + val + "] in object stream [" + this.streamDict.getReference() + "] (" + this.description + ')', 0);
        }
        objNos.add((Number)val);
        lexer.readOperand(); // the paired offset is read and not used
      }
    }
    try {
      // Objects are read in sequence rather than by offset, and the i-th value is paired with the
      // i-th header number. A dictionary becomes the attribute map, and any other value becomes
      // the content.
      for (int i = 0; i < this.objectCount; i++) {
        final Object o = lexer.readObjectValue();
        final PdfObject pObj = new PdfObject(objNos.get(i).intValue(), 0);
        if (o instanceof Map) {
          pObj.setAttributes((Map)o);
        }
        else {
          pObj.setContent(o);
        }
        this.objects.add(pObj);
        this.objectsByNumber.put(objNos.get(i), pObj);
      }
    }
    catch (ParseException e) {
      // Just return as much as we've done
      if (DEBUG) {
        LOG.debug("Could not fully retrieve object stream [" + this.streamDict.getReference() + "] (" + this.description + ')', e);
      }
    }
  }

}
