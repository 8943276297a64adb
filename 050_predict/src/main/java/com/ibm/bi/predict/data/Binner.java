package com.ibm.bi.predict.data;

import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.exceptions.BinningException;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.Collectors;

/**
 * Converts numbers into category bins.  Each numerical category will get binned <br>
 * using a quantile method. For example, given binCount 3, the following <br>
 * numbers  1,2,3,4,5,6,7,8,9,10 values will be put into 3 buckets as:<br>
 *         (-INF, 4)
 *         [4, 7)
 *         [7, INF) <br>
 *
 * Also it handles some edge cases: <br>
 *     1. Few distinct values: when there are at most 2*binCount distinct values, <br>
 *        each distinct value is re-indexed instead of being binned. <br>
 *
 *     2. Zero inflation: when many values are zero, the zeros get their own bin. <br>
 *
 *     3. Only one bin: if no cut point was found but the values are not all equal, <br>
 *        the average of the smallest and the largest value is used as a cut point.
 *
 */

public class Binner {

    private final int binCount;
    private final int minCategoriesToRequireBinning;
    private final boolean binMissingValues;

    private static final Logger LOG = PredictLoggerFactory.getLogger(Binner.class);

    /**
     * @param config The Predict Config.
     */
    public Binner(Config config) {
        this(config.binCount(), config.missingValuesInSeparateCategory());
    }

    /**
     * Creates a binner that has a minCategoriesToRequireBinning set to 2*binCount.
     * @param binCount the number of bins to create
     * @param binMissingValues if true, then adds a new category for the missing values.
     */
    public Binner(int binCount, boolean binMissingValues) {
        this.binCount = binCount;
        // Columns with up to this many distinct values are re-indexed, not binned. binCount 5
        // allows up to 10 distinct values.
        this.minCategoriesToRequireBinning = 2*binCount;
        this.binMissingValues = binMissingValues;
    }

    /**
     * returns a new DataColumn<Double> with bins type.  Keeps the existing summary info.
     * Will first sort the data, and then {@link #makeSortedCopy(DataColumn)}
     * @param data The data
     * @return a DataColumn object containing all bins
     */
    @SuppressWarnings("ConstantConditions")
    public DataColumn bin(DataColumn data) {

        // Do not bin categorical values.
        if (data.getType() == FieldType.CATEGORICAL) return data;

        // Statuses and replaced values go to the copy returned by data.copy(). The summary counts
        // below are taken from the values of data.
        DataColumn newData = data.copy().addStatus(DataColumn.Status.BINNED);

        // Make a sorted copy
        double[] sorted = makeSortedCopy(data);
        // Set the summary info.
        int countOfNotMissing = countNonMissingValues(sorted);
        // This relies on Arrays.sort placing NaN after every number, so the missing values sit at
        // the tail of sorted.
        newData.getSummaryData().setMissingValuesCount(sorted.length - countOfNotMissing);

        // Few distinct values are re-indexed instead of binned

        List<Category> categories;
        Map<Double, Double> indexMapping = createReIndexMapping(sorted, countOfNotMissing);
        if (indexMapping != null) {
            // The size of the mapping is passed as the category count, so missing values get the
            // index just after the largest re-indexed value.
            replaceData(newData, indexMapping::get, indexMapping.size());
            categories = makeIndexingCategories(indexMapping);
        } else {

            // Check for zero inflation
            int inflatedZeroCount = countInflatedZeroes(sorted);
            if (inflatedZeroCount > 0) {
                newData.addStatus(DataColumn.Status.ZERO_INFLATED);
                newData.getSummaryData().setZerosCount(inflatedZeroCount);
            }

            // Create boundaries
            double[] boundaries = createBins(sorted, inflatedZeroCount, countOfNotMissing);
            // Set data to be the numerical bin it belongs to
            replaceData(newData, x -> findBin(x, boundaries), boundaries.length);
            categories = makeBinCategories(boundaries);
            newData.getSummaryData().setBinBoundaries(boundaries);
        }

        // Special categories to add
        if (binMissingValues && countOfNotMissing<sorted.length) {
            newData.addStatus(DataColumn.Status.ADDED_MISSING);
            // MISSING is appended last, which matches the index replaceData gave to missing
            // values.
            categories.add(Category.MISSING);
        }

        newData.setCategories(categories);

        // Fewer than two categories make the column degenerate.
        if (newData.getCategoryCount() < 2) {
            newData.addStatus(DataColumn.Status.DEGENERATE);
        }

        return newData;
    }

