/*
 * Keeps a stack of operand values as a singly linked list. push puts a value on top, pop and its
 * typed variants remove the top and cast it, and each node records its depth so that size needs no
 * walk.
 */
package com.jallavan.pdf;

public class Params {
    private Node head = null;

    /**
     * Reads the top value as a float and leaves it on the stack; like pop, it needs at least one
     * value pushed, since head is null when empty.
     */
    public float peekFloat() {
        return ((Number) this.head.value).floatValue();
    }

    public <T> T pop() {
        Object value = this.head.value;
        this.head = this.head.next;
        return (T) value;
    }

    public float popFloat() {
        return ((Number) pop()).floatValue();
    }

    public int popInt() {
        return ((Number) pop()).intValue();
    }

    public String popString() {
        return (String) pop();
    }

    public Node push(Object value) {
        this.head = new Node(value, this.head);
        return this.head;
    }

    /**
     * Gives the depth of the top node, e.g. three pushes give 3; an empty stack has a null head,
     * so at least one push must come first.
     */
    public int size() {
        return this.head.depth;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("#<Params [");
        for (Node node = this.head; node != null; node = node.next) {
            builder.append(node.value).append(", ");
        }

        if (this.head != null) {
            builder.delete(builder.length() - 2, builder.length());
        }

        builder.append("]>");

        return builder.toString();
    }

    public static class Node {
        public final Object value;
        public final Node next;
        public final int depth;

        public Node(Object value, Node next) {
            this.value = value;
            this.next = next;
            this.depth = (1 + (next == null ? 0 : next.depth));
        }
    }
}
