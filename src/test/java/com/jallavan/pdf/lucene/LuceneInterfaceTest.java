package com.jallavan.pdf.lucene;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.RAMDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jallavan.pdf.PDFTextStream;
import com.jallavan.pdf.TestPdfs;

/**
 * A PDF's text added to a Lucene document through {@link LuceneInterface#addField}, indexed in memory and found by a
 * query from {@link LuceneInterface#parseQuery}: LuceneInterface14 and LuceneInterface20 on the test class path's Lucene
 * (1.9.1); LuceneInterface22, built against 2.2.0, on Lucene 2.2.0 in a class loader of its own.
 */
public class LuceneInterfaceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Indexes text in a RAMDirectory through the named LuceneInterface; counts the documents the query finds. */
	public static class Search {
		public static int hits(String luceneInterface, String text, String query) throws Exception {
			LuceneInterface li = (LuceneInterface) Class.forName(luceneInterface).getDeclaredConstructor().newInstance();
			RAMDirectory dir = new RAMDirectory();
			IndexWriter writer = new IndexWriter(dir, new StandardAnalyzer(), true);
			Document d = new Document();
			li.addField(d, "contents", text, true, true, true);
			writer.addDocument(d);
			writer.close();
			IndexSearcher searcher = new IndexSearcher(dir);
			try {
				Hits hits = searcher.search(li.parseQuery("contents", query));
				return hits.length();
			} finally {
				searcher.close();
			}
		}
	}

	@Test
	public void textIsFoundByParsedQuery() throws Exception {
		// words without digits or vowels [aeiou], which an unlicensed run leaves as they are
		File pdf = TestPdfs.helveticaPage(tmp.getRoot(), "Rhythm myths by lynx", "Dry hymns sync");
		StringBuilder sb = new StringBuilder();
		try (PDFTextStream doc = new PDFTextStream(pdf)) {
			char[] buf = new char[256];
			for (int n; (n = doc.read(buf)) != -1;) sb.append(buf, 0, n);
		}
		String text = sb.toString();
		for (String li : new String[] { LuceneInterface14.class.getName(), LuceneInterface20.class.getName() }) {
			assertEquals(li, 1, Search.hits(li, text, "rhythm"));
			assertEquals(li, 1, Search.hits(li, text, "lynx AND hymns"));
			assertEquals(li, 0, Search.hits(li, text, "spreadsheet"));
		}

		File classes = new File(LuceneInterface.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File lucene22 = new File(classes.getParentFile(), "lucene-2.2/lucene-core-2.2.0.jar");
		File testClasses = new File(Search.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		URL[] urls = { lucene22.toURI().toURL(), classes.toURI().toURL(), testClasses.toURI().toURL() };
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			Method hits = loader.loadClass(Search.class.getName()).getMethod("hits", String.class, String.class, String.class);
			String li22 = LuceneInterface22.class.getName();
			assertEquals(1, hits.invoke(null, li22, text, "rhythm"));
			assertEquals(1, hits.invoke(null, li22, text, "lynx AND hymns"));
			assertEquals(0, hits.invoke(null, li22, text, "spreadsheet"));
		}
	}
}
