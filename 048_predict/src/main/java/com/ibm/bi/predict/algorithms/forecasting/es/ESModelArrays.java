/*
 * Holds the per-time-step level, trend and seasonal states of an exponential smoothing model, plus
 * the initial states read at index -1 (level, trend) or at negative seasonal indices. One
 * constructor derives those initial states from the data: it detrends the first periods, estimates
 * seasonal factors, removes them, then fits the level and slope. The other constructors take the
 * initial states as given. Callers then fill the arrays step by step through the setters and read
 * them back through l, b and s.
 */
package com.ibm.bi.predict.algorithms.forecasting.es;

import com.ibm.bi.predict.exceptions.UnsuitableModelException;
import com.ibm.bi.predict.math.NumericUtils;

import java.util.Arrays;

/**
 * Class to represent the state of an Exponential Smoothing Model
 * 
 * This maintains arrays of values for level, trend, and seasonal components.
 *
 */
public class ESModelArrays {
   
    /**
     * The level, trend and seasonal arrays all have one slot per time step; b and s stay null when
     * the method has no trend or no seasonality.
     */
    private final double[] l;
    private final double[] b;
    private final double[] s;
    private final int m;

    private double l0;
    private double b0;
    private double[] s0;
    
    /**
     * Constructs model arrays of the given length
     * as well as setting initial level, trend, and seasonality values.
     */
    public ESModelArrays(double l0, double b0, double[] s0, int length) {
        // This constructor always allocates b, and allocates s only when s0 is given; m is then
        // s0's length, or 0 without seasonality.
        this.l0 = l0;
        this.b0 = b0;
        this.l = new double[length];
        this.b = new double[length];
        this.s0 = s0;
        this.m = s0 == null ? 0 : s0.length;
        this.s = s0 == null ? null : new double[length];
    }
    
    
	public ESModelArrays(ESMethod method, ESParameters params, double[] y, double l0, double b0, double[] s0)
			throws UnsuitableModelException {
		this.l0 = l0;
		this.b0 = b0;
		this.s0 = s0;
		// The period check runs before any array is allocated, so data that is too short fails
		// with no partial state.
		checkValidParameters(method, params, y);
		this.m = params.m;
		this.l = new double[y.length];
		this.s = method.hasSeasonality() ? new double[y.length] : null;
		this.b = method.hasTrend() ? new double[y.length] : null;
	}
    
    /**
     * Set initial model and state values
     * 
     * The algorithms under consideration have different numbers of points
     * used to calculate level/trend, so this code must handle that.
     */
    public ESModelArrays(ESMethod method, ESParameters params, double[] y)
    		throws UnsuitableModelException {
    	
    	// Later steps index into y by whole periods, so the data length must first be checked
    	// against m.
    	checkValidParameters(method, params, y);
    	
    	m = params.m;
        l = new double[y.length];
        s = method.hasSeasonality() ? new double[y.length] : null;
        b = method.hasTrend() ? new double[y.length] : null;
        
        boolean isSeasonalAdditive = method.seasonality == ESMethod.Seasonality.ADDITIVE;
        double[] dataForLevelAndTrend; 
        if (method.hasSeasonality()) {
            final double[] v;
            if (method.hasTrend()) {
                // With a trend, detrending starts half a period in. The sample is one period when
                // y has fewer than 3m points, else two: m=12 with 30 points gives 12, with 40
                // points gives 24.
                final int offset = m / 2;
                final int v0_samplesize = y.length < 3*m ? m : 2*m;
                v = removeTrendFromModelWithTrend(y, m, method, offset, v0_samplesize);
                s0 = initialSeasonalityForDetrendedDataWithTrend(v, isSeasonalAdditive, offset, v0_samplesize);
            } else {
                v = removeTrendFromModelWithoutTrend(y, m, method);
                s0 = initialSeasonalityForDetrendedDataWithoutTrend(v, isSeasonalAdditive);
            }
            dataForLevelAndTrend = v;
            // This overwrites v, over its own length, with y minus (or divided by) the seasonal
            // factor for each index's phase, so the level and slope are fitted to deseasonalised
            // values.
            removeSeasonality(dataForLevelAndTrend, y, s0, isSeasonalAdditive);
        } else {
            dataForLevelAndTrend = y;
            s0 = null;
        }
        
        
        int l0_samplesize;
        if (method.hasSeasonality()) {
        	// l0 based on the data with seasonality already removed
            l0_samplesize = 2*m;
        } else {
            // l0 for non-seasonal series is based on about 10% of the data
        	// Give at least 5 points for initial level
            l0_samplesize = Math.max(5, Math.min(y.length/10, 200));
        }
        
        if (method.hasTrend()) {
            final double[] l_and_b = NumericUtils.simpleLinearRegression(dataForLevelAndTrend, l0_samplesize);
        	b0 = l_and_b[1];
        	// l0 is element 0 of the regression result minus one slope, because l(-1) returns l0
        	// as the level before index 0.
        	l0 = l_and_b[0] - b0;
        } else {
            // non-trended forecast is based on 2*m points for seasonal data,
            //   up to 50 points for non-seasonal data
        	if (method.hasSeasonality()) {
        		l0_samplesize = 2*m;
        	} else {
        		l0_samplesize = Math.min(50, y.length);
        	}
            // The mean is taken over raw y, not over the deseasonalised values.
            l0 = NumericUtils.mean(y, l0_samplesize);
            // NaN marks the missing trend; b(-1) returns it unchanged.
            b0 = Float.NaN;
        }
    }
	
