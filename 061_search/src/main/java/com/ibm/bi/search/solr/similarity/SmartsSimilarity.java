/*
 * Lucene Similarity that stores each field's length norm as one byte when indexing and, when
 * searching, builds a SmartsScorer from an idf explanation summed over the query's terms. Indexing
 * and searching must both use this class, because the scorer reads norms written in this encoding.
 */
package com.ibm.bi.search.solr.similarity;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.util.SmallFloat;

/**
 * Elastic Search style TF-IDF similarity: norms are 1/sqrt(number of terms) encoded with
 * SmallFloat.floatToByte315 (as SmartsScorer decodes them), idf is log((docCount + 1) / (docFreq + 1)) + 1,
 * summed over the terms of a phrase.
 */
public class SmartsSimilarity extends Similarity {

    @Override
    public long computeNorm(FieldInvertState state) {
        // Overlapping tokens (same position) do not count towards the field length.
        final int numTerms = state.getLength() - state.getNumOverlap();
        // The mask keeps the encoded byte unsigned in the long. Example: 4 terms with no overlap
        // give 1/sqrt(4) = 0.5 before encoding.
        return SmallFloat.floatToByte315((float) (1.0 / Math.sqrt(numTerms))) & 0xFF;
    }

    @Override
    public SimScorer scorer(float boost, CollectionStatistics collectionStats, TermStatistics... termStats) {
        // The scorer gets the boost and the whole idf explanation, whose value is the summed idf.
        return new SmartsScorer(boost, idfExplain(collectionStats, termStats));
    }

    private static Explanation idfExplain(CollectionStatistics collectionStats, TermStatistics... termStats) {
        final long docCount = collectionStats.docCount();
        final Explanation[] details = new Explanation[termStats.length];
        float idf = 0.0f;
        for (int i = 0; i < termStats.length; i++) {
            final long docFreq = termStats[i].docFreq();
            final float termIdf = idf(docFreq, docCount);
            // Example: docCount 3 and docFreq 2 give ln(4/3) + 1 ≈ 1.288.
            details[i] = Explanation.match(termIdf, "idf, computed as log((docCount+1)/(docFreq+1)) + 1 from:",
                    Explanation.match(docFreq, "docFreq, number of documents containing term"),
                    Explanation.match(docCount, "docCount, total number of documents with field"));
            idf += termIdf;
        }
        // A single term returns its own detail, so no "sum of" level is added around one entry.
        return details.length == 1 ? details[0] : Explanation.match(idf, "idf(), sum of:", details);
    }

    private static float idf(long docFreq, long docCount) {
        // The +1.0 terms keep the division in floating point and the denominator above zero. A
        // term found in every document still scores ln(1) + 1 = 1.
        return (float) (Math.log((docCount + 1.0) / (docFreq + 1.0)) + 1.0);
    }

    @Override
    public String toString() {
        return "SmartsSimilarity";
    }
}
