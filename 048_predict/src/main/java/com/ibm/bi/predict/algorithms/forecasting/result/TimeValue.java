/*
 * Represents a time point as an index plus an array of label parts. The copy constructor clones
 * that array, equality and hashing compare the index and the array contents, and toString joins
 * the parts with hyphens, so {"A","B"} prints as A-B.
 */
package com.ibm.bi.predict.algorithms.forecasting.result;

import java.util.Arrays;
import java.util.Objects;

public class TimeValue {

    private int index;
    private String[] values;
    
    public TimeValue(int index,  String[] values) {
        this.index = index;
        this.values = values;
    }
    
    public TimeValue(TimeValue timeValue) {  
        this.index = timeValue.index;
        this.values = timeValue.values.clone();
    }
    
    public int getIndex() {
        return index;
    }
    
    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public boolean hasValidLabels(){
        // Only the first part is checked for null; an empty array counts as invalid.
        return (values.length > 0 &&  values[0] != null);
    }
    
    @Override
    public String toString() {
        return String.join("-", getValues());
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimeValue)) {
            return false;
        }
        TimeValue o = (TimeValue) obj;
        return (this.index == o.index && Arrays.equals(this.values, o.values));
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, Arrays.hashCode(values));
    }
}
