package com.ibm.bi.predict.data.store;

import java.util.Arrays;

/**
 * Implementation of a data array that stores values as `double`s.
 * <p>
 * Instances are created via {@link DataArray#of} or {@link #empty()}.
 *
 * @bridge None
 * @category type providers
 */
public class DoubleArray extends DataArray {
    private final double[] values;

    /**
     * Constructs a {@code DoubleArray} of raw data.
     *
     * @param data Array of {@code double}s.
     * @return A {@code DoubleArray} representation of the data.
     */
    static DoubleArray fromDoubles(final double data[]) {
        // The caller's array is kept as is, so later writes to it show through this instance.
        return new DoubleArray(data);
    }


    /**
     * Constructor that takes encoded value array.
     *
     * @param values Encoded values.
     */
    private DoubleArray(double[] values) {
        super(values.length);
        this.values = values;
    }

    @Override
    public final double value(int i) {
        return this.values[i];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DoubleArray that = (DoubleArray) o;
        // Arrays.equals compares doubles by bit pattern. NaN therefore equals NaN, but 0.0 does
        // not equal -0.0.
        return Arrays.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    /**
     * Each call returns a new zero-length instance. All such instances are equal to one another.
     */
    public static DoubleArray empty() {
        return new DoubleArray(new double[0]);
    }
}
