package com.ibm.bi.predict.algorithms.forecasting.exception;

import com.ibm.bi.predict.exceptions.BadParametersException;

public class ForecastingParametersException extends BadParametersException{


	/**
	 * Auto-generated field to version this class to allow java to semantically check on
	 * java serialized classes during deserialization.
	 */
	private static final long serialVersionUID = 4560191653325040788L;


	/**
	 * Records which parameter failed. getParameter dereferences it, so a null key makes
	 * getParameter throw NullPointerException.
	 */
	final ForecastingParametersExceptionKey parameter;

    public ForecastingParametersException (String msg, ForecastingParametersExceptionKey parameter) {
        super(msg);
        this.parameter = parameter;
    }

    public ForecastingParametersException (String msg, ForecastingParametersExceptionKey parameter, Throwable e) {
        super (msg, e);
        this.parameter = parameter;
    }

    /**
     * @return String value of the algorithm parameter that invoked this exception
     */
    public String getParameter(){
    	// Returns the enum constant name, e.g. "TARGET", because the enum does not override
    	// toString.
    	return parameter.toString();
    }
}
