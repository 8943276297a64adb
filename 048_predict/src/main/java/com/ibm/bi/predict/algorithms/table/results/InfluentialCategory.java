/*
 * Holds one significant cell of a table analysis: its flat cell index, a pair of category indices,
 * p-value, effect size, an expected or mean value and a high or low direction. The fields are
 * final and set once in the constructor. Equality and hashing cover all six fields.
 */
package com.ibm.bi.predict.algorithms.table.results;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;
import com.ibm.bi.predict.utils.Tuple;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Result of computing an influential category for categorical explanatory/response.
 * 
 */
public class InfluentialCategory {
    public final int cellIndex;
    public final Tuple<Integer, Integer> categoryIndex;
    public final double pValue;
    public final double effectSize;
    /**
     * UnusualCellDetection stores the category mean here rather than an expected count.
     */
    public final double expected;
    public final ThreeLevelScale direction;

    /**
     * For one-way results the first index is fixed at 0 and the given index goes second, so
     * category 3 becomes the pair (0, 3).
     */
    public InfluentialCategory(int cellIndex, int categoryIndex, double pValue, double effectSize, double expected, ThreeLevelScale direction) {
        this(cellIndex, 0, categoryIndex, pValue, effectSize, expected, direction);
    }

    public InfluentialCategory(int cellIndex, int category1Index, int category2Index, double pValue, double effectSize, double expected, ThreeLevelScale direction) {
        this.cellIndex = cellIndex;
        this.categoryIndex = Tuple.of(category1Index, category2Index);
        this.pValue = pValue;
        this.expected = expected;
        this.effectSize = effectSize;
        this.direction = direction;
    }


    /**
     * Uses the same six fields as equals, so equal objects always hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(cellIndex)
                .append(categoryIndex)
                .append(pValue)
                .append(effectSize)
                .append(expected)
                .append(direction)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without throwing.
        if (!(obj instanceof InfluentialCategory)) return false;
        InfluentialCategory other = InfluentialCategory.class.cast(obj);
        // EqualsBuilder compares doubles by their bit patterns, so two NaN p-values count as
        // equal.
        return new EqualsBuilder()
                .append(cellIndex, other.cellIndex)
                .append(categoryIndex, other.categoryIndex)
                .append(pValue, other.pValue)
                .append(effectSize, other.effectSize)
                .append(expected, other.expected)
                .append(direction, other.direction)
                .isEquals();
    }

    @Override
    public String toString() {
        return String.format("[cellIndex: %d, categoryIndex: %s, pValue: %f, effectSize: %f, expected: %f, direction: %s ]",
                cellIndex, categoryIndex, pValue, effectSize, expected, direction);
    }
}
