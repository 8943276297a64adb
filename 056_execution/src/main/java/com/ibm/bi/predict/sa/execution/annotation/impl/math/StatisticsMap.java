/*
 * Holds one matrix per named statistic, so row counts and sums of squares can travel next to
 * aggregated values. A missing entry comes back as an empty Optional rather than null.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl.math;

import com.ibm.bi.predict.data.matrix.Matrix;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

public class StatisticsMap {
    public enum StatisticName {
        ROW_COUNT("rowCount"),
        SUM_OF_SQUARES("sumSqr");

        private final String statName;

        StatisticName(String statName) {
            this.statName = statName;
        }

        @Override
        public String toString() {
            // Returns the short name, for example "sumSqr", instead of the constant name.
            return this.statName;
        }
    }

    private final Map<StatisticName, Matrix> statistics = new EnumMap<>(StatisticName.class);

    public static StatisticsMap empty() {
        return new StatisticsMap();
    }

    public Optional<Matrix> getStatistic(StatisticName statName) {
        return Optional.ofNullable(statistics.get(statName));
    }

    public void addStatistic(StatisticName statName, Matrix statistic) {
        // Replaces any matrix already stored under the same name.
        statistics.put(statName, statistic);
    }

    public void updateStatistic(StatisticName statName, int row, int col, double value) {
        // Does nothing when the statistic was never added; otherwise it writes into the stored
        // matrix in place.
        getStatistic(statName).ifPresent(s -> s.setValue(row, col, value));
    }

    public int size() {
        return statistics.size();
    }
}
