/*
 * Kinds of insight an algorithm produces. The constant's name becomes the annotation type string.
 */
package com.ibm.bi.predict.sa.suggestion.rules.domain;

public enum RuleInsightType {

    AVERAGE,
    MEANINGFUL_DIFFERENCES,
    PREDICTIVE_STRENGTH,
    FIT_LINE,
    TIME_SERIES,
    MODE;

}
