package com.ibm.bi.predict.exceptions;

/**
 * Thrown when the data given to an algorithm cannot be used.
 */
public class InvalidDataException extends PredictException {

	public InvalidDataException(String msg) {
		super(msg);
	}

	public InvalidDataException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
