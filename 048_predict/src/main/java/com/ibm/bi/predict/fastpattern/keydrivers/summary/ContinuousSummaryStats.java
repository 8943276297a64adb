/*
 * Holds the p-value, R squared and adjusted R squared for a numeric target in the inherited
 * evaluation map. The two classification-accuracy getters throw UnsupportedOperationException.
 * getAccuracy reports the adjusted R squared, so it answers for both subclasses without throwing.
 */
package com.ibm.bi.predict.fastpattern.keydrivers.summary;

import com.ibm.bi.predict.algorithms.EvaluationStatistic;

/**
 * Calculated statistics to summarize the influence of a predictor when trying to predict
 * a continuous numerical field.
 * 
 */
public class ContinuousSummaryStats extends SummaryStats {

    /**
     * Fills every key that getPValue, getR2 and getAdjustedRSquared read, so those lookups never
     * unbox a missing value.
     */
    public ContinuousSummaryStats(double pValue, double r2, double adjustedRSquare) {
        super();
        evaluation.put(EvaluationStatistic.P_VALUE, pValue);
        evaluation.put(EvaluationStatistic.R2, r2);
        evaluation.put(EvaluationStatistic.ADJ_R2, adjustedRSquare);
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats#getAdjustedRSquared()
     */
    @Override
    public double getAdjustedRSquared() {
        return evaluation.get(EvaluationStatistic.ADJ_R2);
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats#getR2()
     */
    @Override
    public double getR2() {
        return evaluation.get(EvaluationStatistic.R2);
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats#getClassificationAccuracy()
     */
    @Override
    public double getClassificationAccuracy() {
        throw new UnsupportedOperationException("Cannot return classification accuracy for a continuous target");
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats#getSimpleClassificationAccuracy()
     */
    @Override
    public double getSimpleClassificationAccuracy() {
        throw new UnsupportedOperationException("Cannot return simple classification accuracy for a continuous target");
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats#getAccuracy()
     */
    @Override
    public double getAccuracy() {
        // Reads ADJ_R2, not R2, so the adjusted figure, which is penalised for the number of
        // parameters, serves as the accuracy of a continuous summary.
        return evaluation.get(EvaluationStatistic.ADJ_R2);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Accuracy and adjusted R-Squared print the same number, because both read ADJ_R2.
        return "Accuracy: " + getAccuracy() + " - pValue:  " + getPValue() + " - adjusted R-Squared:  " + getAdjustedRSquared();
    }
    

}
