/*
 * Holds continuous-target node statistics computed elsewhere: mean, standard deviation and a row
 * count handed to the base class. Only these values can be read; asking for category frequencies
 * or impurity throws UnsupportedOperationException.
 */
package com.ibm.bi.predict.fastpattern.chaid.summary;

import com.ibm.bi.predict.algorithms.tree.summary.SummaryStats;

public class SerializedContinuousSummaryStats extends SummaryStats {

    private final double mean;
    private final double std;

    public SerializedContinuousSummaryStats(double expectedValue, double std, int rowCount) {
        super(rowCount);
        // The constructor's expected value becomes the mean returned by expectedValue().
        this.mean = expectedValue;
        this.std = std;
    }

    public int[] categoryFrequencies() {
        throw new UnsupportedOperationException("Cannot return category counts for a continuous target");
    }

    public double std() {
        return std;
    }

    public double expectedValue() {
        return mean;
    }


    protected double impurity() {
        throw new UnsupportedOperationException("Cannot compute impurity on a serialized node");
    }

    @Override
    public SummaryStats merge(SummaryStats o) {
        return null;
    }
}
