/*
 * Turns a report-service JSON result into a JAX-RS response according to body.status, and keeps
 * the conversation cache in step with it. "conversationComplete" removes the cached conversation.
 * "complete" stores a COMPLETE conversation, or a PROMPT one when the details report prompting.
 * "working" and "stillWorking" store a WAIT conversation and return 202 with a Location header.
 * Any other status returns the details with a warning. Each stored conversation holds this
 * responder, its tracking, its primary request and the SOAP context, keyed by conversation id and
 * cam_passport. Every response passes through wrapResult, which adds cache control, saved SOAP
 * state, and tracking and routing headers.
 */
package com.ibm.bi.report.handler;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.utilities.ReportSoapContext;
import com.ibm.bi.report.utilities.Util;
import com.ibm.bi.report.utilities.cache.RestApiConversation;
import com.ibm.bi.report.utilities.cache.RestPromptConversation;
import com.ibm.bi.soap.services.ReportService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApiResponder {
	private final static Logger LOGGER = LoggerFactory.getLogger( RestApiResponder.class);

	/**
	 * Pairs the parsed result with the raw SOAP reply bytes. Only prompt conversations keep the
	 * bytes, for later return by conversationPrompt.
	 */
	public static class ServiceResponse
	{
		public ServiceResponse(JsonObject json, byte[] soap)
		{
			this.json = json;
			this.soap = soap;
		}

		public JsonObject json;
		public byte[] soap;
	}

	// Top level elements
	public static final String HEADER = "header";
	public static final String BODY = "body";

	public static final String DETAILS = "details";
	public static final String TRACKING = "tracking";
	public static final String ROUTING = "routing";
	public static final String STATUS = "status";
	public static final String PROMPTING = "prompting";

	public static final String ROUTINGSERVERGROUP_PROP = "routingServerGroup";

	public static final String BASE = "base";
	public static final String ID = "id";

	public static final String TYPE = "type";

	/**
	 * COMPLETE and WAIT both build a plain RestApiConversation, differing only in the waiting
	 * flag; PROMPT builds a RestPromptConversation that keeps the SOAP bytes.
	 */
	private enum ConversationType{COMPLETE, WAIT, PROMPT};

	/**
	 * Returns the first JsonObject entry whose "type" equals the given type. Entries that are not
	 * objects are skipped, and the result is null when details is null or nothing matches. type
	 * must not be null.
	 */
	public static JsonObject getDetail(JsonArray details, String type) {
		JsonObject result = null;

		if( details == null ) {
			return null;
		}

		for(Object o : details) {
			JsonObject detail = o instanceof JsonObject  ? (JsonObject) o : null;
			if( detail != null && type.equals(detail.getString(TYPE))) {
				result = detail;
				break;
			}
		}
		return result;
	}

	/**
	 * method is used only in error and warning messages; context is passed unchanged to
	 * processResponseDone.
	 */
	private EntityTag etag;
	private String method;
	private Object context;

	// Set by processResponse
	private HttpServletRequest servletRequest = null;
	private ReportSoapContext soapContext = null;

	public RestApiResponder(EntityTag etag, String method, Object context)
	{
		this.etag = etag;
		this.method = method;
		this.context = context;
	}    

	/**
	 * Synchronized because servletRequest and soapContext are stored on the instance for the later
	 * steps, and one responder is shared by every request that reaches its conversation. Missing
	 * body or body.status raises an exception, which the handler turns into a 500.
	 */
	public synchronized Response.ResponseBuilder processResponse(Response.ResponseBuilder currentResponse, ServiceResponse serviceResponse, HttpServletRequest servletRequest, ReportSoapContext soapContext, String baseURL, ReportService.Function function) throws Exception
	{
		this.servletRequest = servletRequest;
		this.soapContext = soapContext;

		JsonObject result = serviceResponse.json;
		if (result == null)
		{
			throw new Exception("biBus.reportService."+ method + " returned null." );
		}

		if( !result.containsKey( BODY ))
		{
			throw new Exception("\"body\" is missing from biBus.reportService."+ method + " result." );
		}

		Response.ResponseBuilder response;
		boolean prompting = false;

		JsonObject data = (JsonObject)result.get(BODY);

		// Prompting is read from the asynchDetailReportStatus detail before the status switch. It
		// only changes the "complete" case: for example status "complete" with that detail's
		// status "prompting" leads to a 202 prompt response.
		JsonObject detailReportStatus = getDetail(data.getArray(DETAILS), "asynchDetailReportStatus");
		if (detailReportStatus != null)
		{
			if (PROMPTING.equals(detailReportStatus.getString(STATUS)))
			{
				prompting = true;
			}
		}

		if (!data.containsKey(STATUS))
		{
			throw new Exception("\"status\" is missing from biBus.reportService."+ method + " result." );
		}
		String status = (String)data.get(STATUS);

		switch (status)
		{
		case "conversationComplete":
			// The final status drops the cached entry before the response is built.
			removeConversation(result);
			response = processResponseDone(currentResponse, etag, result, status , context);
			break;
		case "complete":
			if (prompting)
			{
				response = processPromptingResponse(serviceResponse, baseURL, function);
			}
			else
			{
				// Unlike the asynchronous paths, an IllegalArgumentException from putConversation
				// is not caught here and leaves processResponse.
				putConversation(ConversationType.COMPLETE, serviceResponse, baseURL, function);
				response = processResponseDone(currentResponse, etag, result, status , context);
			}
			break;
		case "working":
		case "stillWorking":
			response = processWorkingResponse(serviceResponse, baseURL, function);
			break;
		default:
			response = processUnexpectedResponse(result, method, status);
			break;
		}

		return response;
	}

	/**
	 * Handles the success response.
	 */
	protected Response.ResponseBuilder processResponseDone(Response.ResponseBuilder currentResponse, EntityTag etag, JsonObject result, String status, Object context) throws Exception
	{
		return wrapResult(result, etag);
	}

	protected void removeConversation(JsonObject result)
	{
		// Expects header.tracking.conversationContext to exist. Nothing is removed when the id or
		// passport is empty.
		JsonObject header = (JsonObject)result.get(HEADER);
		JsonObject tracking = (JsonObject)header.get(TRACKING);
		JsonObject conversationContext = (JsonObject)tracking.get("conversationContext");
		String id = (String)conversationContext.get(ID);
		String camPassport = getCamPassport(header);

		if (!Util.containsString(id) || !Util.containsString(camPassport))
		{
			return;
		}

		RestApiConversation.popConversation(id, camPassport);
	}

	protected Response.ResponseBuilder processPromptingResponse(ServiceResponse result, String baseURL, ReportService.Function function)
	{
		try {
			JsonObject promptResult = new JsonObject();
			promptResult.put(STATUS, PROMPTING);
			// Returns 202 with the entity {"status":"prompting"} and a Location under
			// /reports/prompts/. Any exception, including a missing id or passport, gives a bare
			// 500 instead.
			return processAsynchResponse(result, baseURL, ConversationType.PROMPT, "/reports/prompts/", promptResult, function);
		}
		catch (Exception e) {
			LOGGER.error("Error processing prompting response.", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	protected Response.ResponseBuilder processWorkingResponse(ServiceResponse result, String baseURL, ReportService.Function function)
	{
		try {
			JsonObject waitResult = new JsonObject();
			// An empty JsonObject is passed as the entity, so the 202 body is {}.
			return processAsynchResponse(result, baseURL, ConversationType.WAIT, "/reports/conversations/", waitResult, function);
		}
		catch (Exception e) {
			LOGGER.error("Error processing working response.", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	private Response.ResponseBuilder processAsynchResponse(ServiceResponse result, String baseURL, ConversationType type, String locationRoot, JsonObject entity, ReportService.Function function)
	{
		// Stores the conversation first so its id exists for the Location. For example, baseURL
		// "/bi/v1" with root "/reports/conversations/" and id "abc" gives
		// "/bi/v1/reports/conversations/abc".
		String id = putConversation(type, result, baseURL, function);
		Response.ResponseBuilder builder = Response.status(Response.Status.ACCEPTED);

		builder = soapContext.saveState(builder);

		StringBuilder location = new StringBuilder(baseURL).append(locationRoot).append(id);
		builder.header("Location", location.toString());

		if (entity != null)
		{
			builder.entity(entity).type("application/json");
		}

		// Hands the builder on so wrapResult can add cache control and the tracking and routing
		// headers as well.
		return wrapResult(result.json, builder);
	}

	/**
	 * Throws IllegalArgumentException when the conversation id or passport is empty, because both
	 * form the cache key. The tracking object and body.primaryRequest are stored so later waits
	 * and cancels can reuse them.
	 */
	private String putConversation(ConversationType type, ServiceResponse serviceResponse, String baseURL, ReportService.Function function)
	{
		JsonObject result = serviceResponse.json;
		JsonObject header = (JsonObject)result.get(HEADER);
		JsonObject tracking = (JsonObject)header.get(TRACKING);
		JsonObject conversationContext = (JsonObject)tracking.get("conversationContext");
		String id = (String)conversationContext.get(ID);
		String camPassport = getCamPassport(header);

		if (!Util.containsString(id) || !Util.containsString(camPassport))
		{
			throw new IllegalArgumentException();
		}

		JsonObject body = (JsonObject)result.get(BODY);
		JsonObject primaryRequest = (JsonObject)body.get("primaryRequest");

		RestApiConversation conversation = null;
		switch (type)
		{
		case COMPLETE:
		case WAIT:
			conversation = new RestApiConversation(tracking, primaryRequest, soapContext, baseURL, type == ConversationType.WAIT, this, function);
			break;
		case PROMPT:
			conversation = new RestPromptConversation(serviceResponse.soap, tracking, primaryRequest, soapContext, baseURL, this, function);
			break;
		}

		RestApiConversation.putConversation(id, camPassport, conversation);
		return id;
	}

	/**
	 * Searches the session header first in setCookieVars, then in cookieVars, and finally in the
	 * request's own cam_passport cookie; the first match wins. hdrSession must be present in the
	 * header.
	 */
	private String getCamPassport(JsonObject header)
	{
		String camPassport = null;
		JsonObject hdrSession = (JsonObject)header.get("hdrSession");
		JsonArray setCookieVars = hdrSession.getArray("setCookieVars");
		if (setCookieVars != null && !setCookieVars.isEmpty())
		{
			for (Object obj : setCookieVars)
			{
				JsonObject setCookieVar = (JsonObject)obj;
				String name = (String)setCookieVar.get("name");
				if ("cam_passport".equals(name))
				{
					camPassport = setCookieVar.getString("value");
					break;
				}
			}
		}

		if (camPassport == null)
		{
			JsonArray cookieVars = hdrSession.getArray("cookieVars");
			if (cookieVars != null && !cookieVars.isEmpty())
			{
				for (Object obj : cookieVars)
				{
					JsonObject cookieVar = (JsonObject)obj;
					String name = (String)cookieVar.get("name");
					if ("cam_passport".equals(name))
					{
						camPassport = cookieVar.getString("value");
						break;
					}
				}
			}
		}

		if (camPassport == null)
		{
			camPassport = com.ibm.bi.report.utilities.Util.getCookie(servletRequest, "cam_passport");
		}

		return camPassport;
	}

	/**
	 * An unknown status still returns 200 with the details. It is only logged as a warning, not
	 * treated as an error.
	 */
	protected Response.ResponseBuilder processUnexpectedResponse(JsonObject result, String method, String status) {
		Response.ResponseBuilder response = wrapResult( result );

		LOGGER.warn("Undefined status from biBus.reportService.{}. result: {}", method, status);
		return response;
	}

	/**
	 * SOAP state and cache control are always applied. The tracking header is set only when
	 * header.tracking exists, and the routing header only when header.routing holds
	 * routingServerGroup.
	 */
	protected Response.ResponseBuilder wrapResult(JsonObject data, Response.ResponseBuilder builder)
	{
		builder = soapContext.saveState(builder.cacheControl(com.ibm.bi.report.utilities.Util.createCC()));

		if(data.containsKey(HEADER)) {
			JsonObject header = (JsonObject)data.get(HEADER);
			if(header.containsKey(TRACKING)) {
				builder = com.ibm.bi.report.utilities.Util.setTrackingHeader(builder, header.get(TRACKING));
			}

			JsonObject routing = null;
			if(header.containsKey(ROUTING)) {
				routing = header.getObject(ROUTING);
			}

			if (routing != null && routing.containsKey(ROUTINGSERVERGROUP_PROP)) {
				builder = com.ibm.bi.report.utilities.Util.setRoutingHeader(builder, routing.get(ROUTINGSERVERGROUP_PROP));
			}
		}
		return builder;
	}

	/**
	 * Builds a 200 response whose body is {"data": body.details}; the rest of the body and the
	 * header are not sent as the entity.
	 */
	protected Response.ResponseBuilder wrapResult(JsonObject data) {
		// Only the "details" of the body are returned
		JsonObject body = (JsonObject)data.get(BODY);
		JsonArray details = body.getArray(DETAILS);
		JsonObject result = new JsonObject();
		result.put("data", details);
		Response.ResponseBuilder builder = Response.ok(result);

		return wrapResult(data, builder);
	}

	/**
	 * The ETag is attached only when one is given.
	 */
	protected Response.ResponseBuilder wrapResult(JsonObject data, EntityTag etag) {
		Response.ResponseBuilder builder = wrapResult(data);
		if( etag != null ) {
			builder.tag(etag);
		}

		return builder;
	}

	/**
	 * A throwaway responder with null etag, method and context is enough here, because this path
	 * reads only soapContext.
	 */
	public static Response.ResponseBuilder wrapResult(JsonObject data, 	EntityTag etag, ReportSoapContext soapContext){
		// We need an instance to dispatch to the protected method
		RestApiResponder responder = new RestApiResponder(null,null,null);
		responder.soapContext = soapContext;
		return responder.wrapResult(data, etag);
	}
}
