/*
 * Scores a frequency table for the chi-square base class: one function gives each cell (observed -
 * expected)^2 / (expected + adjustValue) for both the overall sum and per-cell statistics, and
 * expected counts come from getExpected.
 */
package com.ibm.bi.predict.algorithms.table;

import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.data.matrix.Matrix.EntryFunction;
import com.ibm.bi.predict.math.NumericUtils;

public class FrequencyChiSquareTest extends ChiSquareTest {
	
	private double adjustValue = 0.0;
	
	public FrequencyChiSquareTest(Matrix frequencies) {
		this(frequencies, 0.0);
	}

	public FrequencyChiSquareTest(Matrix frequencies, double adjustValue) {
		super(frequencies);
		// Zero or negative adjustments are ignored, so the denominator stays the plain expected
		// count.
		if (adjustValue > 0.0) this.adjustValue = adjustValue;
	}
	
	private EntryFunction chiSquareComputation = (row, col, val) -> {
		double expected = getExpected(row, col);
		// A cell with zero expected count contributes 0 rather than dividing by zero.
		if(NumericUtils.equals(expected, 0.0)) {
			return 0.0;
		}
		else {
			return Math.pow(val - expected, 2) / (expected + adjustValue);
		}
	};

	@Override
	protected EntryFunction getChiSquareComputation() {
		return chiSquareComputation;
	}

	@Override
	protected EntryFunction getChiSquareCellComputation() {
		return chiSquareComputation;
	}

	@Override
	protected EntryFunction getExpectedValueComputation() {
		return (row, col, value) -> getExpected(row, col);
	}

	@Override
	protected EntryFunction getEffectSizeCellComputation() {
		return (row, col, cellChiSquareStat) -> Math.sqrt(cellChiSquareStat / data.sum());
	}
	
	/**
	 * Calculate expected value
	 * @param row
	 * @param column
	 * @return
	 */
	private double getExpected(int row, int column) {
		if(data.is2DMatrix()) {
			// For example, row total 30, column total 20 and sum 100 give an expected count of 6.
			return data.rowTotal(row) * data.columnTotal(column) / data.sum();
		}
		else if(!data.isOneByOneMatrix()) {
			// A single row or column spreads the total evenly over its cells.
			return data.rowDimension() > 1 ? data.sum() / data.rowDimension() : data.sum() / data.columnDimension();
		}
		else {
			return data.sum();
		}
	}
}
