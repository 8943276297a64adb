/*
 * Classifies a fitted line as quadratic, falling linear, rising linear or none.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl.types;

public enum FitLineType {
    QUADRATIC,
    NEGATIVE_LINEAR,
    POSITIVE_LINEAR,
    NONE
}
