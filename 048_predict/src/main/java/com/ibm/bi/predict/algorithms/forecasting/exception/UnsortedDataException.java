package com.ibm.bi.predict.algorithms.forecasting.exception;

import com.ibm.bi.predict.exceptions.PredictException;

public class UnsortedDataException extends PredictException {

	/**
	 *Constructor for exception
	 */
    public UnsortedDataException() {
		// The other constructors set a message and cause; this one leaves both to
		// PredictException's no-argument constructor.
		super();
    }
    
    /**
     * Constructor for exception with message.
     * 
     * @param message
     */
    public UnsortedDataException(String message) {
        super(message);
    }

    /**
     * Constructor for exception with message and cause.
     * 
     * @param message
     * @param cause
     */
    public UnsortedDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
