/*
 * Serves POST requests at chart-insights, with the body checked by ChartInsightsResourceValidator
 * through @ValidateJson. The handler wraps the body and the caller's locale in a
 * ChartInsightsRequest, runs it through a caller built by the factory, and returns the result as
 * JSON. The JAX-RS runtime injects the headers and the servlet request through the @Context
 * setters. These are handed to the factory in an HTTP context map. Any exception becomes a 500
 * response with a generic message.
 */
package com.ibm.bi.predict.explore.resource;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.ibm.bi.predict.explore.nlt.ChartInsights;
import com.ibm.bi.predict.explore.nlt.ChartInsightsRequest;
import com.ibm.bi.predict.explore.service.ChartInsightServiceFactory;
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
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONObject;

/**
 * Web service resource handling chart insights requests
 */

@Api(value = "/chart-insights", description = "endpoint for chart insights")
@Path("chart-insights")
public class ExploreResource {
    private static final Logger LOGGER = PredictLoggerFactory.getLogger(ExploreResource.class);

    /**
     * Asked for a new ExploreServiceCaller on every request; the one-argument constructor lets a
     * different factory be supplied.
     */
    private final ChartInsightServiceFactory serviceFactory;

    private HttpHeaders httpHeaders;
    private HttpServletRequest httpServletRequest;

    public ExploreResource() {
        this(new ChartInsightServiceFactory());
    }

    public ExploreResource(ChartInsightServiceFactory serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @ApiOperation(value = "POST from this endpoint")
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK"),
        @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Internal Server Error")
    })
    public Response getChartInsights(
        @ValidateJson(clazz=ChartInsightsResourceValidator.class) @ApiParam(name = "request", required = true)
            JSONObject requestBody) {
        LOGGER.info("Chart Insights request");
        // trySendRequest already catches Exception itself, so this outer catch is a second guard
        // that returns the same 500 response.
        try {
            return trySendRequest(requestBody);
        } catch (Exception e) {
            LOGGER.error("Unknown error while attempting to generate annotations - error={}", e.getMessage(), e);
            return new ErrorResponseBuilder().withStatus(Response.Status.INTERNAL_SERVER_ERROR).withMessage(
                    "Unknown application error").build();
        }
    }

    private Response trySendRequest(JSONObject requestBody) {
        try {
            // perfStart pairs with perfStop below; when an exception is thrown, perfStop is
            // skipped.
            LOGGER.perfStart();

            // The factory passes this map on to BIService; its two keys name the objects injected
            // into this resource.
            Map<String, Object> httpContext = new HashMap<>();
            httpContext.put("httpHeaders", httpHeaders);
            httpContext.put("httpServletRequest", httpServletRequest);

            // The locale is derived from the injected headers and travels with the request into
            // every Request built from it.
            ChartInsightsRequest request = new ChartInsightsRequest(requestBody, LocaleUtil.getLocale(httpHeaders));
            // A fresh caller is built for each request, so it is bound to this request's HTTP
            // context.
            ChartInsights response = serviceFactory.make(httpContext).execute(request);

            LOGGER.perfStop("Completed chart insights request");

            JSONObject json = response.toJSON();
            return Response.ok(json, MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("Unknown error while attempting to generate chart insights - error={}", e.getMessage(), e);
            return new ErrorResponseBuilder().withStatus(Response.Status.INTERNAL_SERVER_ERROR).withMessage(
                    "Unknown application error").build();
        }
    }

    /**
     * Both setters return this so calls can be chained.
     */
    @Context
    public ExploreResource setHttpHeaders(HttpHeaders httpHeaders) {
        this.httpHeaders = httpHeaders;
        return this;
    }

    @Context
    public ExploreResource setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
        return this;
    }
}
