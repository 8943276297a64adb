package com.ibm.bi.predict.data.matrix;

/**
 * A generic visitor to use in the matrix walking functions. Visitors that don't
 * keep an internal sum (or other state) do not need to implement the end method
 * because it defaults to returning 0.0.
 *
 */
@FunctionalInterface
public interface CellVisitor {

	/**
	 * Optionally reset any internal state of the visitor given the dimensions
	 * of the matrix that is about to be walked. The default implementation does
	 * nothing.
	 *
	 * @param rows
	 *            The number of rows in the matrix that is about to be walked.
	 * @param columns
	 *            The number of columns in the matrix that is about to be
	 *            walked.
	 */
	default void start(int rows, int columns) {

	}

	/**
	 * This method is called for each cell of the matrix. The visitor must
	 * inspect the parameters and decide if, and how, to alter its state.
	 *
	 * @param row
	 *            the zero-based index of the cell to visit along the row
	 *            dimension
	 * @param column
	 *            the zero-based index of the cell to visit along the column
	 *            dimension
	 * @param value
	 *            the value of the matrix element at {@code (row,column)}
	 */
	void visit(int row, int column, double value);

	/**
	 * This method is called after all of the relevant
	 * {@link #visit(int, int, double)} calls have been made. It may be used to
	 * wrap up internal calculations or state if the {@link #end()} method
	 * returns the visitors internal state. The default implementation always returns {@code 0.0}.
	 *
	 * @return (optionally) the internal state of the visitor.
	 */
	default double end() {
		// Visitors that only write into outside state, such as an array or a list, can rely on
		// this default. The walk methods return whatever end() gives, so walks done with such
		// visitors yield 0.0.
		return 0.0;
	}
}
