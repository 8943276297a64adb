package com.ibm.bi.predict.data.matrix;

import com.ibm.bi.predict.math.NumberFormatter;
import com.ibm.bi.predict.math.NumericUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * A matrix implementation that wraps a {@link DataVector matrix vector}. The
 * matrix is represented as a vector in row-major order.
 *
 */
class DataMatrix implements Matrix {

	/**
	 * Throws an exception if the dimensions of a matrix are invalid. Matrix
	 * dimensions are valid if the number of elements does not exceed
	 * {@link Integer#MAX_VALUE}.
	 *
	 */
	static void checkValid(double rowCount, int columnCount) {
		// rowCount is a double, so the product is computed in floating point and cannot wrap
		// around. For example, 50000 x 50000 gives 2.5e9 and is rejected instead of overflowing to
		// a negative int.
		if (rowCount * columnCount > Integer.MAX_VALUE)
			throw new IllegalArgumentException(
					"Matrix is too large -- number of cells must be less than 2147483647");
	}

	/**
	 * Indicates whether a raw, unwrapped 2D, double-precision floating-point
	 * array should be treated as sparse or not.
	 *
	 * @see Matrix#isSparse()
	 */
	static boolean isSparse(double[][] data) {
		// Input with no rows, or with an empty first row, is reported as dense. Only the first
		// row's length is used for the cell count.
		if (data.length == 0 || data[0].length == 0) {
			return false;
		}

		// The non-zero budget is 10% of the cells, truncated. For a 3 x 4 array that is 12 * 0.1 =
		// 1, so one non-zero value keeps it sparse and a second makes it dense.
		int limit = (int) (data.length * data[0].length * DataVector.USE_SPARSE_WHEN_LESS_NON_ZEROES);
		for (double[] d : data) {
			for (double v : d) {
				// The scan stops as soon as the budget is used up, so clearly dense data is not
				// read in full.
				if (!NumericUtils.isZero(v) && --limit < 0) {
					return false;
				}
			}
		}
		return true;
	}

	/** The number of rows in this matrix. */
	private final int rowDimension;
	/** The number of columns in this matrix. */
	private final int columnDimension;
	/** The data that backs this matrix. */
	private final DataVector data;
	/**
	 * The cached sums of all the rows in this matrix. The cached data is
	 * manually invalidated when the matrix is modified by setting the value to
	 * null.
	 */
	private double[] rowTotals = null;
	/**
	 * The cached sums of all the columns in this matrix. The cached data is
	 * manually invalidated when the matrix is modified by setting the value to
	 * null.
	 */
	private double[] columnTotals = null;

	DataMatrix(int rowDimension, int columnCount, DataVector data) {
		this.rowDimension = rowDimension;
		columnDimension = columnCount;
		this.data = data;
	}

	@Override
	public void add(Matrix m) {
		// Every cell of m is visited, zeros included, and mapped by its own (r, c). keyOf
		// therefore throws if m has more rows or columns than this matrix. A smaller m is added
		// into the top-left corner.
		m.walkAll((r, c, v) -> data.increment(keyOf(r, c), v));
		clearCachedStats();
	}

	@Override
	public int columnDimension() {
		return columnDimension;
	}

	@Override
	public double columnTotal(int col) {
		return columnTotals()[col];
	}

	@Override
	public double[] columnTotals() {
		// The totals are computed lazily and the cached array itself is returned. Writing into it
		// changes later columnTotal results until the next mutation clears the cache.
		if (columnTotals == null) {
			columnTotals = new double[columnDimension()];
			// Zero cells cannot change a sum, so only non-zero cells are walked.
			walkNonZero((r, c, v) -> columnTotals[c] += v);
		}
		return columnTotals;
	}

	@Override
	public DataMatrix copy() {
		return new DataMatrix(rowDimension, columnDimension, data.copy());
	}

	@Override
	public int countNonZero() {
		return data.countNonZero();
	}

	@Override
	public double[][] getData() {
		double[][] d = new double[rowDimension()][columnDimension()];
		// The new array starts zero-filled, so only non-zero cells need to be written.
		walkNonZero((r, c, v) -> d[r][c] = v);
		return d;
	}

	@Override
	public double[] getDataAsVector() {
		// A dense backing returns its internal array. A sparse backing builds a new array on each
		// call.
		return data.getDataVector();
	}

	@Override
	public double getValue(int r, int c) {
		return data.getValue(keyOf(r, c));
	}

	@Override
	public void increment(int row, int column) {
		increment(row, column, 1.0);
	}

	@Override
	public void increment(int row, int column, double value) {
		data.increment(keyOf(row, column), value);
		clearCachedStats();
	}

	@Override
	public boolean isSparse() {
		return data.isSparse();
	}

	@Override
	public void modifyNonZero(EntryFunction function) {
		data.walkNonZero((index, v) -> {
			// The index is decoded in row-major order. For example, index 7 with 3 columns is row
			// 2, column 1.
			int r = index / columnDimension;
			int c = index % columnDimension;
			double value = data.getValue(index);
			data.setValue(index, function.apply(r, c, value));
		});
		clearCachedStats();
	}

	@Override
	public int rowDimension() {
		return rowDimension;
	}

	@Override
	public double rowTotal(int row) {
		return rowTotals()[row];
	}

	@Override
	public double[] rowTotals() {
		if (rowTotals == null) {
			rowTotals = new double[rowDimension()];
			walkNonZero((r, c, v) -> rowTotals[r] += v);
		}
		return rowTotals;
	}

	@Override
	public void setValue(int r, int c, double v) {
		data.setValue(keyOf(r, c), v);
		clearCachedStats();
	}

	@Override
	public double sum() {
		return data.sum();
	}

	@Override
	public double sumAll(EntryFunction function) {
		return walkAll(makeSummingVisitor(function));
	}

