/*
 * Measures how well the most frequent row of each column predicts the row. Accuracy is the sum of
 * column maxima over the table total. The adjusted count R² compares this with always guessing the
 * largest row. For columns (8, 2) and (3, 7), the column maxima sum to 15 from a total of 20, so
 * accuracy is 0.75. The largest row total is 11, so the adjusted value is (15 − 11)/(20 − 11) ≈
 * 0.444. Rows and columns can be left out by a minimum total before the figures are fixed in the
 * constructor.
 */
package com.ibm.bi.predict.algorithms.table;

import com.ibm.bi.predict.data.matrix.Matrix;

import java.util.Arrays;

import org.apache.commons.lang.mutable.MutableDouble;

/**
 * Calculate an adjusted count R2 based on the series of categorical factors
 */
public class AdjustedCountR2 {

    private final Matrix crosstab;

    /**
     * Flags marking which rows and columns enter the statistics; all start as included.
     */
    private final boolean[] includedRows;
    private final boolean[] includedColumns;

    private double maxOfRowTotals;
    private double sumOfColumnMaxes;
    private double totalRowCount;

    public AdjustedCountR2(Matrix crosstab) {
        this(crosstab, 0);
    }

    public AdjustedCountR2(Matrix crosstab, int minTotal) {
        this.crosstab = crosstab;
        includedRows = new boolean[crosstab.rowDimension()];
        Arrays.fill(includedRows, true);

        includedColumns = new boolean[crosstab.columnDimension()];
        Arrays.fill(includedColumns, true);

        // A minTotal of zero or below keeps every row and column.
        if (minTotal > 0) {
            filterRowsAndColumns(minTotal);
        }

        computeStatistics();
    }

    private void filterRowsAndColumns(int minTotal) {
        // Totals come from the full table, so dropping a row does not lower any column total used
        // for the column test.
        double[] rowTotals = crosstab.rowTotals();
        for (int i = 0; i < rowTotals.length; i++) {
            if (rowTotals[i] < minTotal) {
                includedRows[i] = false;
            }
        }

        double[] colTotals = crosstab.columnTotals();
        for (int i = 0; i < colTotals.length; i++) {
            if (colTotals[i] < minTotal) {
                includedColumns[i] = false;
            }
        }
    }

    public double getAdjustedCountR2() {
        // When all counted records fall in one row, the denominator is zero and the result is NaN
        // or an infinity.
        return (sumOfColumnMaxes - maxOfRowTotals) / (totalRowCount - maxOfRowTotals);
    }

    public double getAccuracy() {
        return sumOfColumnMaxes / totalRowCount;
    }

    private void computeStatistics() {
        MutableDouble totalRecordCount = new MutableDouble(0.0);
        double[] rowTotals = new double[crosstab.rowDimension()];
        double[] columnMaxes = new double[crosstab.columnDimension()];
        // Only non-zero cells are visited. Zero cells cannot raise a total or a maximum, since
        // maxima start at 0.
        crosstab.walkNonZero((r, c, v) -> {
            if (includedRows[r] && includedColumns[c]) {
                totalRecordCount.add(v);
                rowTotals[r] += v;
                columnMaxes[c] = Math.max(columnMaxes[c], v);
            }
        });

        // Throws if the table has no rows, because the optional max is then empty.
        maxOfRowTotals = Arrays.stream(rowTotals).max().getAsDouble();
        sumOfColumnMaxes = Arrays.stream(columnMaxes).sum();
        totalRowCount = totalRecordCount.doubleValue();
    }
}
