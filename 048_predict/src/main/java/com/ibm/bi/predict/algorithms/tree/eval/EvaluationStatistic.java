/*
 * Names the measures that ModelEvaluation computes for a tree on a set of rows.
 */
package com.ibm.bi.predict.algorithms.tree.eval;

public enum EvaluationStatistic {
    ROW_COUNT,
    RESIDUAL_SUM_OF_SQUARES,
    CORRELATION,
    FRACTION_VARIANCE_EXPLAINED,
    CLASSIFICATION_ACCURACY,
    BALANCED_CLASSIFICATION_ACCURACY,
    CLASSIFICATION_IMPROVEMENT,
    CLASSIFICATION_ERRORS,
    NULL_HYPOTHESIS_ERRORS
}
