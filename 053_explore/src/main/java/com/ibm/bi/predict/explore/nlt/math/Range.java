package com.ibm.bi.predict.explore.nlt.math;

import java.util.List;
import java.util.Optional;

/**
 * Responsible for information on range of values for a field, and the conditions under which
 * the result was achieved
 */

public class Range {

    /**
     * Each value is empty when no row supplied it. The category lists hold the explanatory labels
     * of the row where that value was first reached. All four are stored as given.
     */
    private Optional<Double> minValue;
    private List<String> minCategories;
    private Optional<Double> maxValue;
    private List<String> maxCategories;

    public Range(Optional<Double> minValue, List<String> minCategories,
                 Optional<Double> maxValue, List<String> maxCategories) {
        this.minValue = minValue;
        this.minCategories = minCategories;
        this.maxValue = maxValue;
        this.maxCategories = maxCategories;
    }

    public Optional<Double> getMinValue() {
        return minValue;
    }

    public Optional<Double> getMaxValue() {
        return maxValue;
    }

    public List<String> getMinCategories() {
        return minCategories;
    }

    public List<String> getMaxCategories() {
        return maxCategories;
    }
}
