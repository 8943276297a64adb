package com.ibm.bi.predict.data;

import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Arrays;

/**
 * Data processing class that determines if outliers exist in the target. If found, replace them.
 */
public class HandleOutliersInTarget {

    /**
     * Whether to apply the step
     */
    private final boolean applyIfNeeded;

    /**
     * The outlier multiplier feature
     */
    private final double outlierMultiplierConstant;

    /**
     * The outlier percentile value
     */
    private final double outlierPercentile;

    /**
     * Number of found outliers. Non-zero means the logic below has found one.
     */
    private int outliersCount;

    private static final Logger LOG = PredictLoggerFactory.getLogger(HandleOutliersInTarget.class);

    /**
     * Constructor for {@link HandleOutliersInTarget}, sets up features via the config.
     *
     * @param config contains requisite configurations
     */
    public HandleOutliersInTarget(Config config) {
        this(config.handleOutliersInTarget(), config.outlierMultiplierConstant(), config.outlierPercentile());
    }

    /**
     * Sets the member variables.
     *
     * @param applyIfNeeded whether to apply the step
     * @param outlierMultiplierConstant multiplier applied to the distance between percentile and median
     * @param outlierPercentile percentile used to detect the bounds
     */
    public HandleOutliersInTarget(boolean applyIfNeeded, double outlierMultiplierConstant, double outlierPercentile) {
        this.applyIfNeeded = applyIfNeeded;
        this.outlierMultiplierConstant = outlierMultiplierConstant;
        this.outlierPercentile = outlierPercentile;
        outliersCount = 0;
    }

    public DataColumn test(DataColumn column) {
        if (!needOutliersHandlingInTarget(column)) {
            return column;
        }
        return handleOutliers(column);
    }

    /**
     * Determine whether outlier handling applies to the target column
     *
     * @param column data column
     * @return true if feature is set and the column is of type {@link FieldType#NUMERICAL}
     */
    private boolean needOutliersHandlingInTarget(DataColumn column) {
        return applyIfNeeded && column.getType() == FieldType.NUMERICAL;
    }

    /**
     * Replaces outliers in the column.
     *
     * @param column data column
     * @return replaces outliers with their value within the bounds, and returns the processed {@link DataColumn}
     */
    private DataColumn handleOutliers(DataColumn column) {
        // An empty column is flagged as all missing. Returning here also keeps getPercentile from
        // indexing an empty array.
        if (column.rowCount() < 1) {
            column.addStatus(DataColumn.Status.ALL_MISSING);
            return column;
        }
        // getPercentile only gives correct results on an ascending array.
        double[] data = Binner.makeSortedCopy(column);
        double[] lowerUpperBounds = detectLowerAndUpperBounds(data);
        double lowerBound = lowerUpperBounds[0];
        double upperBound = lowerUpperBounds[1];
        column.replaceValues(o -> replace(o, lowerBound, upperBound));
        // The count belongs to the instance and is never reset, so it grows across repeated test
        // calls on one object.
        if (outliersCount == 0) {
            return column;
        }
        LOG.debug("Continuous Target: " + column.getId() + ", Number of Outliers: " + outliersCount + ", Adjusted Lower bound: " + lowerBound
                        + ", Adjusted Upper bound: "
                        + upperBound);
        column.addStatus(DataColumn.Status.REPLACED_OUTLIERS);
        column.getSummaryData().setOutliersCount(outliersCount);
        column.getSummaryData().setOutlierLowerBound(lowerBound);
        column.getSummaryData().setOutlierUpperBound(upperBound);
        return column;
    }

    /**
     * Computes the clamping bounds. Example with 100 values and outlierPercentile 0.05: the first
     * estimates are data[4], data[49] and data[94]. If 4 values lie below data[4], the lower
     * percentile is refined to 0.02, which is data[1]. With a multiplier of 1.5, data[1]=10 and
     * median 20, the lower bound is 10 - 1.5*10 = -5.
     */
    private double[] detectLowerAndUpperBounds(double[] data) {
        double[] bounds = new double[2];
        double lowerPercentile = getPercentile(data, outlierPercentile);
        double median = getPercentile(data, 0.5);
        double upperPercentile = getPercentile(data, 1 - outlierPercentile);
        double lowerPercentage = getPercentage(data, lowerPercentile, true);
        double upperPercentage = getPercentage(data, upperPercentile, false);
        lowerPercentile = getPercentile(data, lowerPercentage / 2.0);
        upperPercentile = getPercentile(data, 1 - (upperPercentage / 2.0));
        bounds[0] = lowerPercentile - outlierMultiplierConstant * (median - lowerPercentile);
        bounds[1] = upperPercentile + outlierMultiplierConstant * (upperPercentile - median);
        return bounds;
    }

    /**
     * Values outside [lcl, ucl] are clamped to the nearer bound and counted. NaN fails both
     * comparisons, so it passes through unchanged.
     */
    private double replace(double o, double lcl, double ucl) {
        if (o < lcl) {
            outliersCount++;
            return lcl;
        } else if (o > ucl) {
            outliersCount++;
            return ucl;
        }
        return o;
    }

    /**
     * The percentile must lie in [0, 1]. A value of 0 returns the first element; any positive
     * value gives ceil(p*n) >= 1. A value of 1 returns the last element, which is what happens
     * when no value lies above the upper limit.
     */
    private static double getPercentile(double[] latencies, double percentile) {
        if (NumericUtils.equals(percentile, 0)) {
            return latencies[0];
        }
        int index = (int) Math.ceil(percentile * latencies.length);
        return latencies[index - 1];
    }

    /**
     * The comparisons are strict, so values equal to the limit are not counted.
     */
    private static double getPercentage(double[] data, double limit, boolean isLower) {
        double count;
        if (isLower) {
            count = (double) Arrays.stream(data).filter(x -> x < limit).count();
        } else {
            count = (double) Arrays.stream(data).filter(x -> x > limit).count();
        }
        return count / ((double) data.length);
    }
}
