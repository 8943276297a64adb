package com.ibm.bi.predict.algorithms.forecasting.exception;

import com.ibm.bi.predict.exceptions.PredictException;

/**
 * If the user selects an decomposition algorithm but no
 * data inside the input table and or in the streamed in data are present.
 */
public class ForecastingNoModelException extends PredictException {

	/**
	 * Adds no fields, so the message must carry any detail about the missing data.
	 */
	public ForecastingNoModelException(String msg) {
        super(msg);
    }

    public ForecastingNoModelException(String msg, Throwable e) {
        super(msg, e);
    }

}
