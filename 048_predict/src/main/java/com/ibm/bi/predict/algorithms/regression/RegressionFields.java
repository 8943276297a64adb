/*
 * Carries the column arrays for one regression problem from the caller to model selection. The
 * targets, inputs and counts are fixed at construction. Groups and weights are optional and are
 * set afterwards by the void setters. hasGroupField and hasWeightField report whether those
 * optional arrays were supplied, by testing them for null.
 */
package com.ibm.bi.predict.algorithms.regression;

/**
 * Data transfer object for regression fields.
 * 
 */
public class RegressionFields {

    private final double[] targetValues;
    private final double[] inputValues;
    private final double[] counts;
    /**
     * This stays null unless withGroups is called. The selection code relies on that null to
     * choose between plain and grouped model fitting.
     */
    private double[] groups;
    /**
     * This stays null unless withWeights is called. A null value passed on to the Regression
     * builder results in unit regression weights.
     */
    private double[] weights;

    public RegressionFields(double[] targetValues, double[] inputValues, double[] counts) {
        this.targetValues = targetValues;
        this.inputValues = inputValues;
        this.counts = counts;
    }

    public void withGroups(double[] groups) {
        this.groups = groups;
    }

    public void withWeights(double[] weights) {
        this.weights = weights;
    }

    public boolean hasGroupField() {
        return this.groups != null;
    }

    public boolean hasWeightField() {
        return this.weights != null;
    }

    public double[] getTargetValues() {
        return this.targetValues;
    }

    public double[] getInputValues() {
        return this.inputValues;
    }

    public double[] getCountValues() {
        return this.counts;
    }

    public double[] getGroupValues() {
        return this.groups;
    }

    public double[] getWeightValues() {
        return this.weights;
    }

}
