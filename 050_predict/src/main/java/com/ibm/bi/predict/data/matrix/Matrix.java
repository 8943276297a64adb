package com.ibm.bi.predict.data.matrix;

/**
 * A generic, two-dimensional matrix. An {@code N x M} matrix represents a
 * fixed grid of {@code N} rows and {@code M} columns.
 *
 */
public interface Matrix {
	/**
	 * Adds another matrix to this one.
	 *
	 * @param m
	 *            the other matrix to add in.
	 */
	void add(Matrix m);

	/**
	 * Return the number of columns in this matrix.
	 *
	 * @return the number of columns in this matrix.
	 */
	int columnDimension();

	/**
	 * Return the total of a column in this matrix. For sparse matrices, this
	 * total is for non-zero elements only.
	 *
	 * @return the total value of the matrix column
	 */
	double columnTotal(int column);

	/**
	 * Returns an array containing the total for each column in this matrix. The
	 * order of the elements in the returned array is the same as the column
	 * order of the matrix. For sparse matrices only non-zero elements are
	 * included.
	 *
	 * @see #sumNonZero(com.ibm.bi.predict.data.matrix.Matrix.EntryFunction)
	 */
	double[] columnTotals();

	/**
	 * <p>
	 * Returns a new, unlinked instance of this matrix which is a deep copy of
	 * this instance.</p>
	 * <p>
	 * <strong>NOTE:</strong> Any data modifications to the copied object will
	 * not modify the original object.</p>
	 */
	Matrix copy();

	/**
	 * Returns the number of non-zero values in this matrix.
	 *
	 */
	int countNonZero();

	/**
	 * Returns the data of the matrix as a double[][], indexed row, column.
	 *
	 * @return the data of the matrix as a double[][], indexed row, column.
	 */
	double[][] getData();

	/**
	 * Returns the internal data array as a 1D vector in row-major order. The
	 * return data array should be treated as read only.
	 */
	double[] getDataAsVector();

	/**
	 * Returns the value at a given position in the matrix.
	 *
	 * @param row
	 *            index of row in the matrix.
	 * @param column
	 *            index of column in the matrix.
	 * @return the value of the matrix at given coordinates.
	 */
	double getValue(int row, int column);

	/**
	 * Increments the value at a given position in the matrix by {@code 1}.
	 *
	 * @param row
	 *            index of row in the matrix.
	 * @param column
	 *            index of column in the matrix.
	 */
	void increment(int row, int column);

	/**
	 * Increments the value at a given position in the matrix by {@code v}.
	 *
	 * @param row
	 *            index of row in the matrix.
	 * @param column
	 *            index of column in the matrix.
	 * @param v
	 *            the value to add.
	 */
	void increment(int row, int column, double v);

	/**
	 * Returns {@code true} if this matrix uses an internal representaion that
	 * does not store zeroes in the backing data.
	 */
	boolean isSparse();

	/**
	 * <p>
	 * Modifies non-zero entries of the matrix, replacing them with the result
	 * of running the given functional on the entry.</p>
	 * <p>
	 * <strong>NOTE:</strong> Invoking this method on sparse matrices <em>does
	 * not </em> modify zero entries. Thus, this method can not be used to
	 * initialize a matrix.</p>
	 *
	 * @param function
	 *            the function used to modify the matrix entries.
	 * @see #sumNonZero(com.ibm.bi.predict.data.matrix.Matrix.EntryFunction)
	 */
	void modifyNonZero(EntryFunction function);

	/**
	 * Return the number of rows in this matrix.
	 *
	 * @return the number of rows in this matrix.
	 */
	int rowDimension();

	/**
	 * Return the total of a row in this matrix. For sparse matrices, this total
	 * is for non-zero elements only.
	 *
	 * @see #sumNonZero(com.ibm.bi.predict.data.matrix.Matrix.EntryFunction)
	 */
	double rowTotal(int row);

