package com.ibm.bi.predict.algorithms.table.results;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;

/**
 * Result from analysis of variance calculation between explanatory and response fields.
 * 
 */
public class AnovaResult {
    /**
     * The p-value used to decide if linear relationship is statistically significant.
     */
    public final double pValue;
    /**
     * An estimate of the importance of the relationship. The effect size
     * ranges from 0 (no affect) to 1 (all response values different based on explanatory variable)
     */
    public final double effectSize;
    /**
     * An unbiased estimate of the variability of the response variable explainable by a linear relationship
     * to the explanatory variable.  This is computed as the percentage of variance in the responses explained by the
     * regression minus the percentage that is likely to happen by chance due to the degrees of freedom of the model.
     */
    public final double adjustedRSquared;
    /**
     * The F ratio statistic used to determine if there is a linear relationship.
     */
    public final double fStatistic;
    /**
     * The level of predictive strength (weak, moderate, strong) for the explanatory variable.
     * If there is not predictive strength, this is null.
     */
    public final ThreeLevelScale strengthLevel;

    /**
     * Pass null for strengthLevel when there is no predictive strength. hasPredictiveRelationship
     * depends on that null.
     */
    public AnovaResult(double pValue, double effectSize, double adjustedRSquared, double fStatistic, ThreeLevelScale strengthLevel) {
        this.pValue = pValue;
        this.effectSize = effectSize;
        this.adjustedRSquared = adjustedRSquared;
        this.fStatistic = fStatistic;
        this.strengthLevel = strengthLevel;
    }

    /**
     * @return True if the explanatory and response relationship is to be considered a predictive relationship.
     */
    public boolean hasPredictiveRelationship() {
        // Decided only by strengthLevel, not by pValue or effectSize.
        return strengthLevel != null;
    }
}
