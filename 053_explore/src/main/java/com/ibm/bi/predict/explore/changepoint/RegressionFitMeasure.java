package com.ibm.bi.predict.explore.changepoint;

import com.ibm.bi.predict.algorithms.regression.Regression;
import com.ibm.bi.predict.math.NumberFormatter;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.IntStream;

/**
 * Measures the fit of a regression model
 */
public class RegressionFitMeasure {
    private static final double LOG_2_PI = Math.log(2 * Math.PI);
    private final double fit;
    private final double[] parameters;

    /**
     * Constructor
     *
     * Fit a simple deterministic model to some data
     * @param data the array of data
     */
    public RegressionFitMeasure(double[] data) {
        int N = data.length;
        // X values are the positions 0..N-1, which relies on equal spacing.
        double[][] indices = IntStream.range(0, N).mapToObj(i -> new double[]{i}).toArray(double[][]::new);
        double[] weights = new double[N];
        // Unit weights, so every point counts the same.
        Arrays.fill(weights, 1);
        Regression regression = new Regression(data, indices, weights, weights, 1);
        parameters = regression.solve();
        fit = negativeTwiceLogLikelihood(regression, N);
    }

    /**
     * Needs at least two parameters: intercept, then slope.
     */
    public String description() {
        String intercept = NumberFormatter.format(Locale.US, false, parameters[0]);
        String slope = NumberFormatter.format(Locale.US, false, parameters[1]);
        return String.format("%s + %s * x", intercept, slope);
    }

    private double negativeTwiceLogLikelihood(Regression regression, int N) {
        // The variance estimate divides by N, not N - p.
        double s2 = regression.getErrorSumSquares()/N;
        // This is N * (ln 2π + ln s2 + 1). For example, N = 10 and SSE = 10 give about 28.4. A
        // zero SSE gives negative infinity.
        return (LOG_2_PI + Math.log(s2) + 1) * N;
    }
    /**
     * @return a measure of model fit where lower values imply a better fit
     */
    public double fitError() {
        return fit;
    }

    public double[] parameters() {
        return parameters;
    }
}
