/*
 * Builds Add's final response. processResponseDone ignores the incoming builder, etag, status and
 * context, and returns 200 with the result's "body" object as application/json.
 */
package com.ibm.bi.report.handler.add;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiResponder;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Responder for Add.
 */
public class AddResponder extends RestApiResponder {

	public AddResponder(EntityTag etag, String method, Object context) {
		super(etag, method, context);
	}

	@Override
	protected Response.ResponseBuilder processResponseDone(Response.ResponseBuilder currentResponse, EntityTag etag, JsonObject result, String status, Object context)
			throws Exception {
		Response.ResponseBuilder response = currentResponse;
		final JsonObject body = (JsonObject)result.get("body");
		response = Response.ok(body, "application/json");
		return response;
	}
}
