/*
 * Checks the counts pickTopN returns for two inputs, and that all-zero values give none even when
 * two are asked for.
 */
package com.ibm.bi.predict.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PickNAlgorithmTest {

    @Test
    void zeroTotalPicksNone() {
        assertEquals(2, PickNAlgorithm.pickTopN(new double[] {5, 3, 1, 1}, 10));
        assertEquals(0, PickNAlgorithm.pickTopN(new double[] {0, 0, 0, 0}, 2));
    }
}