	private void checkValidParameters(ESMethod method, ESParameters params, double[] y)
			throws UnsuitableModelException {
		// For example, m=12 with 20 points needs max(24, 17) = 24 points, so it throws.
		if (!ESModelArrays.validPeriod(params.m, y.length)) {
			String message = String.format("Insufficient data for period %d (data is of length %d)", params.m,
					y.length);
			throw new UnsuitableModelException(method, message);
		}
	}

	private void removeSeasonality(double[] result, double[] y, double[] s0, boolean isSeasonalAdditive) {
		for (int i = 0; i < result.length; i++) {
			// With m=4, index 6 uses s0[2]; an additive value of 10 with factor 3 gives 7.
			result[i] = isSeasonalAdditive ? y[i] - s0[i % m] : y[i] / s0[i % m];
		}
	}

	private double[] initialSeasonalityForDetrendedDataWithoutTrend(final double[] v, boolean isSeasonalAdditive) {
		final double[] s0 = new double[m];
		double sum = 0f;
		for (int i = 0; i < m; i++) {
		    // Each phase averages its two detrended values one period apart, so v must hold at
		    // least 2m values.
		    s0[i] = (v[i] + v[i + m]) / 2f;
		    sum += s0[i];
		}
		double mean = sum / m;
		// The factors are centred: additive factors are shifted to sum to zero, and multiplicative
		// factors are scaled to mean 1 unless the mean is zero.
		if (isSeasonalAdditive) {
			for (int i = 0; i < m; i++)
			    s0[i] -= mean;
		} else {
			if (mean != 0f) {
			    for (int i = 0; i < m; i++)
			    	s0[i] /= mean;
			}
		}
		return s0;
	}

	private double[] initialSeasonalityForDetrendedDataWithTrend(final double[] v, boolean isSeasonalAdditive,
			final int offset, final int v0_samplesize) {
		// The buffer has room for 2m entries because the filled indices start at offset and run
		// past m.
		final double[] s0 = new double[2*m];
		double sum = 0f;
		for (int i = offset; i < offset + m; i++) {
		    if (v0_samplesize == 2*m) {
		        s0[i] = (v[i] + v[i + m]) / 2f;
		    } else {
		        s0[i] = v[i];
		    }
		    sum += s0[i];
		}
		// The m == 0 branch avoids dividing by zero.
		double mean = m == 0 ? sum : sum / m;
		for (int i = 0; i < m; i++) {
			// Phases below offset are copied from one period later. With m=4 and offset=2, indices
			// 2..5 are filled, then s0[0]=s0[4] and s0[1]=s0[5], so the first m entries line up
			// with phases 0..3.
			if (i<offset) s0[i] = s0[i+m];
			if (isSeasonalAdditive) {
			    s0[i] -= mean;
			} else {
			    if (mean != 0f) {
			        s0[i] /= mean;
			    }
			}
		}
		return Arrays.copyOfRange(s0, 0, m);
	}
    
    /**
     * Writes the state for time t; setB and setS need the matching array to have been allocated.
     */
    public final void setL(int t, double v) {
        l[t] = v;
    }
    
    public final void setB(int t, double v) {
        b[t] = v;
    }
    
    public final void setS(int t, double v) {
        s[t] = v;
    }
    
    /**
     * Remove trend from model and return "detrended" data
     * @return "detrended" data
     */
    private double[] removeTrendFromModelWithoutTrend(double[] y, int m, final ESMethod method) {
		// Uses a flat baseline: 2m copies of NumericUtils.mean(y, 2*m), turned into y[i] minus, or
		// divided by, that mean. A zero mean leaves the baseline value in place.
		final double[] v = meanValues(y, 2*m);
		for (int i=0; i<v.length; i++) {
		    if (method.seasonality == ESMethod.Seasonality.ADDITIVE) {
		        v[i] = y[i] - v[i];
		    } else {
		        if (v[i] != 0) {
		            v[i] = y[i] / v[i];
		        }
		    }
		}
		return v;
	}