	/**
	 * Returns an array containing the total for each row in this matrix. The
	 * order of the elements in the returned array is the same as the row order
	 * of the matrix. For sparse matrices only non-zero elements are included.
	 *
	 * @see #sumNonZero(com.ibm.bi.predict.data.matrix.Matrix.EntryFunction)
	 */
	double[] rowTotals();

	/**
	 * Sets the value at a given position in the matrix.
	 *
	 * @param row
	 *            the index of the row to set.
	 * @param column
	 *            the index of the column to set.
	 * @param value
	 *            the value to set to.
	 */
	void setValue(int row, int column, double value);

	/**
	 * Returns the sum over all elements of the matrix.
	 *
	 * @return the sum over all elements of the matrix.
	 */
	double sum();

	/** Sums all element entries as defined by the given function. */
	double sumAll(EntryFunction function);

	/**
	 * <p>
	 * Sums non-zero entries using the given function. For sparse matrices, this
	 * implies that any zero entries are never modified, in addition to not
	 * being counted in the sum.</p>
	 * <p>
	 * This method exists to provide the intuitive API users expect when
	 * manually iterating over the elements of the matrix (i.e. ignoring zero
	 * elements), while also having the performance needed to handle both sparse
	 * and dense matrices.</p>
	 *
	 * @param function
	 *            the function to apply to each non-zero element of the matrix.
	 * @return the sum of all of the non-zero entries
	 * @see #modifyNonZero(com.ibm.bi.predict.data.matrix.Matrix.EntryFunction)
	 *      Similarly, modifying non-zero entries uses the same specialization
	 *      for performance.
	 */
	double sumNonZero(EntryFunction function);

	/**
	 * Returns the transpose of this matrix.
	 *
	 * @return the transpose of this matrix. Any modifications to the transpose
	 *         objcet will not modify this matrix.
	 */
	Matrix transpose();

	/**
	 * <p>
	 * Walks the all of the elements in the matrix, calling the given visitor
	 * for each element. This method behaves the same as
	 * {@link #walkNonZero(com.ibm.bi.predict.data.matrix.CellVisitor)} for
	 * sparse vectors, but will invoke the visitor on <em>all</em> elements. For
	 * sparse vectors, this method's performance will suffer.
	 * </p>
	 * <p>
	 * This method is the most basic interface for "reading" values from the
	 * {@link Matrix} interface.
	 * </p>
	 *
	 * @param visitor
	 *            the visitor used to evaluate the matrix elements
	 * @return the visitor's result after iterating over the matrix.
	 */
	double walkAll(CellVisitor visitor);

	/**
	 * <p>
	 * Walks the non-zero elements in the matrix, calling the given visitor for
	 * each element. For sparse vectors, this method's performance will be
	 * better than {@link #walkAll(com.ibm.bi.predict.data.matrix.CellVisitor)}.
	 * </p>
	 * <p>
	 * This method is the most basic interface for "reading" values from the
	 * {@link Matrix} interface.
	 * </p>
	 *
	 * @param visitor
	 *            the visitor used to evaluate the matrix elements
	 * @return the visitor's result after iterating over the matrix.
	 */
	double walkNonZero(CellVisitor visitor);

	/**
	 * Indicates whether the matrix is of {@code 1 x 1} dimension.
	 *
	 */
	boolean isOneByOneMatrix();

	/**
	 * Indicates whether the matrix has more than one row and more than one
	 * column.
	 *
	 */
	boolean is2DMatrix();

	/**
	 * A functional interface for manipulating the entries of a matrix. Entry
	 * functions receive the index of the element and its (possibly zero) value.
	 *
	 */
	@FunctionalInterface
	public interface EntryFunction {
		/**
		 * Representative function for a matrix entry.
		 *
		 * @param i
		 *            zero-based index of the row of the element to be modifed
		 * @param j
		 *            zero-based index of the column of the element to be
		 *            modifed
		 * @param v
		 *            the current value of the element.
		 * @return the value to assign to the cell of the matrix at
		 *         {@code (i,j)}
		 */
		double apply(int i, int j, double v);
	}
}
