package com.ibm.bi.predict.algorithms.forecasting.util;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.special.Gamma;

/**
 * Stateless static helpers; the estimate depends only on the arguments.
 */
public final class HannanNicholls {
	
	/**
	 * Private constructor for a static util.
	 */
	private HannanNicholls() {}

	/**
	 * Computes the Hannan-Nicholls estimate for the prediction error variance given
	 * a data vector, {@code data}.
	 * 
	 * @param data data vector $\{y_1, y_2, ..., y_T\}$
	 * @param season the lag between seasons
	 * @param m the number of periodogram ordinates summed in each block
	 * @return the PEV
	 */
	public static double estimatePEV(double[] data, int season, int m) {

		// Get the n-step difference from the data vector
		final double [] ut = nStepDiff(data, season);

		// Compute the sample spectrum from the vector of differences
		final double [] I = sampleSpectrum(ut);
		
		// We need to assess the length of the difference vector
		final int n = ut.length;
		
		// Calculate the truncation point, M
		final int M =  (n - 1) / (2 * m);
		double sum = 0.0;
		// Uses M blocks of m consecutive ordinates, where block j covers I[j*m] to I[j*m + m - 1].
		// For example, 23 differences with m = 2 give M = 22 / 4 = 5, using I[0..9].
		for(int j = 0; j <= M - 1; j++) {
			double inner = 0.0;
			for(int k = 1; k <= m; k++) {
				// Indices stay below M*m <= (n - 1) / 2, which is within the periodogram; the
				// periodogram has half the padded FFT length.
				inner += 2 * Math.PI * I[(j * m) + k - 1];
			}
			// A block whose ordinates are all zero gives log(0) = -Infinity, which carries into
			// the result.
			sum += Math.log(inner);
		}
		
		// When n - 1 < 2m, M is 0, so 0.0 / 0 makes the result NaN.
		return m * Math.exp((sum / M) - Gamma.digamma(m));
	
	}
	
	/**
	 * Samples the spectrum of an input vector, {@code data}, which is processed by
	 * removing the mean and ensuring a power of two length.
	 * The positive frequency spectrum is then returned.
	 * 
	 * @param data input data.
	 * @return the sampled spectrum or periodogram.
	 */
	public static double[] sampleSpectrum(double[] data) {
		
		// remove the mean of the data
		final double[] u = meanDiff(data);
		
		// compute the FFT of the data
		final Complex[] fourier = FourierUtils.fft( u );
		
		// store the length of the transform
		final int n = fourier.length;
		
		// use a java 8 streams to process the FFT and obtain the sampling spectrum
		return IntStream
						.range(1, (n / 2) + 1)
						.mapToDouble(i -> FourierUtils.squareMagnitude(fourier[i]) / (2 * Math.PI * n))
						.toArray();
		
	}						
		
	/**
	 * Simple mean difference which processes an input time-series vector by removing the mean from each
	 * value. 
	 * 
	 * @param data input time-series data.
	 * @return the mean adjusted time-series vector.
	 */
	public static double[] meanDiff(double[] data) {
		// optional double to determine mean
		final double mean = Arrays.stream(data).average().orElseThrow(IllegalStateException::new);	
		// calculate the difference between each value and the data
		return IntStream.range(0, data.length).mapToDouble(i -> data[i] - mean).toArray();
	}
	
	/**
	 * Returns the N-step difference for the input vector, {@code data}; the vector being {@code n}
	 * shorter than that of {@code data}.
	 * 
	 * @param data an input array of data.
	 * @param n the lag
	 * @return A differenced vector or length $data.length - n$.
	 */
	public static double[] nStepDiff(double[] data, int n) {
		// Returns the difference between u_t - u_{t-n} where t begins at n index
		return IntStream.range(n, data.length).mapToDouble(i -> data[i] - data[i-n]).toArray();
	} 

}
