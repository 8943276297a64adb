package com.ibm.bi.predict.data.store;

import com.ibm.bi.predict.math.NumberFormatter;

import java.util.Locale;
import java.util.PrimitiveIterator;
import java.util.function.DoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

/**
 * Base class for arrays of numeric data with various backing storage arrays.
 * <p>
 * This class is meant to keep the underlying implementation details opaque, while
 * allowing facilities "upstream" to use a consistent, numeric-centric wrapper for various
 * backing data storage arrays.
 *
 * @bridge none
 * @category type providers
 */
public abstract class DataArray implements Iterable<Double> {
    /**
     * The maximum number of items shown when calling {@link #toString()}.
     */
    private static final int MAX_ITEMS_FOR_TOSTRING = 5;
    private final int size;

    /**
     * Constructs a {@code DataArray} instance of the appropriate type based on the values in {@code data}.
     *
     * @param data The raw data to store.
     * @return A {@link DataArray} instance that represents {@code data};
     *         or {@code null}, if null was passed in.
     */
    public static DataArray of(final double data[]) {
        if (data == null) return null;

        boolean isByteCompatible = true;
        boolean isFloatCompatible = true;

        // Picks the narrowest store that can hold every value. For example, {1, NaN, -5} gives
        // byte storage, {0.5, 3} gives float storage, and {1e39} gives double storage.
        for (double v : data) {
            if (Double.isFinite(v)) {
                // A finite value that float cannot hold exactly forces double storage. Neither flag can become
                // true again, so the scan stops early.
                if ((float) v != v) {
                    isByteCompatible = false;
                    isFloatCompatible = false;
                    break;
                }
                // Fractions are excluded from byte storage. So is -128, because ByteArray uses it
                // as the missing code.
                if (isByteCompatible && (v % 1 != 0 || v <= -128 || v > 127)) {
                    isByteCompatible = false;
                }
            } else if (Double.isInfinite(v)) {
                isByteCompatible = false;
            }
        }

        // The order runs from narrowest to widest, so the smallest fitting store wins.
        if (isByteCompatible) return ByteArray.fromDoubles(data);

        if (isFloatCompatible) return FloatArray.fromDoubles(data);

        return DoubleArray.fromDoubles(data);
    }

    /**
     * Constructs a {@code DataArray} instance that holds {@code size} items.
     * <p>
     * {@link #stream()} returns a stream that contains {@code size} elements.
     *
     * @param size the number of items in the array
     */
    protected DataArray(final int size) {
        this.size = size;
    }

    @Override
    public PrimitiveIterator.OfDouble iterator() {
        return new ArrayIterator();
    }

    /**
     * @return The number of elements in this {@link DataArray}.
     */
    public int size() {
        return this.size;
    }

    /**
     * Creates a stream for iterating over the data values in this {@link DataArray}.
     * <p>
     * This offers a serial stream based on the results of calling {@link #value(int)}.
     *
     * @return a sequential {@code DoubleStream} containing all values in the array
     */
    public final DoubleStream stream() {
        // Values are read lazily through value(int). Subclasses must accept every index from 0 to
        // size - 1.
        return IntStream.range(0, this.size).mapToDouble(this::value);
    }

    @Override
    public String toString() {
        // Shows at most the first five values, then " .. " and the last value when there are more.
        // With seven items, it shows items 0 to 4, then item 6.
        DoubleFunction<String> formatDouble = (double v) -> NumberFormatter.format(Locale.US, false, v);

        String base = this.stream().limit(MAX_ITEMS_FOR_TOSTRING)
                                   .mapToObj(formatDouble)
                                   .collect(Collectors.joining(", "));

        if (size() > MAX_ITEMS_FOR_TOSTRING) {
            base += " .. " + formatDouble.apply(value(this.size - 1));
        }

        return "[" + base + "]";
    }

    /**
     * Returns the item at specified index from this {@link DataArray}.
     *
     * @param index zero-based index of the item
     * @return the value at {@code index}; NaN for missing values
     */
    public abstract double value(int index);

    /**
     * Implements an {@link java.util.Iterator} over this {@link DataArray}.
     * <p>
     * This implementation supports any {@link DataArray}, regardless of the backing store.
     */
    private class ArrayIterator implements PrimitiveIterator.OfDouble {
        /**
         * Reads through value(int), so missing entries come out as NaN for every backing store.
         */
        private int at = 0;

        @Override
        public boolean hasNext() {
            return at < size();
        }

        @Override
        public double nextDouble() {
            return value(at++);
        }
    }
}
