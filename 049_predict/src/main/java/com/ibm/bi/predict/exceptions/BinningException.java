/*
 * Unchecked error for binning failures that adds nothing to PredictException beyond its type.
 */
package com.ibm.bi.predict.exceptions;

public class BinningException extends PredictException {
	public BinningException() {
		super();
	}

	public BinningException(String msg) {
		super(msg);
	}

	public BinningException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
