package com.ibm.bi.search.solr.similarity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.Weight;

/**
 * A <tt>Query</tt> that generates a 'dismax' query.
 * This is an elastic search version that measures term occurrence frequency across doc ~ stays constant
 */
public class ElasticSearchDisjunctionMaxQuery  extends Query {

    private static final int HASH_CODE_MULTIPLIER = 31;
    private final List<String> termsInQuery;
    private final Query[] disjuncts;

    /**
     * Creates an instance of {@code ElasticSearchDisjunctionMaxQuery}, <b>assigning ownership</b> of this
     * collection to this query.
     * @param disjuncts A <b>modifiable</b> collection of disjuncts.
     */
    public ElasticSearchDisjunctionMaxQuery(Collection<Query> disjuncts, List<String> termsInQuery) {
        // The collection is copied to an array, so later changes to it are not seen. termsInQuery
        // is kept as given; its size is the coord denominator.
        this.disjuncts = disjuncts.toArray(new Query[disjuncts.size()]);
        this.termsInQuery = termsInQuery;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode mode, float boost) throws IOException {
        // queryNorm is computed once per weight from this searcher's index statistics and shared
        // by every scorer the weight creates.
        float queryNorm = calculateQueryNorm(searcher);
        return new ElasticSearchDisjunctionMaxWeight(this, searcher, mode, boost, queryNorm);
    }

    /**
     * queryNorm = 1 / sqrt(largest sum of squared weights over all disjuncts). For example, sums
     * of 4 and 1 give 0.5. Every disjunct must be a BooleanQuery, or the cast throws.
     */
    private float calculateQueryNorm(IndexSearcher searcher) throws IOException {
        float maxSumOfSquaredWeights = 0f;
        for (Query disjunct : disjuncts) {
            BooleanQuery query = (BooleanQuery)disjunct;
            float sumOfSquaredWeights = calculateSumOfSquaredWeights(query, searcher);
            if (sumOfSquaredWeights > maxSumOfSquaredWeights) {
                maxSumOfSquaredWeights = sumOfSquaredWeights;
            }
        }
        // With no disjuncts, or only zero sums, this returns 1.0 and avoids a division by zero.
        return maxSumOfSquaredWeights == 0f ? 1.0f : (float)(1.0 / Math.sqrt(maxSumOfSquaredWeights));
    }

    /**
     * Given the boosts stored in the purpose built query for calculating QueryNorm,
     * and access to the index, this method will calculate the sum of the squared weights
     * for each term (computed below), as used to initialise QueryNorm
     * {@code idf = log( (docCount + 1) / (docFreq(term, index) + 1) ) + 1}
     * {@code sumOfSquaredWeights = (idf * boost)^2}
     * @param query
     * @param searcher
     * @return
     */
    private float calculateSumOfSquaredWeights(BooleanQuery query, IndexSearcher searcher) throws IOException {
        float sumOfSquares = 0f;
        for (BooleanClause clause: query.clauses()) {
            // Each clause must be a BoostQuery wrapping a TermQuery; any other shape throws
            // ClassCastException.
            BoostQuery boostQuery = (BoostQuery)clause.getQuery();
            float boost = boostQuery.getBoost();
            TermQuery termQuery = (TermQuery)boostQuery.getQuery();
            String fieldName = termQuery.getTerm().field();
            String term = termQuery.getTerm().text();
            sumOfSquares += computeSumOfSquaredWeights(searcher, fieldName, term, boost);
        }
        return sumOfSquares;
    }

    private float computeSumOfSquaredWeights(IndexSearcher searcher, String fieldName, String term, float boost) throws IOException {
        CollectionStatistics collectionStats = searcher.collectionStatistics(fieldName);
        // A field with no collection statistics contributes 0 for this term.
        if (collectionStats == null) {
            return 0f;
        }
        float docCount = collectionStats.docCount();
        // The document frequency comes from running a TermQuery through searcher.count, not from
        // term statistics.
        float docFreq = searcher.count(new TermQuery(new Term(fieldName, term)));
        // Example: docCount 9, docFreq 1 gives ln(10/2) + 1 ≈ 2.609. With boost 2 the result is
        // (5.219)^2 ≈ 27.24.
        float idf = (float) (Math.log((docCount + 1) / (docFreq + 1)) + 1.0);
        return idf * boost * (idf * boost);
    }


    /**
     * Inner class that reads the enclosing query's disjuncts and termsInQuery.
     */
    public class ElasticSearchDisjunctionMaxWeight extends Weight {

        /** The Weights for our subqueries, in 1-1 correspondence with disjuncts */
        private final List<Weight> weights = new ArrayList<Weight>();

        private final float queryNorm;

        /** Construct the Weight for this Query searched by searcher.  Recursively construct subquery weights. */
        public ElasticSearchDisjunctionMaxWeight(ElasticSearchDisjunctionMaxQuery edismax, IndexSearcher searcher, ScoreMode scoreMode, float boost, float queryNorm) throws IOException {
            super(edismax);
            this.queryNorm = queryNorm;
            // The query boost goes to every sub-weight. The weights keep the order of the
            // disjuncts.
            for (Query query : disjuncts) {
                weights.add(query.createWeight(searcher, scoreMode, boost));
            }
        }

