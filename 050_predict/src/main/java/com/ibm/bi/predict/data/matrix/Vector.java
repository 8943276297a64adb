package com.ibm.bi.predict.data.matrix;

import java.util.function.BiConsumer;
import java.util.function.ToDoubleBiFunction;

/**
 * A simple, double-precision vector interface.
 *
 */
public interface Vector {
	/**
	 * Returns an identical, but non-linked, <em>copy</em> of the vector that
	 * uses and identical implementation.
	 *
	 * @return an unlinked copy of the vector.
	 */
	DataVector copy();

	/**
	 * Returns the number of non-zero values in the vector. This method may be
	 * much less efficient than {@link #length()}, particularly for vectors
	 * having an underlying sparse format.
	 */
	int countNonZero();

	/**
	 * Returns the value of the vector at a given index.
	 *
	 * @param index
	 *            index of element in the vector.
	 * @return the value of the vector at the given index.
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the index is negative or above the length - 1.
	 */
	double getValue(int index);

	/**
	 * Reports whether this vector represents itself in a "sparse" format where
	 * zero entries are not stored separately. This method does
	 * <em>not</em> report on the <em>actual</em> sparsity of the vector.
	 *
	 */
	boolean isSparse();

	/**
	 * Returns the length of the vector (total number of elements, not just
	 * non-zero).
	 *
	 * @return the length of the vector (total number of elements, not just
	 *         non-zero).
	 */
	int length();

	/**
	 * Sets a particular element in the vector to a new value.
	 *
	 * @param index
	 *            the index of the element to set.
	 * @param value
	 *            the new value.
	 */
	void setValue(int index, double value);

	/** Returns the sum of all the elements in the vector. */
	double sum();

	/**
	 * Sums vector values as defined by the given function.
	 */
	double sumAll(ToDoubleBiFunction<Integer, Double> function);

	/**
	 * Sums non-zero vector values as defined by the given function.
	 */
	double sumNonZero(ToDoubleBiFunction<Integer, Double> function);

	/**
	 * Walks the all of the elements in the vector, calling the given visitor
	 * for each element. This method behaves the same as
	 * {@link #walkNonZero(java.util.function.BiConsumer)} for sparse vectors,
	 * but will invoke the visitor on <em>all</em> elements.
	 *
	 * @param consumer
	 *            the callback to invoke on each of the vector's elements.
	 */
	void walkAll(BiConsumer<Integer, Double> consumer);

	/**
	 * Walks the non-zero elements of the vector, calling the given visitor for
	 * each element.
	 *
	 * @param consumer
	 *            the callback to invoke on the vector's non-zero elements.
	 */
	void walkNonZero(BiConsumer<Integer, Double> consumer);
}