	@Override
	public double sumNonZero(EntryFunction function) {
		return walkNonZero(makeSummingVisitor(function));
	}

	@Override
	public DataMatrix transpose() {
		// The transpose keeps this matrix's representation. Its (c, r) targets always lie inside
		// the swapped dimensions, so the unchecked setter is enough.
		DataMatrix transposed = MatrixVectorFactory.makeDataMatrix(columnDimension(), rowDimension(), isSparse());
		walkNonZero((r, c, v) -> transposed.unsafeSetValue(c, r, v));
		return transposed;
	}

	@Override
	public double walkAll(CellVisitor visitor) {
		int numRows = rowDimension();
		int numCols = columnDimension();
		// start and end are called even when a dimension is zero, so visitors always get a result.
		visitor.start(numRows, numCols);
		for (int r = 0; r < numRows; ++r) {
			for (int c = 0; c < numCols; ++c) {
				visitor.visit(r, c, getValue(r, c));
			}
		}
		return visitor.end();
	}

	@Override
	public double walkNonZero(CellVisitor visitor) {
		visitor.start(rowDimension, columnDimension);
		data.walkNonZero(
				(index, v) -> visitor.visit(index / columnDimension, index % columnDimension, v));
		return visitor.end();
	}

	@Override
	public boolean isOneByOneMatrix() {
		return rowDimension == 1 && columnDimension == 1;
	}

	@Override
	public boolean is2DMatrix() {
		return rowDimension > 1 && columnDimension > 1;
	}

	@Override
	public int hashCode() {
		// The dimensions are mixed into the hash, so a 2x3 matrix and a 3x2 matrix with the same
		// backing data usually hash differently.
		return 31 * (31 * rowDimension + columnDimension) + data.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DataMatrix)) {
			return false;
		}

		DataMatrix that = (DataMatrix) o;

		if (rowDimension != that.rowDimension) {
			return false;
		}
		if (columnDimension != that.columnDimension) {
			return false;
		}
		return data.equals(that.data);
	}

	/**
	 * If fewer than half of the entries are non-zero, this implementation
	 * prints the number of rows and columns followed by the non-zero entries.
	 * Otherwise each row of the matrix prints as a bracketed, space-separated
	 * list of values and the rows are separated by a space.
	 *
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append('[');
		// The non-zero count is compared with half of the cells. A 2x2 matrix with one non-zero
		// value (1 < 2) prints as "[2x2 -- (r,c):v]".
		double nonZeroCount = sumNonZero((r, c, v) -> 1.0);
		if (nonZeroCount < 0.5 * columnDimension * rowDimension) {
			List<String> values = new ArrayList<>(rowDimension);
			b.append(rowDimension).append("x").append(columnDimension).append(" -- ");
			walkNonZero((i, j, v) -> {
				values.add(String.format("(%d,%d):%s", i, j, NumberFormatter.format(Locale.US, false, v)));
			});
			b.append(values.stream().collect(Collectors.joining(" ")));
		} else {
			for (int r = 0; r < rowDimension; r++) {
				if (r > 0) {
					b.append(" ");
				}
				b.append('[');
				for (int c = 0; c < columnDimension; c++) {
					if (c > 0) {
						b.append(" ");
					}
					b.append(NumberFormatter.format(Locale.US, false, getValue(r, c)));
				}
				b.append(']');
			}
		}
		b.append(']');
		return b.toString();
	}

	protected void unsafeSetValue(int r, int c, double v) {
		data.unsafeSetValue(unsafeKeyOf(r, c), v);
	}

	/**
	 * Makes a summing visitor from an entry function. Needed because visitors
	 * don't exactly match the function they're built from.
	 * 
	 * @param function
	 *            the function applied to each visited cell
	 * @return a visitor that sums the results of the function
	 */
	CellVisitor makeSummingVisitor(EntryFunction function) {
		return new CellVisitor() {
			double total = 0.0;

			@Override
			public double end() {
				return total;
			}

			@Override
			public void visit(int row, int column, double value) {
				total += function.apply(row, column, value);
			}

		};
	}

	/** Clears the stored row and column totals */
	private void clearCachedStats() {
		// Both caches are dropped together because any single write can change a row total and a
		// column total.
		columnTotals = null;
		rowTotals = null;
	}

	/**
	 * Gets the 1D vector index of a {@code row x column} matrix index.
	 *
	 * @param r
	 *            the zero-based index into the matrix along the rows
	 *            dimension.
	 * @param c
	 *            the zero-based index into the matrix along the column
	 *            dimension.
	 * @return an integer index into the vector that is equal to
	 *         {@code r * columnDimension + c}
	 */
	private int keyOf(int r, int c) {
		// Each dimension is checked on its own. The flattened key alone would let (0,5) in a
		// 3-column matrix silently become (1,2).
		if (r < 0 || r >= rowDimension) {
			throw new ArrayIndexOutOfBoundsException(r);
		} else if (c < 0 || c >= columnDimension) {
			throw new ArrayIndexOutOfBoundsException(c);
		}

		return unsafeKeyOf(r, c);
	}

	/**
	 * Gets the 1D vector index of a {@code row x column} matrix index. This
	 * function does not bounds-check the parameters. Invalid values may result
	 * in unexpected behavior.
	 *
	 * @param r
	 *            the zero-based index into the matrix along the rows
	 *            dimension.
	 * @param c
	 *            the zero-based index into the matrix along the column
	 *            dimension.
	 * @return an integer index into the vector that is equal to
	 *         {@code r * columnDimension + c}
	 */
	private int unsafeKeyOf(int r, int c) {
		// Example: r = 2, c = 1 with 3 columns gives 2 * 3 + 1 = 7.
		return r * columnDimension + c;
	}
}
