/*
 * Runs a callable repeatedly until it returns, bounded either by elapsed time through ducttape's
 * Unreliables or by an attempt count, and turns exhaustion into a CommonsException.
 */
package com.ibm.bi.keymanager.commons;

import static com.ibm.bi.keymanager.commons.ErrorCode.MAX_RETRY_ERROR;
import static com.ibm.bi.keymanager.commons.ErrorCode.RETRY_TIMEOUT_ERROR;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.rnorth.ducttape.TimeoutException;
import org.rnorth.ducttape.unreliables.Unreliables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaultTolerance {

	private static final Logger LOG = LoggerFactory.getLogger(FaultTolerance.class);

	private FaultTolerance() {
	}

	public static <T> T retryUntilSuccessOrTimeout(Callable<T> supplier, int timeout, TimeUnit timeUnit) {
		try {
			return Unreliables.retryUntilSuccess(timeout, timeUnit, supplier);
		} catch (final TimeoutException e) {
			throw RETRY_TIMEOUT_ERROR.exception(e);
		}
	}

	public static <T> T retryUntilSuccessOrMaxRetries(Callable<T> supplier, int maxRetries) {
		// Attempts are numbered from 0; with maxRetries 3, failures at i 0 and 1 are logged and
		// retried, and the failure at i 2 throws MAX_RETRY_ERROR with that exception as cause.
		// With maxRetries 0 or less the loop is skipped and the final throw raises the error
		// without a cause.
		for (int i = 0; i < maxRetries; i++) {
			try {
				return supplier.call();
			} catch (Exception t) {
				LOG.info("Exception caught during try nb {} ran by thread {}. {}", i, Thread.currentThread().getName(), t);
				if (i == maxRetries - 1) {
					throw MAX_RETRY_ERROR.exception(t);
				}
			}
		}
		throw MAX_RETRY_ERROR.exception();

	}
}
