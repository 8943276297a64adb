package com.ibm.bi.predict.algorithms.forecasting.es;

import com.ibm.bi.predict.algorithms.forecasting.util.KendallTauTrendAnalysis;
import com.ibm.bi.predict.data.Range;
import com.ibm.bi.predict.exceptions.UnsuitableModelException;
import com.ibm.bi.predict.math.NumberFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Tracks a fitted ES method to a specific paramater vector that
 * describes a model. This includes forecasting, profiling, and diagnostic
 * methods. */
public class ESFit {
    private final ESMethod method;
    private final ESParameters parameters;
    
    private ESDiagnostics diagnostics;
    private final double[] untransformed_y;
    private final double[] transformed_y;
    private Map<ESMethod, ESDiagnostics> fittedDiagnostics = new HashMap<>();
    private boolean optimizeError;
    private boolean hasrestrictedModels;
    
    
    private final ESModelArrays model;
    private List<Double> varianceFactors = new ArrayList<>();
    private KendallTauTrendAnalysis tauTrend;
    
    /**
     * For log-transform methods y should be positive, since Math.log gives -Infinity for 0 and NaN
     * for negatives. Null parameters leave model null and skip build().
     */
    public ESFit( final ESMethod method, final ESParameters parameters, final double[ ] y ) throws UnsuitableModelException {
        this.method = method;
        this.parameters = parameters;
        this.untransformed_y = y;
        this.transformed_y = method.usesLogTransform() ? logTransform( y ) : y;
        
        if (parameters == null) {
            model = null;
        } else {
            model = new ESModelArrays(method, parameters, transformed_y);
            build();
        }
    }
    
    protected ESFit(final ESMethod method, final ESParameters parameters, final double[ ] y, final double l0, final double b0, final double[ ] s0) throws UnsuitableModelException {
        this.method = method;
        this.parameters = parameters;
        this.untransformed_y = y;
        this.transformed_y = method.usesLogTransform() ? logTransform( y ) : y;
        
        if (parameters == null) {
            model = null;
        } else {
            model = new ESModelArrays(method, parameters, transformed_y, l0, b0, s0);
            build();
        }
    }

    
    /**
     * The given model is still run through build(), so its state is updated over the whole series.
     */
    protected ESFit(final ESMethod method, final ESParameters parameters, final double[ ] y, final ESModelArrays model) {
        this.method = method;
        this.parameters = parameters;
        this.untransformed_y = y;
        this.transformed_y = method.usesLogTransform() ? logTransform( y ) : y;
        this.model = model;
        build();
    }
    
    public int rowCount() {
        return transformed_y.length;
    }

    public double AIC( ) {
        return diagnostics().AIC();
    }
    
    public void setOptimizeError() {
    	optimizeError = true;
    }
    
    public boolean getOptimizeError() {
    	return optimizeError;
    }

    /** The penalty metrics for fitting the model.
     * @return the RMSE, AIC, etc. of the model fit on the current data. */
    public ESDiagnostics diagnostics( ) {
        // Computed once on transformed_y, so for log methods MSE, AIC and accuracy are in log
        // scale.
        if ( diagnostics == null ) {
            diagnostics = new ESDiagnostics( method, model, parameters, transformed_y, this::transformedHistorical );
        }
        return diagnostics;
    }
    
    /** Produce a forecast point using the information calculated by the model
     * 
     * @param i the number of periods ahead of the end of the series.
     * @return the forecast value
     */
    public double forecast( final int i ) {
        // The origin is the last index, and log methods are mapped back with exp.
        double forecastedValue = method.forecastFunction.forecast( parameters, model, transformed_y.length - 1, i );
        if ( method.usesLogTransform() ) {
            forecastedValue = Math.exp( forecastedValue );
        }

        return forecastedValue;
    }

    /**
     * Get the confidence range for the given forecast
     * @param i the periods ahead for which to get a confidence range
     * @param level the confidence level, as a percentile (i.e. 0.95 for a 95% confidence interval)
     * @return a Range element giving the confidence range for the selected forecast period and confidence level
     */
    
