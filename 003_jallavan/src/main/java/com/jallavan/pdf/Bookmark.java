/*
 * Builds a tree of Bookmark objects from a PDF outline dictionary. readOutlines checks the root,
 * then readFields fills each node's title and destination and returns its /Next sibling.
 * readChildren follows /First and that sibling chain, recursing into each item. A single visited
 * set of object keys is shared by the whole walk, so an item reached twice stops that chain
 * instead of looping forever.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Represents an outline item in a PDF document, as read from the document's
  * outline dictionary. */
public class Bookmark {

	private static final Log log = LoggingRegistry.getLog(Bookmark.loggerClass == null ? (Bookmark.loggerClass = classForName("com.jallavan.pdf.Bookmark")) : Bookmark.loggerClass);

	private static final boolean infoEnabled = log.isInfoEnabled();

	private static final boolean debugEnabled = log.isDebugEnabled();

	/**
	 * Used only to pick which titles get scrambled when the callback's mungeStrings() is true.
	 */
	private static final Random random = new Random();

	private String title;
	private Destination destination;
	/**
	 * Stays null until the first addChild. The getters below treat null as no children.
	 */
	private ArrayList children;
	
	/**
	 * Instances are made only by readOutlines and readChildren, which always run readFields. That
	 * is why destination is never null in the getters.
	 */
	private Bookmark(){}
	
	public String getTitle(){
		return title;
	}

	public int getPageNumber(){
		return destination.getPageNumber();
	}
	
	public float getLeftBound(){
		return destination.getLeftBound();
	}
	
	public float getRightBound(){
		return destination.getRightBound();
	}
	
	public float getTopBound(){
		return destination.getTopBound();
	}
	
	public float getBottomBound(){
		return destination.getBottomBound();
	}
	
	private void addChild(Bookmark b){
		if (children == null)
			children = new ArrayList();
		children.add(b);
	}
	
	public int getChildCnt(){
		return children == null ? 0 : children.size();
	}
	
	/**
	 * With no children this throws its own exception. Otherwise the ArrayList bounds check
	 * applies.
	 */
	public Bookmark getChild(int child){
		if (children == null)
			throw new IndexOutOfBoundsException("Bookmark ["+title+"] has no children, cannot retrieve child #"+child);
		return (Bookmark)children.get(child);
	}
	
	/**
	 * Appends only direct children to l and returns how many were added.
	 */
	public int getAllChildren(List l){
		if (children == null) return 0;
		l.addAll(children);
		return getChildCnt();
	}
	
	/**
	 * Returns a new list, so changing it does not change the tree.
	 */
	public List getAllChildren(){
		return children == null ? new ArrayList() : new ArrayList(children);
	}
	
	/**
	 * Appends all direct children before any grandchildren, level by level within each subtree.
	 * For example, a root with children A (holding A1) and B yields A, B, A1 and returns 3.
	 */
	public int getAllDescendants(List l){
		int cnt = getAllChildren(l);
		int childCnt = cnt;
		for (int i=0; i<childCnt; i++){
			cnt+=(((Bookmark)children.get(i)).getAllDescendants(l));
		}
		return cnt;
	}
	
	public List getAllDescendants(){
		List l = new ArrayList();
		getAllDescendants(l);
		return l;
	}

	/** Reads the outline tree whose root outline dictionary is referred to by
	  * <code>o</code>: the root's fields are read, then its items are read
	  * recursively through their /First and /Next entries.
	  * @param o The reference to the root outline dictionary
	  * @param c The callback used to resolve PDF objects
	  * @return The root Bookmark, or <code>null</code> if none could be read **/
	static Bookmark readOutlines(Object o, PDFTextStreamCallback c) throws IOException {
		// A missing outline returns null. The message is logged at info level, but only when debug
		// is enabled.
		if (o == null){
			if (debugEnabled)
				log.info("Could not retrieve bookmarks, none defined in PDF ("+c.getName()+')');
			return null;
		} else if (!(o instanceof PDFObjRef)){
			log.error("Could not retrieve bookmarks, root outline object not of type PDFObjRef ["+o.getClass()+"] ("+c.getName()+')');
			return null;
		}
		PDFObj ref = c.getObj((PDFObjRef)o, false);
		Object type = c.resolveObject(ref.getDictEntry("/Type"));
		// A root without /Type is accepted. Only a /Type other than /Outlines is rejected.
		if (type != null && !type.equals("/Outlines")){
			log.error("Could not retrieve bookmarks, root outline object dict not of type /Outlines ["+type+"] ("+c.getName()+')');
			return null;
		}
		Bookmark root = new Bookmark();
		readFields(root, ref, c);
		Set visited = new HashSet();
		// Recording the root key means a child that points back to the root ends the walk rather
		// than recursing.
		visited.add(ref.getKeyedString());
		readChildren(root, ref, c, visited);
		return root;
	}
	
