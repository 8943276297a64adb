package com.ibm.bi.predict.algorithms.table;

import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.math.NumericUtils;

import java.util.Arrays;

public class TableStatistics {
	
	private TableStatistics() {}
	
	/**
	 * Computes the tau statistic for the table
	 * @param table
	 * @return The tau statistic, or NaN if the denominator is zero
	 */
	public static double tau(final Matrix table) {
		double N = table.sum();
		// Cells holding zero are skipped. With non-negative counts, every column reached here
		// therefore has a non-zero total.
		double A = table.sumNonZero((i, k, Nik) -> Nik * Nik / table.columnTotal(k));
				
		// B is the sum of squared row totals.
		double B = Arrays.stream(table.rowTotals()).map(x -> x * x).sum();
		double denominator = N * N - B;
		// The denominator is zero when the table is empty or all records fall in one row.
		if (NumericUtils.isZero(denominator)) {
			return Double.NaN;
		}
		// For [[10,0],[0,10]]: N = 20, A = 20, B = 200, so tau = (400 - 200) / (400 - 200) = 1.
		return (N * A - B) / denominator;
	}
}