    /**
     *<pre>
     * Converts a bins array into categories.
     * The boundaries are the upper ends of the bins; each category spans from the
     * previous boundary (or -inf for the first one) to its own boundary.
     *
     * for example:
     *      given values[0]=3, values[1]=4, values[2]=inf
     *
     * the results:
     *      [0] -> (-inf, 3)
     *      [1] -> (3, 4)
     *      [2] -> (4, inf)
     *
     * notes:
     *      - the number of categories is the number of values
     *      - the MISSING category doesn't get created.
     *</pre>
     * @param values the data to make into categories
     * @return the array of categories
     */
    private static List<Category> makeBinCategories(double[] values) {
        ArrayList<Category> categories = new ArrayList<>();
        for (int i=0 ; i<values.length ; i++) {
            double lower = (i==0)? Double.NEGATIVE_INFINITY : values[i-1];
            double upper = values[i];
            categories.add(Category.forBin(lower, upper));
        }
        return categories;
    }

    /**
     * Incoming indexMapping is a map of [ 1, 5, 8 ] -> [ 0,1,2 ]<br>
     * A range is considered from one entry to the next.<br>
     * <pre>e.g. [ 1, 5, 8 ] -> [ 0,1,2 ]
     *     THEN the categories are
     *     (-INF :  5) -> 0
     *     ( 5 : 8) -> 1
     *     (8:  INF)-> 2
     *     note:
     *     Missing, if needed, is handled outside this method
     * </pre>
     * @param indexMapping the values to map to numerical entries
     * @return a list of categories
     */
    private static List<Category> makeIndexingCategories(Map<Double, Double> indexMapping) {
            // Ascending keys match the ascending ranks from createReIndexMapping, so category i
            // lines up with index i.
            List<Double> isValues = indexMapping.keySet().stream().sorted().collect(Collectors.toList());

            ArrayList<Category> categories = new ArrayList<>();
            for (int i=0; i < isValues.size(); i++) {
                double lower = isValues.get(i);
                if (i==0) lower = Double.NEGATIVE_INFINITY;
                double upper = (i==isValues.size()-1)? Double.POSITIVE_INFINITY: isValues.get(i+1);
                categories.add(Category.forBin(lower, upper));
            }
            return categories;
    }

    /**
     * Returns a map of <Value, ReIndex> which means (distinct value, its index in sorted order).
     * Given the keys [0.0, 2.0, 2.1, 2.2] will return [0.0 => 0.0, 2.0 => 1.0, 2.1 => 2.0, 2.2 => 3.0].
     *
     * @param sorted  The sorted data.
     * @param countOfNotMissing the first indicies are values to use, the rest of the values should be ignored.
     * @return A mapping of the values to their corresponding index. or null
     */
    private Map<Double, Double> createReIndexMapping(double[] sorted, int countOfNotMissing) {

        // Get all the distinct values.  If there are too many,  return null.
        Set<Double> allValues = new TreeSet<>();
        for (int i=0; i<countOfNotMissing; i++) {
            // Only the non-missing prefix is scanned. Once the distinct count passes the limit,
            // null is returned straight away: with binCount 5, on the 11th distinct value.
            if (allValues.add(sorted[i]) && allValues.size()>minCategoriesToRequireBinning) return null;
        }

        // give each a value in sorted order
        Map<Double,Double> mapping = new HashMap<>();
        for (Double i : allValues) {
            // The TreeSet iterates in ascending order, so each value's index is its rank.
            mapping.put(i,(double) mapping.size());
        }

        return mapping;
    }


    /**
     * Look to see if the string of sorted values is looks to be zero inflated
     * zero inflated is when most of the values are zero, 1 2 3 3 4 5 0 0 0 0 0 0 0
     *
     * @param sorted the values
     * @return the number of found zeros, 0 is returned if not zero inflated.
     */
    private int countInflatedZeroes(double[] sorted) {
        int count = sorted.length;
        // Example: with 10 values and binCount 5, ceil(4)-1 = 3, so sorted[0..3] must all be zero,
        // which means at least 4 zeros. The length includes missing values.
        int binSize = (int) Math.ceil(2.0 * count / binCount) - 1;
        // at least 4 data points are required for detecting zero inflation
        if (count<4)                                                       return 0;
        // In ascending data a zero first element means there are no negatives, so zero inflation
        // is only detected in non-negative data.
        if (!NumericUtils.equals(sorted[0],0))                             return 0;
        if (!NumericUtils.equals(sorted[binSize],0))                       return 0;
        // If all values are equal, for example all zeros, the column is not treated as
        // zero-inflated.
        if (NumericUtils.equals(sorted[count-1], sorted[0], 0))            return 0;

        // Double.MIN_VALUE is the smallest positive double, so the insertion point equals the
        // number of zeros. For [0,0,0,2,5] the search returns -4, giving 3.
        int zeroes = -Arrays.binarySearch(sorted, Double.MIN_VALUE) - 1;
        assert NumericUtils.equals(sorted[zeroes-1], 0) && sorted[zeroes] > 0;
        return zeroes;
    }

    /**
     * Returns a sorted copy of the values in this data.
     *
     * @return a sorted copy
     */
    public static double[] makeSortedCopy(DataColumn data) {
        double[] sorted = new double[data.rowCount()];
        for(int i=0 ; i < sorted.length ; i++) {
            sorted[i] = data.getValue(i);
        }
        // Arrays.sort puts NaN last and -0.0 before 0.0. countNonMissingValues and
        // countInflatedZeroes depend on this order.
        Arrays.sort(sorted);
        return sorted;
    }


