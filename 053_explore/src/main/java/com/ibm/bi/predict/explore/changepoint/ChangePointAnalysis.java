package com.ibm.bi.predict.explore.changepoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Detects change points where the underlying model appears to change in a time
 * series. This algorithm assumes the time series is sampled with equal spacing
 * between the time series values.
 */
public class ChangePointAnalysis {
    private final int n;
    private double beta;
    private double[] values;

    /**
     * Constructor
     * @param values The values of the time series
     */
    public ChangePointAnalysis(double[] values) {
        this.values = values;
        this.n = values.length;
        RegressionFitMeasure overall = new RegressionFitMeasure(values);
        // Penalty added for each new segment. For example, two parameters and n = 100 give beta =
        // 4 * ln 100 ≈ 18.4.
        beta = 2 * overall.parameters().length * Math.log(n);
    }

    /**
     * Run the change point algorithm
     *
     * @return the int array of change points
     */
    public int[] run() {
        double[] F = new double[n];
        TreeSet<Integer> cp = new TreeSet<>();
        double[] scores = new double[n];
        // Starting at -beta cancels the penalty for the first segment, so a series with no change
        // point scores just its cost.
        F[0] = -beta;
        List<Integer> R = new ArrayList<>();
        R.add(0);
        for (int t = 1; t < n; t++) {
            double minScore = Double.POSITIVE_INFINITY;
            int minIndex = -1;
            for (int i : R) {
                // Scores a last segment that begins after candidate i and ends at t.
                scores[i] = F[i] + C(i + 1, t) + beta;
                if (scores[i] < minScore) {
                    minIndex = i;
                    minScore = scores[i];
                }
            }
            F[t] = minScore;
            // Keeps the best split for every t, not a single back-tracked path.
            cp.add(minIndex);
            Iterator<Integer> it = R.iterator();
            while (it.hasNext()) {
                Integer i = it.next();
                // Drops a candidate only when it is strictly worse than the new optimum, so ties
                // stay.
                if (scores[i] > F[t]) {
                    it.remove();
                }
            }
            R.add(t);
        }
        // Index 0 marks the start of the series, not a change.
        cp.remove(0);

        return asIntArray(cp);
    }

    private int[] asIntArray(Collection<Integer> list) {
        // Each index is reported one lower, so 5 becomes 4.
        return list.stream().mapToInt(i -> i - 1).sorted().toArray();
    }

    private double C(int start, int end) {
        // Short segments, such as C(1, 3) with three points, cost nothing.
        if (end - start < 3) {
            return 0;
        }
        double[] data = Arrays.copyOfRange(values, start - 1, end);
        double v = new RegressionFitMeasure(data).fitError();
        // The likelihood measure can go negative for tiny variance. Clamping keeps every cost at
        // zero or above.
        return Math.max(v, 0);
    }
}
