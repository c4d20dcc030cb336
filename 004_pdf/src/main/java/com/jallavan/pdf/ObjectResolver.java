package com.jallavan.pdf;

import java.io.IOException;
import java.util.Map;

/**
 * Reads values out of a document's dictionaries, following indirect references: what an EmbeddedFile needs
 * from the document that holds it.
 */
interface ObjectResolver
{
    Map resolveMap(Object value) throws IOException;

    String getString(Map dict, String key, String defaultValue) throws IOException;

    boolean getBoolean(Map dict, String key, boolean defaultValue) throws IOException;

    /** The decoded content of the stream under key, or defaultValue if there is none. */
    byte[] getBytes(Map dict, String key, byte[] defaultValue) throws IOException;
}
