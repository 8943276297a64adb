package com.ibm.bi.predict.algorithms;

/**
 * Enum used to specify the evaluation statistic the system should use while 
 * evaluating algorithm models to determine the best model fit.
 * 
 * The available evaluation statistics are:
 * <ul>
 * <li>R2 - Coefficient of determination</li>
 * <li>ADJ_R2 - Adjusted coefficient of determination</li>
 * <li>EFFECT_SIZE - Effect Size</li>
 * <li>P_VALUE - The P value</li>
 * <li>CLASSIFICATION_ACCURACY - Classification accuracy</li>
 * <li>SIMPLE_CLASSIFICATION_ACCURACY - Simple classification accuracy</li>
 * </ul>
 */
public enum EvaluationStatistic {
    /**
     * No string form is defined here, so renaming a constant changes what name() returns and what
     * valueOf() accepts.
     */
    R2,
    ADJ_R2,
    EFFECT_SIZE,
    P_VALUE,
    CLASSIFICATION_ACCURACY,
    SIMPLE_CLASSIFICATION_ACCURACY;

}
