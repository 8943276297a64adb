package com.ibm.bi.predict.data.store;

import java.util.Arrays;

/**
 * Implementation of a data array that stores values as (signed) bytes.
 * <p>
 * This is an internal class, created via {@link DataArray#of}.
 *
 * @bridge None
 * @category type providers
 */
class ByteArray extends DataArray {
    /**
     * The code used to represent missing values (-128, which is the sentinel for
     * missing bytes), rather than truly numeric values (-127, ..., 127).
     */
    private static final byte MISSING = -128;
    private final byte[] values;

    /**
     * Constructs a {@code ByteArray} of raw data.
     *
     * @param data Raw data known to consist of integer values between -127 and 127
     *                 (inclusive), or representing missing values using NaN values.
     * @return A {@code ByteArray} representation of the data.
     */
    static ByteArray fromDoubles(final double[] data) {
        final byte[] coded = new byte[data.length];

        for (int i = 0; i < coded.length; i++) {
            // NaN becomes the -128 code. DataArray.of only picks byte storage when every finite
            // value lies in -127..127, so the code never clashes with a real value.
            if (Double.isNaN(data[i])) coded[i] = MISSING;
            else coded[i] = (byte) data[i];
        }

        // The coded array is new and owned only by this instance.
        return new ByteArray(coded);
    }

    /**
     * Constructor that takes encoded value array.
     *
     * @param values Encoded values (i.e., -127, ..., 127, MISSING).
     */
    private ByteArray(byte[] values) {
        super(values.length);
        this.values = values;
    }

    @Override
    public final double value(int i) {
        // -128 decodes to NaN. Every other byte widens exactly to the same whole number.
        final byte value = this.values[i];

        // Decode as necessary
        return value == MISSING ? Double.NaN : value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means a ByteArray never equals another subclass holding the same
        // numbers.
        if (o == null || getClass() != o.getClass()) return false;
        ByteArray byteArray = (ByteArray) o;
        return Arrays.equals(values, byteArray.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
