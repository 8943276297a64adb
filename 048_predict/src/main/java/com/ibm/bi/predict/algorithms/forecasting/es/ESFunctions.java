/*
 * Supplies the per-step exponential smoothing formulas for each pairing of trend (none, additive,
 * damped additive) with seasonality (none, additive, multiplicative). Each pairing has three
 * parts. An update writes the level, trend and seasonal state at time t into an ESModelArrays. A
 * forecast reads that state h steps ahead. A variance factor scales forecast error for horizon h.
 * The three functional interfaces give these static methods a common shape, so ESMethod can store
 * one of each, and the variance factors share private helpers that sum squared step weights.
 */
package com.ibm.bi.predict.algorithms.forecasting.es;

import java.util.function.DoubleUnaryOperator;
import java.util.function.IntFunction;

public class ESFunctions {
	  
    /**
     * Forecast from the state stored at time t, h steps ahead.
     */
    @FunctionalInterface
    public interface ForecastFn { public double forecast(ESParameters p, ESModelArrays S, int t, int h); }

	/** Additive Additive forecasting function */
	static double AA_forecast(ESParameters p, ESModelArrays S, int t, int h) {
    		// k counts whole seasons before step h, so the seasonal index falls back into the last
    		// stored season with the same phase; e.g. m=4, h=6 gives k=1 and index t-2, while h=4
    		// gives k=0 and index t.
    		final int k = (h-1)/p.m;
    		return S.l(t) + h * S.b(t) + S.s(t + h - p.m*(k+1));
    }
    
    // Additive Additive update function
    static void AA_update(ESParameters p, ESModelArrays S, double y[], int t) {
    		// Level is written first because the trend and seasonal lines below read the new
    		// S.l(t); seasonality is removed from y[t] by subtracting the value one season back.
    		S.setL(t, (p.alpha)*(y[t]-S.s(t-p.m)) + (1-p.alpha)*(S.l(t-1)+S.b(t-1)));
    		S.setB(t, (p.beta)*(S.l(t)-S.l(t-1)) + (1-p.beta)*S.b(t-1));
    		S.setS(t, (p.gamma)*(y[t]-S.l(t)) + (1-p.gamma)*S.s(t-p.m));
    }

    // Additive additive variance factor function
    static double AA_varianceFactor(ESParameters p, ESModelArrays S, int t, int h) {
    	    // Step-i weight is alpha(1+i*beta), and the gamma term joins only at whole-season
    	    // lags.
    	    return additiveConfidence(p.m, h, i -> p.alpha+i*p.alpha*p.beta, p.gamma*(1-p.alpha));
    }

    // Additive Multiplicative forecasting function
    static double AM_forecast(ESParameters p, ESModelArrays S, int t, int h) {
    		final int k = (h-1)/p.m;
    		return (S.l(t) + h * S.b(t)) * S.s(t + h - p.m*(k+1));
    }

    // Additive Multiplicative update function
    static void AM_update(ESParameters p, ESModelArrays S, double y[], int t) {
    		// Seasonality is removed by dividing by the value one season back, and the new
    		// seasonal value is the ratio of y[t] to the fresh level.
    		S.setL(t, (p.alpha)*(y[t]/S.s(t-p.m)) + (1-p.alpha)*(S.l(t-1)+S.b(t-1)));
    		S.setB(t, (p.beta)*(S.l(t)-S.l(t-1)) + (1-p.beta)*S.b(t-1));
    		S.setS(t, (p.gamma)*y[t]/S.l(t) + (1-p.gamma)*S.s(t-p.m));
    }

    // Additive Multiplicative variance factor function
     static double AM_varianceFactor(ESParameters p, ESModelArrays S, int t, int h) {
    	    // Unlike the additive case, the factor reads stored seasonal values, so t and S are
    	    // passed through.
    	    return multiplicativeConfidence(p.m, h, t, S, i -> p.alpha+p.alpha*i*p.beta, p.gamma*(1-p.alpha));
    }

    // Additive None forecasting function
    static double AN_forecast(ESParameters p, ESModelArrays S, int t, int h) {
    		return S.l(t) + h * S.b(t);
    }
    
    // Additive None update function
    static void AN_update(ESParameters p, ESModelArrays S, double y[], int t) {
    		S.setL(t, (p.alpha)*y[t] + (1-p.alpha)*(S.l(t-1)+S.b(t-1)));
	        S.setB(t, (p.beta)*(S.l(t)-S.l(t-1)) + (1-p.beta)*S.b(t-1));
    }

    // Additive none variance factor function
    static double AN_varianceFactor(ESParameters p, ESModelArrays S, int t, int h) {
    	    return noneConfidence(h, i -> p.alpha+i*p.alpha*p.beta);
    }
        
