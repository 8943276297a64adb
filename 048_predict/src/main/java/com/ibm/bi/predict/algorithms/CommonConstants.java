/*
 * Holds the numeric thresholds and limits shared by the association tests and the forecasting code
 * as static constants. The private constructor keeps the class from being instantiated, so values
 * are read as CommonConstants.NAME.
 */
package com.ibm.bi.predict.algorithms;

public class CommonConstants {

	// prevent class from being instantiated
	private CommonConstants() {
		super();
	}
	
    /**
     * The ANOVA thresholds repeat the values of the default STRONG_ASSOCIATION and
     * WEAK_ASSOCIATION thresholds below.
     */
    public static final double ANOVA_STRONG_ASSOCIATION 	    = .7;
    public static final double ANOVA_WEAK_ASSOCIATION 			= .35;
    public static final double SIGNIFICANCE_LEVEL 			    = 0.05;
	public static final double CHI_SQUARE_SIGNIFICANCE_LEVEL_UPPER 	= .6;
	public static final double CHI_SQUARE_SIGNIFICANCE_LEVEL_LOWER 	= .2;

	// Minimum number of categories
	public static final int MIN_CATS_ONE_WAY = 3;
	public static final int MIN_CATS_TWO_WAY = 2;
	
	// Default association thresholds.
    public static final double STRONG_ASSOCIATION 					= .70;
    public static final double WEAK_ASSOCIATION 					= .35;

    //  Forecasting constants.
	public static final double FORECAST_MISSING_VALUE_THRESHOLD 	= .33;
	public static final int MINIMUM_SERIES_LENGTH					= 5;
	public static final int FORECAST_MAX_PERIODS					= 1500;
	public static final int FORECAST_MAX_IGNORE_PERIODS				= 100;
	public static final int FORECAST_MAX_SEASONALITY_PERIOD	        = 10000;
	public static final double FORECAST_MIN_CONFIDENCE_LEVEL		= 0.5;
	public static final double FORECAST_MAX_CONFIDENCE_LEVEL		= 1.0;
    
}
