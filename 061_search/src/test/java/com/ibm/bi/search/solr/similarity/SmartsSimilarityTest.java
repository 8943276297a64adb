/*
 * Checks SmartsSimilarity end to end on a small in-memory index, with the expected score worked
 * out by hand. It also checks ElasticDocIdSetIterator over stub sub-iterators whose advance always
 * moves past the current document. This shows that the merged iterator must not advance a
 * sub-iterator already sitting on the target.
 */
package com.ibm.bi.search.solr.similarity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.jupiter.api.Test;

class SmartsSimilarityTest {

    /** score = (boost * idf) * (sqrt(freq) * idf * 1/sqrt(length)), idf = ln((docCount + 1) / (docFreq + 1)) + 1 */
    @Test
    void scoresWithElasticSearchTfIdfAndLengthNorms() throws Exception {
        try (ByteBuffersDirectory directory = new ByteBuffersDirectory()) {
            // The similarity is set on the writer because norms are computed at indexing time. The
            // searcher also gets it, so the scores use the same encoding.
            IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer()).setSimilarity(new SmartsSimilarity());
            try (IndexWriter writer = new IndexWriter(directory, config)) {
                writer.addDocument(doc("short", "revenue revenue revenue revenue"));
                writer.addDocument(doc("long", "revenue by quarter and by region for each product line in each year"));
                writer.addDocument(doc("other", "margin"));
            }
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                IndexSearcher searcher = new IndexSearcher(reader);
                searcher.setSimilarity(new SmartsSimilarity());
                // "margin" does not match, so docFreq is 2 and docCount is 3.
                ScoreDoc[] hits = searcher.search(new TermQuery(new Term("text", "revenue")), 10).scoreDocs;

                assertEquals(2, hits.length);
                assertEquals("short", searcher.doc(hits[0].doc).get("id"));
                // ln(4/3) + 1 ≈ 1.2877.
                float idf = (float) (Math.log((3 + 1.0) / (2 + 1.0)) + 1.0);
                // 4 occurrences in 4 terms: sqrt(4) * 1/sqrt(4) = 1
                assertEquals(idf * idf, hits[0].score, 1e-5);
                // The long document has one occurrence in a longer field, so its tf is lower and
                // its norm is smaller.
                assertEquals("long", searcher.doc(hits[1].doc).get("id"));
            }
        }
    }

    /** A sub-iterator already on the target keeps it: advancing it again would skip that match. */
    @Test
    void advanceKeepsSubIteratorAlreadyOnTarget() throws Exception {
        // The merged documents are 1, 3, 5, 6 and 7.
        ElasticDocIdSetIterator iterator = new ElasticDocIdSetIterator(Arrays.asList(docs(1, 5, 7), docs(3, 6)));
        assertEquals(1, iterator.nextDoc());
        // 3 is below the target 4, so it is skipped. After this call, the second sub-iterator sits
        // on 6.
        assertEquals(5, iterator.advance(4));
        // The second sub-iterator is already on 6. Advancing it again would move it to
        // NO_MORE_DOCS, and 6 would be lost.
        assertEquals(6, iterator.advance(6));
        // The first sub-iterator, still on 5, goes on to 7.
        assertEquals(7, iterator.nextDoc());
    }

    /** Like the postings, advance always moves past the current document first. */
    private static DocIdSetIterator docs(int... ids) {
        return new DocIdSetIterator() {
            // -1 before the first call, which is where DocIdSetIterator starts.
            private int i = -1;

            @Override
            public int docID() {
                // Past the last id, every call returns NO_MORE_DOCS.
                return i < 0 ? -1 : i < ids.length ? ids[i] : NO_MORE_DOCS;
            }

            @Override
            public int nextDoc() {
                ++i;
                return docID();
            }

            @Override
            public int advance(int target) {
                // nextDoc runs at least once, so advance to the current document moves past it.
                // Example: on 6 with target 6, the call returns NO_MORE_DOCS.
                while (nextDoc() < target) {
                    // move on
                }
                return docID();
            }

            @Override
            public long cost() {
                // The cost is the number of ids.
                return ids.length;
            }
        };
    }

    private static Document doc(String id, String text) {
        Document document = new Document();
        // Stored and not analyzed, so a hit can be read back by its exact id.
        document.add(new StringField("id", id, Field.Store.YES));
        // Analyzed and not stored; only its terms and length norm are used in scoring.
        document.add(new TextField("text", text, Field.Store.NO));
        return document;
    }
}
