/*
 * Holds a list of flagged cells, each a MeaningfulDifferencesData with a cell index, an outlier
 * type, expected and measured values, one or more category names, response and explanatory names
 * and an optional aggregation type. All four constructors funnel into the last one: a single
 * category name is wrapped into a one-element list, and a missing aggregation type becomes
 * Optional.empty. Instances sort by measured value, ascending, while equality and hashing cover
 * every field. The outer class only stores the list and returns it from getResult.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.sa.execution.annotation.impl.types.CategoryName;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents the return result for MeaningfulDifferences Annotation
 */
public class MeaningfulDifferencesResult implements AnnotationResult<List<MeaningfulDifferencesResult.MeaningfulDifferencesData>> {

    /**
     * Represents a candidate outlier.
     */
    public static class MeaningfulDifferencesData implements Comparable<MeaningfulDifferencesData> {
        private int cellIdx;
        private String outlierType;
        private double expectedValue;
        private double outlierMeasureValue;
        private List<CategoryName> categoryNames;
        private String responseName;
        private List<String> explanatoryNames;
        /**
         * Never null when built through the shorter constructors, which supply Optional.empty; the
         * full constructor stores whatever Optional it receives.
         */
        private Optional<AggregationType> aggregationType;

        /**
         * Arrays.asList gives a fixed-size one-element list, so add or remove on getCategoryNames
         * throws; a null categoryName gives a list holding one null, not a null list.
         */
        public MeaningfulDifferencesData(int cellIdx, String outlierType, double expectedValue, double outlierMeasureValue, CategoryName categoryName, String responseName, List<String> explanatoryNames) {
            this(cellIdx, outlierType, expectedValue, outlierMeasureValue, Arrays.asList(categoryName), responseName, explanatoryNames, Optional.empty());
        }

        public MeaningfulDifferencesData(int cellIdx, String outlierType, double expectedValue, double outlierMeasureValue, List<CategoryName> categoryName, String responseName, List<String> explanatoryNames) {
            this(cellIdx, outlierType, expectedValue, outlierMeasureValue, categoryName, responseName, explanatoryNames, Optional.empty());
        }

        /**
         * Same wrapping as the first constructor, but with an aggregation type given by the
         * caller.
         */
        public MeaningfulDifferencesData(int cellIdx, String outlierType, double expectedValue, double outlierMeasureValue, CategoryName categoryName, String responseName, List<String> explanatoryNames, Optional<AggregationType> aggregationType) {
            this(cellIdx, outlierType, expectedValue, outlierMeasureValue, Arrays.asList(categoryName), responseName, explanatoryNames, aggregationType);
        }

        /**
         * Stores all fields as given with no copies, so the category and explanatory lists stay
         * shared with the caller.
         */
        public MeaningfulDifferencesData(int cellIdx, String outlierType, double expectedValue, double outlierMeasureValue, List<CategoryName> categoryNames, String responseName, List<String> explanatoryNames, Optional<AggregationType> aggregationType) {
            this.cellIdx = cellIdx;
            this.outlierType = outlierType;
            this.expectedValue = expectedValue;
            this.outlierMeasureValue = outlierMeasureValue;
            this.categoryNames = categoryNames;
            this.responseName = responseName;
            this.explanatoryNames = explanatoryNames;
            this.aggregationType = aggregationType;
        }

        public int getCellIndex() {
            return cellIdx;
        }

        public String getOutlierTypeValue() {
            return outlierType;
        }

        public double getOutlierExpectedValue() {
            return expectedValue;
        }

        public double getOutlierMeasureValue() {
            return outlierMeasureValue;
        }

        public List<CategoryName> getCategoryNames() {
            return categoryNames;
        }

        public String getResponseName() {
            return responseName;
        }

        public List<String> getExplanatoryNames() {
            return explanatoryNames;
        }

        public Optional<AggregationType> getAggregationType() {
            return aggregationType;
        }

        /**
         * Orders by the signed measured value, ascending: -3.0 sorts before 1.5 even though its
         * size is larger. Other fields are ignored, so two entries with the same measure compare
         * as 0 while equals may still tell them apart. Double.compare puts NaN after every number
         * and -0.0 before 0.0.
         */
        @Override
        public int compareTo(MeaningfulDifferencesData data) {
            return Double.compare(getOutlierMeasureValue(), data.getOutlierMeasureValue());
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(cellIdx)
                    .append(outlierType)
                    .append(expectedValue)
                    .append(outlierMeasureValue)
                    .append(categoryNames)
                    .append(responseName)
                    .append(explanatoryNames)
                    .append(aggregationType)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof MeaningfulDifferencesData)) {
                return false;
            }
            MeaningfulDifferencesData other = MeaningfulDifferencesData.class.cast(obj);
            // Lists compare element by element in order and doubles by bit pattern, so the same
            // category names in a different order make two instances unequal.
            return new EqualsBuilder()
                    .append(cellIdx, other.cellIdx)
                    .append(outlierType, other.outlierType)
                    .append(expectedValue, other.expectedValue)
                    .append(outlierMeasureValue, other.outlierMeasureValue)
                    .append(categoryNames, other.categoryNames)
                    .append(responseName, other.responseName)
                    .append(explanatoryNames, other.explanatoryNames)
                    .append(aggregationType, other.aggregationType)
                    .isEquals();
        }

        @Override
        public String toString() {
            // The name lists print through their own toString, and a missing aggregation type
            // prints as Optional.empty.
            return String.format("[cellIdx: %d, outlierType: %s, expectedValue: %f, measureValue: %f, categoryName: %s, responseName: %s, explanatoryName: %s, aggregationType: %s ]",
                    cellIdx, outlierType, expectedValue, outlierMeasureValue, categoryNames, responseName, explanatoryNames, aggregationType);
        }
    }

    private List<MeaningfulDifferencesData> result;

    /**
     * The list is not sorted here; compareTo supplies the natural order if a caller sorts it.
     */
    public MeaningfulDifferencesResult(List<MeaningfulDifferencesData> result) {
        this.result = result;
    }

    @Override
    public List<MeaningfulDifferencesData> getResult() {
        return result;
    }
}