    // Additive Damped Additive forecasting function   
    static double AdA_forecast(ESParameters p, ESModelArrays S, int t, int h) {
		final int k = (h-1)/p.m;
		// phi_h is phi+phi^2+...+phi^h, used in place of h in the undamped forecast; e.g. phi=0.9,
		// h=3 gives 2.439.
		double phi_h = sumPowers(p.phi, h);        
		return S.l(t) + phi_h * S.b(t) + S.s(t + h - p.m*(k+1));
    }
    
    // Additive Damped Additive update function
    static void AdA_update(ESParameters p, ESModelArrays S, double y[], int t) {
	    // The previous trend is damped by phi both in the level update and in the trend
	    // carry-over.
	    S.setL(t, (p.alpha)*(y[t]-S.s(t-p.m)) + (1-p.alpha)*(S.l(t-1)+p.phi*S.b(t-1)));
		S.setB(t, (p.beta)*(S.l(t)-S.l(t-1)) + (1-p.beta)*p.phi*S.b(t-1));
		S.setS(t, (p.gamma)*(y[t]-S.l(t)) + (1-p.gamma)*S.s(t-p.m));
    }

    // Additive damped additive variance factor function
    static double AdA_varianceFactor(ESParameters p, ESModelArrays S, int t, int h) {
    	    // (phi^i-1)/(phi-1) is the geometric sum 1+phi+...+phi^(i-1), so the step weight
    	    // levels off instead of growing linearly in i.
    	    return additiveConfidence(p.m, h, i -> p.alpha+p.alpha*p.beta*p.phi*(Math.pow(p.phi,i)-1)/(p.phi-1), p.gamma*(1-p.alpha));
    }

    // Additive Damped Multiplicative forecasting function   
    static double AdM_forecast(ESParameters p, ESModelArrays S, int t, int h) {
		final int k = (h-1)/p.m;
		double phi_h = sumPowers(p.phi, h);        
		return  (S.l(t) + phi_h*S.b(t)) * S.s(t + h - p.m*(k+1));
    }


    // Additive damped Multiplicative variance factor function
    static double AdM_varianceFactor(ESParameters p, ESModelArrays S, int t, int h) { 
    	    return multiplicativeConfidence(p.m, h, t, S, i -> p.alpha+p.alpha*p.beta*p.phi*(Math.pow(p.phi, i)-1)/(p.phi-1), p.gamma*(1-p.alpha));
    }

    // Additive Damped Multiplicative update function
    static void AdM_update(ESParameters p, ESModelArrays S, double y[], int t) {
    		S.setL(t, (p.alpha)*(y[t]/S.s(t-p.m)) + (1-p.alpha)*(S.l(t - 1)+p.phi*S.b(t-1)));
    	    S.setB(t, (p.beta)*(S.l(t)-S.l(t - 1)) + (1-p.beta)*p.phi*S.b(t-1));
    	    S.setS(t, (p.gamma)*y[t]/S.l(t) + (1-p.gamma)*S.s(t-p.m));
    }

    // Additive Damped None forecasting function   
    static double AdN_forecast(ESParameters p, ESModelArrays S, int t, int h) {
		double phi_h = sumPowers(p.phi, h);        
		return S.l(t) + phi_h*S.b(t);
    }
    
    // Additive Damped None update function
    static void AdN_update(ESParameters p, ESModelArrays S, double y[], int t) {
	    S.setL(t, (p.alpha)*y[t] + (1-p.alpha)*(S.l(t-1)+p.phi*S.b(t-1)));
		S.setB(t, (p.beta)*(S.l(t)-S.l(t-1)) + (1-p.beta)*p.phi*S.b(t-1));
    }

    // Additive damped none variance factor function
    static double AdN_varianceFactor(ESParameters p, ESModelArrays S, int t, int h) { 
    	return noneConfidence(h, i -> p.alpha+p.alpha*p.beta*p.phi*(Math.pow(p.phi, i)-1)/(p.phi-1));
    }
    
    // None Additive forecasting function
    static double NA_forecast(ESParameters p, ESModelArrays S, int t, int h) {
    		final int k = (h-1)/p.m;
    		return S.l(t) + S.s(t + h - p.m*(k+1));
    }
    
    // None Additive update function
    static void NA_update(ESParameters p, ESModelArrays S, double y[], int t) {
    		S.setL(t, (p.alpha)*(y[t]-S.s(t-p.m)) + (1-p.alpha)*S.l(t-1));
    		S.setS(t, (p.gamma)*(y[t]-S.l(t)) + (1-p.gamma)*S.s(t-p.m));
    }

    // None additive variance factor function
    static double NA_varianceFactor(ESParameters p, ESModelArrays S, int t, int h) {
    		// Without a trend the weight is alpha at every step.
    		return additiveConfidence(p.m, h, i -> p.alpha, p.gamma*(1-p.alpha));
    }
    
    // None Multiplicative forecasting function
    static double NM_forecast(ESParameters p, ESModelArrays S, int t, int h) {
    		final int k = (h-1)/p.m;
    		return S.l(t) * S.s(t + h - p.m*(k+1));
    }
    
