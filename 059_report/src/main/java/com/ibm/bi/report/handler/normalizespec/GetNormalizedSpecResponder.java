/*
 * Builds the HTTP reply for a normalizeSpecification result from the specification held in the
 * first entry of the body's details array.
 */
package com.ibm.bi.report.handler.normalizespec;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiResponder;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

public class GetNormalizedSpecResponder extends RestApiResponder {

    public GetNormalizedSpecResponder(EntityTag etag, String method, Object context) {
        super(etag, method, context);
    }

    @Override
    protected Response.ResponseBuilder processResponseDone(Response.ResponseBuilder currentResponse,
                                                  EntityTag etag, JsonObject result, String status, Object context)
                                                      throws Exception {
        Response.ResponseBuilder response = currentResponse;
        JsonObject body = (JsonObject) result.get("body");
        JsonArray details = (JsonArray) body.get("details");
        // Only the first detail is read; its specification object carries a type and a value.
        JsonObject specDetails = (JsonObject)details.get(0);
        JsonObject spec = (JsonObject) specDetails.get("specification");
        String type = spec.getString("type");
       // Only a spec of type reportServiceReportSpecification replaces the builder, giving a 200
       // reply whose XML body is the spec's value; any other type returns the caller's builder
       // unchanged.
       if("reportServiceReportSpecification".equals(type)){
         response = Response.ok(spec.getString("value"), "text/xml");
       } 

        return response;
    }

}
