package com.ibm.bi.predict.algorithms.forecasting.util;

import java.util.stream.IntStream;

/**
 * A Util class for deciding if a log transform should be used in the context of an ES model.
 * <p>
 * It compares the prediction error variance estimated on the original data with that
 * estimated on the log transformed data.
 */
public final class LogTransformOracle {

	/**
	 * Private constructor for a java static util class.
	 */
	private LogTransformOracle() {}
	
	/**
	 * Determines whether the a log transform of the input data, {@code data} should be used.
	 * Requires the {@code data} and the seasonal lag, {@code season}.
	 * 
	 * @param data input time-series vector, $\{z_{1:N}\}$
	 * @param season the seasonal lag.
	 * @param m the number of periodogram ordinates summed in each block.
	 * @param ratioThreshold threshold to decide if a transform is to be used.
	 * @return a boolean determining if a transform should be used.
	 */
	public static boolean shouldTransform(double[] data, int season,  int m, double ratioThreshold) {
		
		// First check to see if the data is strictly positive, else notify user
		if (! isStrictlyPositive(data)) {
			// This is checked before any estimation because the log of zero or a negative value is
			// not finite.
			throw new IllegalArgumentException("data must be strictly positive");
		}
		
		// Perform Hannan-Nicholls on original data to get a PEV estimate
		final double lambdaOne = HannanNicholls.estimatePEV(data, season, m);
		
		// Generate log transform
		final double [] logTransData = IntStream.range(0, data.length).mapToDouble(i -> Math.log(data[i])).toArray();
		
		// With log transformed data obtain another PEV estimate
		final double lambdaZero = HannanNicholls.estimatePEV(logTransData, season, m);
				
		// return true if the ratio of log of log should be less than a certain threshold.
		return  Math.log(lambdaZero) / Math.log(lambdaOne) < ratioThreshold;

	}
	
	/**
	 * Checks to see if the data is strictly positive for all values, {@code data}.
	 * 
	 * @param data
	 * @return
	 */
	public static boolean isStrictlyPositive(double[] data) {
		for(double v : data) {
			// Zero is rejected as well; NaN passes because NaN <= 0 is false.
			if (v <= 0) {
				return false;
			}
		}
		// An empty array counts as strictly positive.
		return true;
	}
	
}
