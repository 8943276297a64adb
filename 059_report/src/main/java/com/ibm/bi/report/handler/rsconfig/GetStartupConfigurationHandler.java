/*
 * Serves startup configuration items for a comma-separated list of keys. It delegates to the
 * shared ConfigurationPackage, whose builder is either a conditional reply for a matching entity
 * tag or a fresh body with its tag. On any exception it logs the error and answers 500 with a
 * localized failure message; users allowed detailed errors also get the call stack.
 */
package com.ibm.bi.report.handler.rsconfig;

import com.ibm.bi.report.exceptions.messages.ReportServiceMessageKeys;
import com.ibm.bi.report.exceptions.messages.ReportServiceMessages;
import com.ibm.bi.report.handler.RestApiHandlerBase;
import com.ibm.bi.report.utilities.UserCapabilities;
import com.ibm.bi.report.utilities.Util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetStartupConfigurationHandler extends RestApiHandlerBase
{
	// reference to the logger for this class 
	private static final Logger LOGGER = LoggerFactory.getLogger(GetStartupConfigurationHandler.class);

	public GetStartupConfigurationHandler (HttpServletRequest servletRequest, HttpServletResponse servletResponse, Request request, String baseURL)
	{
		super (servletRequest, servletResponse, request, baseURL);
	}
	
	public Response getConfiguration(String keys, String locale)
	{
		// getInstance creates the package only on its first call, so the base URL of later
		// handlers is not used.
		ConfigurationPackage conf = ConfigurationPackage.getInstance(baseURL);
		boolean canReceiveDetailedErrors = false;
		UserCapabilities userCapabilities = new UserCapabilities(servletRequest);
		// This 500 builder is replaced on success and only gets a body when the call throws.
		Response.ResponseBuilder response = Response.status(Response.Status.INTERNAL_SERVER_ERROR);
		  
		try
		{
			response = conf.getConfigurations(servletRequest, request, keys, locale);
		}
		catch(Exception e)
		{
			LOGGER.error("failed to retrieve configuration", e);
			canReceiveDetailedErrors = userCapabilities.canReceiveDetailedErrors();
			String errorMessage = ReportServiceMessages.getMessage(
					ReportServiceMessageKeys.FAILED_RETRIEVING_CONFIGURATION, 
					new Locale(locale));
	        // The stack trace follows the localized message after a CRLF line break, and only for
	        // users allowed detailed errors.
	        response = response.entity(errorMessage + (canReceiveDetailedErrors ? "\r\n" + Util.printCallStack(e) : "")).type("text/plain");
		}
		  
		return response.build();
	}
}
