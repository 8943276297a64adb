/*
 * Unchecked exception for a failed BI service call that keeps the HTTP status code and the request
 * URL for callers to inspect. The constructors differ only in message and cause; when no message
 * is given but a cause is, the cause's message is reused.
 */
package com.ibm.bi.predict.thirdparty;

import com.ibm.bi.predict.exceptions.PredictException;

public class BiServiceCallException extends PredictException {
	private static final long serialVersionUID = -6590732344258333127L;
	
	private final String url;
	private final int statusCode;

	public BiServiceCallException(int statusCode, String url) {
		this.statusCode = statusCode;
		this.url = url;
	}

	public BiServiceCallException(String msg, int statusCode, String url) {
		super(msg);
		this.statusCode = statusCode;
		this.url = url;
	}

	public BiServiceCallException(int statusCode, String url, Throwable reason) {
		super(reason.getMessage(), reason);
		this.statusCode = statusCode;
		this.url = url;
	}

	public BiServiceCallException(String msg, int statusCode, String url, Throwable reason) {
		super(msg, reason);
		this.statusCode = statusCode;
		this.url = url;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getUrl() {
		return url;
	}
}
