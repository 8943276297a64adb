/*
 * Asks the report service to add the given object below the parent named by a store ID, and turns
 * the service's answer into an HTTP response. An updateAction option is passed only when one is
 * supplied. The result is wrapped with the SOAP response, and its JSON is handed straight to
 * AddResponder.processResponseDone, which yields 200. Any exception is logged and gives a 500 with
 * no entity.
 */
package com.ibm.bi.report.handler.add;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiHandlerBase;
import com.ibm.bi.report.handler.RestApiResponder;
import com.ibm.bi.report.utilities.Util;
import com.ibm.bi.soap.services.BiBus;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for adding an object below a parent identified by its store ID.
 */
public class Add extends RestApiHandlerBase {
	private static String HANDLERMETHOD		= "add";
	private final static Logger LOGGER = LoggerFactory.getLogger(Add.class);

	public Add(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Request request, String baseURL) {
		super(servletRequest, servletResponse, request, baseURL);
	}

	public Response add(String id, JsonObject objectJson, String updateAction) {
		Response.ResponseBuilder response = null;
		final JsonObject options = new JsonObject();
		// The options object stays empty unless Util.containsString accepts updateAction.
		if (Util.containsString(updateAction)) {
			options.put("updateAction", updateAction);
		}

		try {
			final BiBus biBus = createBiBus();
			// The id is placed into a storeID path expression; for example, id abc gives
			// storeID("abc").
			final String parentPath = "storeID(\"" + id + "\")";
			final JsonObject addResult = (JsonObject) biBus.reportService.add(parentPath, objectJson, options);
			final RestApiResponder.ServiceResponse addResponse = new RestApiResponder.ServiceResponse(addResult, biBus.reportService.getSoapResponse());
			final JsonObject result = addResponse.json;
			// Finally process the response
			final AddResponder responder = (AddResponder)getResponder(null, HANDLERMETHOD, null);
			// Call processResponseDone directly
			response = responder.processResponseDone(response, null, result, null, soapContext);
		} catch (Exception e) {
			LOGGER.error("report service add failed", e);
			response = Response.status(Response.Status.INTERNAL_SERVER_ERROR);
		}

		return response.build();
	}

	@Override
	protected RestApiResponder getResponder(EntityTag etag, String method, Object context) {
		// Each call builds a new AddResponder that carries the given etag, method and context.
		return new AddResponder(etag, method, context);
	}
}
