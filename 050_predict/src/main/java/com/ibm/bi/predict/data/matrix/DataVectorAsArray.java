/*
 * Holds a dense vector in the caller's own array, so writes through the vector or the array are
 * seen by both. Reads and walks index the array directly, and increment drops the cached sum and
 * count, while unsafeSetValue leaves that to DataVector.setValue.
 */
package com.ibm.bi.predict.data.matrix;

import com.ibm.bi.predict.math.NumberFormatter;
import com.ibm.bi.predict.math.NumericUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * A wrapper for a dense, double-precision vector stored as a backing array.
 *
 */
class DataVectorAsArray extends DataVector {
	/** The vector data. */
	private final double[] data;

	DataVectorAsArray(double[] data) {
		super(data.length);
		// The array is kept, not copied, and its length fixes the vector length.
		this.data = data;
	}

	@Override
	public DataVector copy() {
		// Copies the array so the new vector shares no storage with this one.
		return new DataVectorAsArray(Arrays.copyOf(data, data.length));
	}

	@Override
	public double getValue(int index) {
		return data[index];
	}

	@Override
	public boolean isSparse() {
		return false;
	}

	@Override
	public void walkAll(BiConsumer<Integer, Double> consumer) {
		for (int i = 0; i < length; ++i) {
			consumer.accept(i, data[i]);
		}
	}

	@Override
	public void walkNonZero(BiConsumer<Integer, Double> consumer) {
		for (int i = 0; i < length; ++i) {
			// Values NumericUtils treats as zero are skipped here, so they are left out of the
			// cached sum and count.
			if (!NumericUtils.isZero(data[i])) {
				consumer.accept(i, data[i]);
			}
		}
	}

	public double sumNonZero(BiConsumer<Integer, Double> consumer) {
		return 0;
	}

	/**
	 * Prints the vector as a bracketed, space-separated list of values.
	 *
	 */
	@Override
	public String toString() {
		return "[" + Arrays.stream(data).mapToObj(v -> NumberFormatter.format(Locale.US, false, v))
				.collect(Collectors.joining(" ")) + "]";
	}

	@Override
	protected void increment(int index, double value) {
		data[index] += value;
		// Clearing the cache makes sum and countNonZero recompute on their next call.
		stats = null;
	}

	@Override
	public void unsafeSetValue(int index, double value) {
		data[index] = value;
	}

	@Override
	public double[] getDataVector() {
		return data;
	}
}
