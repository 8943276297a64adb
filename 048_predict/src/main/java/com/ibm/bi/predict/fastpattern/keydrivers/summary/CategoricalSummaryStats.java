/*
 * Stores the p-value and two accuracy figures for a categorical target in the inherited evaluation
 * map and reads them back by key. The R-squared getters throw UnsupportedOperationException, so
 * callers must know the target type before calling them. getAccuracy returns the same entry as
 * getClassificationAccuracy.
 */
package com.ibm.bi.predict.fastpattern.keydrivers.summary;

import com.ibm.bi.predict.algorithms.EvaluationStatistic;

/**
 * Calculated statistics to summarize the influence of a predictor when trying to predict
 * a categorical field.
 * 
 */
public class CategoricalSummaryStats extends SummaryStats {

    /**
     * Fills every key that getPValue, getClassificationAccuracy and
     * getSimpleClassificationAccuracy read, so their lookups never unbox a missing value.
     */
    public CategoricalSummaryStats(double pValue, double simpleClassificationAccuracy, double classificationAccuracy) {
        super();
        evaluation.put(EvaluationStatistic.P_VALUE, pValue);
        evaluation.put(EvaluationStatistic.SIMPLE_CLASSIFICATION_ACCURACY, simpleClassificationAccuracy);
        evaluation.put(EvaluationStatistic.CLASSIFICATION_ACCURACY, classificationAccuracy);
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats#getAdjustedRSquared()
     */
    @Override
    public double getAdjustedRSquared() {
        // Throws on every call, because no R-squared value is stored for a categorical target.
        throw new UnsupportedOperationException("Cannot return adjusted R squared for a categorical target");
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats#getR2()
     */
    @Override
    public double getR2() {
        throw new UnsupportedOperationException("Cannot return R squared for a categorical target");
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats#getClassificationAccuracy()
     */
    @Override
    public double getClassificationAccuracy() {
        return evaluation.get(EvaluationStatistic.CLASSIFICATION_ACCURACY);
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats#getSimpleClassificationAccuracy()
     */
    @Override
    public double getSimpleClassificationAccuracy() {
        return evaluation.get(EvaluationStatistic.SIMPLE_CLASSIFICATION_ACCURACY);
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats#getAccuracy()
     */
    @Override
    public double getAccuracy() {
        // Reads the same key as getClassificationAccuracy, so a categorical summary's overall
        // accuracy is its classification accuracy and not the simple one.
        return evaluation.get(EvaluationStatistic.CLASSIFICATION_ACCURACY);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The first and last figures print the same number, because getAccuracy and
        // getClassificationAccuracy read the same entry.
        return "Accuracy: " + getAccuracy() + " - pValue:  " + getPValue() + " - classification accuracy:  " + getClassificationAccuracy();
    }

}
