/*
 * Maps every exception a resource throws to a response, except where JAX-RS chooses a more
 * specific mapper. A WebApplicationException is unwrapped one level: a RestException or
 * SoapException cause gets its own body, otherwise the exception's built-in response is kept.
 * RestException bodies list its message and then up to 20 causes as pretty-printed JSON error
 * entries under "errors". SoapException bodies pass its error details through with its status.
 */
package com.ibm.bi.report.exceptions;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonWriter;
import com.ibm.bi.soap.services.SoapException;

import java.io.StringWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class SoapExceptionMapper implements ExceptionMapper<Exception>
{

	@Context private HttpServletRequest request;

	@Override
	public Response toResponse(Exception cause) 
	{
		Response response = null;
		if (cause instanceof WebApplicationException)
		{
			if( cause.getCause() instanceof RestException )
			{
				response = constructReportExceptionResponse((RestException)cause.getCause());
			}
			else if( cause.getCause() instanceof SoapException )
			{
				response = constructSoapExceptionResponse((SoapException)cause.getCause());
			}
			else
			{
				WebApplicationException wae = (WebApplicationException)cause;
				response = wae.getResponse();
			}
		}
		else if( cause instanceof RestException )
		{
			response =  constructReportExceptionResponse((RestException)cause);
		}
		else if( cause instanceof SoapException )
		{
			response =  constructSoapExceptionResponse((SoapException)cause);
		}
		else
		{
			// Any other exception becomes a 500 RestException with an empty message, so its own
			// message shows as the second entry.
			response = constructReportExceptionResponse(new RestException(cause));
		}
		return response;
	}

	public static String writeJson(RestException restEx, Locale locale, boolean bPretty) 
	{
		final int MAX_CAUSE = 20;
		final String ERRORS_NAME = "errors";
		JsonObject jsonErrors = new JsonObject();
		JsonArray jsonMessages = new JsonArray();
		String msg = restEx.getLocalizedMessage(locale);
		JsonObject firstMessage = RestException.getMessageInJson(msg);
		jsonMessages.add(firstMessage);
		Throwable cause = restEx.getCause();
		// At most 20 causes are listed, which also ends a cause cycle. A RestException caused by
		// B, which is caused by C, gives three entries.
		for (int causeCnt = 0; cause != null && causeCnt < MAX_CAUSE; causeCnt++, cause = cause.getCause()) 
		{
			String causeMsg = cause.getMessage();
			JsonObject jsonMsg = RestException.getMessageInJson(causeMsg);
			jsonMessages.add(jsonMsg);
		}
		jsonErrors.put(ERRORS_NAME,  jsonMessages);

		DefaultJsonFactory jsonFactory = new DefaultJsonFactory();

		JsonWriter jsonWriter = new JsonWriter(jsonFactory, bPretty);
		StringWriter w = new StringWriter();
		try {
			jsonWriter.write(w, jsonErrors);
		}catch (Exception ex) {
			// A write failure yields an empty body rather than a second exception.
			return "";
		}
		return w.toString();
	}

	private Response constructReportExceptionResponse(RestException e)
	{
		// The request locale is passed in, but the message text does not vary with it.
		return Response.status(e.getStatusCode()).entity(writeJson(e, request.getLocale(), true)).type(MediaType.APPLICATION_JSON).build();
	}

	private Response constructSoapExceptionResponse(SoapException e)
	{	
		return Response.status(e.getStatusCode()).entity(e.getErrorDetails()).type(MediaType.APPLICATION_JSON).build();
	}
}