        @Override
        public boolean isCacheable(LeafReaderContext ctx) {
            // Results are never cached per segment.
            return false;
        }

        @Override
        public void extractTerms(Set<Term> terms) {
            for (Weight weight : weights) {
                weight.extractTerms(terms);
            }
        }

        @Override
        public Explanation explain(LeafReaderContext context, int doc) throws IOException {
            // Every document is explained as a non-match, including matching ones.
            return Explanation.noMatch("No matching clauses...");
        }

        @Override
        public Scorer scorer(LeafReaderContext context) throws IOException {
            // Sub-queries with no match in this segment give null and are dropped. Scorers and
            // iterators stay aligned with each other by index, but not with weights.
            List<Scorer> scorers = new ArrayList<Scorer>();
            for (Weight weight : weights) {
                Scorer subScorer = weight.scorer(context);
                if (subScorer != null) {
                    scorers.add(subScorer);
                }
            }
            List<DocIdSetIterator> iterators = new ArrayList<>();
            for (Scorer scorer : scorers) {
                if (scorer != null) {
                    iterators.add(scorer.iterator());
                }
            }
            // A scorer is returned even when every sub-scorer is null; its iterator then goes
            // straight to NO_MORE_DOCS.
            return new ElasticSearchDisjunctionMaxScorer(this, scorers, iterators);
        }


        /**
         * Create the scorer used to score our associated DisjunctionMaxQuery
         */
        public class ElasticSearchDisjunctionMaxScorer extends Scorer {
            private final List<Scorer> scorers;
            private final List<DocIdSetIterator> iterators;
            private DocIdSetIterator iterInstance;

            /**
             * scorers and iterators must be index-aligned: iterators.get(i) belongs to
             * scorers.get(i).
             */
            public ElasticSearchDisjunctionMaxScorer(Weight weight, List<Scorer> scorers, List<DocIdSetIterator> iterators) {
                super(weight);
                this.scorers = scorers;
                this.iterators = iterators;
            }

            @Override
            public DocIdSetIterator iterator() {
                // Each call builds a new combined iterator and replaces iterInstance. docID() and
                // score() follow the latest one, so iterator() must be called before either.
                iterInstance = new ElasticDocIdSetIterator(iterators);
                return iterInstance;
            }

            @Override
            public float getMaxScore(int upTo) throws IOException {
                // No bound is known for the scaled sub-scores, so no document is ever skipped.
                return Float.POSITIVE_INFINITY;
            }

            @Override
            public float score() throws IOException {
                // The score is the best sub-score among sub-scorers on the current doc, each
                // scaled by coord and queryNorm. It is 0 if none of them is on the current doc.
                float maxScore = 0.0f;
                for (int i = 0; i < scorers.size() && i < iterators.size(); i++) {
                    if (docID() == iterators.get(i).docID()){
                        Scorer sub = scorers.get(i);
                        if (sub != null) {
                            float coord;
                            // Example: a sub-scorer with 2 children in a query of 4 terms gets
                            // coord 0.5. A sub-scorer without children counts as one term hit.
                            if (hasChildren(sub)) {
                                coord = coord(sub.getChildren().size());
                            } else {
                                coord = coord(1);
                            }
                            float subScore = sub.score() * coord * queryNorm;
                            if (subScore > maxScore) {
                                maxScore = subScore;
                            }
                        }
                    }
                }
                return maxScore;
            }

            private boolean hasChildren(Scorer scorer) throws IOException {
                Collection<Scorable.ChildScorable> children = scorer.getChildren();
                return CollectionUtils.isNotEmpty(children);
            }

            private float coord(int numTermsHit) {
                // Float division: with an empty termsInQuery this yields Infinity rather than
                // throwing.
                return numTermsHit/(float)termsInQuery.size();
            }

            @Override
            public int docID() {
                return iterInstance.docID();
            }
        }
    }

    /** Prettyprint us. */
    @Override
    public String toString(String field) {
        return "ElasticSearchDisjunctionMaxQuery";
    }

    /** Return true iff we represent the same query as o
     * @param o another object
     * @return true iff o is an ElasticSearchDisjunctionMaxQuery with the same disjuncts
     */
    @Override
    public boolean equals(Object o) {
        if (this==o) {
            return true;
        }
        if (o instanceof ElasticSearchDisjunctionMaxQuery) {
            ElasticSearchDisjunctionMaxQuery other = (ElasticSearchDisjunctionMaxQuery)o;
            // Equality and hashCode use only the disjuncts, in order; termsInQuery is ignored.
            return Arrays.equals(this.disjuncts, other.disjuncts);
        }
        return false;
    }

    /** @return a hash code value for this object. */
    @Override
    public int hashCode() {
        int h = classHash();
        h = HASH_CODE_MULTIPLIER * h + Arrays.hashCode(disjuncts);
        return h;
    }


    /**
     * For testing purpose to access these values.
     * @return
     */
    public List<Query> getDisjunctsForTesting() {
        // The list is a fixed-size view over the internal array, so set() on it changes this
        // query's disjuncts.
        return Arrays.asList(disjuncts);
    }
}
