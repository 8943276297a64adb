/*
 * Stand-in for the com.qualara statistics library (not on any registry): floating-point comparison.
 * Only the members the prediction code calls.
 */
package com.qualara.math.statistics;

import org.apache.commons.math3.util.Precision;

public final class Power {

    private Power() {
    }

    /**
     * @return true if a and b are equal or at most maxUlps representable doubles apart
     */
    public static boolean almostEqual(double a, double b, int maxUlps) {
        return Precision.equals(a, b, maxUlps);
    }
}
