/*
 * Runs a chi-square test over a matrix of aggregated values and, when the overall result is
 * significant, picks out the cells that contribute most to it. compute() must run before
 * getOutliers(). Until it does, or when the overall p-value is above 0.05, the outlier list stays
 * empty. COUNT aggregation uses a frequency test that can take an adjustment derived from a
 * threshold; every other aggregation uses a non-frequency test. The chosen test is kept in a field
 * so the cell-level pass reuses the instance from the overall pass, and transposed input has its
 * category indices swapped back on the way out.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl.math;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;
import com.ibm.bi.predict.algorithms.table.AbstractChiSquareTestForCategTarget;
import com.ibm.bi.predict.algorithms.table.ChiSquareTest;
import com.ibm.bi.predict.algorithms.table.FrequencyChiSquareTest;
import com.ibm.bi.predict.algorithms.table.NonFrequencyChiSquareTest;
import com.ibm.bi.predict.algorithms.table.results.ChiSquareTestResult;
import com.ibm.bi.predict.algorithms.table.results.InfluentialCategory;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.math.TopNSelector;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ChiSquare {
    private static final Logger log = PredictLoggerFactory.getLogger(ChiSquare.class);
    private AggregationType aggregation;
    private Matrix data;
    private ChiSquareTest chiSquareTest;
    /**
     * Starts empty and is replaced only by determineInfluentialCategories, so getOutliers returns
     * an empty list rather than null before compute or after a non-significant result.
     */
    private List<InfluentialCategory> outliers = Collections.emptyList();

    private final boolean isTransposed;

    /**
     * Stays at its default 0.0 unless a positive threshold is given, and is passed only to the
     * frequency test.
     */
    private double adjustedChiSquare;

    public ChiSquare(AggregationType aggregation, Matrix data) {
        this(aggregation, data, false);
    }

    public ChiSquare(AggregationType aggregation, Matrix data, boolean isTransposed) {
        this(aggregation, data, isTransposed, 0.0);
    }

    public ChiSquare(AggregationType aggregation, Matrix data, boolean isTransposed, double threshold) {
        this.aggregation = aggregation;
        this.data = data;
        this.isTransposed = isTransposed;
        // A threshold of zero or less skips the adjustment entirely, which leaves
        // adjustedChiSquare at 0.0.
        if (threshold > 0) {
            this.adjustedChiSquare = AbstractChiSquareTestForCategTarget.getAdjustValue(data, threshold);
        }
    }

    public double compute() {
        log.perfStart();
        double overallPValue = computeChiSquare();
        // Cell-level detection runs only at the 0.05 significance level. For example, an overall
        // p-value of 0.06 returns without touching outliers.
        if (overallPValue <= 0.05) {
            determineInfluentialCategories();
        }
        log.perfStop();
        return overallPValue;
    }

    public List<InfluentialCategory> getOutliers() {
        // Swaps the two parts of categoryIndex so callers see indices in untransposed order; for
        // example, (2, 5) becomes (5, 2). The other fields carry over unchanged, and each call
        // builds a new list.
        if (isTransposed) {
            return outliers.stream()
                    .map(o -> new InfluentialCategory(
                            o.cellIndex,
                            o.categoryIndex._2,
                            o.categoryIndex._1,
                            o.pValue,
                            o.effectSize,
                            o.expected,
                            o.direction))
                    .collect(Collectors.toList());
        } else {
            return outliers;
        }
    }


    private double computeChiSquare() {
        // Stored in a field so determineInfluentialCategories can ask the same test for per-cell
        // statistics.
        this.chiSquareTest = getChiSquareTest();

        log.perfLog("Starting computation of chi-square");

        double overallPValue = chiSquareTest.computeOverallChiSquare().pValue;

        log.perfLog("Completed computation of chi-square");

        return overallPValue;
    }

    private void determineInfluentialCategories() {
        // Keeps cells with a p-value of at most 0.05, sorted by descending effect size, so the
        // first topN entries are the strongest.
        List<ChiSquareTestResult> significantPoints =
                chiSquareTest.computeChiSquareStatisticsForCells().stream()
                        .filter(c -> c.pValue <= 0.05)
                        .sorted((c1, c2) -> Double.compare(c2.effectSize, c1.effectSize))
                        .collect(Collectors.toList());

        double[] effectSizes = significantPoints.stream().mapToDouble(s -> s.effectSize).toArray();

        // The count returned here is used as the loop bound over significantPoints, so it decides
        // how many of the sorted cells become outliers.
        int topN = TopNSelector.selectTopN(effectSizes, totalDataPointCount());

        log.perfLog("Completed influential cell detection");

        List<InfluentialCategory> influentialCategories = new ArrayList<>();
        for (int i = 0; i < topN; i++) {
            // The loop position i becomes the cellIndex, so cellIndex 0 marks the cell with the
            // largest effect size.
            influentialCategories.add(resultToInfluentialCategory(significantPoints.get(i), i));
        }

        this.outliers = influentialCategories;
    }

    private InfluentialCategory resultToInfluentialCategory(ChiSquareTestResult result, int index) {
        double observedValue = data.getValue(result.responseFieldIndex, result.explanatoryFieldIndex);
        // Only a strictly greater observed value yields HIGH, so an observed value equal to the
        // expected count is classed LOW.
        ThreeLevelScale direction = observedValue > result.expectedCount ? ThreeLevelScale.HIGH : ThreeLevelScale.LOW;
        return new InfluentialCategory(
                index,
                result.responseFieldIndex,
                result.explanatoryFieldIndex,
                result.pValue,
                result.effectSize,
                result.expectedCount,
                direction
        );
    }

    private ChiSquareTest getChiSquareTest() {
        if (isCountAggregation()) {
            return new FrequencyChiSquareTest(data, this.adjustedChiSquare);
        } else {
            return new NonFrequencyChiSquareTest(data);
        }
    }

    private int totalDataPointCount() {
        // For example, 3 rows by 4 columns gives 12 data points.
        return data.rowDimension() * data.columnDimension();
    }

    private boolean isCountAggregation() {
        return aggregation == AggregationType.COUNT;
    }

}
