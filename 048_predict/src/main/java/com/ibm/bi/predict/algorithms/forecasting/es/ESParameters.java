/*
 * Immutable set of smoothing parameters (alpha, beta, gamma, phi) and seasonal period m, with
 * value equality and a short display form. NaN marks a parameter the method does not use, and
 * modifyForModel produces such a copy for a given method.
 */
package com.ibm.bi.predict.algorithms.forecasting.es;

/**
 * Exponential Smoothing Parameters
 *
 * (The model form also requires parameters l0, b0, and S0, which are not
 * considered parameters and are initially estimated from the data)
 */
public class ESParameters {
    
    /** Level smoothing parameter */
    public final double alpha;
    /** Trend smoothing parameter */
    public final double beta;
    /** Seasonal smoothing parameter */
    public final double gamma;
    /** Trend dampening parameter */
    public final double phi;
    /** Seasonal period or 1 for non-seasonal algorithms */
    public final int m;
    
    public ESParameters(double alpha, double beta, double gamma, double phi, int m) {
        this.alpha = alpha;
        this.beta = beta;
        this.gamma = gamma;
        this.phi = phi;
        // When gamma is NaN, m is always stored as 1, whatever period was passed.
        this.m = Double.isNaN(gamma) ? 1 : m;
    }
    
    public ESParameters modifyForModel(ESMethod model) {
    	
    	// Parameters the method does not use become NaN. The m of 0 passed for non-seasonal
    	// methods becomes 1, because gamma is then NaN.
    	double beta = model.hasTrend() ? this.beta : Float.NaN;
    	double phi = model.trend == ESMethod.Trend.ADDITIVE_DAMPED ? this.phi : Float.NaN;
    	double gamma = model.hasSeasonality() ? this.gamma : Float.NaN;
    	int m = model.hasSeasonality() ? this.m : 0;
    	
    	return new ESParameters(alpha, beta, gamma, phi, m);
    }
    
    @Override
    public int hashCode() {
    	final int prime = 31;
        int result = 0;
        long temp;
        temp = Double.doubleToLongBits(alpha);
        // Each double is folded from its 64-bit pattern, so hashing agrees with equals, which
        // compares with Double.compare. Under that comparison NaN equals NaN, while 0.0 and -0.0
        // differ.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(beta);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(gamma);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(phi);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + m;
        return result;
    }
    
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ESParameters))
			return false;
		ESParameters other = (ESParameters) obj;
		if (Double.compare(other.alpha, alpha) != 0)
			return false;
		if (Double.compare(other.beta, beta) != 0)
			return false;
		if (Double.compare(other.gamma, gamma) != 0)
			return false;
		if (Double.compare(other.phi, phi) != 0)
			return false;
		if (m != other.m)
			return false;
		return true;
	}
	
    @Override
    public String toString() {
    	return "{" + listParameters() + "}";
    }
    
	public String listParameters() {
		StringBuilder result = new StringBuilder();

		result.append(String.format("\u03b1=%1.3f", alpha));
		// NaN fails the > 0 test, so unused parameters are left out, and so are zero values; m is
		// shown only alongside a positive gamma.
		if (beta > 0f)
			result.append(String.format(" \u03b2=%1.3f", beta));
		if (gamma > 0f)
			result.append(String.format(" \u03b3=%1.3f", gamma));
		if (phi > 0f)
			result.append(String.format(" \u03c6=%1.3f", phi));
		if (gamma > 0f)
			result.append(String.format(" m=%d", m));

		return result.toString();
	}

}
