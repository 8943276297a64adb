/*
 * Wraps one MeanData, which pairs a mean with a response name, and returns it as is from
 * getResult.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Returns the mean
 */
public class MeanResult implements AnnotationResult<MeanResult.MeanData> {

    public static class MeanData {
        private double mean;
        private String responseName;

        public MeanData(double mean, String responseName) {
            this.mean = mean;
            this.responseName = responseName;
        }

        public double getMean() {
            return mean;
        }

        public String getResponseName() {
            return responseName;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(mean)
                    .append(responseName)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof MeanData)) {
                return false;
            }
            MeanData other = MeanData.class.cast(obj);
            // The mean is compared by bit pattern, so NaN means are equal to each other; a null
            // responseName equals only another null.
            return new EqualsBuilder()
                    .append(mean, other.mean)
                    .append(responseName, other.responseName)
                    .isEquals();
        }

        @Override
        public String toString() {
            // Example: mean 2.5 with response Sales gives [ mean: 2.500000, responseName: Sales ]
            // in a locale that uses a dot for decimals.
            return String.format("[ mean: %f, responseName: %s ]",
                    mean, responseName);
        }
    }

    private MeanData result;

    /**
     * Stores the data as given; null is accepted and comes back from getResult.
     */
    public MeanResult(MeanData result) {
        this.result = result;
    }

    @Override
    public MeanData getResult() {
        return result;
    }
}
