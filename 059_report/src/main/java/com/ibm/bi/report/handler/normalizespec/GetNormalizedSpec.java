/*
 * Handles a request to normalize a report specification. It sends the object path and
 * specification to the report service over a newly created BI bus. It then passes the returned
 * JSON, together with the raw SOAP response, to GetNormalizedSpecResponder, which builds the HTTP
 * reply. Any exception during the service call or the conversion is logged and turned into a bare
 * server-error response.
 */
package com.ibm.bi.report.handler.normalizespec;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiHandlerTrusted;
import com.ibm.bi.report.handler.RestApiResponder;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ReportService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetNormalizedSpec extends RestApiHandlerTrusted{
    
    /** The handler method. */
    private static String HANDLERMETHOD = "normalizeSpecification";
    private final static Logger LOGGER  =  LoggerFactory.getLogger(GetNormalizedSpec.class);

    /**
     * The request handler's constructor.
     * @param servletRequest The servlet HTTP request.
     * @param servletResponse The servlet HTTP response.
     * @param request The JAX-RS request .
     * @param baseURL The base URL of the Report service.
     */
    public GetNormalizedSpec(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Request request,
                             String baseURL) {
        super(servletRequest, servletResponse, request, baseURL);
    }

    public Response getNormalizedSpec(String objectPath,
                                      String specification,
                                      String productLanguage) {
        // No builder exists before the service call; processResponse is handed this null, and its
        // return value becomes the reply.
        Response.ResponseBuilder response = null;
        try {
            BiBus bus = createBiBus();
            JsonObject getNormalizedSpecResult = 
                    (JsonObject) bus.reportService.normalizeSpecification(objectPath, specification);
            RestApiResponder.ServiceResponse getNormalizedSpecResponse = 
                    new RestApiResponder.ServiceResponse(getNormalizedSpecResult, bus.reportService.getSoapResponse());

            // This handler supplies neither an entity tag nor a responder context for the
            // normalize reply.
            RestApiResponder responder = getResponder(null, HANDLERMETHOD, null);
            response = responder.processResponse(response, 
                                                 getNormalizedSpecResponse, 
                                                 servletRequest,
                                                 soapContext,
                                                 baseURL, 
                                                 ReportService.Function.normalizeSpecification);
        } catch (Exception e) {
            LOGGER.error("report service normalizeSpecification failed", e);
            // serverError yields a 500 builder with no body, so the failure details reach only the
            // log.
            response = Response.serverError();
        }
        return response.build();
    }
    
    @Override
    protected RestApiResponder getResponder(EntityTag etag, String method, Object context) {
        return new GetNormalizedSpecResponder(etag, method, context);
    }

}
