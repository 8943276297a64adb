/*
 * Holds per-column statistics recorded by the data prep steps. Each field starts at its Java
 * default (zero or null) and is set only by a step that changes the column, so for example the
 * outlier fields stay zero when no target value was clamped.
 */
package com.ibm.bi.predict.data;

/**
 * Summary of information on processed dependent and independent variables
 */
public class SummaryData {
    // count of missing values found in the column
    private int missingValuesCount;
    private String mergedCategories;
    private double nonMergedCategoryProportion;
    private double[] binBoundaries;
    private int zerosCount;
    /**
     * Set by the target outlier step to the number of values clamped to either bound, and only
     * when that number is above zero.
     */
    private int outliersCount;
    /**
     * Bounds the target values were clamped to; the lower one is the adjusted lower percentile
     * minus the multiplier times its distance to the median.
     */
    private double outlierLowerBound;
    private double outlierUpperBound;

    public int getMissingValuesCount() {
        return missingValuesCount;
    }

    /**
     * Receives the count of NaN values moved into the missing category of a categorical predictor.
     */
    public void setMissingValuesCount(int missingValuesCount) {
        this.missingValuesCount = missingValuesCount;
    }

    public double getNonMergedCategoryProportion() {
        return nonMergedCategoryProportion;
    }

    public void setNonMergedCategoryProportion(double nonMergedCategoryProportion) {
        this.nonMergedCategoryProportion = nonMergedCategoryProportion;
    }

    public double[] getBinBoundaries() {
        return binBoundaries;
    }

    /**
     * The array reference is kept as given, so later changes to it by the caller show through the
     * getter.
     */
    public void setBinBoundaries(double[] binBoundaries) {
        this.binBoundaries = binBoundaries;
    }

    public int getZerosCount() {
        return zerosCount;
    }

    public void setZerosCount(int zerosCount) {
        this.zerosCount = zerosCount;
    }

    public int getOutliersCount() {
        return outliersCount;
    }

    public void setOutliersCount(int outlierCount) {
        this.outliersCount = outlierCount;
    }

    public double getOutlierLowerBound() {
        return outlierLowerBound;
    }

    public void setOutlierLowerBound(double outlierLowerBound) {
        this.outlierLowerBound = outlierLowerBound;
    }

    public double getOutlierUpperBound() {
        return outlierUpperBound;
    }

    public void setOutlierUpperBound(double outlierUpperBound) {
        this.outlierUpperBound = outlierUpperBound;
    }

    public String getMergedCategories() {
        return mergedCategories;
    }

    public void setMergedCategories(String mergedCategories) {
        this.mergedCategories = mergedCategories;
    }
}
