package com.ibm.bi.predict.data.store;

import java.util.Arrays;

/**
 * Implementation of a data array that stores values as `float`s.
 * <p>
 * This is an internal class, created via {@link DataArray#of}.
 */
class FloatArray extends DataArray {
    private final float[] values;

    /**
     * Constructs a {@code FloatArray} of raw data.
     *
     * @param data Raw data known to lie within float range; NaN for missing values.
     * @return A {@code FloatArray} representation of the data.
     */
    static FloatArray fromDoubles(final double[] data) {
        final float[] values = new float[data.length];

        for (int i = 0; i < values.length; i++) {
            values[i] = (float) data[i];
        }

        return new FloatArray(values);
    }

    private FloatArray(float[] values) {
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
        FloatArray that = (FloatArray) o;
        return Arrays.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
