package com.ibm.bi.logging.glug.internal;

/**
 * exception class for handled failures reading and utilizing logging configuration files
 * handle as soon as we can and create meaningful log messages.
 */
public class LogConfigException extends Exception {
	/**
	 * Checked, so callers must catch or declare it.
	 */
	public LogConfigException(String message) {
		super(message);
	}

	public LogConfigException() {
		super();
	}
}
