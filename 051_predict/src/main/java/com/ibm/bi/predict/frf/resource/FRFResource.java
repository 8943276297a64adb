/*
 * Serves POST requests on the recommendations path by turning the JSON body into an FRFContext,
 * running the relevant-field service on it and returning the result as JSON. The body is first
 * checked by FRFResourceValidator, which requires moduleId and tempModule. The handler builds the
 * context, gets a new service caller from the factory for each request, and picks the HTTP status
 * from the result's error messages. Any exception along the way becomes a generic 500 response.
 */
package com.ibm.bi.predict.frf.resource;

import com.ibm.bi.predict.explore.frf.framework.FRFContext;
import com.ibm.bi.predict.explore.frf.framework.RelevantFieldsResult;
import com.ibm.bi.predict.frf.service.FRFServiceFactory;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.MessageCode;
import com.ibm.bi.predict.sa.api.error.ErrorResponseBuilder;
import com.ibm.bi.predict.utils.LocaleUtil;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.validation.ValidateJson;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.concurrent.ConcurrentException;

@Api(value = "/recommendations", description = "endpoint for FRF-Resources")
@Path("recommendations")
public class FRFResource {

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(FRFResource.class);

    /**
     * Factory called once per request to get a service caller. The second constructor lets a
     * caller supply its own factory in place of the default one.
     */
    private FRFServiceFactory serviceFactory;

    public FRFResource() {
        this(new FRFServiceFactory());
    }

    public FRFResource(FRFServiceFactory serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "POST from this endpoint")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public Response getRecommendations(@ValidateJson(
                           clazz = FRFResourceValidator.class
                       ) @ApiParam(name = "request", required = true)
                        JSONObject request,
                        @Context HttpServletRequest httpServletRequest,
                        @Context HttpHeaders httpHeaders)
            throws ConcurrentException {

        LOGGER.info("Fast Relevant Field Service POST request");
        try {
            LOGGER.perfStart();
            // Start time for building the inputs. It is reset after the first debug log, so the
            // second log times only the service call.
            long t = System.currentTimeMillis();

            Locale locale = LocaleUtil.getLocale(httpHeaders);
            FRFContext context = new FRFContext();
            Map<String,Object> httpContext = new HashMap<>();
            httpContext.put("httpHeaders", httpHeaders);
            httpContext.put("httpServletRequest", httpServletRequest);
            // Merges the request JSON, the locale taken from the headers and the raw HTTP objects
            // into one context, which is the only thing handed to the service.
            context.mixin(request, locale, httpContext);

            LOGGER.debug(String.format("%s: FRFResource build inputs %d ms",
                    context.identifierPrefix(), System.currentTimeMillis()-t));
            t = System.currentTimeMillis();

            //Call the service
            RelevantFieldsResult response = serviceFactory.make().execute(context);
            LOGGER.perfStop("Completed FRF recommendation request");
            LOGGER.debug(String.format("%s: FRFResource run service %d ms",
                    context.identifierPrefix(), System.currentTimeMillis() - t));

            //Create the JSON output
            JSONObject json = response.toJSON();
            //If the first error message is a service error, return it as an internal server error
            List<Message> errorMessages = response.getErrorMessages();
            // Only the first error message decides the status. Errors [a warning,
            // FRF_50_SERVICE_ERROR] still give 200, while [FRF_50_SERVICE_ERROR, ...] gives 500
            // with the same JSON body. A null or empty list gives 200.
            if (errorMessages != null && !errorMessages.isEmpty()) {
                Message msg = errorMessages.get(0);
                if (msg.getMessageCode() == MessageCode.FRF_50_SERVICE_ERROR) {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json).build();
                }
            }
            //Otherwise return the results (successfully)
            return Response.ok(json, MediaType.APPLICATION_JSON).build();
        }
        catch (Exception e) {
            // Any exception, including one from the factory or from toJSON, ends up here. The
            // client gets a fixed 500 body, and the real message goes only to the log.
            LOGGER.error("Unknown error while attempting to get FRF recommendations - error={}", e.getMessage(), e);
            return new ErrorResponseBuilder()
                    .withStatus(Response.Status.INTERNAL_SERVER_ERROR)
                    .withMessage("Unknown application error")
                    .build();
        }
    }

}
