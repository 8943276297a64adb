package com.ibm.bi.predict.algorithms.forecasting.es;

import com.ibm.bi.predict.data.Range;
import com.ibm.bi.predict.math.NumericUtils;

import java.util.function.ToDoubleBiFunction;

import org.apache.commons.math3.distribution.TDistribution;

/*** Methods related to methods calculating statistics and taking care of various assessment measures. */
public class ESDiagnostics {
    private final int N;
    private final ESModelArrays model;
    private final ESMethod method;
    
    private final double sse;
    private final double mse;
    
    private final double mae;
    
    private final double maeNaive;
    private final double mape;
    
    private final int parameterPenaltyK;
    private final double[][] decomposition;

	private final Range range;
    
    /**
     * All statistics use the one-step-ahead predictions historicPredict(i, 1). An empty y gives a
     * null range, and N = 1 makes maeNaive 0 / 0.
     */
    ESDiagnostics(final ESMethod method, final ESModelArrays model, final ESParameters parameters, final double[ ] y, final ToDoubleBiFunction<Integer, Integer> historicPredict) {
        this.N = y.length;
        this.model = model;
        this.method = method;
        
        double max = y.length == 0 ? Double.NaN : y[ 0 ];
        double min = y.length == 0 ? Double.NaN : y[ 0 ];
        double sseNaive = 0.0;
        double sae = 0.0;
        double saNaive = 0.0;
        double ape = 0.0;
        
        for (int i = 0; i < this.N; i++) {
            final double yhat = historicPredict.applyAsDouble( i, 1 );
            final double resid = y[i] - yhat;
            if (y[i] > max) max = y[i];
            if (y[i] < min) min = y[i];
            if (y[i] != 0) {
                ape += Math.abs(resid / y[i]);
            } else {
                // Once NaN, ape stays NaN for the rest of the loop, so mape is NaN.
                ape = Double.NaN; // Any value divided by 0 is a mathematically impossible, so a NaN is the result.
            }
            sseNaive += (resid * resid);
            sae += Math.abs(resid);
            
            if (i > 0) {
                saNaive += Math.abs(y[i] - y[i - 1]);
            }
        }
        
        range = Double.isNaN( min + max ) ? null : new Range(min, max);
        sse = sseNaive;
        // Divided by the same count that degreesOfFreedom() returns.
        mse = sse / (N - method.numberOfParameters());
        mae = sae / N;
        // Mean absolute first difference: y = [1, 3, 2] gives (2 + 1) / 2 = 1.5.
        maeNaive = saNaive / (N - 1);
        mape = ape / N;
        // Column 0 is the y array itself, and the other columns are filled on the first call to
        // decomposition().
        decomposition = new double[][] { y, null, null, null };
        // For example, 3 parameters with m = 12 give 6 + 11 = 17. Methods whose name starts with
        // "Ad" get one less.
        parameterPenaltyK = 2 * method.numberOfParameters() +
                ( parameters.m <= 1 ? 0 : parameters.m - 1 ) +
                ( method.toString().startsWith( "Ad" ) ? -1 : 0 );
    }

    /** The number of parameters penalized for model fitting.  */
    public int parameterPenaltyK( ) {
        return parameterPenaltyK;
    }

    public double AIC( ) {
        // Uses sse / N, not mse with its degree-of-freedom divisor.
        return 2 * parameterPenaltyK + N * Math.log( sse / N );
    }

    public double RMSE( ) {
        return Math.sqrt( mse );
    }
    
    public double MSE( ) {
        return mse;
    }
    
    public double MAE( ) {
        return mae;
    }
    
    public double MASE() {
        return mae / maeNaive;
    }
    
    public double accuracy( ) {
    	// A zero naive MAE means all consecutive y are equal, which would make MASE divide by
    	// zero.
    	if ( NumericUtils.isZero( getMaeNaive() ) ) return accuracyForZeroMaeNaive();
    	// Clamped so that a MASE at or above 1 scores 0. For example, MASE 0.25 gives 0.75.
    	return Math.max( 0.0, 1.0 - MASE() );    	
    }
    
    /** 
     * Measure goodness of fit if the naive MAE is zero.
     * The fit counts as perfect only if the MAE is negligible relative to the magnitudes of the range of all y.
     * */
    private double accuracyForZeroMaeNaive() {
    	final Range range = getRange();
    	if ( getMae() < ( Math.abs( range.maxExclusive() ) + Math.abs( range.minInclusive() ) ) * 1.e-9 ) return 1.0;
    	return 0.0;
    }
    
    public double tValue( final double confidence ) {
        final TDistribution tDist = new TDistribution( degreesOfFreedom() );
        // The argument is the two-sided tail probability, so 0.05 gives the 0.975 quantile.
        // TDistribution throws when degreesOfFreedom() is not positive.
        return tDist.inverseCumulativeProbability( 1 - confidence / 2 );
    }

    public int degreesOfFreedom() {
        return N - method.numberOfParameters();
    }

    /**
     * Decomposes input Y into three components - level (including trend), seasonality, and irregular
     *
     * @return array [ y, l, s, e ] with all values as var. Season only included for seasonal methods.
     */
    public double[][] decomposition( ) {
        // Built once; later calls return the same arrays, so changes made by a caller persist.
        if (decomposition[1] == null) {
            decomposition[ 1 ] = new double[ N ];
            decomposition[ 2 ] = new double[ N ];
            decomposition[ 3 ] = new double[ N ];
            for (int i = 0; i < N; i++) {
                // Level and trend come from index i - 1, the state before y[i] is seen, and the
                // season comes from one period back.
                decomposition[ 1 ][ i ] = model.l( i - 1 );
                if ( method.trend != ESMethod.Trend.NONE) {
                    decomposition[ 1 ][ i ] += model.b( i - 1 );
                }
                if ( method.seasonality != ESMethod.Seasonality.NONE ) {
                    decomposition[ 2 ][ i ] = model.s(i - model.getM());
                }
                // Additive remainder. For non-seasonal methods column 2 stays zero, so this is y
                // minus the level.
                decomposition[ 3 ][ i ] = decomposition[ 0 ][ i ] - decomposition[ 1 ][ i ] - decomposition[ 2 ][ i ];
            }
        }

        return decomposition;
    }    

    
    /**
     * Checks if the values of the passed series have a reasonable range. 
     * The range of values is not reasonable if the ratio of maximum to minimum differs too drastically, like negative and positive or large differences in factors of magnitude.
     */
    private boolean isReasonableRange() {
        // Opposite signs give a negative ratio, which fails the lower bound. For example, min 2
        // and max 50 give 25, which passes.
        final double ratio = range.maxExclusive() / range.minInclusive();
    	if ( ratio > 1.e+6 || ratio < 1.e-6 ) return false;
        return true;
    }
    
    public Double MAPE() {
    	if ( range.contains( 0.0 ) || !isReasonableRange() ) return Double.NaN;
        return mape;
    }
    
    // ----------------------------------------------------------------------------------------------------------------	
    // non-standard getter methods
    // ----------------------------------------------------------------------------------------------------------------	
	
    public double getMaeNaive() {
		return maeNaive;
	}

	public double getMae() {
		return mae;
	}

	public Range getRange() {
		return range;
	}
}
