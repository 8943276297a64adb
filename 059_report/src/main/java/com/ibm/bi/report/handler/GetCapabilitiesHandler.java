/*
 * Serves the current user's capabilities with HTTP conditional-request support. An ETag from
 * UserCapabilities is checked against the request's preconditions. A match returns the
 * precondition response with cache control added; otherwise the capabilities are sent with the
 * tag. Failures yield a localized plain-text 500 message.
 */
package com.ibm.bi.report.handler;

import com.ibm.bi.report.exceptions.messages.ReportServiceMessageKeys;
import com.ibm.bi.report.exceptions.messages.ReportServiceMessages;
import com.ibm.bi.report.utilities.UserCapabilities;
import com.ibm.bi.report.utilities.Util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCapabilitiesHandler extends RestApiHandlerBase
{

	private static final Logger LOGGER = LoggerFactory.getLogger(GetCapabilitiesHandler.class);

	public GetCapabilitiesHandler(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse,
			Request request,
			String baseURL)
	{
		super(servletRequest, servletResponse, request, baseURL);
	}

	public Response getCapabilities( String locale )
	{
		// Starts as a 500 builder so the catch block only has to add an entity.
		Response.ResponseBuilder response = Response.status( Response.Status.INTERNAL_SERVER_ERROR );
		UserCapabilities userCapabilities = new UserCapabilities( servletRequest );
		try
		{
			EntityTag eTag = userCapabilities.getETag();
			// Returns a builder, such as 304 Not Modified, when the client's validators match
			// eTag, and null when the full body must be sent.
			Response.ResponseBuilder builder = this.request.evaluatePreconditions(eTag);
			if (builder != null)
			{
				builder = builder.cacheControl(Util.createCC());
				response = builder.tag(eTag);
			}
			else
			{
				response = Response.ok(userCapabilities.getCapabilities());
				response.tag(eTag);
			}
		}
		catch(Exception e)
		{
			LOGGER.error("failed to retrieve user capabilities", e);
			boolean canReceiveDetailedErrors = userCapabilities.canReceiveDetailedErrors();
			// The locale string from the request is wrapped as a Locale. The key is a Param0, so
			// no arguments are formatted into the text.
			String errorMessage = ReportServiceMessages.getMessage(ReportServiceMessageKeys.FAILED_RETRIEVING_USERCAPABILITIES, new Locale(locale));
			response = response.entity(errorMessage + (canReceiveDetailedErrors ? "\r\n" + Util.printCallStack(e): "" ) ).type("text/plain");
		}

		return response.build();
	}


}
