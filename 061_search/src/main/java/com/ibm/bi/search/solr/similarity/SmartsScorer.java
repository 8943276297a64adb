package com.ibm.bi.search.solr.similarity;

import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.util.SmallFloat;

/**
 * Scorer computing an Elastic Search style TF-IDF score.
 */

public class SmartsScorer extends Similarity.SimScorer {

    private static final int NOT_SURE = 255;
    private static final int MAX_NORM_SIZE = 256;
    /**
     * Decodes each of the 256 byte values with SmallFloat.byte315ToFloat, once at class load.
     */
    private static final float[] NORM_TABLE = new float[MAX_NORM_SIZE];

    private final Explanation idf;
    private final float boost;

    static {
        for (int i = 0; i < MAX_NORM_SIZE; i++) {
            // Values 128 to 255 become negative bytes, but the table is still indexed 0 to 255 as
            // unsigned.
            NORM_TABLE[i] = SmallFloat.byte315ToFloat((byte)i);
        }
    }

    /**
     * Sole constructor.
     *
     * @param boost   The boost of this query
     * @param idf     The IDF information about the term
     */
    public SmartsScorer(float boost, Explanation idf) {
        this.idf = idf;
        this.boost = boost;
    }

    /**
     * Scores a document for the term.
     *
     * @param freq number of occurrences of term in the current document for this field
     * @param norm norm-value of the document in the field in question
     * @return
     */
    @Override
    public float score(float freq, long norm) {
        // Score = (boost * idf) * (sqrt(freq) * idf * normFactor), so idf counts squared. Example:
        // boost 1, idf 2, freq 4, normFactor 0.5 gives 2 * 2 = 4.
        float queryScore = boost * idf.getValue().floatValue();
        float fieldScore = tf(freq) * idf.getValue().floatValue() * NORM_TABLE[decodeNorm(norm)];
        return queryScore * fieldScore;
    }

    /**
     * Takes the low byte of the encoded norm as an index into the norm table.
     *
     * @param norm
     * @return
     */
    private int decodeNorm(long norm) {
        // Higher bits are ignored. The result is always 0 to 255, so the table lookup stays in
        // range.
        return (int)(norm & 0xFF);
    }


    /**
     * Compute an index term's idf factor: log((docCount + 1) / (docFreq + 1)) + 1
     *
     * @param docFreq  the number of documents in which the term occurs
     * @param docCount total number of documents which have this field
     * @return the IDF component of the TFIDF formula
     */
    public float idf(long docFreq, long docCount) {
        // Example: docFreq 0 and docCount 0 give ln(1) + 1 = 1. While docFreq <= docCount the
        // result is at least 1.
        return (float)(Math.log((docCount + 1.0) / (docFreq + 1.0)) + 1.0);
    }

    /**
     * The TF component of the formula - here its just the square root of the term frequency in the document
     *
     * @param freq the frequency of a term within a document
     * @return a score factor based on a term's within-document frequency
     */
    public float tf(float freq) {
        return (float)Math.sqrt(freq);
    }
}
