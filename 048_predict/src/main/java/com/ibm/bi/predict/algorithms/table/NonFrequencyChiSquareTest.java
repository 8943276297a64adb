package com.ibm.bi.predict.algorithms.table;

import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.data.matrix.Matrix.EntryFunction;

/**
 * Chi-square style test on arbitrary values, measured as distances from the average cell value.
 */
public class NonFrequencyChiSquareTest extends ChiSquareTest {
	
    /**
     * These initializers run after super(values) has set data. averageValue must come before
     * averageDistance, which reads it.
     */
    private double averageValue = averageValue();
    private double averageDistance = averageDistance(averageValue);
    /**
     * This field is initialized to 0 first and then overwritten by initialize() in the constructor
     * body.
     */
    private double totalDistance = 0;
    
	
	public NonFrequencyChiSquareTest(Matrix values) {
		super(values);
		initialize();
	}

	private void initialize() {
		setTotalDistance();
	}

	private void setTotalDistance() {
		// Cells holding zero are skipped, so they add nothing to the total distance.
		double sumForNonZero = data.sumNonZero((r, c, val) -> Math.abs(val - averageValue));
		totalDistance = sumForNonZero;
	}
	private EntryFunction chiSquareComputation = (row, col, val) -> {
		double distance = Math.abs(val - averageValue);
		// If every non-zero cell equals the average, averageDistance is 0 and the result is NaN or
		// infinite.
		return Math.pow(distance, 2) / averageDistance;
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
	protected EntryFunction getEffectSizeCellComputation() {
		// The effect size divides by the total distance, not by the table sum.
		return (row, col, cellChiSquareStat) -> Math.sqrt(cellChiSquareStat / totalDistance); 
	}

	@Override
	protected EntryFunction getExpectedValueComputation() {
		// Every cell has the same expected value: the mean over all cells.
		return (row, col, val) -> averageValue;
	}
	
	/**
	 * Gets the average value for the matrix
	 * @return The average value for the matrix
	 */
	private double averageValue() {
		// A 2x3 table summing to 60 gives an average of 10.
		return this.data.sum() / getNumberOfCategories();
	}
	
	/**
	 * Helper method for getting the number of columns/rows for different sized matrices
	 * @return
	 */
	private int getNumberOfCategories() {
		if (data.is2DMatrix()) {
			return data.rowDimension() * data.columnDimension();
		} else if(!data.isOneByOneMatrix()) {
			// Within-column or within-row table (transpose for within-column)
			return data.rowDimension() > 1 ? data.rowDimension() : data.columnDimension();
		}
		else {
			// Matrix of 1x1
			return 1;
		}
	}
	
	
	/**
	 * Sums the distances of the non-zero values from the average value and
     * divides the sum by the number of categories
	 * @param averageValue The average value for the matrix
	 * @return Distance value
	 */
	private double averageDistance(double averageValue) {
		double summedDistance = data.sumNonZero((r, c, val) -> Math.abs(val - averageValue));
		// The distances of non-zero cells are divided by all categories, zero cells included. In a
		// 2x2 table with values 4, 4, 0, 8 the average is 4, the summed distance is 0 + 0 + 4 = 4,
		// and the result is 4/4 = 1.
		return summedDistance / getNumberOfCategories();
	}
}
