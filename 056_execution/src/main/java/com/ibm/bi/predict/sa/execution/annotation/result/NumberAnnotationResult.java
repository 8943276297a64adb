package com.ibm.bi.predict.sa.execution.annotation.result;

/**
 * An annotation result which returns a Double
 */
public class NumberAnnotationResult implements AnnotationResult<Double> {

    private double result;

    public NumberAnnotationResult(double result) {
        this.result = result;
    }

    @Override
    public Double getResult() {
        // Stored as a primitive and boxed on each call, so the result is never null.
        return result;
    }
}
