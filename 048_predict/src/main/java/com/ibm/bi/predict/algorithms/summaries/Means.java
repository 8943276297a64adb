/*
 * Static helpers for the plain and the weighted arithmetic mean. The array form of the weighted
 * mean wraps each array as a one-row matrix and passes both to the matrix form.
 */
package com.ibm.bi.predict.algorithms.summaries;

import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.data.matrix.MatrixVectorFactory;

public class Means {

    private Means() {
    }

    public static double mean(double[] values) {
        double mean = 0.0;
        for (int i = 0, dataLen = values.length, count = 1; i < dataLen; i++, count++) {
            // Running-mean update; for values 2, 4 the mean goes 0 → 2 → 2 + (4 − 2)/2 = 3. An
            // empty array returns 0.0.
            mean += (values[i] - mean) / count;
        }
        return mean;
    }

    public static double weightedMean(double[] values, double[] weight) {
        return weightedMean(MatrixVectorFactory.matrixFromData(new double[][]{values}), MatrixVectorFactory.matrixFromData(new double[][]{weight}));
    }

    public static double weightedMean(Matrix values, Matrix weights) {
        if (values.columnDimension() != weights.columnDimension() || values.rowDimension() != weights.rowDimension()) {
            throw new IllegalArgumentException("Input arrays must be of equal length");
        }
        double weightedTotal = weights.sumAll((int row, int column, double weight) -> weight * values.getValue(row, column));
        double totalRecordCount = weights.sum();
        // Weights summing to zero give NaN or an infinity.
        return weightedTotal / totalRecordCount;
    }
}
