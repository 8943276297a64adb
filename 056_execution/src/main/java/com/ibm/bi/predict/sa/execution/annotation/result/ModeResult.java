/*
 * Wraps one ModeData for a named explanatory field: a mode count, a mode percent, a list of
 * category labels and an allSame flag. noResult builds a zeroed placeholder for a field, and
 * getResult returns the wrapped data unchanged. Equality, hashing and toString read all five
 * fields.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Returns the mode
 */
public class ModeResult implements AnnotationResult<ModeResult.ModeData> {

    public static class ModeData {
        private final String explanatoryName;
        private final int modeCount;
        private final double modePercent;
        private final List<String> categoryLabels;
        private final boolean allSame;

        /**
         * Parameter order differs from field order: the name comes first, then count, percent,
         * labels and the flag.
         */
        public ModeData(String explanatoryName, int modeCount, double modePercent, List<String> categoryLabels, boolean allSame) {
            this.modePercent = modePercent;
            this.modeCount = modeCount;
            this.explanatoryName = explanatoryName;
            this.categoryLabels = categoryLabels;
            this.allSame = allSame;
        }

        /**
         * Placeholder with count 0, percent 0.0, an immutable empty label list and allSame false,
         * so its labels are never null and adding to them throws.
         */
        public static ModeData noResult(String explanatoryName) {
            return new ModeData(explanatoryName, 0, 0, Collections.emptyList(), false);
        }

        public String getExplanatoryName() {
            return explanatoryName;
        }

        public int getModeCount() {
            return modeCount;
        }

        public double getModePercent() {
            return modePercent;
        }

        public List<String> getCategoryLabels() {
            return categoryLabels;
        }

        public boolean allSame() {
            return allSame;
        }

        @Override
        public int hashCode() {
            // categoryLabels take part through list equality, so labels ["a, b"] and ["a", "b"]
            // stay distinct. A null list is allowed.
            return new HashCodeBuilder()
                    .append(explanatoryName)
                    .append(modeCount)
                    .append(modePercent)
                    .append(categoryLabels)
                    .append(allSame)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ModeData)) {
                return false;
            }
            ModeData other = ModeData.class.cast(obj);
            // Must use the same list comparison as hashCode so equal instances hash alike.
            return new EqualsBuilder()
                    .append(explanatoryName, other.explanatoryName)
                    .append(modeCount, other.modeCount)
                    .append(modePercent, other.modePercent)
                    .append(categoryLabels, other.categoryLabels)
                    .append(allSame, other.allSame)
                    .isEquals();
        }

        @Override
        public String toString() {
            // Objects.toString writes null labels as the text null instead of throwing; for
            // example count 3, percent 60.0, name Region, labels [a, b] and allSame false give [
            // count: 3, percent: 60.000000, explanatoryName: Region, categories: [a, b], allSame
            // false ].
            return String.format("[ count: %d, percent: %f, explanatoryName: %s, categories: %s, allSame %s ]",
                    modeCount, modePercent, explanatoryName, Objects.toString(categoryLabels), Objects.toString(allSame));
        }
    }

    private ModeData result;

    /**
     * Accepts the data as given, including null.
     */
    public ModeResult(ModeData result) {
        this.result = result;
    }

    @Override
    public ModeData getResult() {
        return result;
    }
}