    /**
     * Replaces each value with the result of calling op on it.
     * @param op the operation to perform on each cell
     * @param catCount the number of categories.
     */
    private void replaceData (DataColumn data, DoubleUnaryOperator op, int catCount) {
        if (binMissingValues) {
            // Missing values get index catCount, just after the last real category. In the other
            // branch they stay missing.
            data.replaceValues(d -> NumericUtils.isMissingValue(d) ? catCount : op.applyAsDouble(d));
        } else {
            data.replaceValues(d -> NumericUtils.isMissingValue(d) ? d : op.applyAsDouble(d));
        }
    }

    /** Returns the index of the first bin whose upper boundary is above the value. */
    private static double findBin(double value, double[] bins) {
        for (int i=0; i<bins.length; i++) {
            // The test is strict, so a value equal to a boundary goes to the next bin. Only values
            // below the last boundary find a bin; otherwise BinningException is thrown.
            if (value<bins[i]) return i;
        }
        String message = String.format("Bad bins created. Value: %f does not belong to any of the bins: %s", value, Arrays.toString(bins));
        LOG.error(message);
        throw new BinningException(message);
    }


    /**
     * Creates the bins which collect a range of values into 1 bin
     *<pre>
     * In the case of a zero-inflated data set, the first cut point is the
     * first non-zero value, so all the zeros fall into the first bin.
     *
     * In the general case return a set of cut points that divide the
     * possible values into this.binCount bins followed by a positive
     * infinity (i.e. open ended) last value at the end of the array.
     * </pre>
     * @param sorted The sorted values
     * @param inflatedZeroes the position of the first non-zero in sorted
     * @param binned the first indicies are values to use, the rest of the values should be ignored.
     * @return the bins
     */
    private double[] createBins(double[] sorted, int inflatedZeroes, int binned) {
        List<Double> retVal = new ArrayList<>();

        int start = inflatedZeroes;

        // add the zero bucket
        if (inflatedZeroes > 0) retVal.add(sorted[start]);

        // already added zero bin, so be done.
        if (binned==inflatedZeroes) return asArray(retVal);

        int end = start;

        int i = 1;
        while (i < binCount) {

            // Get the value of the nether end of the bin.
            for (; i<binCount && NumericUtils.equals(sorted[start], sorted[end], 0) ; end = getPercentile(i, inflatedZeroes,binned), i++) {
            }

            // single value
            if (NumericUtils.equals(sorted[start], sorted[end], 0)) {
                // No later quantile moves off the current value, so no more cut points exist.
                break;
            }

            retVal.add(sorted[end]);
            start = end;
        }

        // Fallback when no cut was found: for min 1 and max 3, the cut is 2.
        if (retVal.isEmpty() && !NumericUtils.equals(sorted[0], sorted[binned -1], 0)) {
            double val = (sorted[0] + sorted[binned -1]) / 2.0;
            retVal.add(val);
            LOG.debug(String.format("Only one bin, adding average value of %s.  bins=%s", val, retVal));
        }

        // The last boundary is open-ended, so findBin places every value below infinity.
        retVal.add(Double.POSITIVE_INFINITY);

        return asArray(retVal);
    }

    private static double[] asArray(List<Double> list) {
        double[] a = new double[list.size()];
        for (int i=0; i<a.length; i++) a[i] = list.get(i);
        return a;
    }

    /**
     * Returns the index of the given quantile boundary within the range of values.
     * @param boundary the count
     * @param levelStart the number of inflated zeros.  This is the start of the non-zero values
     * @param levelEnd the last value to read.  ignore the missing values.
     * @return a value from levelStart to levelEnd
     */
    private int getPercentile (int boundary, int levelStart, int levelEnd) {
        // Example: start 0, end 10, binCount 3. Boundary 1 gives ceil(10/3)-1 = 3 and boundary 2
        // gives ceil(20/3)-1 = 6. For the values 1..10 these are 4 and 7, as in the class example.
        int idx = levelStart + (int) Math.ceil((double) boundary * (levelEnd - levelStart) / (double) binCount);
        return idx - 1;
    }

    /**
     * Count the number of values that aren't NaN or MISSING
     * @param sorted the sorted values
     * @return the count of values from index 0 to the beginning of the missing values.
     */
    private static int countNonMissingValues(double[] sorted) {
        if(sorted.length != 0 && NumericUtils.isMissingValue(sorted[sorted.length-1])) {
            // Find first index of missing
            int i = Arrays.binarySearch(sorted, Double.NaN);
            if(i >= 0) {
                for(i--; i >= 0 && NumericUtils.isMissingValue(sorted[i]); i--)
                    /* noop */
                 ;
                return i + 1;
            } else return -i - 1;
        } else return sorted.length;
    }

}
