/*
 * Turns any exception escaping a JAX-RS resource into an HTTP response: web exceptions keep their
 * own response, and everything else becomes a JSON error body localized to the request's locale.
 */
package com.ibm.bi.notification.application;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.notification.utils.NotificationMessageKeys;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NotificationExceptionMapper implements ExceptionMapper<Exception>
{
	@Context
	HttpServletRequest request;
	
	@Override
    public Response toResponse(Exception cause){
		Response response = null;
        NotificationException e;
        // A WebApplicationException already carries its intended status and entity, so that
        // response is returned unchanged.
        if (cause instanceof WebApplicationException)
        {
        	WebApplicationException wae = (WebApplicationException)cause;
        	response = wae.getResponse();
        }
        else
        {
        	if (cause instanceof NotificationException)
        	{
        		e = (NotificationException)cause;
        	}
        	else
        	{
        		// Exceptions of other types are wrapped as unexpected_error, which gives status
        		// 500 and the original message under "cause".
        		e = new NotificationException(NotificationMessageKeys.unexpected_error, cause);
        	}
	        // Needs the injected request; the message is localized with the client's preferred
	        // locale.
	        JsonObject json = e.toJson(request.getLocale());
	        response = Response.status(e.getStatusCode()).entity(json).type("application/json").build();
		}
        return response;
    }
}
