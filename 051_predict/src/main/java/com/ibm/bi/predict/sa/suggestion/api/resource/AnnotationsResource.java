/*
 * Serves the "annotations" REST path. GET answers a plain 200 health check, and POST returns
 * suggested annotations for a validated AnnotationRequest. The POST handler reads the locale from
 * the request headers, fetches the AnnotationService from its factory on first use, asks it for
 * suitable annotations and writes their response body as JSON. Any exception thrown inside that
 * handler's try block is logged and turned into a generic 500 error response.
 */
package com.ibm.bi.predict.sa.suggestion.api.resource;

import com.ibm.bi.predict.sa.api.error.ErrorResponseBuilder;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequest;
import com.ibm.bi.predict.sa.suggestion.domain.Annotations;
import com.ibm.bi.predict.sa.suggestion.service.AnnotationService;
import com.ibm.bi.predict.sa.suggestion.service.AnnotationServiceFactory;
import com.ibm.bi.predict.sa.utils.LogDataCleanser;
import com.ibm.bi.predict.utils.LocaleUtil;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Locale;

import javax.validation.Valid;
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
import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;

@Path("annotations")
public class AnnotationsResource {

    private static final Logger logger = PredictLoggerFactory.getLogger(AnnotationsResource.class);

    private AnnotationServiceFactory serviceFactory;
    /**
     * LazyInitializer creates the service on the first get() and returns that same instance
     * afterwards. Because serviceFactory is read only then, the factory set by the constructor is
     * used, even though this field is initialized before the constructor body runs.
     */
    private LazyInitializer<AnnotationService> annotationService = new LazyInitializer<AnnotationService>() {
        @Override
        protected AnnotationService initialize() throws ConcurrentException {
            return serviceFactory.getAnnotationService();
        }
    };

    public AnnotationsResource() {
        this.serviceFactory = new AnnotationServiceFactory();
    }

    /**
     * Uses the given factory instead of creating a new AnnotationServiceFactory.
     */
    public AnnotationsResource(AnnotationServiceFactory serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    /**
     * Performs simple health check on application. Verification only extends far enough to show that application is
     * responding. Checks not performed include underlying service connectivity etc.
     *
     * @return simple 200 response
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getRoot() throws ConcurrentException {
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAnnotations(@Valid AnnotationRequest request, @Context HttpHeaders httpHeaders) throws ConcurrentException {
        // The request is cleansed and logged only at debug level, so the cleansing work is skipped
        // otherwise.
        if (logger.isDebugEnabled()) {
            logger.debug("Handling annotations request - use={}, data={}", request.getUse(), LogDataCleanser.cleanseDataForLogging(request));
        } else {
            logger.info("Handling annotations request");
        }

        try {
            final Locale locale = LocaleUtil.getLocale(httpHeaders);
            return trySendRequest(request, locale);
        } catch (Exception e) {
            // ConcurrentException from the lazy service also lands here, so callers see only the
            // generic message while the log keeps the details.
            logger.error("Unknown error while attempting to suggest annotations - error={}", e.getMessage(), e);
            return new ErrorResponseBuilder().withStatus(Response.Status.INTERNAL_SERVER_ERROR).withMessage("Unknown application error").build();
        }
    }

    private Response trySendRequest(AnnotationRequest request, Locale locale) throws ConcurrentException, JSONException {
        logger.perfStart();
        logger.info("Getting list of suitable annotations for request");

        // The first call runs initialize(); a ConcurrentException from it propagates up to the
        // catch in getAnnotations.
        final Annotations annotations = annotationService.get().getSuitableAnnotations(request, locale);

        logger.perfLog("Completed annotation suggestion request");
        logger.perfStop();
        if (logger.isDebugEnabled()) {
            logger.debug("Completed annotation suggestion request - annotations={}", annotations);
        } else {
            logger.info("Completed annotation suggestion request");
        }

        // Only the Annotations response body is sent, not the Annotations object itself.
        return Response.ok().entity(annotations.getResponseBody()).type(MediaType.APPLICATION_JSON).build();
    }
}
