package com.ibm.bi.predict.sa.execution.resource;

import com.ibm.bi.predict.sa.api.error.ErrorResponseBuilder;
import com.ibm.bi.predict.sa.execution.api.ExecutionResponse;
import com.ibm.bi.predict.sa.suggestion.service.ExecutionServiceGateway;
import com.ibm.bi.predict.utils.LocaleUtil;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.validation.ValidateJson;

import java.util.Locale;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.concurrent.ConcurrentException;

/**
 * REST resource for executions of annotations
 */
@Path("executions")
public class ExecutionResource {

    private static final Logger LOG = PredictLoggerFactory.getLogger(ExecutionResource.class);

    private final ExecutionServiceGateway.Factory executionServiceFactory;

    /**
     * The default constructor builds its own gateway factory. The other constructor lets a caller
     * supply one.
     */
    public ExecutionResource() {
        this(new ExecutionServiceGateway.Factory());
    }

    public ExecutionResource(ExecutionServiceGateway.Factory executionServiceFactory) {
        this.executionServiceFactory = executionServiceFactory;
    }

    /**
     * Performs simple health check on application. Verification only extends far enough to show that application is
     * responding.
     *
     * @return {@link Response} object with status code 200 (OK)
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getRoot() {
        return Response.ok().build();
    }

    /**
     * Request the execution of a set of annotations for different purposes
     *
     * @param request     JSON object containing request
     * @param httpHeaders HTTP headers from request
     * @return {@link Response} object with result
     * @throws ConcurrentException if there is a failure to get the execution service
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAnnotations(@ValidateJson(clazz = ExecutionResourceValidator.class) JSONObject request, @Context HttpHeaders httpHeaders) throws ConcurrentException {
        LOG.info("Handling annotations execution request");

        // The locale lookup sits inside the try, so a failure reading the headers also becomes an
        // error response instead of escaping.
        try {
            final Locale locale = LocaleUtil.getLocale(httpHeaders);
            return trySendRequest(request, locale);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException becomes a 400 with a fixed message, and its text is only
            // logged. This catch has to stay above the catch for Exception, or Java rejects it as
            // already caught.
            LOG.error("IllegalArgumentException while attempting to generate annotations - error={}", e.getMessage(), e);
            return new ErrorResponseBuilder().withStatus(Response.Status.BAD_REQUEST).withMessage("Bad input request").build();
        } catch (Exception e) {
            // Any other failure, including a ConcurrentException from getting the gateway, becomes
            // a 500 with a generic message.
            LOG.error("Unknown error while attempting to generate annotations - error={}", e.getMessage(), e);
            return new ErrorResponseBuilder().withStatus(Response.Status.INTERNAL_SERVER_ERROR).withMessage("Unknown application error").build();
        }
    }

    /**
     * Timing covers only the execution call. Building the response falls outside
     * perfStart/perfStop.
     */
    private Response trySendRequest(JSONObject request, Locale locale) throws ConcurrentException, JSONException {
        LOG.perfStart();
        LOG.info("Executing annotations for request");
        // Logs the whole request body at debug level.
        LOG.debug("Request::" + request.toString());

        // A gateway is requested from the factory on every request rather than kept by the
        // resource.
        final ExecutionResponse response = executionServiceFactory.make().executeRequest(request, locale);
        LOG.perfStop("Completed execution request");
        LOG.info("Completed execution request");

        final JSONObject responseData = buildResponse(request, response);
        return Response.ok(responseData, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Builds JSON response object
     *
     * @param request  execution request
     * @param response response object from execution service
     * @return JSON response object
     * @throws JSONException if there is a parsing error
     */
    private JSONObject buildResponse(JSONObject request, ExecutionResponse response) throws JSONException {
        // Returns the body as the execution service built it. The request is not consulted here.
        LOG.debug("Building execution response, response={}", response);
        return response.getResponseBody();
    }

}
