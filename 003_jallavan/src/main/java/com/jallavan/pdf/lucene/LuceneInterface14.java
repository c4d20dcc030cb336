/*
 * Adapts document field creation and query parsing to the Lucene 1.4 API, using a StandardAnalyzer
 * for queries.
 */
package com.jallavan.pdf.lucene;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;

/**
 * Interface implementation for the Lucene 1.4 API.
 *
 * @see LuceneInterface20
 */
public class LuceneInterface14 implements LuceneInterface {

    public void addField(Document d, String name, String text, boolean store, boolean index,
                         boolean tokenized) {
        // The 1.4 Field constructor takes the store, index and tokenize flags as plain booleans,
        // so they pass through unchanged.
        d.add(new Field(name, text, store, index, tokenized));
    }

    public Query parseQuery(String field, String queryString) throws ParseException {
        // Static parse call; query terms without an explicit field prefix search the given field.
        return QueryParser.parse(queryString, field, new StandardAnalyzer());
    }

}
