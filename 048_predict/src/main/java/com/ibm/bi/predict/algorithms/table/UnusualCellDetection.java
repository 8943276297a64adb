package com.ibm.bi.predict.algorithms.table;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;
import com.ibm.bi.predict.algorithms.summaries.Means;
import com.ibm.bi.predict.algorithms.table.results.InfluentialCategory;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.math.TopNSelector;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Unusual cell detection logic.
 * 
 */
public class UnusualCellDetection {
    private static final Logger log = PredictLoggerFactory.getLogger(UnusualCellDetection.class);

    private static final double SIGNIFICANCE_LEVEL = 0.05;

    private final Matrix values;
    private final Matrix counts;
    private final Matrix sumOfSquares;

    private final long totalRecordCount;
    private final int numberOfCategories;

    /**
     * Create new instance.
     *
     * @param values Field level sample values.
     * @param counts Field level count values.
     * @param sumOfSquares Field level residuals squared values.
     * @param totalRecordCount Total record count. All category counts across all fields should sum to this count.
     * @param numberOfCategories Total number of categories for all fields.
     */
    public UnusualCellDetection(Matrix values, Matrix counts, Matrix sumOfSquares, long totalRecordCount,
            int numberOfCategories) {
        this.values = values;
        this.counts = counts;
        this.sumOfSquares = sumOfSquares;
        this.totalRecordCount = totalRecordCount;
        this.numberOfCategories = numberOfCategories;
    }

    /**
     * Compute top-N unusual cells ordered by descending effect size.
     *
     * @return List of influential category results.
     */
    public List<InfluentialCategory> compute() {
        log.debug("Computing unusual cells - rows={} cols={}", values.rowDimension(), values.columnDimension());
        log.perfStart();
        List<InfluentialCategory> significantCells = getSignificantCells();
        // The comparator puts c2 before c1, so larger effect sizes come first. selectTopN relies
        // on this descending order.
        Collections.sort(significantCells, (c1, c2) -> Double.compare(c2.effectSize, c1.effectSize));
        log.perfLog("Finished sorting unusual cells");

        double[] effectSizes = significantCells.stream().mapToDouble(c -> c.effectSize).toArray();
        int topN = TopNSelector.selectTopN(effectSizes, totalDataPointCount());
        log.perfLog("Finished finding top-N based on effect size - topN={}", topN);
        log.perfStop();
        // subList is a view backed by significantCells, not a separate copy.
        return significantCells.subList(0, topN);
    }

    private List<InfluentialCategory> getSignificantCells() {
        List<InfluentialCategory> influentialCells = new ArrayList<>();
        double fullModelMeanSquaredError = fullModelMeanSquaredError();
        log.perfLog("Computed full model MSE");
        // Zero residual error or non-positive degrees of freedom gives NaN. In that case no cell
        // is tested and the result is empty.
        if (NumericUtils.isMissingValue(fullModelMeanSquaredError)) {
            return influentialCells;
        }

        double overallMean = overallMean();

        // MutableInt lets the lambda advance the counter. It advances for every cell walked,
        // including skipped empty ones, so cellIndex stays equal to the walk position.
        MutableInt cellIndex = new MutableInt();

        values.walkAll((row, col, value) -> {
            updateInfluentialCells(influentialCells, fullModelMeanSquaredError, overallMean, cellIndex.intValue(), row, col, value);

            cellIndex.increment();
        });
        log.perfLog("Finished finding unusual cells - size={}", influentialCells.size());

        return influentialCells;
    }

