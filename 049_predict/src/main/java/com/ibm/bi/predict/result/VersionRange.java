/*
 * Holds a lowest and a highest Version without checking their order, and prints them as "[1.0.0,
 * 1.1.0]".
 */
package com.ibm.bi.predict.result;

/**
 * A range of versions, from min to max.
 */
public class VersionRange {

    private final Version min;
    private final Version max;

    public VersionRange(Version min, Version max) {
        this.min = min;
        this.max = max;
    }

    public Version min() {
        return min;
    }

    public Version max() {
        return max;
    }

    @Override
    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
