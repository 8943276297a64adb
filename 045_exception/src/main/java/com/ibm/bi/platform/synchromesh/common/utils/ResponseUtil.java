package com.ibm.bi.platform.synchromesh.common.utils;

import java.util.Date;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Builds the REST responses of the synchromesh services. A null entity gives a response without a
 * body.
 */
public class ResponseUtil {

    private ResponseUtil() {
        // Hide default constructor
    }

    /**
     * @param status the HTTP status code
     * @param value  the response entity, may be null
     * @return the response
     */
    public static Response getResponse(int status, Object value) {
        return Response.status(status).entity(value).build();
    }

    /**
     * @param status the HTTP status
     * @param value  the response entity, may be null
     * @return the response
     */
    public static Response getResponse(Response.Status status, Object value) {
        return getResponse(status.getStatusCode(), value);
    }

    /**
     * @param status       the HTTP status
     * @param value        the response entity, may be null
     * @param type         the media type of the entity
     * @param eTag         the entity tag, or null for none
     * @param lastModified the last modification time in epoch milliseconds, or 0 for none
     * @return the response
     */
    public static Response getResponse(Response.Status status, Object value, MediaType type, String eTag,
            long lastModified) {
        Response.ResponseBuilder builder = Response.status(status).entity(value).type(type);
        if (eTag != null) {
            builder.tag(eTag);
        }
        if (lastModified > 0) {
            builder.lastModified(new Date(lastModified));
        }
        return builder.build();
    }
}
