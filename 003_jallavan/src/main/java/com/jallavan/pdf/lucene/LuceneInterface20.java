/*
 * Maps the boolean field flags onto the Lucene 2.0 Store and Index constants, and parses queries
 * with a QueryParser built on a StandardAnalyzer.
 */
package com.jallavan.pdf.lucene;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;

/**
 * Interface implementation for the Lucene 2.0.x API.
 *
 * @see LuceneInterface14
 */
public class LuceneInterface20 implements LuceneInterface {

    public void addField(Document d, String name, String text, boolean store, boolean index,
                         boolean tokenized) {
        // Tokenized only matters when index is true: index=true, tokenized=false gives
        // UN_TOKENIZED, while index=false gives Index.NO whatever tokenized is.
        d.add(new Field(name, text, store ? Field.Store.YES : Field.Store.NO,
                index ? tokenized ? Field.Index.TOKENIZED : Field.Index.UN_TOKENIZED : Field.Index.NO));
    }

    public Query parseQuery(String field, String queryString) throws ParseException {
        // A fresh parser per call, so nothing is shared between queries.
        QueryParser qp = new QueryParser(field, new StandardAnalyzer());
        return qp.parse(queryString);
    }

}