    public Range forecastConfidence(final int i, double level) {
        final double forecast = forecast(i);
        //forecast at t in forecasting by i periods.
        return getConfidenceRangeForEstimate(forecast, i, level, transformed_y.length - 1 );
    }

    /**
     * Get the confidence range for the given historic estimate
     * @param i the series index for which to get a confidence range
     * @param level the confidence level, as a percentile (i.e. 0.95 for a 95% confidence interval)
     * @return a Range element giving the confidence range for the selected historic period and confidence level
     */
    public Range historyConfidence(final int i, double level) {
        // For i = 0 the origin passed on is -1.
        final double estimate = historical(i, 1);
        //one-step-ahead estimate from the previous period.
        return getConfidenceRangeForEstimate(estimate, 1, level, i - 1);
    }

    /** in-sample predictions of the given model */
    public double[ ] fittedValues( ) {
        // Index 0 is estimated from origin -1.
        final double[ ] fitted = new double[ untransformed_y.length ];
        for ( int i = 0; i < untransformed_y.length; ++i ) {
            fitted[ i ] = historical( i, 1 );
        }
        return fitted;
    }
    
    /** variance factors of the given model */
    public List<Double> varianceFactors( ) {
        // Returns the live list, which grows with each confidence range requested.
        return varianceFactors;
    }
    
    
    /**
     * Get the confidence range for the given estimate
     * @param estimate the original estimated value for a point
     * @param i the number of periods ahead of t for which the estimate is being computed
     * @param level the confidence level, as a percentile (i.e. 0.95 for a 95% confidence interval)
     * @param t the series index the estimate is made from
     * @return a Range element giving the confidence range for the selected period and confidence level
     */
    private Range getConfidenceRangeForEstimate(final double estimate, final int i, final double level , final int t) {
        // Every call appends, and nothing here ever clears the list.
        final double varianceFactor = method.varianceFactorFunction.varianceFactor(parameters, model, t, i);
        varianceFactors.add(varianceFactor);
        // A level of 0.95 passes 0.05, which selects the 0.975 quantile of t.
        final double tVal = diagnostics().tValue( 1 - level );
        // For example, t = 2, MSE = 4 and a variance factor of 1 give a half-width of 4.
        final double ci = tVal * Math.sqrt(diagnostics().MSE() * varianceFactor);
        // For log methods the half-width applies in log scale, so the range stays positive and is
        // wider above the estimate than below.
        if (method.usesLogTransform()) {
            final double upperLimit = Math.exp( Math.log(estimate) + ci);
            final double lowerLimit = Math.exp( Math.log(estimate) - ci);
            return new Range(lowerLimit, upperLimit);
        }
        return new Range(estimate - ci, estimate + ci);
    }
    
    /** Estimate an untransformed_y value that is i periods ahead. This approximates
     * a historical residual
     * 
     * @param t the series index in question.
     * @param i The number of periods in the past (if any) to go back to compute
     * @return the historical estimate
     */
    public double historical(int t, final int i) {
        // Estimate for index t made from origin t - i, i steps ahead; i = 1 is the one-step fit.
        final double v = transformedHistorical( t, i );
        return method.usesLogTransform() ? Math.exp( v ) : v;
    }

    double transformedHistorical(int t, final int i) {
        return method.forecastFunction.forecast( parameters, model, t - i, i );
    }
    
    public ESMethod method( ) {
        return method;
    }
    
    public String name( ) {
        // Seasonal names carry the period, for example the method name followed by "(12)".
        return method.hasSeasonality() ? method + "(" + period() + ")" : method.toString();
    }
    
    public ESParameters parameters( ) {
        return parameters;
    }

    public int period( ) {
        return parameters.m;
    }

    public ESModelArrays getModel() {
		return model;
	}

