/*
 * Unchecked exception that carries an HTTP status code alongside the localized message of
 * CommonsRuntimeException. The code is stored exactly as given, with no range check.
 */
package com.ibm.bi.platform.commons.messages;

public class HttpException extends CommonsRuntimeException {
	
	private static final long serialVersionUID = -4388865296231969206L;

	private final int statusCode;

	public HttpException(final int httpStatusCode, final Message message) {
		super(message);
		this.statusCode = httpStatusCode;
	}

	public HttpException(final int httpStatusCode, final Throwable cause, final Message message) {
		super(cause, message);
		this.statusCode = httpStatusCode;
	}
	
	public int getStatusCode() {
		return this.statusCode;
	}
}
