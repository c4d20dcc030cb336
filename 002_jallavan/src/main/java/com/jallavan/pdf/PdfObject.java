/*
 * Node in a tree of parsed PDF objects, identified by object and generation number and holding
 * either raw content or an attribute dictionary. addChild links child and parent both ways,
 * clearChildren unlinks a whole subtree, and findAttribute walks up parent links so a child
 * inherits keys it lacks. Objects sort by object number, then by generation. The attribute
 * accessors need the map to exist, either from the three-argument constructor called with true or
 * from setAttributes.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class PdfObject extends ObjectReference implements Comparable {

  private static final Log LOG = LoggingRegistry.getLog(PdfObject.class);
  private static final boolean DEBUG = LOG.isDebugEnabled();
  
  private Object content;
  /**
   * Stays null unless the constructor flag or setAttributes creates it, and the attribute methods
   * below read it without a null check.
   */
  private Map attributes;
  private LinkedList children;
  private PdfObject parent;
  private ResourceScope owner;
  
  public PdfObject (int objectNumber, int generationNumber) {
    this(objectNumber, generationNumber, false);
  }
  
  public PdfObject (int objectNumber, int generationNumber, boolean addAttributes) {
    super(objectNumber, generationNumber);
    if (addAttributes) {
      this.attributes = new HashMap();
    }
  }
  
  public void setParent (PdfObject parent) {
    this.parent = parent;
  }
  
  public void setOwner (ResourceScope owner) {
    this.owner = owner;
  }
  
  public ResourceScope getOwner () {
    return this.owner;
  }
  
  public void addChild (PdfObject child) {
    if (this.children == null) {
      this.children = new LinkedList();
    }
    this.children.add(child);
    child.setParent(this);
  }
  
  /**
   * Works depth-first: each child loses its parent link and clears its own children before this
   * list is replaced with an empty one, so the subtree ends with no links left.
   */
  public void clearChildren () {
    if (this.children == null) {
      return;
    }
    // detach from parent and tell them to recurse and clear
    for (final PdfObject child : (LinkedList<PdfObject>)this.children) {
      child.setParent((PdfObject)null);
      child.clearChildren();
    }
    this.children = new LinkedList();
  }
  
  public boolean isXObject () {
    // String.valueOf turns a missing key into "null", so an absent /Type or /Subtype simply
    // compares false.
    return (String.valueOf(this.attributes.get("/Type")).equals("/XObject")
            || String.valueOf(this.attributes.get("/Subtype")).equals("/Image"));
  }
  
  public boolean isForm () {
    // A form whose /Subtype2 is /PS is excluded.
    return (String.valueOf(this.attributes.get("/Subtype")).equals("/Form")
            && !String.valueOf(this.attributes.get("/Subtype2")).equals("/PS"));
  }
  
  public boolean isImage () {
    return String.valueOf(this.attributes.get("/Subtype")).equals("/Image");
  }
  
  @Override
  public String getReference () {
    return formatReference(this.objectNumber, this.generationNumber);
  }
  
  public static String formatReference (final int objNum, final int genNum) {
    // For example, objNum 12 and genNum 0 give "12 0 R".
    return new StringBuilder().append(Integer.toString(objNum)).append(' ').append(Integer.toString(genNum)).append(' ').append('R').toString();
  }
  
  public String toString () {
    String val = "PDFObj [id=" + this.objectNumber + ", gen id=" + this.generationNumber + ", content=" + this.content + ']';
    // The debug listing reads the attributes map when it is set.
    if (DEBUG && this.attributes != null) {
      val = val + "\nAttributes:";
      final StringBuilder b = new StringBuilder(val);
      Object k;
      Object v;
      for (final Iterator iter = this.attributes.keySet().iterator(); iter.hasNext(); ) {
        k = iter.next();
        v = this.attributes.get(k);
        b.append("\n    ").append(k).append(" | ").append(v);
      }
      val = b.toString();
    }
    return val;
  }
  
  public void setContent (Object o) {
    this.content = o;
  }
  
  public void setAttributes (Map attribs) {
    // Null is replaced by an empty map, so after this call the attribute methods always have a map
    // to read.
    this.attributes = attribs != null ? attribs : new HashMap();
  }
  
  public Map getAttributes () {
    return this.attributes;
  }
  
  public Object getAttribute (Object key) {
    return this.attributes.get(key);
  }
  
  public void setAttribute (String key, Object value) {
    this.attributes.put(key, value);
  }
  
  /**
   * Looks up the key on this object, falling back to the parent chain when it is absent.
   */
  Object findAttribute (Object key) {
    final Object val = this.attributes.get(key);
    // A key mapped to null is treated the same as an absent key and also falls through to the
    // parent. The search ends at the first non-null value or at the root.
    if (val == null){
      if (this.parent != null) {
        return this.parent.findAttribute(key);
      }
    }
    return val;
  }
  
  boolean hasAttribute (String key) {
    return this.attributes.containsKey(key);
  }
  
  @Override
  public int getObjectNumber () {
    return this.objectNumber;
  }
  
  @Override
  public int getGenerationNumber () {
    return this.generationNumber;
  }
  
  public Object getContent () {
    return this.content;
  }
  
  public int compareTo (Object o) {
    final PdfObject obj = (PdfObject)o;
    // For example, this (5,0) against (5,2) returns -1, and (7,0) against (5,2) returns 1.
    if (obj.objectNumber == this.objectNumber) {
      if (obj.generationNumber == this.generationNumber) {
        return 0;
      }
      else if (obj.generationNumber > this.generationNumber) {
        return -1;
      }
      else {
        return 1;
      }
    }
    else if (obj.objectNumber > this.objectNumber) {
      return -1;
    }
    else {
      return 1;
    }
  }

}
