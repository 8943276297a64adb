/*
 * Keeps a running mean of the target value weighted by each row's ROW_COUNT statistic and writes
 * it into the inherited mean after every row. Example: value 2 with count 3, then value 5 with
 * count 1, gives total 11 over 4 records, a mean of 2.75. equals and hashCode compare only the
 * three running fields.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.sa.execution.annotation.impl.math.StatisticsMap;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WeightedMeanAnnotation extends MeanAnnotation {
    private int totalRecordCount = 0;
    private double weightedMean = 0.0d;
    private double weightedTotal = 0.0d;
    
    public WeightedMeanAnnotation(MetaDataAdapter metadata) {
        super(metadata);
    }
    
    @Override
    public void update(DataRowAdapter dataRow) {
        double value = dataRow.getTargetValue();
        double count = dataRow.getTargetStatistic(StatisticsMap.StatisticName.ROW_COUNT);
        // The count is truncated to int for the denominator, while the full double count weights
        // the total.
        totalRecordCount += (int) count;
        weightedTotal += count*value;
        // Guards the division; the mean stays 0.0 until a positive count has been seen.
        if (totalRecordCount > 0) {
            weightedMean = weightedTotal / totalRecordCount;
        }
        this.mean = weightedMean;
    }
    
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(totalRecordCount).append(weightedMean).append(weightedTotal).hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WeightedMeanAnnotation)) {
            return false;
        }
        WeightedMeanAnnotation other = (WeightedMeanAnnotation) obj;
       return new EqualsBuilder().append(totalRecordCount, other.totalRecordCount)
                .append(weightedMean, other.weightedMean).append(weightedTotal, other.weightedTotal).isEquals();
    }
}
