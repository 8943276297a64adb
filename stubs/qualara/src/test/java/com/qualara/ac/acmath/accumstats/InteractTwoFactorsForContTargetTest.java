package com.qualara.ac.acmath.accumstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InteractTwoFactorsForContTargetTest {

    /** rows: factor A code, factor B code, target; the target depends on the A x B interaction */
    private static final double[][] ROWS = {
        {0, 0, 10}, {0, 0, 12}, {0, 1, 20}, {0, 1, 22},
        {1, 0, 21}, {1, 0, 19}, {1, 1, 9}, {1, 1, 11},
    };

    private static InteractTwoFactorsForContTarget fromRows() {
        InteractTwoFactorsForContTarget anova =
                new InteractTwoFactorsForContTarget(2, 2, 0, 1, 2, -Double.MAX_VALUE, Double.MAX_VALUE, -1, false);
        for (double[] row : ROWS) {
            anova.update(row, true);
        }
        return anova;
    }

    @Test
    void cellModelWithInteraction() {
        InteractTwoFactorsForContTarget anova = fromRows();
        double p = anova.computeStatistics();
        // cell means 11, 21, 20, 10 around 15.5: SS model 202, SS error 8, df 3 and 4
        assertEquals((202.0 / 3) / (8.0 / 4), anova.getFStat(), 1e-9);
        assertEquals(p, anova.getPValue());
        assertTrue(p < 0.01);
        assertEquals(1 - (8.0 / 4) / (210.0 / 7), anova.getFitMeasure(), 1e-9);
        assertEquals(202.0 / 210.0, anova.getEffectSize(), 1e-9);
    }

    @Test
    void cellStatisticsGiveTheSameTestAsRows() {
        InteractTwoFactorsForContTarget anova = new InteractTwoFactorsForContTarget(2, 2,
                new double[] {2, 2, 2, 2}, new double[] {11, 21, 20, 10}, new double[] {2, 2, 2, 2}, 8, 0, 8, 8);
        anova.computeStatistics();
        InteractTwoFactorsForContTarget rows = fromRows();
        rows.computeStatistics();
        assertEquals(rows.getFStat(), anova.getFStat(), 1e-9);
        assertEquals(rows.getPValue(), anova.getPValue(), 1e-12);
    }

    @Test
    void missingOrOutOfRangeFactorCodesAreSkipped() {
        InteractTwoFactorsForContTarget anova = fromRows();
        assertFalse(anova.update(new double[] {Double.NaN, 0, 100}, true));
        assertFalse(anova.update(new double[] {0, 2, 100}, true));
        anova.computeStatistics();
        assertEquals((202.0 / 3) / (8.0 / 4), anova.getFStat(), 1e-9);
    }

    @Test
    void noSpreadWithinCellsGivesPValueZero() {
        InteractTwoFactorsForContTarget anova = new InteractTwoFactorsForContTarget(2, 1,
                new double[] {3, 3}, new double[] {1, 5}, new double[] {0, 0}, 6, 0, 6, 6);
        assertEquals(0.0, anova.computeStatistics());
    }
}
