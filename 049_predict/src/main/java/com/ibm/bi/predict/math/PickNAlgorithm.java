package com.ibm.bi.predict.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.math3.stat.StatUtils;

/**
 * This class implements an algorithm to detect sudden drops in a set of doubles.
 * <p/>
 * The core of the algorithm uses the largest deviation in a sum curve behavior.
 * The array is expected in descending order.  The cumulative sums are calculated.
 * The weight of each of the top N = 1:length of array items is the sum of
 * the items up to N divided by the total sum of the array.
 * For a uniform distribution of indices, the ith item is (i+1)/length, so
 * the difference between the cumulative weight and the index can be used
 * to locate step changes or when the weight distribution differs from a uniform
 * assumption that the first N items equally contribute to the weight.
 */
public class PickNAlgorithm {
    /** No instances allowed */
    private PickNAlgorithm() {}

    /**
     * Identify the set of items that are to be included in the output;
     * if <code>numMax</code> is supplied, do not select more than that number.
     * <code>numMax</code> does not pad the output with false/0 values if there is
     * no step change in such values in the algorithm. That is, an array of 2 values will return the same number of values.
     * This array is presumed to be zero-aligned (many zeroes with a few non-zero values).
     *
     * @param values the values to search for the largest step drop
     * @param numMax the maximum allowable number to select
     * @return the top N values; return 0 if no suitable number is found
     */

    public static int pickTopN(double[] values, int numMax) {
        // An empty array returns 0. A zero total also returns 0, since every fraction
        // would be NaN, which BigDecimal.valueOf rejects with NumberFormatException.
        double cumulativeSum = 0;
        double totalSum = StatUtils.sum(values);
        if (totalSum == 0) {
            return 0;
        }
        BigDecimal[] excessRatios = new BigDecimal[values.length + 1];
        // recall that weight at 10 items would be (item[0]+...+item[9]) / sum(items)

        excessRatios[values.length] = BigDecimal.ONE;   // cheat to make the last point on the curve 1 minus 1
        for (int i = 0; i < values.length; i++) {
            int N = i + 1;
            cumulativeSum += values[i];
            double cumulativeFraction = cumulativeSum / totalSum;
            double expectedFraction = N / (double) values.length;
            // Share of the total held by the first N items, divided by the share they would hold
            // if all items were equal. For {5, 3, 1, 1}: 0.5/0.25 = 2.0, 0.8/0.5 = 1.6, 0.9/0.75 =
            // 1.2, 1.0/1.0 = 1.0.
            double excessRatio = cumulativeFraction / expectedFraction;
            BigDecimal bd = BigDecimal.valueOf(excessRatio);
            // Rounding to 9 places keeps float noise from splitting gaps that should tie.
            excessRatios[i] = bd.setScale(9, RoundingMode.HALF_UP);
        }

        // Starting at negative infinity means the first gap is always accepted.
        double maxDiff = Double.NEGATIVE_INFINITY;
        int maxN = 0;
        for (int i = 0; i < values.length; i++) {
            // find the largest gap;
            // this approach emphasizes getting the very first steps larger than the latest steps
            double diff = excessRatios[i].subtract(excessRatios[i + 1]).doubleValue();
            // For the example the gaps are 0.4, 0.4, 0.2 and 0; the tie goes to the later index,
            // so N = 2.
            int N = i + 1;
            if (diff > maxDiff || NumericUtils.equals(diff, maxDiff)) {
                maxN = N;   // go for the highest number of items that gives the highest score
                maxDiff = diff;
            }
        }
        return Math.min(maxN, numMax);
    }
}
