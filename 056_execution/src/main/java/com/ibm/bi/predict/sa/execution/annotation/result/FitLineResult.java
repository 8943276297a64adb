/*
 * Carries a list of linear fits, each a FitLineData with coefficients, a line equation, adjusted R
 * squared, an optional category and group, a strength level and the response and explanatory
 * names. FitLineResult only wraps the list and hands it back from getResult. It keeps the
 * interface defaults, so it reports itself non-empty and supplies no statistical details, even
 * when the list is empty.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;
import com.ibm.bi.predict.sa.execution.annotation.impl.types.LineEquation;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Returns a fit line result
 */
public class FitLineResult implements AnnotationResult<List<FitLineResult.FitLineData>>{

    /**
     * A collection holding data of linear fit to data
     */
    public static class FitLineData {
        /**
         * Held by reference as passed in; changing the array contents after construction also
         * changes hashCode and equals, since both read the elements.
         */
        public final double[] coefficients;
        public final LineEquation equation;
        public final double adjustedRSquared;
        public final String categoryName;
        public final String categoryIdentifier;
        public final String groupName;
        public final ThreeLevelScale strength;
        public final String responseName;
        public final String explanatoryName;

        /**
         * For fits without a category: categoryName, categoryIdentifier and groupName are set to
         * null.
         */
        public FitLineData(double[] coefficients, LineEquation equation, double adjustedRSquared, ThreeLevelScale strength, String responseName, String explanatoryName) {
            this(coefficients, equation, adjustedRSquared, null, null, null, strength, responseName, explanatoryName);
        }

        public FitLineData(double[] coefficients, LineEquation equation, double adjustedRSquared, String categoryName, String categoryIdentifier, String groupName, ThreeLevelScale strength, String responseName, String explanatoryName) {
            this.coefficients = coefficients;
            this.equation = equation;
            this.adjustedRSquared = adjustedRSquared;
            this.categoryName=categoryName;
            this.categoryIdentifier=categoryIdentifier;
            this.groupName=groupName;
            this.strength = strength;
            this.responseName = responseName;
            this.explanatoryName = explanatoryName;
        }

        /**
         * The equation is rendered in the JVM default locale, and getEquation is called on it, so
         * equation must be non-null here; %f prints adjustedRSquared with six decimals, e.g.
         * 0.8734561 shows as 0.873456.
         */
        @Override
        public String toString() {
            return String.format("[coefficients: %s, equation: %s, adjustedRSquared: %f, categoryName: %s, categoryIdentifier: %s, groupName: %s, strength: %s, responseName: %s, explanatoryName: %s]",
                    Arrays.toString(coefficients), equation.getEquation(Locale.getDefault()), adjustedRSquared, categoryName, categoryIdentifier, groupName, strength, responseName, explanatoryName);
        }

        @Override
        public int hashCode() {
            // Arrays are hashed element by element, so two instances whose coefficient arrays are
            // different objects with equal values hash alike, matching equals.
            return new HashCodeBuilder()
                    .append(coefficients)
                    .append(equation)
                    .append(adjustedRSquared)
                    .append(categoryName)
                    .append(categoryIdentifier)
                    .append(groupName)
                    .append(strength)
                    .append(responseName)
                    .append(explanatoryName)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof FitLineData)) {
                return false;
            }
            FitLineData other = FitLineData.class.cast(obj);
            // EqualsBuilder compares the coefficient arrays element-wise and doubles by their bit
            // patterns, so NaN equals NaN while 0.0 and -0.0 differ.
            return new EqualsBuilder()
                    .append(coefficients, other.coefficients)
                    .append(equation, other.equation)
                    .append(adjustedRSquared, other.adjustedRSquared)
                    .append(categoryName, other.categoryName)
                    .append(categoryIdentifier, other.categoryIdentifier)
                    .append(groupName, other.groupName)
                    .append(strength, other.strength)
                    .append(responseName, other.responseName)
                    .append(explanatoryName, other.explanatoryName)
                    .isEquals();
        }
    }

    private List<FitLineData> data;

    /**
     * The list is kept as given; a null or empty list is accepted and returned unchanged by
     * getResult.
     */
    public FitLineResult(List<FitLineData> data) {
        this.data = data;
    }

    @Override
    public List<FitLineData> getResult() {
        return data;
    }
}
