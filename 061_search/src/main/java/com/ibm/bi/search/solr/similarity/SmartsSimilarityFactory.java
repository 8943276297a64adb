/*
 * Solr factory that overrides the classic similarity factory so each getSimilarity call returns a
 * new SmartsSimilarity instance.
 */
package com.ibm.bi.search.solr.similarity;

import org.apache.lucene.search.similarities.Similarity;
import org.apache.solr.search.similarities.ClassicSimilarityFactory;

/**
 * Used for elastic search style similarity calculations
 *
 */

public class SmartsSimilarityFactory extends ClassicSimilarityFactory {

    @Override
    public Similarity getSimilarity() {
        return new SmartsSimilarity();
    }
}
