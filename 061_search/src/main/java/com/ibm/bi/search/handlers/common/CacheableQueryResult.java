/*
 * Pairs query results with an optional last-modified time and turns them into a JSON 200 response.
 * The date is copied on the way in and on the way out, so later changes to a caller's Date object
 * do not affect the stored value. When a date is present, the response carries Last-Modified and
 * private, must-revalidate cache headers, so clients are told to check back with the server before
 * reusing a cached copy.
 */
package com.ibm.bi.search.handlers.common;

import com.ibm.bi.json.JsonObject;

import java.util.Date;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class CacheableQueryResult {

    private final JsonObject objects;
    private final Date lastModified;

    public CacheableQueryResult(JsonObject objects, Date lastModified) {
        this.objects = objects;
        this.lastModified = lastModified != null ? new Date(lastModified.getTime()) : null;
    }

    public JsonObject getObjects() {
        return objects;
    }

    public Date getLastModified() {
        return lastModified != null ? new Date(lastModified.getTime()) : null;
    }

    /**
     * builds a response which can be cached if last modified date is included
     */
    public Response buildResponse() {
        Response.ResponseBuilder builder = Response.ok(objects.toString(), MediaType.APPLICATION_JSON);

        // Without a date the response carries no Last-Modified or Cache-Control header from this
        // method.
        if (lastModified != null) {
            CacheControl cc = new CacheControl();
            cc.setPrivate(true);
            cc.setMustRevalidate(true);
            builder = builder.lastModified(lastModified).cacheControl(cc);
        }

        return builder.build();
    }
}
