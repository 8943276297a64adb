package com.ibm.bi.norbevia.content.core.exceptions;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonWriter;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.soap.services.SoapException;

import java.io.StringWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;

/**
 * JAX-RS uses this mapper for any Exception that has no mapper bound to a closer type.
 */
@Provider
public class ContentExceptionMapper
    implements ExceptionMapper<Exception>
{
    /**
     * Contextual HTTP servlet request information.
     */
    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(final Exception cause) {
        final Response response;

        // A WebApplicationException that wraps a RestException or SoapException is rendered as the
        // wrapped exception. Otherwise its own prepared response is returned unchanged.
        if (cause instanceof WebApplicationException) {
            if (cause.getCause() instanceof RestException) {
                response = constructContentExceptionResponse((RestException)cause.getCause());
            }
            else if (cause.getCause() instanceof SoapException) {
                response = constructSoapExceptionResponse((SoapException)cause.getCause());
            }
            else {
                final WebApplicationException wae = (WebApplicationException)cause;
                response = wae.getResponse();
            }
        } else if (cause instanceof RestException) {
            response = constructContentExceptionResponse((RestException)cause);
        } else if (cause instanceof HttpException) {
            response = constructContentExceptionResponse((HttpException)cause);
        } else if (cause instanceof SoapException) {
            response = constructSoapExceptionResponse((SoapException)cause);
        } else {
            // Everything else, including ContentException, is wrapped as a 500 INTERNAL_ERROR
            // RestException. The original exception then appears in the cause list of the body.
            response = constructContentExceptionResponse(new RestException(cause));
        }
        return response;
    }


    /**
     * Returns a JSON representation of a RestException instance.
     *
     * The content of the "errors" value will be generated from a translatable ContentMessage associated
     * with the current RestException.
     *
     * @param restEx Top-level RestException runtime exception.
     * @param locale Locale used to localize message.
     * @param bPretty Option for pretty printing.
     * @return JSON document.
     */
    public static String writeJson(final RestException restEx, final Locale locale, final boolean bPretty ) {
        // Caps the walk down the cause chain, so a cyclic or very deep chain adds at most 20
        // entries after the top message.
        final int MAX_CAUSE = 20;
        final String ERRORS_NAME = "errors";
        final JsonObject jsonErrors = new JsonObject();
        final JsonArray jsonMessages = new JsonArray();


        //
        // Add message from top level exception
        //
        final String msg = restEx.getLocalizedMessage(locale);
        // A blank top message, such as when no ContentMessage is set, is left out, so "errors" may
        // hold only cause entries or be empty.
        if (StringUtils.isNotBlank(msg)) {
            final JsonObject firstMessage = RestException.getMessageInJson(msg);
            jsonMessages.add(firstMessage);
        }

        //
        // Get the nested exceptions
        //
        Throwable cause = restEx.getCause();
        for (int causeCnt = 0; (cause != null) && (causeCnt < MAX_CAUSE); ++causeCnt, cause = cause.getCause()) {
            String causeMsg = cause.getMessage();
            if (StringUtils.isBlank(causeMsg)) {
                // If a cause has no message, its fully qualified class name is used instead, so
                // every cause still produces an entry.
                causeMsg = cause.getClass().getName();
            }
            JsonObject jsonMsg = RestException.getMessageInJson(causeMsg);
            jsonMessages.add(jsonMsg);
        }

        jsonErrors.put(ERRORS_NAME, jsonMessages);

        DefaultJsonFactory jsonFactory = new DefaultJsonFactory();
        JsonWriter jsonWriter = new JsonWriter(jsonFactory, bPretty);
        StringWriter w = new StringWriter();
        try {
            jsonWriter.write(w, jsonErrors);
        } catch (Exception ex) {
            // A write failure yields an empty body rather than a second exception from inside the
            // mapper.
            return "";
        }
        return w.toString();
    }

    /**
     * Generates an HTTP REST response for SoapExceptions.
     *
     * @param e SoapException to extract information from.
     * @return a generated HTTP response.
     */
    private Response constructSoapExceptionResponse(final SoapException e) {
    	return Response.status(e.getStatusCode()).entity(e.getErrorDetails()).type(MediaType.APPLICATION_JSON).build();
    }
    
    /**
     * Generates an HTTP REST response for HttpExceptions.
     *
     * @param e HttpException to extract information from.
     * @return a generated HTTP response.
     */
    private Response constructContentExceptionResponse(final HttpException e) {
    	return Response.status(e.getStatusCode()).entity(RestException.getMessageInJson(e.getLocalizedMessage())).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Generates an HTTP REST response.
     *
     * Populates JSON from a translatable ContentMessage and corresponding properties.
     *
     * @param e RestException to extract information from.
     * @return a generated HTTP response.
     */
    private Response constructContentExceptionResponse(final RestException e) {
        // The message is translated with the request's locale, and the output is always
        // pretty-printed.
        return Response.status(e.getStatusCode()).entity(
                writeJson(e, request.getLocale(), true)).type(MediaType.APPLICATION_JSON).build();
    }
}
