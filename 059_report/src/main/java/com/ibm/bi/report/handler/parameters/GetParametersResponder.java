/*
 * Builds the success reply for a parameters request. It finds the "asynchDetailParameters" entry
 * in the body's details and copies its "parameters" value into a new object only when that value
 * is a JsonArray. Otherwise the object stays empty, and the base class finishes the reply.
 */
package com.ibm.bi.report.handler.parameters;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiResponder;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

public class GetParametersResponder extends RestApiResponder
{
	private static final String PARAMETERS = "parameters";
	
	public GetParametersResponder(EntityTag etag, String method, Object context)
	{
		super(etag, method, context);
	}
	
	@Override
	protected Response.ResponseBuilder wrapResult(JsonObject data)
	{
		JsonObject result = new JsonObject();
		JsonObject body = (JsonObject) data.get("body");
		JsonArray details = body.getArray("details");
		JsonObject detailParameters = RestApiResponder.getDetail(details, "asynchDetailParameters");
		if (detailParameters != null)
		{
			Object parameters = detailParameters.get(PARAMETERS);
			//The only acceptable type here is JsonArray, everything else is ignored
			if (parameters instanceof JsonArray)
			{
				result.put(PARAMETERS, parameters);
			}
		}

		// The reply is 200 even when no parameters were found; the entity is then an empty object.
		Response.ResponseBuilder builder = Response.ok(result);
		return super.wrapResult(data, builder);
	}
}
