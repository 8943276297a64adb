package com.ibm.bi.predict.utils;

import com.ibm.bi.predict.math.NumericUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A specialised collection that maintains counts of things.
 * The internal representation of the count is as a map from the items of type T to Counts. The Counts are stored as
 * mutable entries rather than wrapped primitive values (e.g. Map&lt;T,Entry&lt;T&gt;&gt;).
 * @param <T> the type of the objects that we count.
 */
public class Count<T extends Comparable<T>> {

    /**
     * Create a new Count from a stream of items.
     * @param input  the stream of items to count.
     * @param i2t  a function to convert from the item type to the code type.
     * @param toValue  a function to convert items to count values.
     * @param <R>  the item type.
     * @param <T>  the code type.
     * @return a Count containing the mappings of the input items to their increments.
     */
    public static <R, T extends Comparable<T>> Count<T> of(Stream<? extends R> input, Function<R, T> i2t, ToDoubleFunction<R> toValue) {
        // Each item is mapped to its code and added with its own value, so items sharing a code
        // are summed. The combiner merges partial counts from parallel streams. A value that would
        // take a code's count below zero throws IllegalArgumentException.
        return input.collect(Count::new, (c, i) -> c.increment(i2t.apply(i), toValue.applyAsDouble(i)), Count::addAll);
    }

    /**
     * Create a new collector that can be used to accumulate items into a count.
     * @param <T>  the type of the items we count.
     * @return a collector that will accumulate items into a count.
     */
    public static <T extends Comparable<T>> Collector<T, Count<T>, Count<T>> collector() {
        // Each collected item adds exactly 1 to its own count and to the total, so duplicates
        // accumulate.
        return new CountCollector<>();
    }

    /**
     * Simple implementation of increment that will only increment the counts (or put a first count).
     * @param item  the item to increment.
     * @param values  the existing values.
     * @param <T>  the type of the items.
     * @return  the updated count for the item.
     */
    private static <T extends Comparable<T>> double simpleIncrement(T item, Map<T, Entry<T>> values) {

        // The first sighting stores a count of 1. Later sightings bump the mutable Entry in place
        // without rewriting the map. The total is not touched here, so the caller must keep
        // totalCount in step.
        final Entry<T> e = values.get(item);
        if (e == null) {
            values.put(item, new Entry<>(item, 1d));
            return 1d;
        } else {
            return ++e.count;
        }
    }

    /**
     * The values in the count.
     */
    private final Map<T, Entry<T>> contents;

    /**
     * The total count across all values.
     */
    private double totalCount;

    /**
     * Create a count backed by the given map.
     * @param contents the map to hold the entries.
     */
    private Count(HashMap<T, Entry<T>> contents) {
        super();
        this.totalCount = 0d;
        this.contents = contents;
    }

    /**
     * Construct a new Count to hold the counts for items of type T.
     */
    public Count() {
        // Starts with an initial capacity of 32 entries.
        this(new HashMap<>(32));
    }

    /**
     * Add all the items in another count to this one.
     * @param other  the other count to add.
     * @return  the Count with all the data added from the other count.
     */
    public synchronized Count<T> addAll(Count<T> other) {
        // Goes through increment, so this total grows by the sum of the other count's entries.
        // Only this count's lock is held, not the other's.
        other.contents.values().forEach(e -> increment(e.item, e.count));
        return this;
    }

    /**
     * Clear the count.
     */
    public synchronized void clear() {
        this.contents.clear();
        this.totalCount = 0;
    }

    /**
     * Checks whether an item exists in this count collection.
     *
     * @param value the item name.
     * @return <code>true</code> if the item exists, <code>false</code> otherwise.
     */
    public synchronized boolean contains(T value) {
        return contents.containsKey(value);
    }

    /**
     * Create a copy of this count.
     * @return  a copy of this count.
     */
    public synchronized Count<T> copy() {
        // Entries are copied so the two counts can change independently. The items themselves are
        // shared.
        final Count<T> copy = new Count<>();
        for (Map.Entry<T, Entry<T>> e : contents.entrySet()) {
            copy.contents.put(e.getKey(), e.getValue().copy());
        }
        copy.totalCount = totalCount;
        return copy;
    }