	/**
	 * Takes the title only when it resolves to a String. The destination comes from /Dest, or
	 * failing that from an /A action whose /S is /GoTo, using its /D. Returns the /Next sibling
	 * for the caller's loop.
	 */
	private static PDFObj readFields(Bookmark b, PDFObj obj, PDFTextStreamCallback c) throws IOException {
		Object temp = c.resolveObject(obj.getDictEntry("/Title")),
					 dest = null;
		if (temp != null){
			if (temp instanceof String){
				b.title = (String)temp;
			} else {
				log.error("Invalid title object type ["+temp.getClass()+"] for bookmark at ["+obj.getKeyedString()+"] ("+c.getName()+')');
			}
		}
		dest = c.resolveObject(obj.getDictEntry("/Dest"));
		// /A is only consulted when /Dest is absent. It may be an indirect reference or an inline
		// dictionary.
		if (dest == null && (temp = obj.getDictEntry("/A")) != null){
			Map action = null;
			if (temp instanceof PDFObjRef){
				PDFObj actionObj = c.getObj((PDFObjRef)temp, false);
				if (actionObj != null)
					action = actionObj.getDictionary();
			} else if (temp instanceof Map){
				action = (Map)temp;
			} else {
				log.error("Invalid /A object type ["+temp.getClass()+"] for bookmark at ["+obj.getKeyedString()+"] ("+c.getName()+')');
			}
			if (action != null){
				temp = c.resolveObject(action.get("/S"));
				if (temp != null){
					if (temp instanceof String){
						if (temp.equals("/GoTo")){
							dest = c.resolveObject(action.get("/D"));
						}
					} else {
						log.error("Invalid /S object type ["+temp.getClass()+"] for action referred to by bookmark at ["+obj.getKeyedString()+"] ("+c.getName()+')');
					}
				}
			}
		}
		if (dest != null){
			// A List is an explicit destination array. A String is a named destination, looked up
			// through the callback, where -1 means no page was found.
			if (dest instanceof List){
				List destList = (List)dest;
				b.destination = new Destination(destList, obj, "bookmark", c);
				if (b.destination.getPageNumber() == -1){
					log.info("No page number specified for bookmark with title ["+b.getTitle()+"] at ["+obj.getKeyedString()+"] ("+c.getName()+")");
				}
			} else if (dest instanceof String){
				int pageNum = c.getPageNumber((String)dest);
				b.destination = new Destination(pageNum);
				if (pageNum == -1){
					log.info("No page number specified for bookmark with title ["+b.getTitle()+"] at ["+obj.getKeyedString()+"] ("+c.getName()+")");
				}
			} else {
				log.error("Invalid page number object type ["+dest.getClass()+"] for bookmark at ["+obj.getKeyedString()+"] ("+c.getName()+')');
			}
		}
		// Any node without a usable destination gets an empty Destination, so the bound and page
		// getters can still delegate.
		if (b.destination == null){
			b.destination = new Destination();
			log.info("No destination information specified for bookmark with title ["+b.getTitle()+"] at ["+obj.getKeyedString()+"] ("+c.getName()+")");
		}
		// Read here so that readChildren can move to the next sibling after finishing this node's
		// subtree.
		PDFObj nextObj = getReferencedObj(obj, "/Next", c);
		
		return nextObj;

	}
	
	/**
	 * Follows only indirect references. An inline value is logged and yields null, which ends the
	 * chain that asked for it.
	 */
	private static PDFObj getReferencedObj(PDFObj obj, String name, PDFTextStreamCallback c) throws IOException {
		Object temp = obj.getDictEntry(name);
		if (temp != null){
			if (temp instanceof PDFObjRef){
				return c.getObj((PDFObjRef)temp, false);
			} else {
				log.error("Invalid "+name+" object type ["+temp.getClass()+"] in bookmark at ["+obj.getKeyedString()+"] ("+c.getName()+')');
			}
		}
		return null;
	}
	
	/**
	 * Each child is read, attached, and has its own subtree read before the next sibling, so
	 * children stay in outline order.
	 */
	private static void readChildren(Bookmark b, PDFObj root, PDFTextStreamCallback c, Set visited) throws IOException {
		PDFObj child = getReferencedObj(root, "/First", c);
		while (child != null){
			// The set spans the whole tree. A repeated key stops this sibling chain only, so the
			// remaining siblings at this level are dropped while other levels continue.
			if (!visited.add(child.getKeyedString())){
				log.error("Bookmark at ["+child.getKeyedString()+"] is referred to more than once in the outline tree; skipping ("+c.getName()+')');
				break;
			}
			Bookmark n = new Bookmark();
			PDFObj next = readFields(n, child, c);
			b.addChild(n);
			readChildren(n, child, c, visited);
			child = next;
			// Runs after the child's subtree is read. When mungeStrings() is true, each child
			// title has a 50% chance of being replaced by LicenseInfo.scramble's result. The root
			// title is never scrambled.
			if (c.mungeStrings() && random.nextFloat() < 0.5f){
				n.title = LicenseInfo.scramble(n.title);
			}
		}
	}

	static Class loggerClass;

	/**
	 * Looks up a class by name and rethrows ClassNotFoundException as NoClassDefFoundError,
	 * keeping the original as its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
