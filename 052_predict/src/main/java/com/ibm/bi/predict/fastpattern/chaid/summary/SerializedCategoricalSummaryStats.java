/*
 * Holds categorical-target node statistics computed elsewhere: a category frequency array, a mode
 * exposed as the expected value, and a row count handed to the base class. std, impurity and merge
 * throw UnsupportedOperationException.
 */
package com.ibm.bi.predict.fastpattern.chaid.summary;

import com.ibm.bi.predict.algorithms.tree.summary.SummaryStats;

public class SerializedCategoricalSummaryStats extends SummaryStats {

    private final int[] frequencies;
    private final double expectedValue;

    public SerializedCategoricalSummaryStats(int[] frequencies, double mode, int rowCount) {
        super(rowCount);
        // The array is stored and returned without copying, so changes made by the caller show
        // through.
        this.frequencies = frequencies;
        this.expectedValue = mode;
    }

    public int[] categoryFrequencies() {
        return frequencies;
    }

    public double std() {
        throw new UnsupportedOperationException("Cannot compute standard deviation for categorical node");
    }

    public double expectedValue() {
        return expectedValue;
    }

    protected double impurity() {
        throw new UnsupportedOperationException("Cannot compute impurity on a serialized node");
    }

    @Override
    public SummaryStats merge(SummaryStats o) {
        throw new UnsupportedOperationException("Cannot merge serialized statistics");
    }
}
