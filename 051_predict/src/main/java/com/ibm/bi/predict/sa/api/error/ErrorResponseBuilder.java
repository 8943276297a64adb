/*
 * Fluent builder for JSON error responses. Each with-method overwrites one field and returns the
 * same builder, and build writes the status code, developer, level and message into a JSON entity.
 * Unset fields keep their defaults: 500, application/json, InternalServerError, error and Unknown
 * error.
 */
package com.ibm.bi.predict.sa.api.error;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class ErrorResponseBuilder {

    private Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
    private String contentType = "application/json";
    /**
     * There is one entity per builder, so calling build twice reuses and overwrites the same
     * JSONObject.
     */
    private JSONObject entity = new JSONObject();

    private String developer = "InternalServerError";
    private String level = "error";
    private String message = "Unknown error";

    private static final Logger log = PredictLoggerFactory.getLogger(ErrorResponseBuilder.class);

    public ErrorResponseBuilder withStatus(Response.Status status) {
        this.status = status;
        return this;
    }
    public ErrorResponseBuilder withContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }
    public ErrorResponseBuilder withDeveloper(String developerMessage) {
        this.developer = developerMessage;
        return this;
    }
    public ErrorResponseBuilder withLevel(String level) {
        this.level = level;
        return this;
    }
    public ErrorResponseBuilder withMessage(String message) {
        this.message = message;
        return this;
    }

    public Response build() {
        try {
            // The code comes from the status, so withStatus(BAD_REQUEST) puts 400 both in the body
            // and in the HTTP status.
            entity.put("code", status.getStatusCode());
            entity.put("developer", developer);
            entity.put("level", level);
            entity.put("message", message);
            return Response.status(status).type(contentType).entity(entity).build();
        }
        catch (JSONException e) {
            log.debug("Unble to get error response details", e);
            return Response.status(status).type(contentType).entity(new JSONObject()).build();
        }
    }

}
