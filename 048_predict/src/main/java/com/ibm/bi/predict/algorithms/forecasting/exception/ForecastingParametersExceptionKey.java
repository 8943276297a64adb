/*
 * Keys naming which forecasting input or data condition a parameter exception refers to;
 * ForecastingParametersException.getParameter returns the constant's name through toString.
 */
package com.ibm.bi.predict.algorithms.forecasting.exception;

public enum ForecastingParametersExceptionKey{
	//SECTION COMMON EXCEPTIONS
	DATA_SOURCE, CONTEXT, TIME_HIERARCHY, SERIES_HIERARCHY, TARGET, TIME_PERIODS, IGNORE_PERIODS,  SEASONALITY_PERIODS,
	CONFIDENCE_LEVEL,DATA_VALUE, INSUFFICIENT_DATA, TIME_CONCEPT, MULTIPLE_VALUES, TOO_MANY_CYCLICAL_PERIODS, MODEL_NAME,
	OUTPUT_FORMAT,INCLUDE_STATISTICAL_DETAILS;
}
