/*
 * Lets clients tunnel another HTTP method through the X-Http-Method-Override header. Because it
 * runs before resource matching, it replaces the request method with the upper-cased header value
 * when valid, so matching uses the overridden method. An unrecognised value ends the request with
 * 400.
 */
package com.ibm.bi.rs;

import com.ibm.bi.platform.commons.CommonsMessageKeys;
import com.ibm.bi.platform.commons.http.util.CAHttpMethods;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that looks for X-Http-Method-Override header and, if present, sets the request method 
 * to header value.
 */
@Provider
@PreMatching
public class HttpMethodOverride implements ContainerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpMethodOverride.class);

    @Override
    public void filter(ContainerRequestContext ctx) throws IOException {

        // Upper-casing makes patch and PATCH equivalent; a missing header stays null.
        String methodOverride = StringUtils.upperCase(ctx.getHeaderString("X-Http-Method-Override"));
        
        // Blank or absent headers leave the original method untouched.
        if (StringUtils.isNotBlank(methodOverride)) {
        
            if(CAHttpMethods.isValid(methodOverride)) {
                ctx.setMethod(methodOverride);
            } else {
                LOGGER.error("Invalid X-Http-Method-Override value: {}", methodOverride);
                // The error message includes both the header name and the rejected value.
                ctx.abortWith(Response.status(Response.Status.BAD_REQUEST).entity(
                                CommonsMessageKeys.bad_override_header.buildMessage(
                                                        "X-Http-Method-Override", methodOverride).getLocalizedMessage()).build());
            }
        }
    }
               
    }
