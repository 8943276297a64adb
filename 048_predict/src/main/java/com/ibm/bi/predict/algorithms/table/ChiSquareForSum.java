/*
 * Tests whether per-cell sums differ across groups more than chance allows, and reports the cells
 * that stand out. compute first stores the total count, which the variance helpers depend on. It
 * then derives the mean sum per group and an estimated variance, and compares a chi-square
 * statistic over all cells against k − 1 degrees of freedom. Only when that overall test passes at
 * 0.05 is each non-zero cell given a z-score. Each such cell gets a two-sided p-value multiplied
 * by the group count, and a cell is kept when that value is still significant. The kept cells are
 * then cut to the top N by effect size.
 */
package com.ibm.bi.predict.algorithms.table;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;
import com.ibm.bi.predict.algorithms.table.results.InfluentialCategory;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.math.TopNSelector;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.math3.stat.StatUtils;

public class ChiSquareForSum {

    private Matrix values;
    private Matrix counts;
    private Matrix sumOfSquares;
    /**
     * Number of dependent categories to be checked. In other words. number of groups.
     */
    private int numOfCategories;

    /**
     * Set by compute and read by estimatedVariance, standardDeviation and overallMean, so those
     * give wrong results if called before compute.
     */
    private double totalFrequency = 0.0;

    public ChiSquareForSum(Matrix values, Matrix counts, Matrix sumOfSquares, int numberOfCategories) {
        this.values = values;
        this.counts = counts;
        this.sumOfSquares = sumOfSquares;
        this.numOfCategories = numberOfCategories;
    }

    public List<InfluentialCategory> compute() {
        totalFrequency = counts.sum();

        double meanSum = meanOfSums();
        double variance = estimatedVariance();

        // An unusable variance estimate ends the test with no categories.
        if (NumericUtils.isMissingValue(variance)) {
            return Collections.emptyList();
        }

        double pValue = calculateChiSquare(variance, meanSum);

        List<InfluentialCategory> unusualCategories = new ArrayList<>();
        if (isSignificant(pValue)) {
            MutableInt idx = new MutableInt();
            // Zero-valued cells are never examined. idx numbers the cells with a non-zero count in
            // walk order.
            values.walkNonZero((int row, int col, double val) -> {

                double value = val;
                double count = counts.getValue(row, col);

                if (NumericUtils.isZero(count)) {
                    return;
                }

                double zStat = (value - meanSum) / Math.sqrt(variance);
                // Example: z = 2.5 gives 1 − 0.9938 = 0.0062, doubled for two sides and times 4
                // groups gives 0.0497, just under 0.05. The result can exceed 1.
                double adjustedPValue = 2 * ((1 - cdfStandardNorm(Math.abs(zStat))) * numOfCategories);

                addUnusualCategory(meanSum, unusualCategories, idx, row, col, value, totalFrequency, zStat, adjustedPValue);
                idx.increment();
            });
        }

        return filter(unusualCategories);
    }

    private void addUnusualCategory(double meanSum, List<InfluentialCategory> unusualCategories, MutableInt idx, int row, int col, double value, double totalCount, double zStat, double adjustedPValue) {
        if (isSignificant(adjustedPValue)) {
            // Example: |z| = 2.5 with a total count of 100 gives 0.25.
            double effectSize = Math.abs(zStat) / Math.sqrt(totalCount);

            ThreeLevelScale direction = value < meanSum ? ThreeLevelScale.LOW : ThreeLevelScale.HIGH;
            unusualCategories.add(new InfluentialCategory(idx.toInteger(), row, col, adjustedPValue, effectSize, meanSum, direction));
        }
    }

    private double estimatedVariance() {
        double mean = overallMean();
        double stdDev = standardDeviation();

        // Variance of a group sum: N/k × (s² + mean² × (k − 1)/k). NaN or infinite results, e.g.
        // from a zero total count, are reported as NaN.
        double variance = (totalFrequency / numOfCategories) * (Math.pow(stdDev, 2) + Math.pow(mean, 2) * (numOfCategories - 1) / numOfCategories);

        if (Double.isNaN(variance) || Double.isInfinite(variance)) {
            return Double.NaN;
        }
        return variance;
    }

    private double calculateChiSquare(double variance, double meanSum) {
        double chiSquareStat = chiSquare(variance, meanSum);
        // Upper-tail probability with k − 1 degrees of freedom; a NaN statistic gives a NaN
        // p-value, which never counts as significant.
        double pValue = 1 - cdfChi(chiSquareStat, numOfCategories - 1d);

        return pValue;
    }

    private double standardDeviation() {
        double totalSumOfSquares = sumOfSquares.sum();
        if (NumericUtils.isZero(totalSumOfSquares)) {
            return 0;
        }

        // Pooled standard deviation with N − k in the denominator; an all-zero sum of squares
        // returns 0 at once.
        return Math.sqrt(totalSumOfSquares / (totalFrequency - numOfCategories));
    }

    private double chiSquare(double variance, double meanSum) {
        double sumForNonZero = values.sumNonZero((row, col, val) -> (Math.pow(val - meanSum, 2) / variance));
        // Cells with value zero are skipped by the non-zero walk. Each still adds (0 −
        // mean)²/variance, so they are counted and added in bulk.
        int countCellsWithZero = values.columnDimension() * values.rowDimension() - values.countNonZero();
        double sumForZero = countCellsWithZero * meanSum * meanSum / variance;
        return sumForZero + sumForNonZero;
    }

    private double meanOfSums() {
        return values.sum() / numOfCategories;
    }

    private double overallMean() {
        return values.sum() / totalFrequency;
    }

    private boolean isSignificant(double pValue) {
        return pValue <= 0.05;
    }

    /**
     * Filter unusual categories by their effect size.
     * The categories are sorted by descending effect size and the top N of them are kept,
     * with N selected among at most numOfCategories.
     * @param influentialCategories influential categories to be evaluated
     * @return list of categories that pass the test
     */
    private List<InfluentialCategory> filter(List<InfluentialCategory> influentialCategories) {
        List<InfluentialCategory> sortedInfluentialCategories = influentialCategories.stream()
                .sorted((c1, c2) -> Double.compare(c2.effectSize, c1.effectSize))
                .collect(Collectors.toList());

        // get the top n categories
        double[] effectSizes = sortedInfluentialCategories.stream().mapToDouble(s -> s.effectSize).toArray();
        // because effect sizes are already sorted, it only selects the top n
        int topN = TopNSelector.selectTopN(effectSizes, numOfCategories);
        // Returns a view over the sorted list, not a separate list.
        return sortedInfluentialCategories.subList(0, topN);

    }

    public double sumList(double[][] values) {
        return Arrays.stream(values).mapToDouble(StatUtils::sum).reduce(0.0, (acc, a) -> acc + a);
    }

    private double cdfChi(double chiSquareStat, double degreesOfFreedom) {
        // A NaN statistic is passed through rather than handed to the distribution function.
        return Double.isNaN(chiSquareStat) ? Double.NaN : DistributionFunctions.cdfChi(chiSquareStat, degreesOfFreedom);
    }

    private double cdfStandardNorm(double zStatistic) {
        return Double.isNaN(zStatistic) ? Double.NaN : DistributionFunctions.cdfStdNorm(zStatistic);
    }
}