    // None Multiplicative update function
    static void NM_update(ESParameters p, ESModelArrays S, double y[], int t) {
    		S.setL(t, (p.alpha)*(y[t]/S.s(t-p.m)) + (1-p.alpha)*S.l(t-1));
    		S.setS(t, (p.gamma)*(y[t]/S.l(t)) + (1-p.gamma)*S.s(t-p.m));
    }

    // None Multiplicative variance factor function
    static double NM_varianceFactor(ESParameters p, ESModelArrays S, int t, int h) {
    		return multiplicativeConfidence(p.m, h, t, S, i -> p.alpha, p.gamma*(1-p.alpha));
    }

    // None None forecasting function
    static double NN_forecast(ESParameters p, ESModelArrays S, int t, int h) {
    		return S.l(t);
    }
    
    // None None update function
    static void NN_update(ESParameters p, ESModelArrays S, double y[], int t) {
    		S.setL(t, (p.alpha)*(y[t]) +  (1-p.alpha)*S.l(t-1));
    }

    // None None variance factor function
    static double NN_varianceFactor(ESParameters p, ESModelArrays S, int t, int h) {
    		// Closed form of noneConfidence with constant weight alpha; e.g. alpha=0.5, h=3 gives
    		// 1+2*0.25=1.5.
    		return 1+(h-1)*p.alpha*p.alpha;
    }
    
    /**
     * Writes the state at time t from y[t] and earlier state.
     */
    @FunctionalInterface
    public interface UpdateFn { public void update(ESParameters p, ESModelArrays S, double y[], int t); }

    /**
     * Returns 1 plus the squares of base(1) through base(h-1); for h of 1 or less the loop is
     * skipped and the result is 1.
     */
    private static double noneConfidence(int h,  DoubleUnaryOperator base) {
    		double total = 1;
	    	for (int i = 1; i < h; ++i) {
	    			double a = base.applyAsDouble(i);
	            total += a*a;
	        } 
	    	return total;
    }
    
    private static double additiveConfidence(int m, int h, DoubleUnaryOperator base, double seasonal) {
		double total = 1;
		for (int i = 1; i < h; ++i) {
			double a = base.applyAsDouble(i);
			// Only steps i=m, 2m, ... get the seasonal term; e.g. with m=4 and h=6, only i=4 does.
			if (i % m == 0) {
				a += seasonal;
			}
			total += a*a;
		}    		
		return total;
    }

    /**
     * Sums 1 plus squared weights, each scaled by the ratio s(t+h)/s(t+h-j) of two stored seasonal
     * values.
     */
    private static double multiplicativeConfidence(int m, int h, int t, ESModelArrays S, IntFunction<Double> base, double seasonal) {
		double total = 1;
		// whole seasons are processed until at least h terms have been added
		for (int i = 0, j0; i*m < h; i++) {
			for (int j = 0; j < m; ++j) {
				j0 = j + i*m;
				// The loops run ceil(h/m)*m times, but multiplicativePsi returns 0 for j0=0 and
				// for j0>=h, so only lags 1 to h-1 add; e.g. h=6, m=4 visits j0=0..7 and counts
				// 1..5.
				double a = multiplicativePsi(j0, h, m, base, seasonal);
			        int idx1 = t+h;
				int len = S.arraysLength();
			    // An index past the stored arrays moves back by whole seasons to the same phase
			    // below len; e.g. len=10, m=4, idx1=12 gives bias 2 and idx1=8.
			    if (idx1 >= len) {
			    		int bias = idx1-len;
			    		idx1 -= m*(1+bias/m);
			    }
			    // This index uses the in-season offset j, not j0.
			    int idx2 = t+h-j;
			    if (idx2 >= len) {
			    		int bias = idx2-len;
			    		idx2 -= m*(1+bias/m);
			    }
			    double b = a*S.s(idx1)/S.s(idx2);
			    total += b*b;
			}
		}
		return total;	     
	}

	/**
	 * k is the horizon: lag 0 and lags at or beyond it carry no weight, and lags that are
	 * multiples of m add the seasonal term.
	 */
	private static double multiplicativePsi(int j, int k, int m, IntFunction<Double> base, double seasonal) {
	    if (j == 0)
	    		return 0;
	    if (j>=k)
	    		return 0;
	    double psi = base.apply(j);
	    if (j%m == 0)
	    		psi += seasonal;
	    return psi;
	}

	/**
	 * Returns x+x^2+...+x^n; for n below 2 the loop is skipped and x alone is returned.
	 */
	private static double sumPowers(double x, int n) {
		double p = x;
		double sum = x;
		for (int i = 2; i <= n; ++i) {
				p *= x;
				sum += p;
		}
		return sum;
	}
    
    /**
     * Error-variance multiplier for horizon h; every function above returns 1 for h=1.
     */
    @FunctionalInterface
    public interface VarianceFactorFn { public double varianceFactor(ESParameters p, ESModelArrays S, int t, int h); }

}
