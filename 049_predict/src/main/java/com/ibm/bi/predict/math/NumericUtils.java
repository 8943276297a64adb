package com.ibm.bi.predict.math;

import com.ibm.bi.predict.sa.execution.utils.TriFunction;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.ToDoubleBiFunction;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Precision;

/**
 * Utilities
 */
public class NumericUtils {

    /**
     * Missing values are NaN. Test them with isMissingValue, because NaN == NaN is false.
     */
    public static final double MISSING_VALUE = Double.NaN;
    public static final double EPSILON = 1e-09;
    public static final RoundingMode roundingMode = RoundingMode.HALF_UP;

    private NumericUtils(){}

    public static boolean equals(final float d1, final float d2){
        return equals(d1, d2, EPSILON);
    }

    public static boolean equals(final double d1, final double d2){
        return equals(d1, d2, EPSILON);
    }

    /**
     * Compare to double in regards to a missing value
     * @param d the value to check
     * @return true if the value is a missing value
     */
    public static boolean isMissingValue(double d){
        return Double.isNaN(d);
    }

    /*
     * Helper function for comparing two Double values. This can be used because equals is not reliable
     * due to floating point operations. This works by performing an absolute tolerance
     * test, except for when one of the values is zero.
     */
    public static boolean equals(final double d1, final double d2, final double epsilon) {
        // If either argument is exactly zero, only an exact match counts, so 1e-12 is not equal to
        // 0 despite the tolerance. Only 0.0 and -0.0 match zero.
        if (d1 == 0 || d2 == 0) {
            return d1 - d2 == 0;
        } else {
            // Absolute tolerance, inclusive: 1.0 and 1.0000000005 are equal under EPSILON.
            return Precision.equals(d1, d2, epsilon);
        }
    }

    public static boolean equals(final float d1, final float d2, final double epsilon) {
        if (d1 == 0 || d2 == 0) {
            return d1 - d2 == 0;
        } else {
            return Precision.equals(d1, d2, epsilon);
        }
    }

    /**
     * Round double value to a certain number of significant digits
     * @param value value to be round
     * @param places number of significant digits to round to
     * @return the rounded value
     */
    public static double round(double value, int places) {
        // Zero places means unlimited MathContext precision, so the value comes back unchanged.
        if (places < 0)
            throw new IllegalArgumentException();
        MathContext mc = new MathContext(places,roundingMode);
        // valueOf works from the shortest decimal text of the double, so rounding 2.675 to 3
        // significant digits with HALF_UP gives 2.68. Places count significant digits, not
        // decimals: 1234.5 rounded to 2 gives 1200.
        BigDecimal bd = BigDecimal.valueOf(value).round(mc);
        return bd.doubleValue();
    }

    public static boolean isZero(double value) {
        // Only 0.0 and -0.0 count as zero, because equals requires exact equality when an argument
        // is zero.
        return equals(0, value);
    }

    public static double[] listToDoubleArray(List<Double> l){
        return l.stream().mapToDouble(Double::doubleValue).toArray();
    }
    
    public static double sumList(Collection<Double> l){
        // An empty collection sums to 0.0, and a null element throws when unboxed.
        return l.stream().reduce(0.0, (acc, v) -> acc + v);
    }
    
    public static double sumList(Collection<Double> l, DoubleFunction<Double> fn) {
        return l.stream().reduce(0.0, (acc, v) -> acc + fn.apply(v));
    }
    
    public static DoubleStream zipDoubles(List<Double> l1, List<Double> l2, ToDoubleBiFunction<Double, Double> fn) {
        // The length follows l1. l2 must be at least as long, otherwise get throws. The same
        // applies to zip and zipWithIndex.
        return IntStream.range(0, l1.size())
                        .mapToDouble(i -> fn.applyAsDouble(l1.get(i), l2.get(i)));
    }
    
    public static <T,U,R> Stream<R> zip(List<T> l1, List<U> l2, BiFunction<T,U,R> fn) {
    	return IntStream.range(0, l1.size())
    			.mapToObj(i -> fn.apply(l1.get(i), l2.get(i)));
    }
    
    public static <T,U,R> Stream<R> zipWithIndex(List<T> l1, List<U> l2, TriFunction<T,U,Integer,R> fn) {
    	return IntStream.range(0, l1.size())
    			.mapToObj(i -> fn.apply(l1.get(i), l2.get(i), i));
    }

    /**
     * The predicate is curried: row index, then column index, then value. Rows may have different
     * lengths.
     */
    public static int countWhere(double[][] vals, Function<Integer, Function<Integer, Function<Double, Boolean>>> where) {
        int count = 0;
        for (int i = 0; i < vals.length; i++) {
            for (int j = 0; j < vals[i].length; j++) {
                if (where.apply(i).apply(j).apply(vals[i][j]))
                    count += 1;
            }
        }
        return count;
    }
    
    /*
     * Compute the mean of a list, with optional truncation at n
     */
    public static double mean(double[] y, int n) {
        double sum = 0.0;
        for (int i = 0; i < n; i++) {
            sum += y[i];
        }

        // n of 0 gives NaN (0/0), and y must hold at least n entries.
        return sum / n;
    }

    public static double mean(double[] y) {
        double sum = 0;
        for (double val : y) {
            sum += val;
        }

        // An empty array gives NaN.
        return sum / y.length;
    }

