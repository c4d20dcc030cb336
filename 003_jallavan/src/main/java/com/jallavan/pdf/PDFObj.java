/*
 * Holds one parsed PDF object: its id and generation (inherited from PDFObjRef), its content, an
 * optional dictionary, and a place in a tree of parent and child objects. addChildObj sets the
 * child's back-link, and resolveDictEntry climbs those back-links so an entry missing here is
 * taken from the nearest ancestor that has it. compareTo orders objects by id, then generation.
 * The XObject checks read the /Type, /Subtype and /Subtype2 names from the dictionary.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * equals and hashCode come from PDFObjRef, so two objects with the same id and generation are
 * equal whatever their content; compareTo returns 0 on exactly that pair, so sorting and equality
 * agree.
 */
public class PDFObj extends PDFObjRef implements Comparable {
	// Static......................................................................................................................
	private static final Log log = LoggingRegistry.getLog(PDFObj.class);
	/**
	 * Read once at class load, so toString prints dictionary entries only if debug logging was on
	 * at that moment.
	 */
	private static final boolean debugEnabled = log.isDebugEnabled();
	
	// Member Variables............................................................................................................
	private Object content;
	/**
	 * Keys are PDF names including the leading slash, such as "/Type", as the checks below use
	 * them.
	 */
	private Map dictionary;
	
	/**
	 * Created on the first addChildObj; until then getChildIterator answers null rather than an
	 * empty iterator.
	 */
	private LinkedList children;
	private PDFObj parent;
	
	private Resources resources;
	
	// Constructors................................................................................................................
	public PDFObj(int id, int genNum) {
		this(id, genNum, false);
	}
	/**
	 * A dictionary is created here only when mapContainer is true. Otherwise it stays null until
	 * setDictionary: getDictEntry then answers null, and the other dictionary accessors below
	 * dereference it directly.
	 */
	public PDFObj(int id, int genNum, boolean mapContainer) {
		super(id, genNum);
		if (mapContainer) {
			dictionary = new HashMap();
		}
	}
	
	// Instance.................................................................................................
	public void setParent(PDFObj obj) {
		parent = obj;
	}
	public void setResources(Resources resources) {
		this.resources = resources;
	}
	public Resources getResources() {
		return resources;
	}
	
	/**
	 * Appends in call order and points the child's parent at this object, which is the link
	 * resolveDictEntry follows.
	 */
	public void addChildObj(PDFObj obj) {
		if (children == null) {
			children = new LinkedList();
		}
		children.add(obj);
		obj.setParent(this);
	}
	/**
	 * Recurses through the whole subtree, clearing the parent of every descendant; afterwards the
	 * list is empty, not null, so getChildIterator returns an empty iterator and getChildCnt
	 * returns 0.
	 */
	public void removeAllChildren() {
		if (children == null) {
			return;
		}
		PDFObj chld;
		for (Iterator itr = children.iterator(); itr.hasNext();) {
			chld = (PDFObj) itr.next();
			chld.setParent(null);
			chld.removeAllChildren();
		}
		children = new LinkedList();
	}
	public Iterator getChildIterator() {
		return (children == null ? null : children.iterator());
	}
	public int getChildCnt() {
		return (children == null ? 0 : children.size());
	}
	
	public boolean isXObject() {
		// String.valueOf turns a missing entry into "null", so an absent /Type simply fails the
		// comparison.
		return (String.valueOf(dictionary.get("/Type")).equals("/XObject"));
	}
	public boolean isFormXObject() {
		// A /Form subtype counts only when /Subtype2 is not /PS.
		return (String.valueOf(dictionary.get("/Subtype")).equals("/Form")) && !String.valueOf(dictionary.get("/Subtype2")).equals("/PS");
	}
	public boolean isImageXObject() {
		return (String.valueOf(dictionary.get("/Subtype")).equals("/Image"));
	}
	
	public String getKeyedString() {
		return getKeyedString(id, genNum);
	}
	public PDFObjRef getRef() {
		return new PDFObjRef(id, genNum);
	}
	public static String getKeyedString(int id, int genNum) {
		// Builds the indirect reference form, e.g. id 12, generation 0 gives "12 0 R".
		return new StringBuffer().append(Integer.toString(id)).append(' ').append(Integer.toString(genNum)).append(' ').append('R').toString();
	}
	public String toString() {
		String s = new StringBuffer().append("PDFObj [id=").append(id).append(", gen id=").append(genNum).append(", content=").append(content).append(']').toString();
		// Each entry goes on its own indented line as "key | value".
		if (debugEnabled && dictionary != null) {
			StringBuffer sb = new StringBuffer(s);
			sb.append("\nAttributes:");
			for (Iterator itr = dictionary.keySet().iterator(); itr.hasNext();) {
				Object key = itr.next();
				Object value = dictionary.get(key);
				sb.append("\n    ");
				sb.append(key);
				sb.append(" | ");
				sb.append(value);
			}
			return sb.toString();
		}
		return s;
	}
	
	// Accessors...................................................................................................
	public void setContent(Object o) {
		content = o;
	}
	public void setDictionary(Map map) {
		// A null map is replaced with an empty one; a non-null map is stored as given, so later
		// changes by the caller show through.
		dictionary = (map == null ? new HashMap() : map);
	}
	public Map getDictionary() {
		return dictionary;
	}
	public Object getDictEntry(Object key) {
		return dictionary == null ? null : dictionary.get(key);
	}
	public void setDictEntry(String key, Object value) {
		dictionary.put(key, value);
	}
	// follow the parents to find something
	Object resolveDictEntry(Object key) {
		Object v = dictionary.get(key);
		if (v == null && parent != null) {
			return parent.resolveDictEntry(key);
		}
		return v;
	}
	boolean hasDictEntry(String s) {
		return dictionary.containsKey(s);
	}
	
	public int getId() {
		return id;
	}
	public int getGenNum() {
		return genNum;
	}
	public Object getContent() {
		return content;
	}
	
	// Implementation of Comparable Interface......................................................................................
	public int compareTo(Object o) {
		// Passing anything other than a PDFObj throws ClassCastException. Trace: this id 5 gen 0
		// against id 5 gen 1 hits obj2.genNum > genNum and returns -1; this id 3 against id 7
		// returns -1 without looking at generations.
		PDFObj obj2 = (PDFObj) o;
		if (obj2.id == id) {
			if (obj2.genNum == genNum) {
				return 0;
			}
			else if (obj2.genNum > genNum) {
				return -1;
			}
			return 1;
		}
		else if (obj2.id > id) {
			return -1;
		}
		return 1;		
	}
}
