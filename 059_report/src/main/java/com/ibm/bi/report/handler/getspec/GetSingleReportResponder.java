/*
 * Turns a finished report-service query result into the HTTP reply for a single report. It first
 * drops the bus tracking entry from the result header. It then finds the report object in the
 * body's asynchDetailReportObject detail and stores that report's full specification in the shared
 * spec cache, keyed by report id. Finally it wraps the result with the entity tag. When the
 * handler's context asks for a stubbed spec, the specification is swapped for a stubbed one before
 * wrapping; if no report object is found, or stubbing yields null, the incoming builder is
 * returned unchanged.
 */
package com.ibm.bi.report.handler.getspec;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiResponder;
import com.ibm.bi.report.utilities.ReportSpecProcessor;
import com.ibm.bi.report.utilities.Util;
import com.ibm.bi.report.utilities.cache.CacheEntry;
import com.ibm.bi.report.utilities.cache.ReportSpecCache;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

public class GetSingleReportResponder extends RestApiResponder {

    // json path constants
    private final static String SPECIFICATION = "specification";
    private static final String REPORT = "report";
    
    public GetSingleReportResponder(EntityTag etag, String method, Object context) {
        super(etag, method, context);
    }

    @Override
    protected Response.ResponseBuilder processResponseDone(Response.ResponseBuilder currentResponse,
                                                  EntityTag etag, JsonObject result, String status, Object context)
                                                      throws Exception {
        Response.ResponseBuilder response = currentResponse;
        // A null result leaves the builder passed in untouched.
        if (result != null) {
            // remove the tracking header
            if (result.containsKey("header")) {
                JsonObject header = result.getObject("header");
                if (header.containsKey("tracking")) {
                    header.remove("tracking");
                }
            }
            JsonObject body = (JsonObject) result.get("body");
            
            JsonObject report = getReportObject (body);
            if (report != null) {
                // The context is the JsonObject built by GetSingleReportHandler, holding the stub
                // flag and the routing server group under its public constants.
                boolean getStubbed = ((JsonObject) context).getBoolean(GetSingleReportHandler.CONTEXT_GETSTUBBED);
                String routingServerGroup = ((JsonObject) context).getString(GetSingleReportHandler.CONTEXT_RSG);

                //Cache the report spec
                String spec = report.getString(SPECIFICATION);
                // The cache receives the full specification before any stubbing, with the report's
                // modificationTime stored beside it.
                ReportSpecCache.getInstance().put(report.getString("id"), new CacheEntry(spec, report.getString("modificationTime")));
                

                boolean returnSpec = true;
                if (getStubbed) {
                    // Return a stubbed version of the spec.
                    String stubbedSpec = ReportSpecProcessor.createStubReportSpec(spec);
                    if (stubbedSpec != null) {
                        JsonArray details = (JsonArray) body.get("details");
                        // This is the same detail that getReportObject already checked, so the
                        // report fetched here is the one inside result whose specification gets
                        // replaced before wrapping.
                        JsonObject detailReportObject = getDetail(details, "asynchDetailReportObject");
                        report = (JsonObject)detailReportObject.get("report");
                        report.put(SPECIFICATION, stubbedSpec);
                    } else {
                        // No stub could be made, so nothing is wrapped and the caller's builder
                        // goes back as is.
                        returnSpec = false;
                    }
                } 
                 
                if (returnSpec) {
                    response = wrapResult(result, etag);
                    Util.setRoutingHeader(response, routingServerGroup);
                }
            }
        }
    
        return response;
    }
    
    /**
     * Get report object,
     * 
     * @param data body of the query response
     * @return report object iff found
     */
    private static JsonObject getReportObject(JsonObject data) {
        JsonObject report = null;
        JsonArray details = (JsonArray) data.get("details");
        JsonObject detailReportObject = RestApiResponder.getDetail(details, "asynchDetailReportObject");
        if (detailReportObject == null) {
            return null;
        }
        report = (JsonObject)detailReportObject.get(REPORT);
        // All three keys must be present because processResponseDone reads each of them; if any is
        // missing, the caller skips the report entirely.
        if (report == null ||
            !report.containsKey("id") ||
            !report.containsKey("modificationTime") ||
            !report.containsKey(SPECIFICATION)) {
            return null;
        }
        return report;
    }
}
