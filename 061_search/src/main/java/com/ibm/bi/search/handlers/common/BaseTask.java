/*
 * Template for one unit of request work that a handler runs directly or through an executor.
 * call() first checks that search is initialized. For tasks flagged as privileged it then asks the
 * handler to verify a trusted or system-admin caller, and only then runs the subclass's
 * executeTask. Any exception becomes a logged error response, and RequestContext is closed on
 * every path. The response builders here log each response through the handler before returning
 * it.
 */
package com.ibm.bi.search.handlers.common;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.SearchStatus;
import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.util.RequestContext;

import java.lang.invoke.MethodHandles;
import java.util.Date;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTask implements Task {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Passed as the constructor flag by tasks that must reject callers who are neither trusted
     * services nor system administrators.
     */
    public static final boolean PRIVILEGED_ACCESS = true;

    private final BaseHandler handler;
    private final Task.Type taskType;
    private final boolean requiresPrivilegedAccess;
    private final SearchStatus statusChecker;

    protected BaseTask(BaseHandler handler, Task.Type taskType, boolean requiresPrivilegedAccess) {
        this(handler, taskType, requiresPrivilegedAccess, new SearchStatus());
    }

    /**
     * The SearchStatus parameter lets a caller substitute the initialization check; the shorter
     * constructor creates a new SearchStatus.
     */
    protected BaseTask(BaseHandler handler, Task.Type taskType, boolean requiresPrivilegedAccess, SearchStatus statusChecker) {
        this.handler = handler;
        this.taskType = taskType;
        this.requiresPrivilegedAccess = requiresPrivilegedAccess;
        this.statusChecker = statusChecker;
    }

    protected abstract Response executeTask();

    protected Logger getLog() {
        return LOG;
    }

    @Override
    public Task.Type getType() {
        return taskType;
    }

    @Override
    public Response call() throws Exception {
        try {
            failIfNotInitialized();
            maybeValidateRequest();
            return executeTask();
        } catch (Exception e) {
            return buildErrorResponse(e);
        } finally {
            // The task may run on a pooled thread, which the request listener never clears: the
            // next task there must not read this request's context.
            RequestContext.close();
        }
    }

    protected void failIfNotInitialized() {
        if (!statusChecker.isInitialized()) {
            // Status 503 marks the service as not ready yet, rather than failing with a generic
            // 500.
            throw new SearchException(SearchMessageKeys.INTERNAL_ERROR, "Search not Initialized", 503);
        }
    }

    private void maybeValidateRequest() {
        if (requiresPrivilegedAccess) {
            handler.validateRequestForTrustedOrSysAdmin();
        }
    }

    protected void logResponse(Response response) {
        handler.logResponse(response);
    }

    protected void saveRequestContext() {
        handler.saveRequestContext();
    }

    protected Response getCachedResponse(Date lastModified) {
        return handler.getCachedResponse(lastModified);
    }

    protected String buildBaseURL() {
        return handler.buildBaseURL();
    }

    protected Response buildResponse(Response.ResponseBuilder builder) {
        final Response response = builder.build();
        logResponse(response);
        return response;
    }

    protected Response buildResponse(JsonObject payload) {
        Response response = Response.ok(payload.toString(), MediaType.APPLICATION_JSON).build();
        logResponse(response);
        return response;
    }

    public Response buildErrorResponse(Exception cause) {
        // Any exception that is not already a SearchException is wrapped, so the status and body
        // always come from SearchException.buildResponse. This method is public because
        // BaseHandler.callTask also uses it.
        final SearchException searchException = SearchException.wrapIfNeeded(cause);
        final Response response = searchException.buildResponse();

        logResponse(response);
        logStackTrace(searchException);
        return response;
    }

    private void logStackTrace(SearchException e) {
        // Only 500 responses log the stack trace at error level. Other statuses, such as the 401
        // and 503 thrown in this code, are logged at debug.
        if (e.getResponseStatus() == 500) {
            getLog().error("Internal error response caused by: ", e);
        } else {
            getLog().debug("Error response caused by: ", e);
        }
    }

    protected Response buildOkResponse() {
        Response response = Response.ok().build();
        logResponse(response);
        return response;
    }
}
