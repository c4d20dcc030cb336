package com.jallavan.pdf.lucene;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Query;

/**
 * An interface to abstract away volitile differences between the Lucene 1.4
 * and 2.0 APIs. You are probably most interested in either:
 * <ul>
 * <li>{@link com.jallavan.pdf.lucene.LuceneInterface20}
 * - interface implementation for the Lucene 2.0 API,
 * <li>{@link com.jallavan.pdf.lucene.LuceneInterface14}
 * - interface implementation for the Lucene 1.4 API
 * </ul>
 *
 * @see com.jallavan.pdf.lucene.LuceneInterface14
 * @see com.jallavan.pdf.lucene.LuceneInterface20
 * @see LuceneInterface22
 */
public interface LuceneInterface {

    /**
     * Add a field to a given document.
     *
     * @param d a document
     * @param name the field name
     * @param text the field value
     * @param store true if the field should be stored
     * @param index true if the should be indexed
     * @param tokenized true if the field should be tokenized
     */
    public void addField(Document d, String name, String text, boolean store, boolean index,
                         boolean tokenized);

    /**
     * Parse a query string. Use the Lucene QueryParser with the
     * StandardAnalyzer, as is the norm.
     *
     * @param field The default field for query terms.
     * @param queryString The query string for the QueryParser.
     * @return The Query parsed from the given query string.
     */
    public Query parseQuery(String field, String queryString) throws ParseException;

}
