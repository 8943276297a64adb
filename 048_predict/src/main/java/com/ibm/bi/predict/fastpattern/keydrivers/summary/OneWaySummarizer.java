/*
 * Builds summary statistics for one predictor against the data frame's target. It creates an
 * accumulator through the injected factory, feeds it every row, computes its statistics and wraps
 * the result. Both static factories match the factory interface and can be passed as method
 * references: one builds an ANOVA adapter and the other a one-way chi-square test. Calls must run
 * in this order: update for all rows, then computeStatistics, then SummaryStats.construct, which
 * reads the accumulator's results.
 */
package com.ibm.bi.predict.fastpattern.keydrivers.summary;

import com.ibm.bi.predict.algorithms.table.OnewayChiSquareTestForCategTarget;
import com.ibm.bi.predict.data.DataFrame;
import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;

/**
 * This class acts as a central object for generating {@link SummaryStats} for a single predictor
 * against a target.  This class can store an injected algorithm to use to calculate those
 * statistics.
 * 
 */
public class OneWaySummarizer {

    private final AccumulatorFunction accumulator;
    
    public OneWaySummarizer(AccumulatorFunction accumulator) {
        super();
        this.accumulator = accumulator;
    }
    
    public static AccumStats4InteractTests makeAnovaAccumulator(
            int targetIndex, int predictorIndex, int predictorCategories, int unusedCategories, 
            int nRecords, double threshold, int minCategoryFrequency) {
        // The adapter's per-category arrays are sized by predictorCategories, so predictor codes
        // must lie between 0 and predictorCategories - 1; rows outside that range are rejected
        // when update validates.
        AccumStats4InteractTests accumStats = new OneWayAnovaAdapter(predictorCategories,
                targetIndex, predictorIndex);

        return accumStats;
    }

    public static AccumStats4InteractTests makeChiSquareTestAccumulator(
            int targetIndex, int predictorIndex, int predictorCategories, int targetCategories,
            int nRecords, double threshold, int minCategoryFrequency) {

        // The target category count comes first, then predictor categories, then the target and
        // predictor columns, an order that differs from this method's own parameters.
        return new OnewayChiSquareTestForCategTarget(targetCategories, predictorCategories, targetIndex, predictorIndex, 
                nRecords, -1, threshold, minCategoryFrequency);
    }

    public SummaryStats getSummaryStats(int predictorIndex, int predictorCategories, DataFrame df,
            double threshold, int minCategoryFrequency) {
        int targetIndex = df.getTargetIndex();
        // The slot named unusedCategories is given the target's category count, which the
        // chi-square factory takes as targetCategories.
        AccumStats4InteractTests a = accumulator.makerFunction(
                targetIndex, predictorIndex, predictorCategories, df.getFieldCategories(targetIndex),
                df.getNumRows(), threshold, minCategoryFrequency);
        accumulateRows(a, df);
        // Must run after all updates: for the ANOVA adapter it sets the result that getPValue and
        // getFitMeasure read, and construct would fail on a null result without it.
        a.computeStatistics();
        // Returns null when the target is not numerical and the accumulator is not a chi-square
        // test accumulator.
        return SummaryStats.construct(a, df);
    }

    private void accumulateRows(AccumStats4InteractTests accumStats, DataFrame df) {
        for (double[] values : df) {
            // With validate set to true, the accumulator can skip rows with missing or
            // out-of-range values instead of failing; the returned acceptance flag is not counted
            // here.
            accumStats.update(values, true);
        }
    }

    @FunctionalInterface
    public interface AccumulatorFunction {

        AccumStats4InteractTests makerFunction(int targetIndex, int predictorIndex,
                int predictorCategories, int unusedCategories, int nRecords, double threshold,
                int minCategoryFrequency);
    }
}
