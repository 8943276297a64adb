/*
 * Accumulates the sum of squared deviations from the mean, either one value at a time or by
 * merging partial group totals.
 */
package com.ibm.bi.predict.explore.nlt.math;

import com.ibm.bi.predict.math.NumericUtils;

/**
 * Compute sum of squares for data series
 */
public class SumSquares {
    private double sumY2 = 0;
    private double sumY = 0;
    private double count = 0;

    public void update(double v) {
        if(!Double.isNaN(v)) {
            sumY2 += v * v;
            sumY += v;
            count += 1;
        }
    }
    
    public void update(double n, double ss, double sum) {
        if (!NumericUtils.equals(n, 0) && !Double.isNaN(n) && !Double.isNaN(ss) && !Double.isNaN(sum)) {
            count += n;
            sumY += sum;
            // ss is taken as deviations about that group's own mean, so adding sum²/n restores its
            // raw sum of squares: values 1 and 3 give n=2, sum=4, ss=2, adding 2+16/2=10.
            sumY2 += ss + (sum * sum)/n;
        }
    }

    public double getSumSquares() {
        if(!NumericUtils.equals(count,0)) {
            return sumY2 - (sumY * sumY) / count;
        }
        return 0;
    }
}
