package com.ibm.bi.logging.glug.support;

/**
 * throw when a cookie parse issue is spotted
 *
 */
public class InvalidLoggingCookieException extends Exception {
	/**
	 * Package-private, so only classes in this package can throw it.
	 */
	InvalidLoggingCookieException(String msg) {
		super(msg);
	}
}
