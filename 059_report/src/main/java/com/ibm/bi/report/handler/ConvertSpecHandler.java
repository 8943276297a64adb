/*
 * Handles a REST request to turn a stubbed report specification back into a full one. It builds a
 * bus request context from the servlet request's authenticity token, routing group, context id and
 * tracking. It then fetches the stored specification by its content store id through
 * ReportSpecManager and lets ReportSpecProcessor combine it with the stub. The result goes back as
 * JSON under "reportspec_full", and any exception becomes a plain-text 500 response.
 */
package com.ibm.bi.report.handler;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.utilities.BusRequestContext;
import com.ibm.bi.report.utilities.ReportSpecManager;
import com.ibm.bi.report.utilities.ReportSpecProcessor;
import com.ibm.bi.report.utilities.UserCapabilities;
import com.ibm.bi.report.utilities.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertSpecHandler extends RestApiHandlerBase
{

	private static final Logger LOGGER = LoggerFactory.getLogger(ConvertSpecHandler.class);

	public ConvertSpecHandler(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, Request request, String baseURL)
	{
		super(servletRequest, servletResponse, request, baseURL);
	}

	public Response convertStubbedReportSpecToFull(String cmStoreId, String reportSpecStubbed)
	{
		// Created before the try so the catch block can still ask whether this user may see call
		// stacks.
		UserCapabilities userCapabilities = new UserCapabilities(servletRequest);
		try
		{
			// Get tracking
			JsonObject tracking = Util.getTracking(servletRequest);
			// Get bus request context
			BusRequestContext busRequestContext = new BusRequestContext(servletRequest,
					Util.getAuthenticityToken(servletRequest),
					Util.getRoutingServerGroup(servletRequest),
					Util.getCAFContextID(servletRequest),
					baseURL,
					tracking);
			// The stored specification must be fetched before the merge, since
			// createFullReportSpec takes it as its first input alongside the stub.
			String originalReportSpec = ReportSpecManager.getReportSpec(cmStoreId, busRequestContext);
			String reportSpecFull = ReportSpecProcessor.createFullReportSpec(originalReportSpec, reportSpecStubbed);
			JsonObject responseJson = new JsonObject();
			responseJson.put("reportspec_full", reportSpecFull);
			return Response.ok(responseJson).build();
		}
		catch (Exception e)
		{
			LOGGER.error("unstub failed on {}", cmStoreId, e);
			String errorMessage = "Exception raised while calling unstubing report specification, storeID:" + cmStoreId + ", " + e.getMessage();
			Response.ResponseBuilder response = Response.status( Response.Status.INTERNAL_SERVER_ERROR );
			boolean canReceiveDetailedErrors = userCapabilities.canReceiveDetailedErrors();
			// The error text always names the store id and the exception message. The call stack
			// is appended after a CRLF only for users allowed to receive detailed errors.
			response = response.entity(errorMessage + (canReceiveDetailedErrors ? "\r\n" + Util.printCallStack( e ) : "")).type("text/plain");
			return response.build();
		}
	}
}
