/*
 * Turns Jackson parsing failures into 400 JSON error responses with developer
 * 'InvalidRequestError', built through ErrorResponseBuilder. Mapping errors, including
 * unrecognized properties, also get a message that names the problem. Any other processing failure
 * keeps the builder's default message.
 */
package com.ibm.bi.predict.sa.api.error;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class JsonProcessingExceptionMapper implements ExceptionMapper<JsonProcessingException> {

    private static final Logger logger =
            PredictLoggerFactory.getLogger(JsonProcessingExceptionMapper.class);

    @Override
    public Response toResponse(JsonProcessingException e) {
        logger.info("Received JsonProcessingException while parsing input - message={}",e.getMessage());
        ErrorResponseBuilder responseBuilder = new ErrorResponseBuilder();
        // In Jackson, UnrecognizedPropertyException is a JsonMappingException, so this single test
        // covers both kinds.
        if (e instanceof UnrecognizedPropertyException || e instanceof JsonMappingException) {
            return badRequest(responseBuilder).withMessage(getMessageForException(e)).build();
        }
        return responseBuilder.withStatus(Response.Status.BAD_REQUEST).withDeveloper("InvalidRequestError").build();
    }

    private ErrorResponseBuilder badRequest(ErrorResponseBuilder responseBuilder) {
        return responseBuilder
                .withStatus(Response.Status.BAD_REQUEST)
                .withDeveloper("InvalidRequestError");
    }

    private String getMessageForException(JsonProcessingException e) {
        // The subclass test must come first, or every unrecognized property would get the generic
        // 'Invalid JSON input' text.
        if (e instanceof UnrecognizedPropertyException) {
            return String.format("Unrecognized property: %s", getUnrecognizedPath((UnrecognizedPropertyException) e));
        }
        if (e instanceof JsonMappingException) {
            return String.format("Invalid JSON input");
        }
        return "Unknown error";
    }

    private String getUnrecognizedPath(UnrecognizedPropertyException e) {
        // Joins the field names along the path and drops references that have no field name, such
        // as array indexes. For example, the path field items, index 0, field colour gives
        // 'items->colour'.
        String unrecognizedPath = e.getPath().stream()
                .map(JsonMappingException.Reference::getFieldName)
                .filter(Objects::nonNull)
                .collect(Collectors.joining("->"));
        return unrecognizedPath;
    }
}
