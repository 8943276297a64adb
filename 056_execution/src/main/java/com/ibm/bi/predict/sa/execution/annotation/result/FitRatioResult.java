/*
 * Wraps a single FitRatioData holding a p-value, an association strength level, adjusted R squared
 * and an effect size, and returns it unchanged from getResult. Equality, hashing and toString of
 * the data all cover the same four fields.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Returns a fit ratio result
 */
public class FitRatioResult implements AnnotationResult<FitRatioResult.FitRatioData> {

    /**
     * A collection holding data of ratio fit to data
     */
    public static class FitRatioData {
        public final double pValue;
        public final ThreeLevelScale associationStrengthLevel;
        public final double adjustedRSquared;
        public final double effectSize;

        public FitRatioData(double pValue, ThreeLevelScale associationStrengthLevel, double adjustedRSquared, double effectSize) {
            this.pValue = pValue;
            this.associationStrengthLevel = associationStrengthLevel;
            this.adjustedRSquared = adjustedRSquared;
            this.effectSize = effectSize;
        }

        @Override
        public String toString() {
            // %f keeps six decimals, so a pValue of 0.0000004 prints as 0.000000; compare the
            // field, not this text.
            return String.format("[pValue: %f, strengthLevel: %s, adjustedRSquared: %f, effectSize: %f]",
                    pValue, associationStrengthLevel, adjustedRSquared, effectSize);
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(pValue)
                    .append(associationStrengthLevel)
                    .append(adjustedRSquared)
                    .append(effectSize)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FitRatioData) {
                FitRatioData other = (FitRatioData) obj;
                // Doubles are compared by bit pattern, so two NaN p-values are equal and 0.0
                // differs from -0.0; associationStrengthLevel is compared through its own equals.
                return new EqualsBuilder()
                        .append(this.pValue, other.pValue)
                        .append(this.associationStrengthLevel, other.associationStrengthLevel)
                        .append(this.adjustedRSquared, other.adjustedRSquared)
                        .append(this.effectSize, other.effectSize)
                        .isEquals();
            }
            return false;
        }
    }

    /**
     * The held value is a FitRatioData, matching the type parameter.
     */
    private FitRatioData data;

    /**
     * Accepts null; getResult then returns null while isEmpty still reports false, because this
     * class keeps the interface default.
     */
    public FitRatioResult(FitRatioData data) {
        this.data = data;
    }

    @Override
    public FitRatioData getResult() {
        return data;
    }
}
