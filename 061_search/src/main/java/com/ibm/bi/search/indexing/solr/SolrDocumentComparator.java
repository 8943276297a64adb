package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.search.constants.FieldNames;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.solr.common.SolrDocument;

/**
 * Orders documents by score, highest first.
 */
public class SolrDocumentComparator implements Comparator<SolrDocument>, Serializable {
    private static final long serialVersionUID = -4262066404550443578L;

    @Override
    public int compare(SolrDocument document1, SolrDocument document2) {
        // A document without a score sorts after every scored document. Unscored documents compare
        // equal to each other, so a stable sort keeps their original order.
        if (documentIsMissingScore(document1) || documentIsMissingScore(document2)) {
            return Boolean.compare(documentIsMissingScore(document1), documentIsMissingScore(document2));
        } else {
            // Higher scores sort first
            return Float.compare(getDocumentScore(document2), getDocumentScore(document1));
        }
    }

    private static boolean documentIsMissingScore(SolrDocument document) {
        return (document.get(FieldNames.SCORE.toString()) == null);
    }

    private static Float getDocumentScore(SolrDocument document) {
        // The score must be a Float, or the cast throws ClassCastException.
        return (Float) document.get(FieldNames.SCORE.toString());
    }
}
