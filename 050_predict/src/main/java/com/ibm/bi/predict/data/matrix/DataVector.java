package com.ibm.bi.predict.data.matrix;

import com.ibm.bi.predict.math.NumericUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.function.ToDoubleBiFunction;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * A sparse or dense vector implementation.
 *
 */
abstract class DataVector implements Vector {

	/**
	 * The fraction of non-zero elements below which a sparse vector
	 * representation is used (as opposed to a dense vector representation).
	 * Set to 10%.
	 */
	static final double USE_SPARSE_WHEN_LESS_NON_ZEROES = 0.1;

	/**
	 * Indicates whether a raw, unwrapped double-precision floating-point array
	 * should be treated as sparse or not.
	 *
	 * @see Vector#isSparse()
	 */
	static boolean isSparse(double[] data) {
		// The budget is 10% of the length, truncated. Length 25 allows 2 non-zeroes. A length
		// under 10 gives 0, so any non-zero value makes the vector dense. An empty vector counts
		// as sparse.
		int limit = (int) (data.length * USE_SPARSE_WHEN_LESS_NON_ZEROES);
		for (double v : data) {
			if (!NumericUtils.isZero(v) && --limit < 0) {
				return false;
			}
		}
		return true;
	}

	/** The number of elements in this vector. */
	protected final int length;
	/** Any cached stats made by {@link #sum() sum} and {@link #countNonZero()} */
	protected CachedStats stats;

	protected DataVector(int length) {
		this.length = length;
	}

	@Override
	public int hashCode() {
		// Seeding with the length separates vectors of different length. Only non-zero entries
		// feed the hash, matching equals. Only their positions are hashed, through the 7 * i term,
		// because equals compares values within a tolerance.
		MutableInt hash = new MutableInt(length);
		walkNonZero((i, v) -> hash.setValue(hash.getValue() * 31 + 7 * i));
		return hash.getValue();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DataVector)) {
			return false;
		}
		DataVector that = (DataVector) o;
		if (this.length != that.length) {
			return false;
		}
		// Equality uses non-zero positions and values only, so a sparse vector and a dense vector
		// with the same content are equal.
		Set<Integer> myNonZero = new HashSet<>();
		walkNonZero((i, v) -> myNonZero.add(i));

		Set<Integer> oNonZero = new HashSet<>();
		that.walkNonZero((i, v) -> oNonZero.add(i));

		if (!oNonZero.equals(myNonZero)) {
			return false;
		}

		for (Integer i : myNonZero) {
			if (!NumericUtils.equals(getValue(i), ((DataVector) o).getValue(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public void setValue(int index, double value) {
		unsafeSetValue(index, value);
		// A write can change both the sum and the non-zero count, so the cache is dropped.
		stats = null;
	}

	@Override
	public double sum() {
		return getCachedStats().sum;
	}

	/** Returns the cached statistics, computing them if needed. */
	protected CachedStats getCachedStats() {
		// The statistics are computed on the first sum() or countNonZero() call after creation or
		// invalidation.
		if (stats == null) {
			stats = new CachedStats();
		}
		return stats;
	}

	@Override
	public int countNonZero() {
		return getCachedStats().nonZeroCount;
	}

	@Override
	public double sumAll(ToDoubleBiFunction<Integer, Double> function) {
		SummingVisitor visitor = makeSummingVisitor(function);
		walkAll(visitor::visit);
		return visitor.end();
	}

	@Override
	public double sumNonZero(ToDoubleBiFunction<Integer, Double> function) {
		SummingVisitor visitor = makeSummingVisitor(function);
		walkNonZero(visitor::visit);
		return visitor.end();
	}

	/**
	 * Gets the data as a dense array. Dense implementations return their
	 * internal array rather than a copy, so the result should be treated as
	 * read only.
	 */
	abstract double[] getDataVector();

	protected abstract void increment(int index, double value);

	protected abstract void unsafeSetValue(int index, double value);

	SummingVisitor makeSummingVisitor(ToDoubleBiFunction<Integer, Double> function) {
		return new SummingVisitor() {
			double total = 0.0;

			@Override
			void visit(Integer index, Double value) {
				total += function.applyAsDouble(index, value);
			}

			@Override
			double end() {
				return total;
			}

		};
	}

	private abstract static class SummingVisitor {
		private double total = 0.0;

		abstract void visit(Integer index, Double value);

		double end() {
			return total;
		}
	}

	/**
	 * A private class that holds an (optionally evaluated) cache of statistics
	 * on the enclosing class.
	 */
	protected final class CachedStats {
		/** The sum of all the elements in the vector. */
		private double sum;
		/** The number of non-zero elements in the vector. */
		private int nonZeroCount;

		/**
		 * Calculates the sum and non-zero count of {@link DataVector the outer
		 * class}.
		 */
		private CachedStats() {
			// A single pass over the non-zero entries fills in both the sum and the count.
			walkNonZero((i, v) -> {
				sum += v;
				nonZeroCount++;
			});
		}
	}
}
