package com.ibm.bi.predict.explore.nlt.framework;

import com.ibm.bi.predict.dataaccess.DataRow;

import java.util.List;

/**
 * Operation based on a request. It can do a single pass over data rows after
 * pre-update is called, so it should hold its state in itself.
 * 
 * @param <T> Kind of operation that has results
 */
public abstract class Operation<T> implements RequestProvider  {

    /**
     * Also serves as the grouping key in Processor, so operations sharing a request share a single
     * row pass.
     */
    protected final Request request;

    protected Operation(Request request) {
        this.request = request;
    }

    /**
     * These stages default to no-ops. Dispatcher calls preUpdate once, update once per row, then
     * postUpdate and getResults.
     */
    public Operation<T> preUpdate() {
        return this;
    }

    public Operation<T> update(DataRow row) {
        return this;
    }

    public Operation<T> postUpdate() {
        return this;
    }

    /**
     * Returns the results of this operation.
     *
     * @return usually the derived requests
     */
    public abstract List<T> getResults();
 
    /**
     * Returns the request of this operation
     * @return the request
     */
    @Override
    public Request getRequest() {
        return request;
    }
}