    /**
     * Get the count for this value.
     * @return <code>0</code> if the item is not in the count, otherwise the count.
     */
    public synchronized double get(T value) {
        final Entry<T> e = contents.get(value);
        return e == null ? 0d : e.count;
    }

    /**
     * Get the count for this value.
     * @return defaultValue if the item is not in the count, otherwise the count.
     */
    public synchronized double get(T value, double defaultValue) {
        final Entry<T> e = contents.get(value);
        return e == null ? defaultValue : e.count;
    }

    /**
     * Get all the items in the count.
     * @return a list of all the item names in the count.
     */
    public synchronized List<T> getAllValues() {
        return new ArrayList<>(contents.keySet());
    }

    @Override
    public synchronized boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Count)) {
            return false;
        }

        final Count<?> count = (Count<?>) other;

        // Equality needs both the total and every item/count pair to match.
        return NumericUtils.equals(totalCount, count.totalCount) && contents.equals(count.contents);
    }

    @Override
    public synchronized int hashCode() {
        // Uses only the contents. Counts whose contents are equal but whose totals differ share a
        // hash, which is still consistent with equals.
        return contents.hashCode();
    }

    /**
     * Increment a value by 1 and return the new count for that value.
     * @param value  the value to increment.
     */
    public synchronized double increment(T value) {
        // Adds exactly 1 to both the total and the item.
        this.totalCount++;
        return simpleIncrement(value, contents);
    }

    /**
     * Increment the count for the item.
     * @param value  the item for which to increment the count.
     * @param c  the amount to increment by.
     * @return the new value for this item.
     */
    public synchronized double increment(T value, double c) {
        // A new item may start at zero, which creates an entry, but never below zero. An existing
        // item may be decremented as long as the result stays at or above 0: a count of 3 with c =
        // -3 gives 0, and c = -4 throws. The check runs before any change, so a rejected call
        // leaves the count untouched.
        final Entry<T> e = contents.get(value);
        if (e == null) {
            if (c < 0d) {
                throw new IllegalArgumentException("Counts must be strictly positive");
            }
            contents.put(value, new Entry<>(value, c));
            this.totalCount += c;
            return c;
        } else {
            if (e.count + c < 0d) {
                throw new IllegalArgumentException("Counts must be strictly positive");
            }
            e.count += c;
            this.totalCount += c;
            return e.count;
        }
    }

    /**
     * Are there any entries in this count.
     */
    public synchronized boolean isEmpty() {
        return this.contents.isEmpty();
    }

    /**
     * Get the actual key set.
     * @return  the key set for the count.
     */
    public synchronized Set<T> keySet() {
        return this.contents.keySet();
    }

    /**
     * Find the most frequent entry.
     * @return The entry that has occurred most frequently, null if there is no entry with a positive count.
     */
    public synchronized T mostFrequentEntry() {
        // Because max starts at 0, zero-count entries are never chosen, and an empty count returns
        // null. The strict comparison means a tie goes to whichever entry the map yields first.
        double max = 0;
        T item = null;
        for (Entry<T> e : contents.values()) {
            if (e.count > max) {
                max = e.count;
                item = e.item;
            }
        }
        return item;
    }

    /**
     * Normalise a Count so that it sums to a particular value.
     * @param normTo value to normalise to.
     * @return a new Count normalised to the <code>normTo</code> value.
     */
    public synchronized Count<T> normalize(double normTo) {
        // Every count is scaled by the same ratio: a=1 and b=3 (total 4) normalised to 1 give
        // a=0.25 and b=0.75. A total of 0 makes the ratio non-finite instead of throwing.
        final double ratio = normTo / this.totalCount;
        return Count.of(contents.values().stream(), e -> e.item, e -> e.count * ratio);
    }

    /**
     * Remove an item from the set of counts and return the item that was removed.
     * @return the item that was removed.
     */
    public synchronized Entry<T> remove(T item) {
        // The removed entry's count is taken off the total, so the total stays equal to the sum of
        // the remaining entries.
        Entry<T> removed = contents.remove(item);
        if (removed != null) {
            totalCount -= removed.count;
        }
        return removed;
    }

    /**
     * Remove any items that satistfy a predicate.
     * @param pred  the predicate to use.
     */
    public synchronized void removeIf(BiPredicate<T, Double> pred) {
        this.contents.entrySet().removeIf(e -> {
            if (pred.test(e.getKey(), e.getValue().count)) {
                totalCount -= e.getValue().count;
                return true;
            }
            return false;
        });
    }

    /**
     * Set the count for an item, independent of its current value.
     * i.e. a combination of <code>remove</code> and <code>increment</code>, which ends up with the item
     * existing in the count with the given value, even if the item was not previously in the Count.
     * Setting the value to zero does not remove the item from the Count.
     * @param item  the item to set.
     * @param count  the value for the item.
     */
    public synchronized void set(T item, double count) {
        // Applied as a delta from the current value: if the current count is 5, setting 2
        // increments by -3. A negative target throws through increment.
        increment(item, count - get(item));
    }

    /**
     * @return the number of codes in this count object.
     */
    public synchronized int size() {
        return this.contents.size();
    }

    /**
     * Get a stream of the entries in the counts.
     * @return a stream of the entries.
     */
    public synchronized Stream<Entry<T>> stream() {
        return contents.values().stream();
    }

    /**
     * @return the total count of all items matching to codes.
     */
    public synchronized double totalCount() {
        return this.totalCount;
    }

    /**
     * Class to store the count with an entry in the count.
     */
    public static final class Entry<T extends Comparable<T>> implements Comparable<Entry<T>> {
        private final T item;
        private double count;

        private Entry(T item, double count) {
            super();
            this.item = item;
            this.count = count;
        }

        @Override
        public int compareTo(Entry<T> other) {
            if (this == other) {
                return 0;
            } else {
                // The arguments are swapped, so higher counts sort first. Ties fall back to the
                // item's natural order. For example, a=2, b=5, c=2 sorts as b, a, c.
                final int d = Double.compare(other.count, this.count);
                return d != 0 ? d : item.compareTo(other.item);
            }
        }

        /**
         * @return a copy of this entry.
         */
        public Entry<T> copy() {
            return new Entry<>(this.item, this.count);
        }

        /**
         * @return The count for this entry.
         */
        public double count() {
            return this.count;
        }

        /**
         * @return The item that is in this entry.
         */
        public T item() {
            return this.item;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Entry)) {
                return false;
            }

            final Entry<?> entry = (Entry<?>) other;

            return NumericUtils.equals(count, entry.count) && item.equals(entry.item);
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            temp = Double.doubleToLongBits(count);
            // Combines the exact bit pattern of the count with the item's hash, using the usual
            // multiplier of 31.
            result = 31 + (int) (temp ^ (temp >>> 32));
            result = 31 * result + item.hashCode();
            return result;
        }

        public String toString() {
            return item.toString() + '=' + count;
        }

    }
    
    /**
     * A simple implementation of a count collector.
     */
    private final static class CountCollector<T extends Comparable<T>> implements Collector<T, Count<T>, Count<T>> {

        /**
         * CONCURRENT lets a parallel stream share one container across threads, which relies on
         * every mutating Count method being synchronized. IDENTITY_FINISH lets the finisher be
         * skipped.
         */
        private static final HashSet<Characteristics> CHARACTERISTICS = new HashSet<>(Arrays.asList(Characteristics.CONCURRENT,
                Characteristics.IDENTITY_FINISH));

        @Override
        public Supplier<Count<T>> supplier() {
            return Count<T>::new;
        }

        @Override
        public BiConsumer<Count<T>, T> accumulator() {
            // Resolves to the single-argument increment, so each item counts as 1.
            return Count::increment;
        }

        @Override
        public BinaryOperator<Count<T>> combiner() {
            return Count::addAll;
        }

        @Override
        public Function<Count<T>, Count<T>> finisher() {
            return i -> i;
        }

        @Override
        public Set<Characteristics> characteristics() {
            return CHARACTERISTICS;
        }
    }

    /**
     * Present the count as a String (mainly useful for debugging).
     * @return  a String version of the count's contents.
     */
    public String toString() {
        // Output follows Entry ordering, highest count first, e.g. "b=5.0, a=2.0".
        return stream().sorted().map(Entry::toString).collect(Collectors.joining(", "));
    }
}
