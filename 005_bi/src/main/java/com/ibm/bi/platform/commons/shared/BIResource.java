package com.ibm.bi.platform.commons.shared;

import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass for all BI services.
 */
public class BIResource {

    /**
     * Request context.
     */
    @Context
    protected HttpServletRequest httpServletRequest;

    /**
     * Response context.
     */
    @Context
    protected HttpServletResponse httpServletResponse;

    /**
     * URI context.
     */
    @Context
    protected UriInfo uriInfo;

    /**
     * Request context, for the conditional headers.
     */
    @Context
    protected Request request;

    private String prefsCookie = null;

    /**
     * Request attribute used to indicate the request is internal to the JVM.
     */
    public static final String INTERNAL_REQUEST_ATTRIBUTE = "Internal";

    /**
     * The logger object
     */
    protected static Logger logger = LoggerFactory.getLogger(BIResource.class);

    /**
     * Default constructor.
     */
    public BIResource() {
    }

    /**
     * Constructor.
     */
    public BIResource(HttpServletRequest httpServletRequest, UriInfo uriInfo) {
        this.httpServletRequest = httpServletRequest;
        this.uriInfo = uriInfo;
    }

    /**
     * Returns the current user preferences based on the <i>up</i> cookie (if any). If no cookie
     * exists, new {@link UserPreferences} object is returned.
     */
    protected UserPreferences getUserPreferences() {
        if (prefsCookie == null) {
            prefsCookie = getPrefCookie();
        }
        
        return prefsCookie == null ? new UserPreferences() : new UserPreferences(prefsCookie);
    }

    /**
     * Sets the response &quot;up&quot; cookie to the provided UserPreferences object
     */
    protected void setUPCookie(UserPreferences userPreferences) throws IOException {
        Cookie up = new Cookie(UserPreferences.USER_PREFS_COOKIE_NAME, userPreferences.cookieValue());
        up.setHttpOnly(true);
        httpServletResponse.addCookie(up);
    }

    /**
     * Merges the given values into the current user preferences and sets the resulting
     * &quot;up&quot; cookie on the response.
     */
    protected void updateUPCookie(JsonObject modified) throws IOException {
        UserPreferences userPreferences = getUserPreferences();

        for (Map.Entry<String, Object> entry : modified.entrySet()) {
            userPreferences.put(entry.getKey(), entry.getValue());
        }

        setUPCookie(userPreferences);
    }


    private String getPrefCookie() {
        Cookie[] cookies = httpServletRequest.getCookies();

        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(UserPreferences.USER_PREFS_COOKIE_NAME)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    protected void clearPrefCookie() {
        Cookie up = new Cookie(UserPreferences.USER_PREFS_COOKIE_NAME, "");
        up.setHttpOnly(true);
        up.setMaxAge(0);
        httpServletResponse.addCookie(up);
    }

    /**
     * Returns the base servlet path (including webapp context). Unless the <i>X-Original-URI</i>
     * request attribute is set, this is 
     * {@link HttpServletRequest#getContextPath()} + {@link HttpServletRequest#getServletPath()}.
     * <br><br>
     * The response depends on what actual application the request was made. For example, for a 
     * request to a service deployed in the <code>/bi</code> context the returned path may look like: <br><br>
     * <i>/bi/api/bi/dashboard-service</i>
     * 
     */
    protected String buildBaseURL() {
        final String original = (String) getAttribute("X-Original-URI");
        if (original != null) {
            return original;
        }

        final StringBuilder buf = new StringBuilder();

        buf.append(httpServletRequest.getContextPath());
        buf.append(httpServletRequest.getServletPath());

        return buf.toString();
    }

    /**
     * Convenience equivalent of {@code ((HttpServletRequest)(this.httpServletRequest)).getAttribute(name)}.
     */
    protected Object getAttribute(String name) {
        return httpServletRequest.getAttribute(name);
    }

    /**
     * Returns the full path (up to and including the webapp path) using <code>path</code> as the remaining
     * part of the path.
     * 
     * @see #buildBaseURL()
     */
    protected String getLocationPath(String path) {
        return buildBaseURL() + path;
    }

    /**
     * Convenience equivalent of {@code (ExecutorService)((HttpServletRequest)(this.httpServletRequest).
     * getServletContext()).getAttribute("execSvc")}.
     */
    protected ExecutorService getExecService() {
        return (ExecutorService)httpServletRequest.getServletContext().getAttribute("execSvc");
    }

    /**
     * Returns <code>true</code> if the current request is an internal request, <code>false</code>
     * otherwise.
     */
    protected boolean isInternalRequest() {
        String attr = (String)httpServletRequest.getAttribute(INTERNAL_REQUEST_ATTRIBUTE);
        return attr != null && attr.equals("true");
    }

    protected String getProductLanguage() {
        String lang = getUserPreferences().getProductLocale();
        if (lang != null) {
            return lang;
        } else {
            return httpServletRequest.getLocale().getLanguage();
        }
    }

    /**
     * Evaluates the request's conditional headers against the entity tag of
     * {@link #generateEtagString()}. Returns the response to send as it is (e.g. 304 Not Modified),
     * or <code>null</code> when the request goes on; a resource without a tag has no precondition.
     */
    protected Response checkPreconditions() {
        String etag = generateEtagString();
        if (etag == null) {
            return null;
        }
        Response.ResponseBuilder builder = request.evaluatePreconditions(new EntityTag(etag));
        return builder == null ? null : builder.build();
    }

    /**
     * Returns the entity tag of the resource, or <code>null</code> when it has none. Subclasses
     * whose answers can be validated override it.
     */
    protected String generateEtagString() {
        return null;
    }
}
