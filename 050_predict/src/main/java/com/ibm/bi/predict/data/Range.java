/*
 * A half-open interval of doubles with a union and a membership test; equality and hashing compare
 * both ends through Double.compare and Double.hashCode.
 */
package com.ibm.bi.predict.data;

/**
 * A half-open interval of values, [minInclusive, maxExclusive).
 */
public final class Range {

    private final double minInclusive;
    private final double maxExclusive;

    public Range(double minInclusive, double maxExclusive) {
        this.minInclusive = minInclusive;
        this.maxExclusive = maxExclusive;
    }

    /**
     * @return the smallest range holding both ranges
     */
    public static Range union(Range a, Range b) {
        // The union also covers any gap between the inputs: [0, 1) and [5, 6) give [0, 6), which
        // contains 3.
        return new Range(Math.min(a.minInclusive, b.minInclusive), Math.max(a.maxExclusive, b.maxExclusive));
    }

    public double minInclusive() {
        return minInclusive;
    }

    public double maxExclusive() {
        return maxExclusive;
    }

    public boolean contains(double value) {
        // new Range(0, 1) contains 0 but not 1; NaN fails both comparisons and is never contained.
        return value >= minInclusive && value < maxExclusive;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Range)) {
            return false;
        }
        Range other = (Range) obj;
        // Double.compare counts NaN as equal to itself and 0.0 as different from -0.0, just as
        // Double.hashCode does.
        return Double.compare(minInclusive, other.minInclusive) == 0 && Double.compare(maxExclusive, other.maxExclusive) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(minInclusive) + Double.hashCode(maxExclusive);
    }

    @Override
    public String toString() {
        return "[" + minInclusive + ", " + maxExclusive + ")";
    }
}
