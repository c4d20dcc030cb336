package com.jallavan.util;

import java.util.Iterator;

/**A simple linked list that keeps a fixed number of elements and overwrites the oldest
 * element when the list fills up.
 */
public class CappedLinkedList {
	private final int capacity;
	private int count;
	private Node oldest;
	private Node newest;
	private final String name;
	
	//a single iterator instance, rewound and reused by iterator()
	private ReverseIterator cachedIterator = new ReverseIterator();
	
	/**Create a new capped linked list.
	 * 
	 * @param capacity the number of elements to keep in this data structure
	 * @param name a name for this list
	 */
	public CappedLinkedList(int capacity, String name) {
		this.capacity = capacity;
		this.name = name;
	}
	
	public int size() {
		return count;
	}
	
	/**
	 * Once full, the oldest node is unlinked and reused as the newest, so no node is allocated
	 * after the list fills.
	 */
	public void add(Object value) {
		Node toAdd;
		if (count == capacity) {
			toAdd = oldest;
			oldest = oldest.next;
			if (oldest != null) oldest.previous = null;
			else { oldest = toAdd; newest = null; }
		} else {
			toAdd = new Node();
			// The first node added is the oldest.
			if (oldest == null) oldest = toAdd;
			count++;
		}
		toAdd.previous = newest;
		toAdd.value = value;
		toAdd.next = null;
		if (newest != null) newest.next = toAdd;
		newest = toAdd;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("CappedLinkedList: [");
		// A fresh iterator is used here so that printing does not disturb an iteration in progress
		// on the shared one.
		for (Iterator iter = new ReverseIterator(); iter.hasNext(); )
			sb.append(iter.next()).append(", ");
		if (count > 0)
			sb.setLength(sb.length() - 2);
		sb.append(']');
		return sb.toString();
	}
	
	/**Returns an iterator over the elements of this list. The elements are
	 * traversed in reverse, newest first. The same iterator instance is
	 * rewound and returned on every call.
	 * 
	 * @return an iterator over this list
	 */
	public ReverseIterator iterator() {
		// Every call returns the same instance rewound, so a new call restarts any iteration
		// already in progress. Nested or concurrent iteration is not possible.
		cachedIterator.rewind();
		return cachedIterator;
	}
	
	private class Node {
		public Object value;
		public Node previous;
		public Node next;
	}
	
	public class ReverseIterator implements Iterator {
		/**
		 * At construction the list is empty, so rewind must run before each use to pick up the
		 * current newest.
		 */
		private Node node = newest;
		
		void rewind() {
			node = newest;
		}
		
		public boolean hasNext() {
			return node != null;
		}
		
		public Number nextNumber() {
			// The type is checked before advancing, so a mismatch throws and leaves the iterator
			// on that element.
			if (node.value instanceof Number) return (Number) next();
			throw new IllegalStateException("Number requested from capped list; encountered [" + node.value.getClass().getName() + "] instead (" + name + ')');
		}
		
		public String nextString() {
			if (node.value instanceof String) return (String) next();
			throw new IllegalStateException("String requested from capped list; encountered [" + node.value.getClass().getName() + "] instead (" + name + ')');
		}
		
		public Object next() {
			// The value is returned first, and the finally block then steps to the next older
			// node.
			try {
				return node.value;
			} finally {
				if (node != null) node = node.previous;
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
