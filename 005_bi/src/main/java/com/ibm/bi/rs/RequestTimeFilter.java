/*
 * Measures request handling time: the request filter stores the start time in milliseconds as a
 * request property, and the response filter reads it back to add the x-ca-requesttime header.
 */
package com.ibm.bi.rs;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

/**
 * RequestTimeFilter records the request start time and adds a header into the response describing
 * the time, in millis, to complete the request. The following formatting applies
 * 
 * x-ca-requesttime: path=&lt;path&gt;; start=v1; end=v2; elapsed=v3
 */
@Provider
public class RequestTimeFilter implements ContainerResponseFilter, ContainerRequestFilter {

    /**
     * Read once at class load from the RequestTimeFilter.disable system property; it switches off
     * both phases.
     */
    private static final boolean disabled = Boolean.getBoolean("RequestTimeFilter.disable");

    @Override
    public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext)
            throws IOException {
        if (!disabled) {
            Object startObj = requestContext.getProperty("start");
            // Without a stored start, as when the request phase did not run, no header is added.
            if (startObj != null) {
                long start = (Long) startObj;
                long end = System.currentTimeMillis();
                addHeader(responseContext, "x-ca-requesttime", getValue(requestContext, start, end));
            }
        }
    }

    void addHeader(final ContainerResponseContext responseContext, final String name, final String value) {
        responseContext.getHeaders().add(name, value);
    }

    private String getValue(final ContainerRequestContext requestContext, final long start, final long end) {
        // For path users, start 1000 and end 1250 this yields path=users; start=1000; end=1250;
        // elapsed=250.
        return new StringBuilder("path=").append(requestContext.getUriInfo().getPath()).append("; start=")
                .append(start).append("; end=").append(end).append("; elapsed=").append(end - start).toString();
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (!disabled) {
            // Stored as a Long through autoboxing, matching the cast in the response phase.
            requestContext.setProperty("start", System.currentTimeMillis());
        }
    }
}
