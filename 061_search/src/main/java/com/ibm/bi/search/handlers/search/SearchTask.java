/*
 * Runs a search inside the query-task framework. It builds a fresh SearchController, publishes
 * per-request flags into RequestContext, then calls search and turns the cacheable result into a
 * response.
 */
package com.ibm.bi.search.handlers.search;

import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.QueryParameters;
import com.ibm.bi.search.handlers.common.QueryTask;
import com.ibm.bi.search.handlers.common.SearchQueryParameters;
import com.ibm.bi.search.util.RequestContext;

import javax.ws.rs.core.Response;

public class SearchTask extends QueryTask {
    
    public SearchTask(BaseHandler handler, QueryParameters qp) {
        super(handler, qp, new SearchController());
    }

    @Override
    protected Response invokeController() {
        // These context values are set before search is called, so code that reads RequestContext
        // during the search sees this request's values.
        RequestContext.setBaseURL(buildBaseURL());
        RequestContext.setIgnoreHiddenAncestor(getQP().getIgnoreHiddenAncestor());
        return getQueryController().search(getQP()).buildResponse();
    }
    
    @Override
    protected void updateRequestContext(){
        // The base class's context settings are applied first, then hideUnknown is added.
        super.updateRequestContext();
        RequestContext.setHideUnknown(getQP().getHideUnknown());
    }

    @Override
    protected SearchQueryParameters getQP() {
        // The cast holds because SearchHandler builds the task with SearchQueryParameters; any
        // other QueryParameters type throws ClassCastException here.
        return (SearchQueryParameters) super.getQP();
    }
    
    @Override
    protected SearchController getQueryController(){
        return (SearchController) super.getQueryController();
    }
}
