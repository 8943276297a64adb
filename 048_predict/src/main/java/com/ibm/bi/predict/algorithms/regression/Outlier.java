/*
 * Holds one observation that was flagged as an outlier: its row index, its studentized residual,
 * and its input and target values. Instances are immutable. equals and hashCode both use all four
 * fields through the commons-lang builders, so two outliers match only when every field matches.
 */
package com.ibm.bi.predict.algorithms.regression;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Outlier entity
 * 
 */
public class Outlier {
    public final int index;
    public final double residualVal;
    public final double explanatoryVal;
    public final double responseVal;
    
    /**
     * The parameters map to the fields as follows: cellIndex goes to index, inVal to
     * explanatoryVal and outVal to responseVal.
     */
    public Outlier(int cellIndex, double residualVal, double inVal, double outVal) {
        this.index = cellIndex;
        this.residualVal = residualVal;
        this.explanatoryVal = inVal;
        this.responseVal = outVal;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                        .append(index)
                        .append(residualVal)
                        .append(explanatoryVal)
                        .append(responseVal)
                        .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Outlier)) {
            return false;
        }
        Outlier other = Outlier.class.cast(obj);
        return new EqualsBuilder().append(index, other.index)
                        .append(residualVal, other.residualVal)
                        .append(explanatoryVal, other.explanatoryVal)
                        .append(responseVal, other.responseVal)
                        .isEquals();
    }

    @Override
    public String toString() {
        // The output labels the index field as cellIndex, the name the constructor parameter uses.
        return String.format("[cellIndex: %d, residualVal: %f, explanatoryVal: %f, responseVal: %f]", index, residualVal, explanatoryVal, responseVal);
    }
    
}
