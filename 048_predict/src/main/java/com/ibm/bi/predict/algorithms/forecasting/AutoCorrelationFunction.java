/*
 * Computes the sample autocorrelation of a series for lags 0 to the requested count and keeps it
 * in acf, indexed by lag. The constructor mean-centres the data and divides each lag's
 * autocovariance by the variance. The static factory first subtracts a moving-average smooth from
 * the series to strip trend, then feeds the residuals to the constructor.
 */
package com.ibm.bi.predict.algorithms.forecasting;

import com.ibm.bi.predict.math.NumericUtils;

import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

public class AutoCorrelationFunction {
    private double[] data;
    private double[] acf;

    public static AutoCorrelationFunction calculateOnDetrendedSeries(double[] y, int max) {
        // The smoothing window is capped at a tenth of the length; with 50 points and max 12 the
        // window is 5.
        int smoothWindow = Math.min(max, y.length / 10);
        double[] detrended = NumericUtils.movingAverageSmooth(y, y.length, smoothWindow);
        for (int i=0; i<detrended.length; i++) {
            detrended[i] = y[i] - detrended[i];
        }
        return new AutoCorrelationFunction(detrended, max);
    }
    public AutoCorrelationFunction(double[] series, int lags) {
        if (lags>=series.length) {
            throw new IllegalArgumentException("Cannot request lags beyond the length of the data");
        }

        double mean = NumericUtils.mean(series);
        this.data = new double [series.length];
        for (int i=0; i<data.length; i++) {
            this.data[i] = series[i] - mean;
        }
        // A NaN mean is treated as missing input; the check runs after centring, so the centred
        // copy is already filled.
        if (Double.isNaN(mean)) {
            throw new IllegalArgumentException("Data contains missing values");
        }

        double sum = 0;
        for (double v : this.data) {
            sum += (v*v);
        }
        final double meanSS = sum / this.data.length;

        IntStream intStream = IntStream.rangeClosed(1,lags).parallel();
        // A constant series gives meanSS 0, so every lag reports 0.0 instead of dividing by zero.
        DoubleStream vals = (meanSS > 0) ?
                intStream.mapToDouble(i -> AutoCorrelationFunction.meanSumOfSquaresAtLag(this.data, i)/meanSS) :
                intStream.mapToDouble(i -> 0.0);

        // Index 0 is fixed at 1.0, so the array has lags + 1 entries.
        this.acf = DoubleStream.concat(DoubleStream.of(1.0), vals).toArray();
    }

    public double[] acf() {
        return acf;
    }

    // mean of the lagged cross products (autocovariance at the given lag)
    private static double meanSumOfSquaresAtLag(double[] data, int lag) {
        double num = 0;
        for(int i=lag; i<data.length; i++) {
            num += data[i] * data[i-lag];
        }
        // Divides by the number of pairs, n - lag; the constructor rejects lags >= n, so this
        // stays positive.
        return num / (data.length - lag);
    }

}
