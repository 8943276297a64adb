/*
 * Serves the REST endpoints for asynchronous report-service conversations. It builds a per-request
 * BusRequestContext and ReportSoapContext from the servlet request, creates a BiBus over them on
 * demand, and passes each service result to the RestApiResponder stored with the conversation.
 * Conversations are looked up in the RestApiConversation cache by id together with the caller's
 * cam_passport cookie. Waiting re-runs reportService.wait on the stored primary request, prompting
 * returns the stored SOAP bytes or parses a posted prompt answer, and deleting removes the entry
 * and then cancels the request. Failures become 500 responses, with error detail in the body only
 * for users allowed to receive it.
 */
package com.ibm.bi.report.handler;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.utilities.BusRequestContext;
import com.ibm.bi.report.utilities.ReportServiceConfig;
import com.ibm.bi.report.utilities.ReportSoapContext;
import com.ibm.bi.report.utilities.UserCapabilities;
import com.ibm.bi.report.utilities.Util;
import com.ibm.bi.report.utilities.cache.RestApiConversation;
import com.ibm.bi.report.utilities.cache.RestPromptConversation;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapTransportFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApiHandlerBase {
	private final static Logger LOGGER = LoggerFactory.getLogger( RestApiHandlerBase.class);

	public static final String MODIFICATIONTIME = "modificationTime";

	protected HttpServletRequest servletRequest = null;
	protected HttpServletResponse servletResponse = null;
	protected Request request = null;
	/**
	 * Passed as is to the responder, which prefixes it to Location headers; stays null when the
	 * handler is built from a BusRequestContext.
	 */
	protected String baseURL = null;
	protected BusRequestContext busRequestContext = null;
	/**
	 * Subclasses replace this after super() returns; createBiBus and every responder call read
	 * whichever context is current.
	 */
	protected ReportSoapContext soapContext = null;

	public RestApiHandlerBase(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Request request, String baseURL) {
		this.servletRequest = servletRequest;
		this.servletResponse = servletResponse;
		this.request = request;
		this.baseURL = baseURL;

		JsonObject busTracking = null;
		// A failure to read the tracking header is logged but not fatal, and the context is built
		// with null tracking.
		try {
			busTracking = Util.getTracking(servletRequest);
		} catch (IOException e) {
			LOGGER.error("Failed to retrieve busTracking information from request header.", e);
			busTracking = null;
		}

		busRequestContext = new BusRequestContext(servletRequest, Util.getAuthenticityToken(servletRequest),
				Util.getRoutingServerGroup(servletRequest), Util.getCAFContextID(servletRequest), baseURL, busTracking);
		soapContext = new ReportSoapContext(busRequestContext);
	}

	/**
	 * Rebuilds a handler around an existing context and takes the servlet request from it;
	 * servletResponse, request and baseURL stay null.
	 */
	public RestApiHandlerBase(BusRequestContext context) {
		busRequestContext = context;
		this.servletRequest = busRequestContext.getRequest();
		soapContext = new ReportSoapContext(busRequestContext);
	}

	/**
	 * Each call builds a new transport and BiBus over the shared soapContext, so a BiBus is not
	 * reused across calls. The base URL comes from the context and is rebuilt from the servlet
	 * request only when it is null or empty.
	 */
	public BiBus createBiBus() throws Exception {
		String localBaseURL = busRequestContext.getBaseURL();
		if(localBaseURL == null || localBaseURL.isEmpty()) {
			localBaseURL = buildBaseURL();
		}
		return new BiBus(SoapTransportFactory.getInstance().create(), soapContext, localBaseURL);
	}
	public BusRequestContext getBusRequestContext(){
		return this.busRequestContext;
	}

	/**
	 * Copies the requested names into a list, queries content manager at path, and returns only
	 * the first object of the result. Returns null when the query gives null or an empty array, so
	 * callers must handle a missing object.
	 */
	public static JsonObject getCMProperties(BiBus biBus, String path, String... properties) throws Exception
	{
		List<String> props = new ArrayList<String>();
		for( String property : properties)
		{
			props.add(property);
		}

		JsonArray propsJsonArray = (JsonArray)biBus.contentManager.query(path, props, null, null);

		if( propsJsonArray == null || propsJsonArray.isEmpty())
			return null;

		return (JsonObject)propsJsonArray.get(0);
	}

	/**
	 * Returns null when properties is null, the key is absent, or its value is null; any other
	 * value is turned into text with toString().
	 */
	public static String getProperty( JsonObject properties, String propertyKey  ) {
		String result = null;
		if( properties != null && properties.containsKey(propertyKey) ) {
			Object value = properties.get(propertyKey);
			if( value != null ) {
				result = value.toString();
			}
		}
		return result;
	}

	/**
	 * Scans the array in order and returns the value of the first object that has the key, cast to
	 * String. Each element is cast to JsonObject, and the result is null when no element has the
	 * key.
	 */
	public static String getProperty( JsonArray properties, String propertyKey  ) {
		String result = null;
		Iterator<Object> iter = properties.iterator(); 
		while( iter.hasNext() ) {
			JsonObject obj = (JsonObject)iter.next();
			if( obj.containsKey(propertyKey)) {
				result = (String)obj.get(propertyKey);
				break;
			}  
		}
		return result;
	}
	/**
	 * Using HttpServletRequest from BUSRequestContext
	 * Get the original URL from web proxy or regular URL
	 */
	private String buildBaseURL() throws NullPointerException {
		// This is reached only when the context has no base URL, so a handler without a servlet
		// request cannot produce one.
		if( servletRequest == null ) {
			throw new NullPointerException ("request is not set in busRequestContext." );
		}

		// An X-Original-URI request attribute, when set, takes priority over the request's own
		// paths.
		String original = (String) servletRequest.getAttribute("X-Original-URI");
		if (original != null) {
			return original;
		}

		// Otherwise it joins the context path and the servlet path, so "/bi" and "/v1" give
		// "/bi/v1".
		StringBuilder buf = new StringBuilder();
		buf.append(servletRequest.getContextPath());
		buf.append(servletRequest.getServletPath());
		return buf.toString();
	}

	// Return the Responder class that will process the response
	protected RestApiResponder getResponder(EntityTag etag, String method, Object context){
		return new RestApiResponder(etag, method, context);
	}

	/**
	 * Logs the error and builds a 500 response. It is returned as a builder so callers can still
	 * call build() on it.
	 */
	private Response.ResponseBuilder processError(String msg, Exception e)
	{
		LOGGER.error(msg, e);
		UserCapabilities userCapabilities = new UserCapabilities(servletRequest);
		Response.ResponseBuilder responseBuilder = Response.status(Response.Status.INTERNAL_SERVER_ERROR);
		// Only users whose capabilities allow detailed errors get a plain-text body: the exception
		// message plus a line break when Util.containsString accepts the message, followed by the
		// call stack.
		if (userCapabilities.canReceiveDetailedErrors())
		{
			responseBuilder = responseBuilder.entity( (Util.containsString(e.getMessage()) ? e.getMessage()+ "\r\n" : "") + Util.printCallStack(e)).type("text/plain");
		}
		return responseBuilder;
	}

	public Response conversationWait(String id)
	{
		// The 500 default is replaced by the responder's result on success or by processError on
		// any exception.
		Response.ResponseBuilder responseBuilder = Response.status(Response.Status.INTERNAL_SERVER_ERROR);
		try
		{
			RestApiConversation conversation = getConversation(id);
			if (conversation == null)
			{
				// An unknown id, or a passport that does not match the stored one, gives 400 and
				// makes no service call.
				return Response.status(Response.Status.BAD_REQUEST).build();
			}

			BiBus biBus = createBiBus();
			// Replaces the request's tracking with the tracking saved on the conversation before
			// the wait call is made.
			busRequestContext.setBusTracking(conversation.getTracking());

			// Both wait thresholds come from the ReportServiceConfig singleton. The raw SOAP reply
			// is kept next to the JSON so the responder can store it.
			JsonObject waitResult = (JsonObject)biBus.reportService.wait(conversation.getPrimaryRequest(), ReportServiceConfig.getInstance().getPrimaryWaitThreshold(), ReportServiceConfig.getInstance().getSecondaryWaitThreshold());
			RestApiResponder.ServiceResponse waitResponse = new RestApiResponder.ServiceResponse(waitResult, biBus.reportService.getSoapResponse());
			// The responder saved with the conversation handles the result, so a later "working"
			// status stores the conversation again and a finished one removes it.
			responseBuilder = conversation.getResponder().processResponse(responseBuilder, waitResponse, servletRequest, soapContext, baseURL, conversation.getFunction());
		}
		catch (Exception e)
		{
			responseBuilder = processError("error on wait", e);
		}
		return responseBuilder.build();
	}

	/**
	 * Returns the SOAP bytes saved when the conversation entered prompting, as UTF-8 text/xml. It
	 * makes no BiBus call.
	 */
	public Response conversationPrompt(String id)
	{
		RestApiConversation conversation = getConversation(id);

		// The instanceof test is also false for null. A wait-type conversation gives 400 here, the
		// same as a missing one.
		if (conversation == null || !(conversation instanceof RestPromptConversation))
		{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		RestPromptConversation promptConversation = (RestPromptConversation)conversation;

		byte[] promptResult = promptConversation.getResult();
		String sPromptResult;
		try {
			sPromptResult = new String(promptResult, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return processError("utf-8 decode", e).build();
		}
		return Response.ok(sPromptResult, "text/xml").build();
	}

	/**
	 * Parses a prompt answer posted by the client with the conversation's stored function, then
	 * lets the stored responder decide the next status the same way a wait result would.
	 */
	public Response processPrompt(String id, InputStream soapResponse)
	{
		Response.ResponseBuilder responseBuilder = Response.status(Response.Status.INTERNAL_SERVER_ERROR);
		try
		{
			RestApiConversation conversation = getConversation(id);

			if (conversation == null || !(conversation instanceof RestPromptConversation))
			{
				return Response.status(Response.Status.BAD_REQUEST).build();
			}

			RestPromptConversation promptConversation = (RestPromptConversation)conversation;

			BiBus biBus = createBiBus();
			JsonObject promptResult = biBus.reportService.parseResponse(soapResponse, promptConversation.getFunction());

			RestApiResponder.ServiceResponse promptResponse = new RestApiResponder.ServiceResponse(promptResult, biBus.reportService.getSoapResponse());
			responseBuilder = conversation.getResponder().processResponse(responseBuilder, promptResponse, servletRequest, soapContext, baseURL, promptConversation.getFunction());
		}
		catch (Exception e)
		{
			responseBuilder = processError("error parsing prompt response", e);
		}
		return responseBuilder.build();
	}

	/**
	 * The conversation is popped before cancel runs, so the cache entry is gone even when cancel
	 * fails and the call returns 500. A second delete for the same id gives 410 Gone.
	 */
	public Response deleteConversation(String id)
	{
		Response.ResponseBuilder responseBuilder;
		try
		{
			RestApiConversation conversation = popConversation(id);
			if (conversation == null)
			{
				return Response.status(Response.Status.GONE).build();
			}

			BiBus biBus = createBiBus();
			busRequestContext.setBusTracking(conversation.getTracking());

			biBus.reportService.cancel(conversation.getPrimaryRequest());
			responseBuilder = Response.status(Response.Status.OK);
		}
		catch (Exception e)
		{
			responseBuilder = processError("Error on cancel", e);
		}
		return responseBuilder.build();
	}

	/**
	 * The cache key is the id plus the caller's cam_passport cookie, the same passport the
	 * responder used when it stored the entry.
	 */
	protected RestApiConversation getConversation(String id)
	{
		String camPassport = com.ibm.bi.report.utilities.Util.getCookie(servletRequest, "cam_passport");
		return RestApiConversation.getConversation(id, camPassport);
	}

	protected RestApiConversation popConversation(String id)
	{
		String camPassport = com.ibm.bi.report.utilities.Util.getCookie(servletRequest, "cam_passport");
		return RestApiConversation.popConversation(id, camPassport);
	}
}
