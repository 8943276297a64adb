/*
 * Wraps an entity in a response with an entity tag and private, must-revalidate cache headers.
 */
package com.ibm.bi.logging.glug.rs.utils;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

public class HTTPUtils {

    private HTTPUtils() {}

    public static ResponseBuilder cacheHelper(Request request, Integer eTag, Object resp) {
        CacheControl cc = new CacheControl();
        cc.setPrivate(true);
        cc.setMustRevalidate(true);
        cc.setNoTransform(false);

        EntityTag etag = new EntityTag(Integer.toString(eTag));
        // evaluatePreconditions returns null when the conditional headers let the request proceed;
        // otherwise its builder, such as 304, still receives the cache headers.
        ResponseBuilder builder = request.evaluatePreconditions(etag);
        if (builder == null) {
            builder = Response.ok(resp);
            builder.tag(etag);
        }
        return builder.cacheControl(cc);
    }
}
