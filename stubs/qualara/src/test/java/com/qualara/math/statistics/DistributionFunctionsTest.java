package com.qualara.math.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The prediction code turns these lower-tail CDFs into p-values as 1 - cdf.
 */
class DistributionFunctionsTest {

    @Test
    void lowerTailAtKnownCriticalValues() {
        assertEquals(0.95, DistributionFunctions.cdfChi(3.841459, 1), 1e-6);
        assertEquals(0.95, DistributionFunctions.cdfF(4.964603, 1, 10), 1e-6);
        assertEquals(0.975, DistributionFunctions.cdfStdNorm(1.959964), 1e-6);
        assertEquals(0.975, DistributionFunctions.cdfT(2.228139, 10), 1e-6);
    }

    @Test
    void noDegreesOfFreedomGivesNaN() {
        assertTrue(Double.isNaN(DistributionFunctions.cdfChi(2.0, 0)));
        assertTrue(Double.isNaN(DistributionFunctions.cdfF(2.0, 3, 0)));
    }
}
