/*
 * Turns any exception that escapes a resource into an HTTP response. A WebApplicationException
 * keeps the response it already carries. A ScheduleException is rendered as JSON with its own
 * status code. Any other exception is first wrapped as a ScheduleException with the
 * unexpected-error message, which gives it status 500.
 */
package com.ibm.bi.platform.scheduling.application;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ScheduleExceptionMapper implements ExceptionMapper<Exception>
{

	/**
	 * Injected by the runtime; its locale chooses the language of the error text in the JSON body.
	 */
	@Context
	HttpServletRequest request;

	/* (non-Javadoc)
	 * @see javax.ws.rs.ext.ExceptionMapper#toResponse(java.lang.Throwable)
	 */
	@Override
	public Response toResponse(Exception cause) {
		Response response = null;
		if(cause instanceof WebApplicationException) {
			WebApplicationException wae = (WebApplicationException) cause;
			response = wae.getResponse();
		} else {
			ScheduleException e;
			if(cause instanceof ScheduleException) {
				e = (ScheduleException) cause;
			} else {
				e = new ScheduleException(SchedulingMessageKeys.unexpected_error, cause);
			}
			JsonObject json = e.toJson(request.getLocale());
			response = Response.status(e.getStatusCode()).entity(json).type(MediaType.APPLICATION_JSON).build();
		}
		return response;
	}

}
