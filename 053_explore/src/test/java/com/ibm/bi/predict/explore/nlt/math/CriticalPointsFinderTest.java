package com.ibm.bi.predict.explore.nlt.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CriticalPointsFinderTest {

    private static List<String> extrema(double... coefficients) {
        return new CriticalPointsFinder().findExtrema(coefficients, 0, "x").stream()
                .sorted((a, b) -> Double.compare(a.getX(), b.getX()))
                .map(p -> String.format("%.2f %s", p.getX(), p.geteType()))
                .collect(Collectors.toList());
    }

    @Test
    void typeComesFromTheCurvatureAndInflectionPointsAreNoExtrema() {
        // x^3/3 - 0.0004x: maximum at -0.02 and minimum at 0.02, closer together than 0.1
        assertEquals(List.of("-0.02 MAX", "0.02 MIN"), extrema(0, -0.0004, 0, 1.0 / 3));
        // x^3 has zero slope at 0, but no extremum there
        assertTrue(extrema(0, 0, 0, 1).isEmpty());
    }
}
