/*
 * Unchecked error for invalid request parameters that can also carry the offending parameter's
 * name and value. Both stay null unless the constructor used receives them.
 */
package com.ibm.bi.predict.exceptions;

public class BadParametersException extends PredictException {
	/**
	 * Set once at construction and null when the constructor used takes no name.
	 */
	final String parameterName;
	final String parameterValue;

	public BadParametersException() {
		super();
		this.parameterName = null;
		this.parameterValue = null;
	}

	public BadParametersException(String msg) {
		super(msg);
		this.parameterName = null;
		this.parameterValue = null;
	}

	public BadParametersException(String msg, Throwable cause) {
		super(msg, cause);
		this.parameterName = null;
		this.parameterValue = null;
	}

	public BadParametersException(String msg, String parameterName, String parameterValue) {
		super(msg);
		this.parameterName = parameterName;
		this.parameterValue = parameterValue;
	}

	/**
	 * This is the only form that records name, value and a cause together, and the cause must be
	 * an IllegalArgumentException.
	 */
	public BadParametersException(String msg, String parameterName, String parameterValue, IllegalArgumentException cause) {
		super(msg, cause);
		this.parameterName = parameterName;
		this.parameterValue = parameterValue;
	}

	public BadParametersException(String msg, String parameterName) {
		super(msg);
		this.parameterName = parameterName;
		this.parameterValue = null;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getParameterValue() {
		return parameterValue;
	}
}
