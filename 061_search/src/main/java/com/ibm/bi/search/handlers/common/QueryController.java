/*
 * Abstract base that holds a Solr handler factory and a query executor for subclasses, and answers
 * last-modified lookups for an index through a handler built from that factory.
 */
package com.ibm.bi.search.handlers.common;

import com.ibm.bi.search.indexing.solr.SolrHandlerFactory;
import com.ibm.bi.search.solr.query.QueryExecutor;

import java.util.Date;

/**
 * Controller for searching against Solr server.
 */
public abstract class QueryController {
    private final QueryExecutor queryExecutor;
    private final SolrHandlerFactory solrFactory;

    protected QueryController() {
        // The no-argument form builds new collaborators; the other constructor stores whatever
        // instances it is given.
        this(new SolrHandlerFactory(), new QueryExecutor());
    }

    protected QueryController(SolrHandlerFactory solrFactory, QueryExecutor queryExecutor) {
        this.solrFactory = solrFactory;
        this.queryExecutor = queryExecutor;
    }

    /**
     * Retrieve the last modified date for the given index.
     */
    public Date getLastModified(final String indexId) {
        // A new Solr handler is created from the factory on each call, and the lookup is delegated
        // to it.
        return getSolrFactory().createSolrHandler().getLastModified(indexId);
    }

    protected QueryExecutor getQueryExecutor() {
        return queryExecutor;
    }

    protected SolrHandlerFactory getSolrFactory() {
        return solrFactory;
    }
}
