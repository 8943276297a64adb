/*
 * Checks that ChartInsightService.runAll, given no requests, returns a result whose insight list
 * is empty.
 */
package com.ibm.bi.predict.explore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ChartInsightServiceTest {

    @Test
    void noRequestsGiveAnEmptyResult() {
        assertTrue(new ChartInsightService().runAll(Collections.emptyList()).getInsights().isEmpty());
    }
}
