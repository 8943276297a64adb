/*
 * Builds summary statistics for a pair of predictors against the data frame's target, in the same
 * sequence as the one-predictor case. It makes an accumulator through the injected factory, feeds
 * it each row with validation on, computes its statistics, then wraps them by target type. Both
 * static factories take the same parameters as makerFunction, so they can be passed as method
 * references. One builds a two-factor interaction accumulator for a numeric target, the other a
 * two-way chi-square test for a categorical one.
 */
package com.ibm.bi.predict.fastpattern.keydrivers.summary;

import com.ibm.bi.predict.algorithms.table.TwowayChiSquareTestForCategTarget;
import com.ibm.bi.predict.data.DataFrame;
import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;
import com.qualara.ac.acmath.accumstats.InteractTwoFactorsForContTarget;

/**
 * This class acts as a central object for generating {@link SummaryStats} for a predictor interaction (pair of predictors)
 * against a target.  This class can store an injected algorithm to use to calculate those
 * statistics.
 * 
 */
public class TwoWaySummarizer {

    private final AccumulatorFunction accumulator;
    
    public TwoWaySummarizer(AccumulatorFunction accumulator) {
        super();
        this.accumulator = accumulator;
    }
    
    public static AccumStats4InteractTests makeAnovaAccumulator(
            final int targetIndex, final int predictor1Index, final int predictor2Index, int predictor1Categories, int predictor2Categories, 
            int unusedCategories, final int nRecords, double threshold, int minCategoryFrequency) {
        // Arguments go as both category counts, both predictor columns, the target column, then
        // fixed values; this differs from the target-first order of the method's own parameters.
        return new InteractTwoFactorsForContTarget(predictor1Categories, predictor2Categories, 
                predictor1Index, predictor2Index, targetIndex, -Double.MAX_VALUE, Double.MAX_VALUE, -1, false);
    }

    public static AccumStats4InteractTests makeChiSquareTestAccumulator(
            final int targetIndex, final int predictor1Index, final int predictor2Index,
            final int predictor1Categories, final int predictor2Categories, final int targetCategories,
            final int nRecords, double threshold, int minCategoryFrequency) {

        // Here the target category count leads, then the two predictor counts, then the target and
        // predictor columns, nRecords, a fixed -1, the threshold and the minimum category
        // frequency.
        return new TwowayChiSquareTestForCategTarget(targetCategories, predictor1Categories, 
                predictor2Categories, targetIndex, predictor1Index, predictor2Index, nRecords, -1, threshold, minCategoryFrequency);
    }

    public SummaryStats getSummaryStats(
            int predictor1Index, int predictor2Index,
            int predictor1Categories, int predictor2Categories,
            DataFrame df, double threshold, int minCategoryFrequency) {
        int targetIndex = df.getTargetIndex();
        // df.getFieldCategories(targetIndex) fills the target-categories slot, which the ANOVA
        // factory takes as unusedCategories.
        AccumStats4InteractTests accumStats = accumulator.makerFunction(
                targetIndex, predictor1Index, predictor2Index, 
                predictor1Categories, predictor2Categories, df.getFieldCategories(targetIndex),
                df.getNumRows(), threshold, minCategoryFrequency);
        accumulateRows(accumStats, df);
        // Must follow all updates, because construct reads the p-value and fit from the
        // accumulator; the returned value is discarded.
        accumStats.computeStatistics();
        // Yields null when the target is not numerical and the accumulator is not a chi-square
        // test accumulator.
        return SummaryStats.construct(accumStats, df);
    }

    private void accumulateRows(AccumStats4InteractTests accumStats, DataFrame df) {
        for (double[] values : df) {
            // Rows are passed in one at a time with validation on, so the accumulator decides
            // which rows count.
            accumStats.update(values, true);
        }
    }

    @FunctionalInterface
    public interface AccumulatorFunction {

        /**
         * The parameter order matches both static factories exactly, which lets them be used as
         * method references.
         */
        AccumStats4InteractTests makerFunction(
                int targetIndex, int predictor1Index, int predictor2Index,
                int predictor1Categories, int predictor2Categories, int targetCategories,
                int nRecords, double threshold, int minCategoryFrequency);
    }
}
