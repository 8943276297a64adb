/*
 * Converts any Throwable that escapes a JAX-RS resource into a response. It logs first, then
 * returns a WebApplicationException's own response, and turns anything else into a 500 whose body
 * is the exception message.
 */
package com.ibm.bi.collaboration.exceptions;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class CollaborationExceptionMapper implements ExceptionMapper<Throwable> {

	private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationExceptionMapper.class);

	@Override
	public Response toResponse(Throwable cause) {
		if (cause instanceof InvalidTokenException) {
			// Token errors are logged with message and class only, without a stack trace.
			LOGGER.error(cause.getMessage() + " " + cause.getClass().getName());
		}
		else {
			LOGGER.error(cause.getMessage(), cause);
		}

		if (cause instanceof WebApplicationException) {
			// hide SSL handshake (certificate untrusted, etc...) exceptions from clients
			if (cause.getCause() instanceof SSLHandshakeException) {
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("certificate_invalid").build();
			}

			WebApplicationException ex = (WebApplicationException) cause;
			// InvalidTokenException ends up here too, so its JSON body and custom status reach the
			// client intact.
			return ex.getResponse();
		}

		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(cause.getMessage()).build();
	}

}
