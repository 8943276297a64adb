package com.ibm.bi.predict.math;

/**
 * This class provides quick-and-dirty access to the 'pick n' algorithm used in model processing.
 * <p/>
 * The TopNSelector can never recommend a value higher than 10.  It also cannot recommend a value higher
 * than the data size divided by 3.
 */
public class TopNSelector {
    /** The maximum number of points that should ever be selected */
    private static final int MAX_POINTS = 10;
    /** The maximum factor by which the number of points can be divided when the maximum limit is calculated. */
    private static final double MAX_DIVISOR = 3.0;
    /** No instances allowed */
    private TopNSelector() {}

    /**
     * Select the optimum size of the top-data groups for this dataset,
     * constrained by the {@link #MAX_POINTS} and {@link #MAX_DIVISOR} constants.
     * @param values the values to search for the largest step drop
     * @param numDataPoints the total number of points in the data set
     * @return the recommended number of top-value points to use
     */
    public static int selectTopN(double[] values, int numDataPoints) {
        // The limit is a third of the data, capped at 10: 20 points give round(6.67) = 7, and 40
        // points give 10.
        int maxPoints = determineMaxLimit(numDataPoints);
        // Arrays that fit under the limit skip the step search and keep every value.
        if (values.length <= maxPoints) {
            return values.length;
        }
        // The step search result is capped at 10, then at the data-size limit.
        int numPoints =  PickNAlgorithm.pickTopN(values, MAX_POINTS);
        return Math.min(maxPoints, numPoints);
    }

    /**
     * Determine the maximum allowable number of points for the data set.
     * @param numDataPoints the number of points in the data set
     * @return the recommended limit, not to exceed {@link #MAX_POINTS}
     */
    private static int determineMaxLimit(int numDataPoints) {
        return Math.min((int) Math.round((double)numDataPoints/MAX_DIVISOR), MAX_POINTS);
    }
}
