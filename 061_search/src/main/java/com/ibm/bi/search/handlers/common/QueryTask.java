/*
 * Base for read-only query tasks. It saves the request context and the requested hiding mode, then
 * looks up the index's last-modified date and asks for a cached response for that date. Only when
 * none comes back does it call the subclass's invokeController. Either way, the response is logged
 * before it is returned.
 */
package com.ibm.bi.search.handlers.common;

import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.util.RequestContext;

import java.util.Date;

import javax.ws.rs.core.Response;

public abstract class QueryTask extends BaseTask {

    private final QueryParameters qp;
    private final QueryController queryController;

    protected QueryTask(BaseHandler handler, QueryParameters qp, QueryController queryController) {
        super(handler, Task.Type.READ_ONLY, false);
        this.qp = qp;
        this.queryController = queryController;
    }

    protected QueryParameters getQP() {
        return this.qp;
    }

    protected QueryController getQueryController() {
        return queryController;
    }

    @Override
    protected Response executeTask() {
        // Runs before the cache lookup and the controller call, so both happen after the context
        // and hiding mode are set.
        updateRequestContext();

        // The last-modified date is fetched from Solr on every execution, even when a cached
        // response is then found.
        Response response = getCachedResponse(getLastModifiedDate());
        if (response == null) {
            response = invokeController();
        }

        logResponse(response);

        return response;
    }

    protected void updateRequestContext() {
        saveRequestContext();
        // The hiding mode comes from this task's parameters; a null value is passed through as is.
        RequestContext.setHideInternal(getQP().getHideInternal());
    }

    private Date getLastModifiedDate() {
        String indexId = getQP().getIndexId();
        return getQueryController().getLastModified(indexId);
    }

    protected abstract Response invokeController();
}