    /*
     * Compute the moving average smoother of y for "2k + 1" periods. At the very beginning
     * and end of the sequence, the window spills off the sequence, so the average should be
     * over the subsequence.
     *
     * The implementation below is O(n) instead of typical approach which is O(n * (2k + 1))
     */
    public static double[] movingAverageSmooth(double[] y, int n, int k) {
        // The window for point i covers i-k..i+k, clipped to the data. For example, y = {1,2,3,4}
        // with k = 1 gives {1.5, 2, 3, 3.5}.
        if (k >= n)
            throw new IllegalArgumentException("Cannot smooth with period longer than the data");

        double curWindowSum = 0;
        int curWindowCount = 0;

        // Compute the window size in the first point of the moving average
        for (int j = 0; j <= k; j++) {
            curWindowSum += y[j];
            curWindowCount += 1;
        }

        double[] smooth = new double[n];

        smooth[0] = curWindowSum / curWindowCount;

        for (int i = 1; i < n; i++) {
            // Now add/subtract the next index in the window before computing the next average
            if ((i - k - 1) >= 0) {
                curWindowSum -= y[i - k - 1];
                curWindowCount -= 1;
            }

            if ((i + k) < n) {
                curWindowSum += y[i + k];
                curWindowCount += 1;
            }

            smooth[i] = curWindowSum / curWindowCount;
        }

        return smooth;
    }
    
    private static boolean isEven(int i) {
        // Bit test: true for 0 and for even numbers, including negative ones.
        return (i & 1) != 1;
    }

    /*
     * Compute the moving average smoothing on an array of data but only return the points
     * where the window is contained in the data.
     */
    public static double[] movingAverageSmoothAdjusted(double[] data, int M, int lowerBase, int baseLength) {
        // With odd M, this is a plain M-point average. With even M, it is a centred average over
        // M+1 values with half weight at both ends, e.g. M = 4 gives (0.5*d0 + d1 + d2 + d3 +
        // 0.5*d4) / 4. Results fill baseLength slots from lowerBase onward, so lowerBase must not
        // exceed M; other slots stay 0.
        int n = data.length;
        // The even case reads up to data[M + baseLength - 1], which this bound keeps inside the
        // data.
        if (M + baseLength > n)
            throw new IllegalArgumentException("Cannot smooth with period longer than the data");

        double[] smooth = new double[M + baseLength];

        if (!isEven(M)) {
            // Compute initial point and then iterate to the base length.
            double movingSum = 0;
            for (int i = 0; i < M; i++) {
                movingSum += data[i];
            }

            smooth[lowerBase] = movingSum / M;

            for (int i = 1; i < baseLength; i++) {
                movingSum -= data[i - 1];
                movingSum += data[i + M - 1];
                smooth[lowerBase + i] = movingSum / M;
            }
        } else {
            // Compute initial point and then iterate to the base length.
            double movingSum = 0.5 * data[0];
            for (int i = 1; i < M; i++) {
                movingSum += data[i];
            }
            movingSum += 0.5 * data[M];

            smooth[lowerBase] = movingSum / M;

            for (int i = 1; i < baseLength; i++) {
                movingSum -= 0.5 * data[i - 1];
                movingSum -= 0.5 * data[i];
                movingSum += 0.5 * data[i + M - 1];
                movingSum += 0.5 * data[i + M];
                smooth[lowerBase + i] = movingSum / M;
            }
        }

        return smooth;
    }

    /**
     * Determine if an index into an array of values is unique in that no other values
     * are close to it.
     * @param candidateIndex the index to check, an index into the provided values
     * @param values an array of values.
     * @return True unless another value than at candidateIndex is equal to it, within {@link NumericUtils#equals equals precision}.
     */
    public static boolean isUnique(int candidateIndex, double[] values) {
        for (int i = 0; i < values.length; i++) {
            // Uses the tolerance comparison, so a zero only clashes with another exact zero.
            if (NumericUtils.equals(values[candidateIndex], values[i]) && i != candidateIndex)
                return false;
        }

        return true;
    }

    /**
     * Least-squares fit of y against x = 0..n-1, returning {intercept, slope}. For example, y =
     * {1,3,5} gives {1, 2}. n of 1 gives a NaN slope (0/0).
     */
    public static double[] simpleLinearRegression(double[] y, int n) {
        double ybar = mean(y, n);
        double xbar = (n - 1) / 2.0;

        double xxbar = 0.0;
        double xybar = 0.0;
        for (int i = 0; i < n; i++) {
            xxbar += (i - xbar) * (i - xbar);
            xybar += (i - xbar) * (y[i] - ybar);
        }

        double slope = xybar / xxbar;
        double intercept = ybar - slope * xbar;
        
        return new double[]{intercept, slope};
    }

    /**
     * The sum is not divided by the count, and the caller supplies the mean.
     */
    public static double sumOfSquares(double[] data, double mean) {
        double result = 0;
        for (double d : data) {
            result += (d - mean) * (d - mean);
        }
        return result;
    }

    /**
     * Accepts whatever Double.parseDouble does, including "NaN", "Infinity" and surrounding
     * whitespace.
     */
    public static boolean tryParseDouble(String value) {
        if (value == null)
            return false;

        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Integer.parseInt does not trim, so " 1" is rejected.
     */
    public static boolean tryParseInt(String value) {
        if (value == null)
            return false;

        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * An empty array gives -1, and ties keep the first index. NaN entries never win, and a NaN at
     * index 0 makes the result 0.
     */
    public static int argmax(double[] y) {
        if (y.length > 0) {
            int ind = 0;
            double curMax = y[0];
            for (int i = 1; i < y.length; i++) {
                if (y[i] > curMax) {
                    curMax = y[i];
                    ind = i;
                }
            }
            return ind;
        } else
            return -1;
    }

    /**
     * Follows the same rules as argmax.
     */
    public static int argmin(double[] y) {
        if (y.length > 0) {
            int ind = 0;
            double curMin = y[0];
            for (int i = 1; i < y.length; i++) {
                if (y[i] < curMin) {
                    curMin = y[i];
                    ind = i;
                }
            }
            return ind;
        } else
            return -1;
    }
}
