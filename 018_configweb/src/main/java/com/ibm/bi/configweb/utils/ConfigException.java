package com.ibm.bi.configweb.utils;

import javax.ws.rs.core.Response;

/**
 * A configuration request that cannot be served, with the HTTP status to answer it with. Thrown
 * from helpers that declare no checked exceptions, so it is unchecked.
 */
public class ConfigException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Response.Status status;

	/**
	 * A request the payload makes invalid: 400.
	 */
	public ConfigException(String message) {
		this(Response.Status.BAD_REQUEST, message);
	}

	public ConfigException(Response.Status status, String message) {
		super(message);
		this.status = status;
	}

	public ConfigException(int statusCode, String message) {
		this(Response.Status.fromStatusCode(statusCode), message);
	}

	public Response.Status getStatus() {
		return status;
	}

	public int getStatusCode() {
		return status.getStatusCode();
	}
}
