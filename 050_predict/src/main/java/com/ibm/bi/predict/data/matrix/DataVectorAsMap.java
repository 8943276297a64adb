package com.ibm.bi.predict.data.matrix;

import com.ibm.bi.predict.math.NumberFormatter;
import com.ibm.bi.predict.math.NumericUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * A simple, double-precision vector stored as a backing sparse array. The array
 * rejects placing zeroes in the array and treats those elements as
 * non-existent.
 *
 */
class DataVectorAsMap extends DataVector {
	/** The backing map */
	private final TreeMap<Integer, Double> data = new TreeMap<>();

	/**
	 * Only non-zero values are stored. This keeps the rule that the map never holds a zero entry.
	 */
	DataVectorAsMap(double[] data) {
		this(data.length);
		for (int i = 0; i < data.length; ++i) {
			double v = data[i];
			if (!NumericUtils.isZero(v)) {
				this.data.put(i, v);
			}
		}
	}

	DataVectorAsMap(int length) {
		super(length);
	}

	@Override
	public DataVector copy() {
		DataVectorAsMap copy = new DataVectorAsMap(length);
		copy.data.putAll(data);
		return copy;
	}

	@Override
	public double getValue(int index) {
		return data.getOrDefault(index, 0.0);
	}

	@Override
	public boolean isSparse() {
		return true;
	}

	@Override
	public void walkAll(BiConsumer<Integer, Double> consumer) {
		for (int i = 0; i < length; ++i) {
			consumer.accept(i, getValue(i));
		}
	}

	@Override
	public void walkNonZero(BiConsumer<Integer, Double> consumer) {
		// TreeMap iterates keys in ascending order, so entries arrive in the same index order as a
		// dense walk.
		for (Map.Entry<Integer, Double> e : data.entrySet()) {
			consumer.accept(e.getKey(), e.getValue());
		}
	}

	/**
	 * Prints the vector out <em>mostly</em> like a raw JSON array, with the
	 * element indices included. Along with the normal data, the length is
	 * included in the first entry, separated by a {@code --}.
	 *
	 */
	@Override
	public String toString() {
		return "[" + length + " -- "
				+ data.entrySet().stream().map(e -> e.getKey() + ":"
						+ NumberFormatter.format(Locale.US, false, e.getValue())).collect(Collectors.joining(" "))
				+ "]";
	}

	@Override
	protected void increment(int index, double value) {
		// The bounds check comes before the zero shortcut, so an out-of-range index throws even
		// when the increment is zero.
		if (index < 0 || index >= length) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		if (NumericUtils.isZero(value)) {
			return;
		}
		// setValue clears the cached stats. A sum that lands on zero removes the entry.
		setValue(index, getValue(index) + value);
	}

	@Override
	public void unsafeSetValue(int index, double value) {
		if (index < 0 || index >= length) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		// Removing the key instead of storing zero keeps walkNonZero and the sparse invariant
		// exact.
		if (NumericUtils.isZero(value)) {
			data.remove(index);
		} else {
			data.put(index, value);
		}
	}

	@Override
	public double[] getDataVector() {
		double[] d = new double[length];
		// The returned array is new on each call, so writing into it does not change the vector.
		for (Map.Entry<Integer, Double> e : data.entrySet()) {
			d[e.getKey()] = e.getValue();
		}
		return d;
	}
}
