/*
 * Builds a tree of outline entries from a PDF's outline dictionary and exposes each entry's title,
 * destination and children. load checks the root reference and its /Type, reads the root's own
 * fields, then calls readChildren. readChildren follows each node's /First link and then the /Next
 * chain of siblings, recursing into each child before moving on. A visited set of object
 * references is shared across the whole walk, so that loops in the links cannot recur forever.
 * readBookmarkFields resolves a destination from /Dest, or from the /D of a /GoTo action, and
 * always leaves a non-null Destination, which the page and bound accessors read.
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

public class Bookmark {
	
	private static final Log log = LoggingRegistry.getLog(Bookmark.class);
	private static final boolean infoEnabled = log.isInfoEnabled();
	private static final boolean debugEnabled = log.isDebugEnabled();
	
	private static final Random random = new Random();

	/**
	 * Stays null when /Title is absent or is not a String.
	 */
	private String title;
	private Destination destination;
	/**
	 * Created on the first addChild; null means no children, which getChildCnt reports as 0.
	 */
	private ArrayList children;
	
	/**
	 * Instances are only built by load and readChildren, which fill the fields directly.
	 */
	private Bookmark() {
		
	}
	
	public String getTitle() {
		return title;
	}

	/**
	 * Never throws on a loaded node, because readBookmarkFields falls back to an empty Destination
	 * when none could be read.
	 */
	public String getDestinationName() {
		return destination.getDestName();
	}

	public int getPageNumber() {
		return destination.getPageIndex();
	}
	
	public float getLeftBound() {
		return destination.getVerticalPosition();		
	}

	public float getRightBound() {
		return destination.getRightBound();	
	}

	public float getTopBound() {
		return destination.getHorizontalPosition();	
	}

	public float getBottomBound() {
		return destination.getBottomBound();	
	}
	
	private void addChild(Bookmark child) {
		if (children == null) {
			children = new ArrayList();
		}
		children.add(child);
	}
	
	public int getChildCnt() {
		return children == null? 0 : children.size();
	}
	
	/**
	 * With no children this throws its own message; otherwise ArrayList.get throws for an
	 * out-of-range num.
	 */
	public Bookmark getChild(int num) {
		if (children == null) {
			throw new IndexOutOfBoundsException("Bookmark [" + title 
					+ "] has no children, cannot retrieve child #" + num);
		} else {
			return (Bookmark) children.get(num);
		}
	}
	
	/**
	 * Appends the direct children to t and returns how many were added; with none, t is left
	 * untouched and 0 is returned.
	 */
	public int getAllChildren(List t) {
		if (children == null) return 0;
		t.addAll(children);
		return getChildCnt();
	}

	/**
	 * Returns a fresh list, so changes by the caller do not alter the tree.
	 */
	public List<Bookmark> getAllChildren() {
		return children == null ? new ArrayList<Bookmark>() : new ArrayList<Bookmark>(children);
	}

	/**
	 * Adds all direct children first, then each child's subtree in turn. For example, root
	 * children A and B, where A has A1, yields [A, B, A1] and returns 3.
	 */
	public int getAllDescendants(List t) {
		int num = getAllChildren(t), cnt = num;
		for (int i = 0; i < cnt; i++) {
			num += (((Bookmark)children.get(i)).getAllDescendants(t));
		}
		return num;
	}

	public List<Bookmark> getAllDescendants() {
		List<Bookmark> lst = new ArrayList<Bookmark>();
		getAllDescendants(lst);
		return lst;
	}		

	@SuppressWarnings("unchecked")
	static Bookmark load(Object outlineRef, DocumentSource doc) 
			throws IOException {

		// A null reference means the PDF has no outline, which is not an error; callers get null.
		if (outlineRef == null) {
			if (debugEnabled) {
				log.info("Could not retrieve bookmarks, none defined in PDF (" + doc.getName() + ')');
			}
			return null;
		} else if (!(outlineRef instanceof ObjectReference)) {
			log.error("Could not retrieve bookmarks, root outline object not of" +
					" type PDFObjRef [" + outlineRef.getClass() + "] (" + doc.getName() + ')');
			return null;
		}
		PdfObject outlineObj = doc.loadObject((ObjectReference) outlineRef, false);
		Object outlineType = doc.getObject(outlineObj.getAttribute("/Type"));
		// A missing /Type is tolerated, and only a different type rejects the root.
		if (outlineType != null && !outlineType.equals("/Outlines")) {
			log.error("Could not retrieve bookmarks, root outline object dict not of" +
					" type /Outlines [" + outlineType + "] (" + doc.getName() + ')');
			return null;
		}
		
		Bookmark root = new Bookmark();
		readBookmarkFields(root, outlineObj, doc);
		// The root is seeded into visited, so a child chain that points back to the root ends
		// there.
		Set visited = new HashSet();
		visited.add(outlineObj.getReference());
		readChildren(root, outlineObj, doc, visited);
		
		return root;
	}

	@SuppressWarnings("unchecked")
	private static PdfObject readBookmarkFields(Bookmark node, PdfObject curObj, DocumentSource doc) 
	throws IOException {
		Object o = doc.getObject(curObj.getAttribute("/Title"));
		if (o != null) {
			if (o instanceof  String) {
				node.title = (String) o;
			} else {
				log.error("Invalid title object type [" + o.getClass() + "] for bookmark" +
						" at [" + curObj.getReference() + "] (" + doc.getName() + ')');
			}
		}
		// /Dest takes precedence, and /A is only consulted when no /Dest is present.
		Object d2 = doc.getObject(curObj.getAttribute("/Dest"));
		Map action = null;
		if (d2 == null)
		{
			o = curObj.getAttribute("/A");
			if (o != null)
			{
				// The action may be an indirect reference or an inline dictionary.
				if (o instanceof ObjectReference) {
					PdfObject actionReference = doc.loadObject((ObjectReference)o, false);
					if(actionReference!=null)
						action = actionReference.getAttributes();
				}
				else if (o instanceof Map) {
					action = (Map) o;
				}
				else {
					log.error("Invalid /A object type [" + o.getClass() + "] for bookmark" +
							" at [" + curObj.getReference() + "] (" + doc.getName() + ')');
				}
				if(action != null)
				{
					o = doc.getObject(action.get("/S"));
					if (o != null) {
						if (o instanceof String) {
							// Only /GoTo actions yield a destination; any other action leaves d2
							// null, so the empty fallback below is used.
							if (o.equals("/GoTo")) {
								d2 =  doc.getObject(action.get("/D"));
							}
						} else {
							log.error("Invalid /S object type [" + o.getClass() + "] for action" +
									" referred to by bookmark at [" + curObj.getReference() + "] (" 
									+ doc.getName() + ')');
						}
					}

				}
			}
		}
		if (d2 != null)
		{
			String destName = null;
		
			// A string is a named destination. If the lookup fails, d2 stays a String, reaches the
			// error branch below, and the fallback Destination is used.
			if (d2 instanceof String)
			{
				destName = (String)d2;
				List list = doc.getDestination(destName);
				if(list==null) {
					log.info("No destination specified for bookmark with title [" + 
							node.getTitle() + "] at [" + curObj.getReference() + "] (" + doc.getName() + ")");
				}
				else {
					d2 = list;
				}
			}
			if( d2 instanceof List) {
				List destList = (List) d2;
				// destName is non-null only when the destination came from a name lookup.
				node.destination = new Destination(destName, destList, curObj, "bookmark", doc);
				if (node.destination.getPageIndex() == -1) {
					log.info("No page number specified for bookmark with title [" + 
							node.getTitle() + "] at [" + curObj.getReference() + "] (" + doc.getName() + ")");
				}
			} else {
				log.error("Invalid page number object type [" + d2.getClass() + "] for bookmark" +
						" at [" + curObj.getReference() + "] (" + doc.getName() + ')');
			}
		}

				
		if (node.destination == null) {
			node.destination = new Destination();
			log.info("No destination information specified for bookmark with title [" 
					+ node.getTitle() + "] at [" + curObj.getReference() + "] (" + doc.getName() + ")");
		}
		
		// Returns the next sibling so readChildren can continue the chain; the node itself is
		// filled as a side effect.
		return readLinkedObject(curObj, "/Next", doc);
	}
	
	/**
	 * Returns null when the attribute is absent or is not an indirect reference; the second case
	 * is logged.
	 */
	private static PdfObject readLinkedObject(PdfObject bookmark, String name, DocumentSource doc) 
	throws IOException {
	Object o = bookmark.getAttribute(name);
	if (o != null) {
		if (o instanceof ObjectReference) {
			return doc.loadObject((ObjectReference) o, false);
		}
		log.error("Invalid " + name + " object type [" + o.getClass() + "] in bookmark at" +
				" [" + bookmark.getReference() + "] (" + doc.getName() + ')');
	}
	return null;
}

	private static void readChildren(Bookmark parent, PdfObject bookmark, DocumentSource doc, Set visited) 
	throws IOException {
		PdfObject child = readLinkedObject(bookmark, "/First", doc);
		PdfObject next;
		Bookmark curNode;		
		// visited.add returns false for a reference already seen, which ends this chain. This
		// stops cycles, and it also skips a node that is linked from two places.
		while (child != null && visited.add(child.getReference())) {
			curNode = new Bookmark();
			// The next sibling is fetched before descending, so the recursion does not disturb the
			// sibling chain.
			next = readBookmarkFields(curNode, child, doc);
			parent.addChild(curNode);
			// Depth-first recursion, so a deeply nested outline uses a matching depth of Java
			// stack.
			readChildren(curNode, child, doc, visited);
			child = next;
		}
	}

}
