/*
 * Chooses how influential categories are detected from the aggregation type. SUM goes to
 * ChiSquareForSum, which also needs the row-count and sum-of-squares matrices from the
 * StatisticsMap. COUNT and every other type go to ChiSquare with default settings: not transposed
 * and no threshold. numberOfCategories and statMap are used only on the SUM path.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl.math;

import com.ibm.bi.predict.algorithms.table.ChiSquareForSum;
import com.ibm.bi.predict.algorithms.table.results.InfluentialCategory;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.dataaccess.types.AggregationType;

import java.util.List;

public class MeaningfulDifferences {

    private MeaningfulDifferences() {
    }

    public static List<InfluentialCategory> detect(
            Matrix values,
            AggregationType aggregationType,
            int numberOfCategories,
            StatisticsMap statMap) {
        return detectBasedOnAggregation(
                values,
                aggregationType,
                numberOfCategories,
                statMap);
    }

    private static List<InfluentialCategory> detectBasedOnAggregation(
            Matrix values,
            AggregationType aggregationType,
            int numberOfCategories,
            StatisticsMap statMap) {
        if (aggregationType == AggregationType.COUNT) {
            return meaningfulDifferencesForCount(values, statMap);
        } else if (aggregationType == AggregationType.SUM) {
            return meaningfulDifferencesForSum(values, numberOfCategories, statMap);
        } else {
            return meaningfulDifferencesForOther(values, aggregationType, statMap);
        }
    }

    private static List<InfluentialCategory> meaningfulDifferencesForCount(Matrix values, StatisticsMap statMap) {
        ChiSquare chiSquareTest = new ChiSquare(AggregationType.COUNT, values);
        // The returned p-value is discarded; when the test is not significant, getOutliers returns
        // an empty list.
        chiSquareTest.compute();
        return chiSquareTest.getOutliers();
    }

    private static List<InfluentialCategory> meaningfulDifferencesForSum(
            Matrix values,
            int numberOfCategories,
            StatisticsMap statMap) {
        // Optional.get() throws NoSuchElementException if a statistic is missing, so for SUM the
        // map must hold both ROW_COUNT and SUM_OF_SQUARES.
        Matrix counts = statMap.getStatistic(StatisticsMap.StatisticName.ROW_COUNT).get();
        Matrix sumOfSquares = statMap.getStatistic(StatisticsMap.StatisticName.SUM_OF_SQUARES).get();
        return new ChiSquareForSum(values, counts, sumOfSquares, numberOfCategories).compute();
    }

    private static List<InfluentialCategory> meaningfulDifferencesForOther(
            Matrix values,
            AggregationType aggregationType,
            StatisticsMap statMap) {
        ChiSquare chiSquareTest = new ChiSquare(aggregationType, values);
        chiSquareTest.compute();
        return chiSquareTest.getOutliers();
    }
}
