package com.ibm.bi.predict.algorithms.summaries;

import com.qualara.math.statistics.Power;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.util.Precision;

/**
 * Computes the median.
 */
public class Median {
    /**
     * Tolerance for deciding whether the total weight is even.
     */
    private static final double DELTA = 1.0E-15;

    private Median() {
    }

    /**
     * Computes the median of the given, un-sorted <code>data</code> array.
     *
     * @param values the data.
     * @param weights the weights.
     * @return the median.
     */
    public static double compute(List<Double> values, List<Double> weights) {
        // A value and its weight are dropped together when either of them is NaN.
        List<Double> cleanValues = new ArrayList<>();
        List<Double> cleanWeights = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            if (!values.get(i).isNaN() && !weights.get(i).isNaN()) {
                cleanValues.add(values.get(i));
                cleanWeights.add(weights.get(i));
            }
        }

        double totalRecordsCount = getTotalRecordCount(cleanWeights);

        // Fractional totals such as 3.5 give a non-zero remainder, so they take the odd path.
        double totalRecordsCountRemainder = totalRecordsCount % 2;
        double halfWeight = totalRecordsCount / 2;
        double cumWeight = 0;

        int index;
        Integer[] sortedIdxs = getSortedValueIndexes(cleanValues);
        // Walks values in ascending order, adding their weights until half the total is reached.
        // The stopping index is the rank of the median. With four unit weights, half is 2 and the
        // loop stops at index 1.
        for (index = 0; index < cleanWeights.size(); index++) {
            double count = cleanWeights.get(sortedIdxs[index]);
            cumWeight += count;
            if (cumWeight >= halfWeight) {
                break;
            }
        }

        List<Double> copy = new ArrayList<>(cleanValues);
        Collections.sort(copy);

        // even total weight
        if (Precision.equals(totalRecordsCountRemainder, 0, DELTA)) {
            // cumulative weight ends exactly at the half: average the two middle points
            if (Power.almostEqual(cumWeight, halfWeight, 1)) {
                // Four unit weights end exactly at 2, so the result is the average of sorted
                // positions 1 and 2.
                return (copy.get(index) + copy.get(index + 1)) / 2;
            }
            // lower index data point
            return copy.get(index);
        }
        // odd total weight
        return copy.get(index);
    }

    public static double compute(double[] values, double[] weights) {
        return compute(asList(values), asList(weights));
    }

    private static List<Double> asList(double[] values) {
        ArrayList<Double> list = new ArrayList<>(values.length);
        for (double v : values) {
            list.add(v);
        }
        return list;
    }

    public static double compute(List<Double> values) {
        // Every value gets weight 1.0, so the total weight equals the number of values.
        List<Double> defaultWeights = new ArrayList<>(Collections.nCopies(values.size(), 1.0));
        return compute(values, defaultWeights);
    }

    private static double getTotalRecordCount(List<Double> values) {
        return values.stream().filter((Double v) -> !v.isNaN()).mapToDouble(Double::doubleValue).sum();
    }

    /**
     * Sort the data with the keys being the original data indexes eg. <value, data-index>.
     * <p>
     * If ties, the ordering is stable (i.e. the lower index come first).
     *
     * @param data the data.
     * @return the sorted indexes.
     */
    private static Integer[] getSortedValueIndexes(List<Double> data) {
        Integer[] idxs = IntStream.range(0, data.size()).boxed().toArray(Integer[]::new);
        Arrays.sort(idxs, (i1, i2) -> Double.compare(data.get(i1), data.get(i2)));
        return idxs;
    }
}