	private double[] removeTrendFromModelWithTrend(double[] y, int m, final ESMethod method, final int offset, final int v0_samplesize) {
		// Only indices offset to offset+v0_samplesize-1 are detrended; other entries keep the
		// smoothed values.
		final double[] v = NumericUtils.movingAverageSmoothAdjusted(y, m, offset, v0_samplesize);
		for (int i = offset; i < offset + v0_samplesize; i++) {
		    if (method.seasonality == ESMethod.Seasonality.ADDITIVE) {
		        v[i] = y[i] - v[i];
		    } else {
		        if (v[i] != 0) {
		            v[i] = y[i] / v[i];
		        }
		    }
		}
		return v;
	}
    
    public double[] getMeanSeasonalValues() {
    	final double[] meanS = new double[m];
    	
    	for (int i=0; i<m; i++) {
    	    double sum = 0.0;
    	    int count = 0;
    		// Starting at j=i, s(j-m) first reads s0[i], then s[i], s[i+m] and so on, while the
    		// index stays below s.length-m.
    		for (int j=i; j<s.length; j+=m) {
    		    sum += s(j-m);
    		    count++;
    		}
    		meanS[i] = count==0 ? 0.0 : sum/count;
    	}
    	
    	return meanS;
    }
    
    public boolean isValidSeasonalMax(int i, double threshold) {
        if (i < 0 || i > m-1) return false;
        
        double[] counts = null;
        int total = 0;
        int argmax;
        
        // Initial seasonality
        counts = new double[m];
        // The initial states count as one period; a phase is tallied only when the maximum is
        // unique.
        argmax = NumericUtils.argmax(s0);
        if (NumericUtils.isUnique(argmax, s0)) {
            counts[NumericUtils.argmax(s0)]++;
            total++;
        }
        
        // Remaining values, one full period at a time
        for (int j = m; j <= s.length-m; j+=m) {
            double[] vals = Arrays.copyOfRange(s, j-m, j);
            argmax = NumericUtils.argmax(vals);
            if (NumericUtils.isUnique(argmax, vals)) {
                counts[argmax]++;
                total++;
            }
        }
        // With 3 tallies, 2 of them for phase i, the share 0.667 is compared against threshold.
        return total == 0 ? false : counts[i]/total > threshold;
    }
    
    public boolean isValidSeasonalMin(int i, double threshold) {
        if (i < 0 || i > m-1) return false;
        
        double[] counts = null;
        int total = 0;
        int argmin;
        
        // Initial seasonality
        counts = new double[m];
        argmin = NumericUtils.argmin(s0);
        if (NumericUtils.isUnique(argmin, s0)) {
            counts[NumericUtils.argmin(s0)]++;
            total++;
        }
        
        // Remaining values, one full period at a time
        for (int j = m; j <= s.length-m; j+=m) {
            double[] vals = Arrays.copyOfRange(s, j-m, j);
            argmin = NumericUtils.argmin(vals);
            if (NumericUtils.isUnique(argmin, vals)) {
                counts[argmin]++;
                total++;
            }
        }
        // A false result also covers an out-of-range phase and the case where no period had a
        // unique minimum.
        return total == 0 ? false : counts[i]/total > threshold;
    }

	private static double[] meanValues(double[] v, int n) {
		double[] s0 = new double[n];
		Arrays.fill(s0, NumericUtils.mean(v, n));
		return s0;
	}
    
    public final double l(int index) {
        // Index -1 returns the initial state; the trend getter below follows the same convention.
        return index == -1 ? l0 : l[index];
    }
    
    public final double b(int index) {
        return index == -1 ? b0 : b[index];
    }
    
    public final double s(int index) {
        // s(-m) to s(-1) map to s0[0] to s0[m-1].
        return index < 0 ? s0[index + m] : s[index];
    }

    public int getM() {
        return m;
    }
    
    public int arraysLength() {
    	return l.length;	// == s.length == b.length when those arrays exist
    }
    
    public void setL0(double l0) {
        this.l0 = l0;
    }
    
    public void setB0(double b0) {
        this.b0 = b0;
    }
    
    public void setS0(double[] s0) {
        this.s0 = s0;
    }
    
    public double[] getL() {
        return l;
    }
    
    public double[] getB() {
        return b;
    }
    
    public double[] getS() {
        return s;
    }
    
    public double getInitialLevel() {
        return l0;
    }
    
    public double getInitialSlope() {
        return b0;
    }
    
    public double[] getInitialSeasonalStates() {
        // Returns a copy of the initial seasonal states, or an empty array when there is no
        // seasonality.
        return s0 != null ? s0.clone() : new double[]{};
    }
    
    public static boolean validPeriod(int period, int datasize) {
        if (period <= 1) {
            return true;
        }
        // A period of 1 or less always passes. Otherwise at least two periods and period+5 points
        // are needed: period 3 needs 8 points, period 12 needs 24.
        return datasize >= Math.max(2*period, period + 5);
    }
}