    private void updateInfluentialCells(List<InfluentialCategory> influentialCells, double fullModelMeanSquaredError,
                                       double overallMean, int cellIndex, int row, int col, double value) {
        double categoryCount = counts.getValue(row, col);
        double categoryMean = value;
        // Empty cells are skipped before any division by the count.
        if (categoryCount <= 0) {
            return;
        }

        double stdError = calculateStandardError(fullModelMeanSquaredError, categoryCount);
        double tStatistic = calculateTStatistic(stdError, overallMean, categoryMean);

        double pValue = pValue(tStatistic);
        if (isSignificant(pValue)) {
            double effectSize = effectSize(tStatistic, categoryCount);
            ThreeLevelScale direction = (tStatistic > 0) ? ThreeLevelScale.HIGH : ThreeLevelScale.LOW;
            influentialCells.add(new InfluentialCategory(cellIndex, row, col, pValue, effectSize, categoryMean, direction));
        }
    }

    /**
     * Calculate Mean Squared Error assuming full model. In this case it is the
     * sum of squared errors against the group mean and the degrees of freedom.
     *
     * @return The full model mean squared error (MSE).
     */
    private double fullModelMeanSquaredError() {
        double fullModelError = fullModelError();
        double df = fullModelDegreesOfFreedom();

        // The 1e-12 tolerance treats near-zero error as zero. Otherwise stdError would be about 0
        // and t would blow up.
        if (NumericUtils.equals(fullModelError, 0.0, 1e-12) || df <= 0) {
            return Double.NaN;
        }

        return fullModelError / df;
    }

    /**
     * Compute the full model error which is the sum of the squared errors against
     * the mean.
     *
     * @return The full model error.
     */
    private double fullModelError() {
        return sumOfSquares.sum();
    }

    /**
     * Compute the degrees of freedom for the full model equal to the record count
     * minus the number of categories.
     */
    private double fullModelDegreesOfFreedom() {
        // Example: 100 records and 5 categories give 95 degrees of freedom.
        return totalRecordCount - numberOfCategories;
    }

    /**
     * Standard error of the sample mean: square root of MSE / sample size.
     */
    private static double calculateStandardError(double fullModelMeanSquaredError, double count) {
        // Example: MSE 4 and count 16 give 0.5.
        return Math.sqrt(fullModelMeanSquaredError / count);
    }

    /**
     * Calculate t-statistic.
     */
    private static double calculateTStatistic(double standardError, double overallMean, double categoryMean) {
        return (categoryMean - overallMean) / standardError;
    }

    /**
     * Calculate corresponding p-value.
     */
    private double pValue(double tStatistic) {
        // Using Bonferroni correction for multiple comparisons
        return 2 * ((1 - cdfT(Math.abs(tStatistic), fullModelDegreesOfFreedom())) * numberOfCategories);
    }

    /**
     * The p-value is already Bonferroni-scaled by numberOfCategories and can exceed 1. Example: a
     * one-tailed tail of 0.001 with 10 categories gives 2 * 0.001 * 10 = 0.02, which passes.
     */
    private static boolean isSignificant(double pValue) {
        return pValue <= SIGNIFICANCE_LEVEL;
    }

    /**
     * Compute effect size. This is the absolute value of T-statistic divided by the sqrt of the category count.
     */
    private static double effectSize(double tStatistic, double count) {
        // Example: t = 4 with count 16 gives 1.0.
        return Math.abs(tStatistic) / Math.sqrt(count);
    }

    /**
     * The overall mean weights each cell mean by its count, so empty cells add nothing.
     */
    private double overallMean() {
        return Means.weightedMean(values, counts);
    }

    /**
     * Compute CDF for T-distribution. Handle NaN case.
     *
     * @param tStatistic A tStatistic value.
     * @param df Degrees of freedom.
     * @return The CDF at the given t.
     */
    private static double cdfT(double tStatistic, double df) {
        // A NaN t gives CDF 0, so the two-sided p-value is 2 * numberOfCategories. That is never
        // significant when there is at least one category.
        return Double.isNaN(tStatistic) ? 0 : DistributionFunctions.cdfT(tStatistic, df);
    }

    private int totalDataPointCount() {
        // Counts every cell, including empty and non-significant ones.
        return values.rowDimension() * values.columnDimension();
    }
}
