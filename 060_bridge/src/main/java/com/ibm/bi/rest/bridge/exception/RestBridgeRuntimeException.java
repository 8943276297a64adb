package com.ibm.bi.rest.bridge.exception;

/**
 * Failure of the REST bridge: a missing configuration, a failed Content Manager lookup or an unexpected reply
 * of the REST service. RestBridgeAsyncService answers it with a fault.
 */
public class RestBridgeRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RestBridgeRuntimeException(String message) {
		super(message);
	}

	public RestBridgeRuntimeException(Throwable cause) {
		super(cause);
	}

	public RestBridgeRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
