/*
 * One-way key driver for a single factor field, whose p-value and accuracy come straight from the
 * stored summary statistics. It passes the target id and optional category labels to the base
 * class as a TargetField, and keeps the factor's column index.
 */
package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats;
import com.ibm.bi.predict.fastpattern.result.InputField;
import com.ibm.bi.predict.fastpattern.util.KeyDriverType;

import java.util.List;
import java.util.Objects;

/**
 * One-Way Key Driver
 */
public class OneWayKeyDriver extends KeyDriver {

    private int factorIndex;
    private SummaryStats summaryStats;

    public OneWayKeyDriver(String id, SummaryStats summaryStats, List<InputField> inputFields,
                    int factorIndex, String target, FastPatternContext context) {
        // Used when the target has no category labels, so the labels stay null.
        this(id, summaryStats, inputFields, factorIndex, target, null, context);
    }

    public OneWayKeyDriver(String id, SummaryStats summaryStats, List<InputField> inputFields,
                    int factorIndex, String targetId, String[] targetCategories, FastPatternContext context) {
        super(id, inputFields, new TargetField(targetId, targetCategories), context);
        this.summaryStats = summaryStats;
        this.factorIndex = factorIndex;
    }

    public int getFactorIndex() {
        return factorIndex;
    }

    @Override
    public KeyDriverType getType() {
        return KeyDriverType.ONE_WAY;
    }

    public SummaryStats getStats() {
        return summaryStats;
    }

    @Override
    public double getPValue() {
        return summaryStats.getPValue();
    }

    @Override
    public double getAccuracy() {
        return summaryStats.getAccuracy();
    }

    @Override
    public String toString() {
        // Starts with a newline, so a printed list of drivers shows one per line.
        return "\n One-Way: ID: " + id +  " - " + summaryStats.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Same test as the base class: drivers compare equal by accuracy, type and field ids, not
        // by id.
        return o instanceof KeyDriver && compareTo((KeyDriver) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, getAccuracy());
    }

}
