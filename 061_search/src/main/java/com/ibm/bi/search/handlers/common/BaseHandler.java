/*
 * Base for REST resources that run their request work as BaseTask objects. It holds the helpers
 * that identify the caller: RESTHelper for identity, capabilities, preferences and preconditions,
 * a trust-token authenticator for service calls, and a RestLogger for requests and responses.
 * saveRequestContext copies the current request, caller and hidden-object settings into
 * RequestContext. validateRequestForTrustedOrSysAdmin gates privileged tasks. callTask runs a task
 * on the shared SearchExecutor or on the calling thread, depending on SearchConfig.
 */
package com.ibm.bi.search.handlers.common;

import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.ibm.bi.search.async.SearchExecutor;
import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.common.RestLogger;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.common.TrustedServiceIdentity;
import com.ibm.bi.search.util.RESTHandlerUtil;
import com.ibm.bi.search.util.RESTHelper;
import com.ibm.bi.search.util.RequestContext;
import com.ibm.bi.search.util.SearchConfig;
import com.ibm.bi.search.util.TrustTokenAuthenticator;

import java.lang.invoke.MethodHandles;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseHandler extends BIResource {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String TRUSTED_SERVICE_ID_HEADER = "X-CA-Authorization";
    /**
     * Null marker meaning "keep the container-injected request". The full constructor compares
     * against it to decide whether to replace httpServletRequest.
     */
    private static final HttpServletRequest NO_REQUEST_OVERRIDE = null;

    private TrustTokenAuthenticator trustTokenAuthenticator;

    @Context
    protected Request request;

    protected RESTHelper restHelper;
    private RestLogger restLogger;

    /**
     * One executor shared by every handler built through the default constructors. The three- and
     * four-argument constructors can supply a different one.
     */
    private static final SearchExecutor DEFAULT_EXECUTOR = new SearchExecutor();
    private final SearchExecutor executor;

    public BaseHandler() {
        this(new RESTHelper());
    }

    protected BaseHandler(RESTHelper restHelper) {
        this(restHelper, NO_REQUEST_OVERRIDE, DEFAULT_EXECUTOR);
    }

    protected BaseHandler(RESTHelper restHelper, HttpServletRequest requestOverride, SearchExecutor executor) {
        this(restHelper, requestOverride, new TrustTokenAuthenticator(), executor);
    }

    protected BaseHandler(RESTHelper restHelper, HttpServletRequest requestOverride, TrustTokenAuthenticator tokenAuthenticator,
                          SearchExecutor executor) {
        this.restHelper = restHelper;
        this.executor = executor;
        this.restLogger = new RestLogger(getLog());
        // Only a non-null override replaces the inherited httpServletRequest field; otherwise the
        // injected request stays in place.
        if (requestOverride != NO_REQUEST_OVERRIDE) {
            this.httpServletRequest = requestOverride;
        }
        this.trustTokenAuthenticator = tokenAuthenticator;
    }

    protected Logger getLog() {
        return LOG;
    }

    /**
     * Copies the user's showHiddenObjects preference into RequestContext only when it is set,
     * leaving the context default otherwise. It always records whether the user holds the
     * capability to use that preference.
     */
    private void saveShowHiddenObjects() {
        Boolean showHiddenObj = getUserPreferences().getBoolean("showHiddenObjects");
        if(showHiddenObj != null) {
            RequestContext.setShowHiddenObjects(showHiddenObj);
        }

        boolean canUseShowHiddenObjects =  this.restHelper.getUserCapability(httpServletRequest,
            "canUseShowHiddenObjectsPreference");
        RequestContext.setCanUseShowHiddenObjectsPreference(canUseShowHiddenObjects);
    }

    @Override
    protected UserPreferences getUserPreferences() {
        UserPreferences testUserPrefs = this.restHelper.getTestUserPreferences();
        if(testUserPrefs != null) {
            return testUserPrefs;
        }

        return super.getUserPreferences();
    }

    /**
     * Fails with 401 when RESTHelper finds no identity for the request. Otherwise the identity
     * becomes the current one in RequestContext.
     */
    private void saveUserIdentity() {
        Identity identity = getUserIdentity();
        if(identity == null) {
            throw new SearchException(SearchMessageKeys.NOT_PRIVILEGED_USER_ERROR,
                HttpServletResponse.SC_UNAUTHORIZED);
        }

        RequestContext.setCurrentIdentity(identity);
    }

    /**
     * Saves the http request in the RequestContext and extracts user information from the request
     */
    protected void saveRequestContext() {
        // The request is stored first so later steps can read it from RequestContext. A trusted
        // service call skips the preference and identity lookups and gets a synthetic identity
        // instead.
        RequestContext.setHttpRequest(httpServletRequest);
        if (isTrustedRequest()) {
            saveTrustedRequestContext();
        } else {
            saveShowHiddenObjects();
            saveUserIdentity();
        }
    }

    /**
     * Trusted services always see hidden objects, are allowed to use the preference, and act as a
     * TrustedServiceIdentity rather than as a user.
     */
    private static void saveTrustedRequestContext() {
        RequestContext.setShowHiddenObjects(Boolean.TRUE);
        RequestContext.setCanUseShowHiddenObjectsPreference(Boolean.TRUE);
        RequestContext.setCurrentIdentity(new TrustedServiceIdentity());
    }

    /**
     * Given the lastModified date for some resource (object or collection),  check the request
     * preconditions.  If not valid, return a response, otherwise return null.
     * @return a response (not modified 304 or precondition failed 412), or null
     */
    protected Response getCachedResponse(Date lastModified) {
        return this.restHelper.checkRequestPreconditions(this.request, lastModified);
    }

    protected void validateRequestForTrustedOrSysAdmin() {
        if (!isValidRequest()) {
            throw new SearchException(SearchMessageKeys.NOT_PRIVILEGED_USER_ERROR,
                HttpServletResponse.SC_UNAUTHORIZED, null);
        }
    }

    private boolean isValidRequest() {
        // The checks short-circuit in order: integration-test mode passes first, then a valid
        // trust token, and only after that is the user identity looked up for the admin check.
        return RESTHandlerUtil.isIntegrationTest() || isTrustedRequest() || isSysAdmin();
    }

    /**
     * @return true if the requesting user is a system administrator
     */
    protected boolean isSysAdmin() {
        Identity identity = getUserIdentity();
        // A request with no identity counts as not an admin rather than raising an error.
        return identity != null && identity.isSystemAdmin();
    }

    protected Identity getUserIdentity() {
        return this.restHelper.getUserIdentity(this.httpServletRequest);
    }

    /**
     * @return true if the request has a trusted "X-CA-Authorization" header
     */
    protected boolean isTrustedRequest() {
        // The header must be present and its token accepted by the authenticator. An absent header
        // never reaches the authenticator.
        String token = httpServletRequest.getHeader(TRUSTED_SERVICE_ID_HEADER);
        return token != null && this.trustTokenAuthenticator.isTrustTokenValid(token);
    }

    /**
     * Log request details.
     */
    protected void logRequest(HttpServletRequest httpServletRequest, UriInfo uriInfo) {
        restLogger.logSearchRequest(httpServletRequest, uriInfo);
    }

    protected void logRequest(HttpServletRequest httpServletRequest, UriInfo uriInfo, String payload) {
        restLogger.logSearchRequest(httpServletRequest, uriInfo, payload);
    }


    /**
     * Logs the response details.
     *
     * @param response  the response that will be sent back to the end user
     */
    protected void logResponse(Response response) {
        restLogger.logSearchResponse(response);
    }

    @Override
    public String buildBaseURL() {
        return super.buildBaseURL();
    }

    protected Response callTask(BaseTask task) {
        try {
            // With thread pools enabled the task runs through the shared executor; otherwise it
            // runs directly on the request thread. call() already turns task failures into
            // responses, so this catch handles whatever still escapes, for instance from
            // executor.invoke, using the task's own error builder.
            return SearchConfig.areThreadPoolsEnabled() ? executor.invoke(task) : task.call();
        } catch (Exception e) {
            return task.buildErrorResponse(e);
        }
    }
}
