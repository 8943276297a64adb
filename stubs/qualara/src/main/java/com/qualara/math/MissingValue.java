/*
 * Stand-in for the com.qualara statistics library (not on any registry): the missing-value code.
 * Only the members the prediction code calls. A missing value is NaN.
 */
package com.qualara.math;

public final class MissingValue {

    private MissingValue() {
    }

    public static double getMissing() {
        return Double.NaN;
    }

    public static boolean isMissing(double value) {
        return Double.isNaN(value);
    }
}
