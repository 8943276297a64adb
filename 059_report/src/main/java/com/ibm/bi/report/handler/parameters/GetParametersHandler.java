/*
 * Fetches the parameter description of one report from the report service and turns it into an
 * HTTP response. The method sets four run options on the report service client, then calls
 * getParameters with a primary wait and a secondary wait. It pairs the JSON result with the raw
 * SOAP response and passes both to a GetParametersResponder, which builds the reply. Any exception
 * is logged and becomes a 500 reply with a plain-text body; the stack trace is added only for
 * users allowed detailed errors.
 */
package com.ibm.bi.report.handler.parameters;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiHandlerBase;
import com.ibm.bi.report.handler.RestApiResponder;
import com.ibm.bi.report.utilities.ReportServiceConfig;
import com.ibm.bi.report.utilities.UserCapabilities;
import com.ibm.bi.report.utilities.Util;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ReportService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetParametersHandler extends RestApiHandlerBase
{
    // reference to the logger for this class 
	private static final Logger LOGGER = LoggerFactory.getLogger(GetParametersHandler.class);
    
	public GetParametersHandler(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Request request, String baseURL) {
		super (servletRequest, servletResponse, request, baseURL);
	}
	

	/**
	 * Retrieves the parameters of a report from the report service
	 * @param id
	 * @param wait
	 * @param layoutParameters
	 * @return
	 */
	public Response getParameters(String id, Integer wait, Boolean layoutParameters)
	{
		// The builder starts as 500 so the catch block only has to add a body. On success,
		// processResponse receives this builder and returns the one actually sent.
		Response.ResponseBuilder  response = Response.status(Response.Status.INTERNAL_SERVER_ERROR); 
		
		try {
			// call the report service
			// prepare the BIBus reference
			BiBus biBus = createBiBus();

	        // determine timeout for primary request
	        long primaryWaitThreshold = wait != null? wait : ReportServiceConfig.getInstance().getPrimaryWaitThreshold();
	        // A negative wait, whether from the request or from configuration, is raised to 0, so
	        // -5 is sent as 0.
	        if (primaryWaitThreshold < 0) 
	        	primaryWaitThreshold = 0;
	        
	    	// Options already on the report service are cleared first, then four run options are
	    	// added in turn, each in a fresh JsonObject.
	    	biBus.reportService.clearOptions();
	    	JsonObject runOption = new JsonObject();
	    	runOption.put("type", "runOptionString");
	    	runOption.put("name", "promptFormat");
	    	runOption.put("value", "XHTMLFRGMT");
	    	biBus.reportService.addOption(runOption);
	    	
	    	runOption = new JsonObject();
	    	runOption.put("type", "genericOptionBoolean");
	    	runOption.put("name", "http://developer.norbevia.com/ceba/constants/runOptionEnum#interactive");
	    	runOption.put("value", true);
	    	biBus.reportService.addOption(runOption);
	    	
	    	runOption = new JsonObject();
	    	runOption.put("type", "runOptionAnyURI");
	    	runOption.put("name", "xslURL");
	    	runOption.put("value", "V5html_viewer.xsl");
	    	biBus.reportService.addOption(runOption);	   
	    	
	    	runOption = new JsonObject();
	         runOption.put("type", "runOptionBoolean");
	         runOption.put("name", "returnOutputWhenAvailable");
	         runOption.put("value", true);
	         biBus.reportService.addOption(runOption);
	    	
	    	
			// The secondary threshold always comes from configuration, even when the caller passed
			// a wait. layoutParameters is passed through as given and may be null.
			JsonObject result = (JsonObject) biBus.reportService.getParameters(id, primaryWaitThreshold, (long) ReportServiceConfig.getInstance().getSecondaryWaitThreshold(), layoutParameters);
			
			// The responder receives both the parsed result and the SOAP response, so it can use
			// either one to shape the reply.
			com.ibm.bi.report.handler.RestApiResponder.ServiceResponse sr = new com.ibm.bi.report.handler.RestApiResponder.ServiceResponse(result, biBus.reportService.getSoapResponse());
			
			// No entity tag or context is supplied, so the responder is built with null for both.
			RestApiResponder rsResponder = this.getResponder(null, "getParameters", null);
			response = rsResponder.processResponse(response, sr, servletRequest, soapContext, baseURL, ReportService.Function.getParameters);
			
		} catch (Exception  e) { 
			LOGGER.error("report service getParameters failed", e);
			UserCapabilities userCapabilities = new UserCapabilities(servletRequest);
			// Both branches keep the 500 status. A message without text adds nothing, so a user
			// without detailed errors can get an empty body.
			if (userCapabilities.canReceiveDetailedErrors())
			{
				// For example, the message "timeout" gives "timeout\r\n" followed by the printed
				// call stack.
				String errorMessage = (Util.containsString(e.getMessage()) ? e.getMessage() + "\r\n" : "") + Util.printCallStack(e);
				response = response.entity(errorMessage).type("text/plain");
			}
			else
			{
				String errorMessage = Util.containsString(e.getMessage()) ? e.getMessage() + "\r\n" : "";
				response = response.entity(errorMessage).type("text/plain");
			}
		} 
		
		return response.build();
	}

	@Override
	protected RestApiResponder getResponder(EntityTag etag, String method, Object context)
	{
		// Supplies the parameters-specific responder that getParameters uses to build its reply.
		return new GetParametersResponder(etag, method, context);
	}
}