	@Override
    public String toString() {
        // Calls accuracy(), which builds the diagnostics if not yet done.
        return "ES(" + method + ": " + parameters.listParameters() + " → " + NumberFormatter.format( Locale.US, false, accuracy() ) + ")";
    }
    
    /**
     * @return the calculated diagnostics result for diagnostics() for convenient access.
     */
    public double accuracy() {
        return diagnostics().accuracy();
    }

    public double transformedY( final int index ) {
        return transformed_y[ index ];
    }

    public double y( final int index ) {
        return untransformed_y[ index ];
    }

    double[] getY() {
        return untransformed_y;
    }
    
    public enum TrendDirection { 
        UPWARD, DOWNWARD, NONE
    }
    
    public TrendDirection getTrendDirection() {
        // The trend analysis is created once and shared with getTrendStrength().
        if ( tauTrend == null ) {
            tauTrend = new KendallTauTrendAnalysis(this);
        }
        // A direction needs a p-value below 0.05, so a non-significant tau of any sign gives NONE.
        if ( tauTrend.getTau() < 0 && tauTrend.getP() < 0.05 ) { 
            return TrendDirection.DOWNWARD;
        }
        if ( tauTrend.getTau() > 0 && tauTrend.getP() < 0.05 ) { 
            return TrendDirection.UPWARD;
        }
        
        return TrendDirection.NONE;
    }
    
    public enum TrendStrength { 
        STRONG, MODERATE, WEAK, NONE
    }
    
    public TrendStrength getTrendStrength() {
        if ( tauTrend == null ) {
            tauTrend = new KendallTauTrendAnalysis(this);
        }
        // Strength ignores the p-value. The bounds are strict, so a tau magnitude of exactly 0.8
        // is MODERATE, and so is a tau of -0.6.
        final double tauMag = Math.abs( tauTrend.getTau() );
        if ( tauMag > 0.8 ) { 
            return TrendStrength.STRONG;
        }
        if ( tauMag > 0.5 ) { 
            return TrendStrength.MODERATE;
        }
        if ( tauMag > 0.2 ) { 
            return TrendStrength.WEAK;
        }
        
        return TrendStrength.NONE;
    }
    
    private void build() {
        final ESFunctions.UpdateFn updateFunction = method.updateFunction;
        // The update is applied once per index, in ascending order from t = 0.
        for (int t = 0; t < transformed_y.length; t++) {
            updateFunction.update(parameters, model, transformed_y, t);
        }
    }

    private static double[ ] logTransform( final double[ ] y ) {
        // Writes to a new array, leaving the input unchanged.
        double[ ] logY = new double[ y.length ];
        for ( int i = 0; i < y.length; ++i ) {
            logY[ i ] = Math.log( y[ i ] );
        }
        return logY;
    }

  /**
   * @return the fittedDiagnostics
   */
  public Map<ESMethod, ESDiagnostics> getFittedDiagnostics() {
    return fittedDiagnostics;
  }

  /**
   * @param tauTrend the tauTrend to set
   */
  protected void setTauTrend(KendallTauTrendAnalysis tauTrend) {
    this.tauTrend = tauTrend;
  }

  /**
   * @param fittedDiagnostics the fittedDiagnostics to set
   */
  public ESFit setFittedDiagnostics(Map<ESMethod, ESDiagnostics> fittedDiagnostics) {
    // Stores the given map itself and returns this for chaining.
    this.fittedDiagnostics = fittedDiagnostics;
    return this;
  }

  /**
   * @param method - add an entry to the fittedDiagnostics map
   */
  public void putFittedDiagnostics(ESMethod method, ESDiagnostics fittedDiagnostic) {
    fittedDiagnostics.put(method, fittedDiagnostic);
  }

  /**
   * @param hasrestrictedModels the hasrestrictedModels to set
   */
  public void setRestrictedModels(boolean hasrestrictedModels) {
    this.hasrestrictedModels = hasrestrictedModels;
  }

  /**
   * @return the hasrestrictedModels
   */
  public boolean hasRestrictedModels() {
    return hasrestrictedModels;
  }
}
