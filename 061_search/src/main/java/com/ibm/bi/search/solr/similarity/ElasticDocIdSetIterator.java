package com.ibm.bi.search.solr.similarity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.util.List;

import org.apache.lucene.search.DocIdSetIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An iterator over the Docs. Returns document with the lowest ID from a list of iterators.
 * The document ID is moved forward over the iterator which has the current doc ID.
 *
 */
public class ElasticDocIdSetIterator extends DocIdSetIterator {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup()
        .lookupClass());
    private final List<DocIdSetIterator> iterators;
    private boolean wasNextDocOrAdvancedCalled;

    /**
     * Create new iterator from the matching iterators.
     *
     * @param iterators list of iterators to be used to take the Doc IDs from
     */
    public ElasticDocIdSetIterator(final List<DocIdSetIterator> iterators) {
        this.iterators = iterators;
    }

    @Override
    public int docID() {
        // Lucene expects -1 before the first nextDoc or advance, whatever position the
        // sub-iterators are at.
        if (!wasNextDocOrAdvancedCalled) {
            return -1;
        }

        // With an empty iterator list this stays Integer.MAX_VALUE, which equals NO_MORE_DOCS, so
        // no sub-iterators reads as exhausted.
        int lowestDocID = Integer.MAX_VALUE;
        for (final DocIdSetIterator iterator : iterators) {
            final int currentDocID = iterator.docID();
            if (currentDocID < lowestDocID) {
                lowestDocID = currentDocID;
            }
        }
        return lowestDocID;
    }

    @Override
    public int nextDoc() throws IOException {
        wasNextDocOrAdvancedCalled = true;

        // Only sub-iterators on the current lowest doc move; the others are already ahead. On the
        // first call all sub-iterators sit at -1, so every one of them moves.
        final int currentDoc = docID();
        for (final DocIdSetIterator iterator : iterators) {
            if (iterator.docID() == currentDoc) {
                iterator.nextDoc();
            }
        }
        return docID();
    }

    @Override
    public int advance(final int target) throws IOException {
        wasNextDocOrAdvancedCalled = true;

        for (final DocIdSetIterator iterator : iterators) {
            if (iterator.docID() < target) {
                advanceIterator(iterator, target);
            }
        }
        return docID();
    }

    /**
     * An IOException from a sub-iterator is logged at trace level and rethrown unchecked, so
     * iteration does not continue from an inconsistent position.
     */
    private void advanceIterator(final DocIdSetIterator iterator, final int target) {
        try {
            iterator.advance(target);
        } catch (IOException e) {
            LOG.trace("Exception from Lucene while advancing iterator: {}", e.toString());
            throw new UncheckedIOException(e);
        }
    }


    @Override
    public long cost() {
        // Fixed cost of 1, whatever the sub-iterators report.
        return 1L;
    }
}
