package com.ibm.bi.predict.algorithms.forecasting.util;

import com.ibm.bi.predict.algorithms.forecasting.es.ESFit;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.util.CombinatoricsUtils;

/**
 * Test class for trend using the Kendall-Tau approach. Contains a number of utility functions and 
 * public getters to obtain statistics such as $S(\tau), z$ score etc.
 *
 */
public class KendallTauTrendAnalysis {

	/**
	 * Holds the same array reference as the decomposition's trend row; getX returns it as is.
	 */
	private double [] x;
	private Map<Double, Integer> xFreq;
	private double tau;
	private double S;
	private double varS;
	private double g;
	private double z;
	private double p;
	
	/**
	 * Instantiates the class with a given {@link ESFit} .
	 * @param fit
	 */
	public KendallTauTrendAnalysis(ESFit fit) {
		// requires the trend, ie 2nd array, in the decomposition
		x = fit.diagnostics().decomposition()[1];
		// generate the frequency array, will be needed later
		xFreq = freqCount(x);
		// Compute the values required for the statistic
		S = S(x);
		// The order matters: tau and z need S, varS needs g, and p needs z.
		tau = tau(S, x);
		g = g(xFreq );	
		varS = varS(g, x);
		z = z(S, varS);
		p = p(z);
	}
	
	
	/**
	 * Performs as frequency count of an input array.
	 * 
	 * @param x an input array.
	 * @return a map of frequency counts of {@code x} for each value.
	 */
	private static Map<Double, Integer> freqCount(double [] x) {
		// Keys are boxed Doubles, so ties follow Double.equals: NaN matches NaN, while 0.0 and
		// -0.0 are counted separately.
		Map<Double, Integer> xFreq = new HashMap<>();
		for (int i = 0; i < x.length; i++) {
			if (xFreq.containsKey( x[i] )) {
				xFreq.put(x[i], xFreq.get( x[i] ) + 1);
			}
			else {
				xFreq.put(x[i], 1);
			}
		}
		return xFreq;
	}
	
	/**
	 * Calculates and returns the z score.
	 * 
	 * @param S
	 * @param varS
	 * @return
	 */
	private static double z(double S, double varS) {
		// Small adjustment for a continuous correction
		if (S < 0) {
			// The continuity correction moves S one step toward zero. For example, S = 6 with varS
			// = 25 gives z = 1.0.
			return (S+1) / Math.sqrt( varS );
		}
		else if (S > 0) {
			return (S-1) / Math.sqrt( varS );
		}
		
		// An S of 0 gives z = 0 and hence p = 1.
		return 0;		
	}
	
	/**
	 * Calculates the p value for the given z score, {@code z}.
	 * 
	 * @param z
	 * @return
	 */
	private static double p(double z) {
		// Used two sided, which assumes an interest in either 
		// positive or negative trend
		final NormalDistribution normDist = new NormalDistribution();
		// The p value is two-sided: z = 1.96 gives p of about 0.05.
		return 2 * (1 - normDist.cumulativeProbability( Math.abs( z ) ) ); 
	}
	
	/**
	 * Computes the $Var[S]$ for the Kendall-Tau test.
	 * @param g 
	 * @param x
	 * @return
	 */
	private static double varS(double g, double[] x) {	
		double n = x.length;		
		// Without ties, n = 10 gives (25 / 18) * 9 * 10 = 125.
		return ((2 * n + 5 ) / 18) * (n - 1) * n - g;		
	}
	
	/**
	 * Computes $g$ for the variance calculation using the
	 * frequencies.
	 * @param xFreq
	 * @return
	 */
	private static double g(Map<Double, Integer> xFreq) {
		double g = 0;
		for(Integer freq : xFreq.values() ) {
			if (freq > 1 ) {
				// The 1.0 keeps this in floating point so that /18 is not integer division. A tie
				// group of 2 adds 2 * 1 * 9 / 18 = 1.
				g += freq*(freq-1.0)*((2*freq)+5) / 18;
			}
		}
		return g;
	}
	
	/**
	 * Calculates the {@code S} statistic.
	 * $S = \sum_{k = 1}^{N-1} \sum_{j = k + 1}^{N} sgn( x_{j} - x_{k} )$
	 * @param x
	 * @return
	 */
	private static double S(double[] x) {		
		double S = 0;
		for( int i = 0; i < x.length; i++) {
			for( int j = i + 1; j < x.length; j++) {
				// Equal values add 0; any NaN in x makes S NaN.
				S += Math.signum( x[j] - x[i] );
			}
		}
		return S;
	}
	
	/**
	 * Calculate the Kendall-Tau statistic.
	 * @param S
	 * @param x
	 * @return
	 */
	private static double tau(double S, double[] x) {
		// calculate (N choose 2)
		return S / CombinatoricsUtils.binomialCoefficient( x.length , 2 );
	}

	public double[] getX() {
		return x;
	}
	public double getTau() {
		return tau;
	}
	public double getS() {
		return S;
	}
	public double getVarS() {
		return varS;
	}
	public double getG() {
		return g;
	}
	public double getZ() {
		return z;
	}
	public double getP() {
		return p;
	}
	

	
}
