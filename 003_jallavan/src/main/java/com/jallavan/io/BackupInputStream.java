package com.jallavan.io;

/**
 * Input that can step back over bytes already read (read, then unread), so the parser's byte
 * stream can push back what it read ahead. It is the same role as Unreadable, whose two members
 * it takes over.
 */
public interface BackupInputStream extends Unreadable {

}
