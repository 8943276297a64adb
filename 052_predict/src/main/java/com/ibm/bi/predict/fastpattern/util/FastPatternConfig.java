/*
 * Holds the key-driver search settings on top of the shared Config, with defaults set in the field
 * initialisers. Setters return this so calls can be chained from standard(). The overrides of
 * Config setters only narrow the return type to FastPatternConfig, which lets a chain keep
 * reaching the key-driver settings. Tree parameters are kept separately for categorical and
 * continuous targets and are picked by treeParameters.
 */
package com.ibm.bi.predict.fastpattern.util;

import com.ibm.bi.predict.algorithms.EvaluationStatistic;
import com.ibm.bi.predict.algorithms.tree.util.TreeParameters;
import com.ibm.bi.predict.data.Config;
import com.ibm.bi.predict.dataaccess.types.FieldType;

import java.util.Locale;

public class FastPatternConfig extends Config {

    /**
     * Upper limit on the number of key drivers returned; the default is 20.
     */
    private int maxKeyDriversToReturn = 20;

    private boolean useParallelProcessing = false;

    private boolean allowKeyDriverCategoricalTarget = true;

    /**
     * The default pair is {50, 25}. The array is stored and returned by reference, so a caller who
     * changes the array it passed in or got back also changes this config.
     */
    private int[] driverSearchPairs = new int[]{50, 25};

    /**
     * P-value used in key driver significance tests
     */
    private double pValueForTests = 0.05;

    /**
     * Lower bound on adjusted R-squared, 0.1 by default, exposed through minimumAdjustedRSquared.
     */
    private double minimumAdjustedRSquared = 0.1;

    /**
     * Only the continuous-target measure can be changed, through keyDriverAccuracyMeasure; the
     * categorical one always stays classification accuracy.
     */
    private EvaluationStatistic accuracyMeasureContTarget = EvaluationStatistic.ADJ_R2;
    private EvaluationStatistic accuracyMeasureCatTarget = EvaluationStatistic.CLASSIFICATION_ACCURACY;

    /**
     * No setter exists for this value; it is read through minimumImprovementThreshold and stays at
     * 0.1.
     */
    private double improvementThreshold = 0.1;

    /**
     * The two accuracy bands are fixed at 0.33 for moderate and 0.66 for strong, since neither has
     * a setter.
     */
    private double moderateAccuracyThreshold = 0.33;
    private double strongAccuracyThreshold = 0.66;

    private TreeParameters categoricalTreeParameters = TreeParameters.categorical();
    private TreeParameters continuousTreeParameters = TreeParameters.continuous();

    /**
     * Each call gives a new instance holding every default, so changes to one config never reach
     * another.
     */
    public static FastPatternConfig standard() {
        return new FastPatternConfig();
    }

    @Override
    public FastPatternConfig binCount(int binCount) {
        super.binCount(binCount);
        return this;
    }

    @Override
    public FastPatternConfig locale(Locale locale) {
        super.locale(locale);
        return this;
    }

    public int[] driverSearchPairs() {
        return driverSearchPairs;
    }

    public FastPatternConfig driverSearchPairs(int[] driverSearchPairs) {
        this.driverSearchPairs = driverSearchPairs;
        return this;
    }

    @Override
    public FastPatternConfig minFrequencyPercent(double minFrequencyPercent) {
        super.minFrequencyPercent(minFrequencyPercent);
        return this;
    }
    
    @Override
    public FastPatternConfig maxCategoriesToProcess(int maxCategoriesCount) {
        super.maxCategoriesToProcess(maxCategoriesCount);
        return this;
    }
    
    public int maxKeyDriversToReturn() { return maxKeyDriversToReturn; }
    
    public FastPatternConfig maxKeyDriversToReturn(int maxKeyDrivers) {
        this.maxKeyDriversToReturn = maxKeyDrivers;
        return this;
    }

    @Override
    public FastPatternConfig maxRatioOfUniquesToTotalRows(double maxCategoriesPercentage) {
        super.maxRatioOfUniquesToTotalRows(maxCategoriesPercentage);
        return this;
    }
    
    @Override
    public FastPatternConfig minCategoriesToBeUseful(int minCategories) {
        super.minCategoriesToBeUseful(minCategories);
        return this;
    }

    public double minimumAdjustedRSquared() { return minimumAdjustedRSquared; }

    public FastPatternConfig minimumAdjustedRSquared(double adjustedRSquared) {
        this.minimumAdjustedRSquared = adjustedRSquared;
        return this;
    }

    @Override
    public FastPatternConfig missingValuesInSeparateCategory(boolean binMissingValues) {
        super.missingValuesInSeparateCategory(binMissingValues);
        return this;
    }

    public double pValueForTests() {
        return pValueForTests;
    }

    public FastPatternConfig pValueForTests(double pValue) {
        pValueForTests = pValue;
        return this;
    }

    /**
     * Autoboxes the primitive field, so the returned Boolean is never null.
     */
    public Boolean useParallelProcessing() {
        return useParallelProcessing;
    }

    public FastPatternConfig useParallelProcessing(boolean useParallelProcessing) {
        this.useParallelProcessing = useParallelProcessing;
        return this;
    }

    public Boolean getAllowKeyDriverCategoricalTarget() {return allowKeyDriverCategoricalTarget;}

    public FastPatternConfig setAllowKeyDriverCategoricalTarget(boolean allowKeyDriverCategoricalTarget) {
        this.allowKeyDriverCategoricalTarget = allowKeyDriverCategoricalTarget;
        return  this;
    }

    @Override
    public FastPatternConfig treatZeroInflatedAsMissing(boolean zeroInflatedAsMissing) {
        super.treatZeroInflatedAsMissing(zeroInflatedAsMissing);
        return this;
    }

    public EvaluationStatistic accuracyMeasureContTarget() {
        return accuracyMeasureContTarget;
    }

    public EvaluationStatistic accuracyMeasureCatTarget() { return accuracyMeasureCatTarget; }

    /**
     * Sets only accuracyMeasureContTarget and leaves accuracyMeasureCatTarget unchanged.
     */
    public FastPatternConfig keyDriverAccuracyMeasure(EvaluationStatistic measure) {
        this.accuracyMeasureContTarget = measure;
        return this;
    }

    @Override
    public FastPatternConfig handleOutliersInTargetForTests(boolean value) {
        super.handleOutliersInTargetForTests(value);
        return this;
    }

    public double minimumImprovementThreshold() {
        return improvementThreshold;
    }

    public double moderateAccuracyThreshold() {
        return moderateAccuracyThreshold;
    }

    public double strongAccuracyThreshold() {
        return strongAccuracyThreshold;
    }

    public FastPatternConfig setCategoricalTreeParameters(TreeParameters treeParameters) {
        categoricalTreeParameters = treeParameters;
        return this;
    }

    public FastPatternConfig setContinuousTreeParameters(TreeParameters treeParameters) {
        continuousTreeParameters = treeParameters;
        return this;
    }

    /**
     * Only CATEGORICAL selects the categorical parameters, and every other field type, including
     * NUMERICAL, gets the continuous ones. A null target throws NullPointerException at the equals
     * call.
     */
    public TreeParameters treeParameters(FieldType target) {
        if (target.equals(FieldType.CATEGORICAL)){
            return categoricalTreeParameters;
        } else {
            return continuousTreeParameters;
        }
    }

    public TreeParameters getCategoricalTreeParameters() {
        return categoricalTreeParameters;
    }

    public TreeParameters getContinuousTreeParameters() {
        return continuousTreeParameters;
    }
}
