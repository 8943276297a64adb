package com.ibm.bi.predict.data.matrix;

import com.ibm.bi.predict.math.NumericUtils;

/**
 * Utility methods for the creation of dense and sparse {@link Matrix} types and
 * {@link Vector} types.
 *
 */
public class MatrixVectorFactory {

	/**
	 * This class holds only static factories and is not meant to be instantiated.
	 */
	private MatrixVectorFactory() {
	}

	/**
	 * Creates an empty matrix with the given dimensions. The matrix is created
	 * using a sparse representation if the expected number of non-zero values
	 * will cause the resulting matrix to be less than 10% dense.
	 *
	 * @param rowCount
	 *            the number of rows in the matrix
	 * @param columnCount
	 *            the number of columns in the matrix
	 * @param expectedEntryCount
	 *            the expected number of non-zero entries.
	 */
	public static Matrix makeMatrix(int rowCount, int columnCount, int expectedEntryCount) {
		// The test is strictly less than 10% of the cells, computed in double. For a 10x10 matrix,
		// 9 expected entries give sparse and 10 give dense.
		boolean sparse = expectedEntryCount < DataVector.USE_SPARSE_WHEN_LESS_NON_ZEROES * rowCount * columnCount;
		return makeMatrix(rowCount, columnCount, sparse);
	}

	/**
	 * Creates an empty matrix with the given dimensions.
	 *
	 * @param rowCount
	 *            the number of rows in the matrix
	 * @param columnCount
	 *            the number of columns in the matrix
	 * @param sparse
	 *            indicates whether the resulting matrix should use a "sparse"
	 *            representation.
	 * @return a sparse or dense matrix representation
	 */
	public static Matrix makeMatrix(int rowCount, int columnCount, boolean sparse) {
		// The size is checked before the int multiplication below, so an oversized request fails
		// instead of overflowing to a wrong length.
		DataMatrix.checkValid(rowCount, columnCount);
		DataVector base = makeVector(rowCount * columnCount, sparse);
		return new DataMatrix(rowCount, columnCount, base);
	}

	/**
	 * Creates an empty {@link Vector} representation with the given length and
	 * using the given memory structure.
	 *
	 * @param length
	 *            the number of elements of the desired vector.
	 * @param sparse
	 *            indicates whether the vector is intended to be used as a
	 *            sparse vector or not.
	 * @return the vector implementation with the requested sparsity.
	 */
	public static DataVector makeVector(int length, boolean sparse) {
		// A dense vector starts zero-filled and a sparse one starts with no entries, so both begin
		// as all zeros.
		return sparse ? new DataVectorAsMap(length) : new DataVectorAsArray(new double[length]);
	}

	/**
	 * Creates an empty {@link Vector} representation with the given length.
	 * A sparse representation is used when the expected number of non-zero
	 * elements is less than 10% of the length.
	 *
	 * @param length
	 *            the number of elements of the desired vector.
	 * @param expectedEntryCount
	 *            the expected number of non-zero elements of the vector. This
	 *            parameter is <em>not</em> used to enforce the vector length.
	 * @return the vector implementation tuned to an estimated sparsity
	 *         parameter.
	 */
	public static DataVector makeVector(int length, int expectedEntryCount) {
		// Example: with length 50, 4 expected entries give sparse (4 < 5) and 5 give dense.
		boolean sparse = expectedEntryCount < DataVector.USE_SPARSE_WHEN_LESS_NON_ZEROES * length;
		return makeVector(length, sparse);
	}

	/**
	 * Wraps a double-precision data array in a vector representation. The
	 * vector returned may be sparse or dense, depending on the contents of the
	 * array.
	 *
	 * @param data
	 *            the vector data.
	 * @return a vector representation; a dense vector is backed directly by
	 *         the given array.
	 */
	public static DataVector vectorFromData(double[] data) {
		// The representation is chosen from the array's actual contents, using the same 10% rule.
		return vectorFromData(data, DataVector.isSparse(data));
	}

	/**
	 * Wraps a double-precision data array in a vector representation using the
	 * given representation.
	 *
	 * @param data
	 *            the vector data.
	 * @param sparse
	 *            indicates whether the data should be represented as a sparse
	 *            vector or not.
	 * @return a vector representation; a dense vector is backed directly by
	 *         the given array.
	 */
	public static DataVector vectorFromData(double[] data, boolean sparse) {
		// A dense result wraps the caller's array directly. A sparse result copies only the
		// non-zero values.
		return sparse ? new DataVectorAsMap(data) : new DataVectorAsArray(data);
	}

	/**
	 * Wraps a raw double-precision 2D array in a matrix representation. The
	 * representation used will be sparse or dense, depending on the contents of
	 * the array.
	 *
	 * @param data
	 *            the matrix data, in row-major order, organized by row.
	 * @return a matrix representation.
	 */
	public static Matrix matrixFromData(double[][] data) {
		return matrixFromData(data, DataMatrix.isSparse(data));
	}

	/**
	 * Wraps a raw double-precision 2D array in a matrix representation using
	 * the given representation.
	 *
	 * @param data
	 *            the matrix data, in row-major order, organized by row.
	 * @param sparse
	 *            indicates whether the data should be represented as a sparse
	 *            vector or not.
	 * @return a matrix representation.
	 */
	public static Matrix matrixFromData(double[][] data, boolean sparse) {
		int rowCount = data.length;
		// The column count comes from the first row. A shorter later row throws
		// ArrayIndexOutOfBoundsException, and extra values in a longer row are ignored.
		int columnCount = data.length > 0 ? data[0].length : 0;

		DataMatrix matrix = makeDataMatrix(rowCount, columnCount, sparse);
		for (int r = 0; r < rowCount; ++r) {
			double[] row = data[r];
			for (int c = 0; c < columnCount; ++c) {
				// The new matrix already reads as zero everywhere, so only non-zero cells need to
				// be written.
				if (!NumericUtils.isZero(row[c])) {
					// The loop bounds keep (r, c) inside the matrix, and a fresh matrix has no
					// cached totals to clear, so the unchecked setter is enough.
					matrix.unsafeSetValue(r, c, row[c]);
				}
			}
		}
		return matrix;
	}

	/**
	 * Creates a {@link DataMatrix} implementation. The return type is restricted
	 * so invocation of the {@link DataMatrix#unsafeSetValue(int, int, double)
	 * unsafe setter} is possible.
	 */
	static DataMatrix makeDataMatrix(int rowCount, int columnCount, boolean isSparse) {
		DataVector base = makeVector(rowCount * columnCount, isSparse);
		return new DataMatrix(rowCount, columnCount, base);
	}
}
