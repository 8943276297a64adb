/*
 * Holds a list of candidate outliers, each an OutlierData with a cell index, an outlier type, a
 * measure value, response and explanatory values and names, and an optional response aggregation
 * type. The natural order puts the largest absolute measures first and breaks ties by the larger
 * response value. Equality covers every field while hashing leaves out the aggregation type; equal
 * objects still hash alike because the hash reads a subset of what equals compares. The outer
 * class only stores the list and hands it back.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

import com.ibm.bi.predict.dataaccess.types.AggregationType;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents the return result for Outliers Annotation
 */
public class OutlierResult implements AnnotationResult<List<OutlierResult.OutlierData>> {
    /**
     * Represents a candidate outlier.
     */
    public static class OutlierData implements Comparable<OutlierData> {
        public final int cellIdx;
        public final String outlierType;
        public final double outlierMeasureValue;
        public final double responseValue;
        public final double explanatoryValue;
        public final String responseName;
        public final String explanatoryName;
        public final Optional<AggregationType> responseAggregationType;

	    /**
	     * Without an aggregation type the field becomes Optional.empty, not null.
	     */
	    public OutlierData(int cellIdx, String outlierType, double outlierMeasureValue, double responseValue, double explanatoryValue, String responseName, String explanatoryName) {
            this(cellIdx, outlierType, outlierMeasureValue, responseValue, explanatoryValue, responseName, explanatoryName, Optional.empty());
        }

	    public OutlierData(int cellIdx, String outlierType, double outlierMeasureValue, double responseValue, double explanatoryValue, String responseName, String explanatoryName, Optional<AggregationType> responseAggregationType) {
            this.cellIdx = cellIdx;
            this.outlierType = outlierType;
            this.outlierMeasureValue = outlierMeasureValue;
            this.responseValue = responseValue;
            this.explanatoryValue = explanatoryValue;
            this.responseName = responseName;
            this.explanatoryName = explanatoryName;
            this.responseAggregationType = responseAggregationType;
        }

	    public double getResponseValue() {
            return responseValue;
        }

	    public double getOutlierMeasureValue() {
            return outlierMeasureValue;
        }

        @Override
        public int compareTo(OutlierData data) {
            // Arguments are swapped so larger absolute measures come first: for measures -5.0 and
            // 3.0 the absolute values 5.0 and 3.0 put -5.0 ahead, and since the sign is dropped,
            // -2.0 and 2.0 tie.
            int compareMeasureValue = Double.compare(Math.abs(data.getOutlierMeasureValue()), Math.abs(getOutlierMeasureValue()));
            // On a tie the response values decide, with responses 10.0 and 7.0 putting 10.0 first;
            // entries that tie on both compare as 0 even if their other fields differ.
            if(compareMeasureValue == 0) {
                // sort in descending order
                return Double.compare(data.getResponseValue(), getResponseValue());
            }

            return compareMeasureValue;
        }

        @Override
        public int hashCode() {
            // responseAggregationType is not hashed, so entries that differ only there share a
            // hash but stay unequal.
            return new HashCodeBuilder()
                    .append(cellIdx)
                    .append(outlierType)
                    .append(outlierMeasureValue)
                    .append(responseValue)
                    .append(explanatoryValue)
                    .append(responseName)
                    .append(explanatoryName)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof OutlierData)) {
                return false;
            }
            OutlierData other = OutlierData.class.cast(obj);
            // Doubles are compared by bit pattern, so NaN measures equal each other and 0.0
            // differs from -0.0.
            return new EqualsBuilder()
                    .append(this.cellIdx, other.cellIdx)
                    .append(this.outlierType, other.outlierType)
                    .append(this.outlierMeasureValue, other.outlierMeasureValue)
                    .append(this.responseValue, other.responseValue)
                    .append(this.explanatoryValue, other.explanatoryValue)
                    .append(this.responseName, other.responseName)
                    .append(this.explanatoryName, other.explanatoryName)
                    .append(this.responseAggregationType, other.responseAggregationType)
                    .isEquals();
        }

        @Override
        public String toString() {
            return String.format("[cellIdx: %d, outlierType: %s, measureValue: %f, responseValue: %f, explanatoryValue: %f, responseName: %s, explanatoryName: %s, responseAggregationType: %s ]",
                    cellIdx, outlierType, outlierMeasureValue, responseValue, explanatoryValue, responseName, explanatoryName, responseAggregationType);
        }
    }

    private List<OutlierData> result;

    /**
     * The list is stored as given and unsorted; sorting it with compareTo yields descending order
     * by magnitude.
     */
    public OutlierResult(List<OutlierData> result) {
        this.result = result;
    }

    @Override
    public List<OutlierData> getResult() {
        return result;
    }
}
