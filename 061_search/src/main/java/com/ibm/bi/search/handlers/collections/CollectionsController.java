/*
 * Turns each collection or document operation into one short-lived SolrHandler session. Every
 * public method asks the factory for a fresh handler, delegates exactly one call to it, and closes
 * it in a finally block, so the handler is released whether the call returns or throws. No handler
 * is kept between calls, and the two collaborators set at construction are the only state.
 * Initialization alone goes through SolrHandlerInitExecutor, which runs it on a worker thread with
 * a timeout and falls back to a clean start that rebuilds the indices.
 */
package com.ibm.bi.search.handlers.collections;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;
import com.ibm.bi.search.indexing.solr.SolrHandler;
import com.ibm.bi.search.indexing.solr.SolrHandlerFactory;

import java.util.List;

public class CollectionsController
{
    /**
     * Supplies a new SolrHandler for every operation; no handler is reused across calls or shared
     * between threads by this class.
     */
    private final SolrHandlerFactory solrFactory;
    private final SolrHandlerInitExecutor initExecutor;
    
    /**
     * Default wiring builds its own factory and init executor, and the executor reads its two
     * timeouts from SearchConfig at that moment.
     */
    public CollectionsController()
    {
        this(
            new SolrHandlerFactory(),
            new SolrHandlerInitExecutor()
        );
    }

    /**
     * Takes both collaborators from the caller instead of building them, so either can be replaced
     * without changing the public methods.
     */
    protected CollectionsController(SolrHandlerFactory solrFactory, SolrHandlerInitExecutor initExecutor)
    {
        this.solrFactory = solrFactory;
        this.initExecutor = initExecutor;
    }

    public void initialize()
    {
        final SolrHandler solrHandler = solrFactory.createSolrHandler();
        
        try
        {
            // Blocks until the first attempt succeeds or the clean retry finishes. A
            // SearchException thrown by the executor still passes through the finally block, so
            // the handler is closed either way.
            initExecutor.executeInitialize(solrHandler);
        }
        finally
        {
            solrHandler.close();
        }
    }

    public void createCollection(final JsonObject schema)
    {
        final SolrHandler solrHandler = solrFactory.createSolrHandler();

        try
        {
            solrHandler.createCore(schema);
        }
        finally
        {
            solrHandler.close();
        }
    }

    public List<String> getCollectionsList()
    {
        final SolrHandler solrHandler = solrFactory.createSolrHandler();
        
        try
        {
            // The list is obtained before the finally block runs, so the caller receives it from a
            // handler that has already been closed.
            return solrHandler.getCores();
        }
        finally
        {
            solrHandler.close();
        }
    }

    public JsonObject getCollection(final String collectionName)
    {
        final SolrHandler solrHandler = solrFactory.createSolrHandler();
        
        try
        {
            return solrHandler.getCore(collectionName);
        }
        finally
        {
            solrHandler.close();
        }
    }

    public void deleteCollection(final String collectionName)
    {
        final SolrHandler solrHandler = solrFactory.createSolrHandler();
        
        try
        {
            solrHandler.deleteCore(collectionName);
        }
        finally
        {
            solrHandler.close();
        }
    }

    public void addDocument(final String collectionName, final JsonObject document)
    {
        final SolrHandler solrHandler = solrFactory.createSolrHandler();
        
        try
        {
            solrHandler.addDocument(collectionName, document);
        }
        finally
        {
            solrHandler.close();
        }
    }

    public void addDocuments(final String collectionName, final JsonArray documents)
    {
        final SolrHandler solrHandler = solrFactory.createSolrHandler();
        
        try
        {
            solrHandler.addDocuments(collectionName, documents);
        }
        finally
        {
            solrHandler.close();
        }
    }

    public void deleteDocument(final String collectionName, final String documentId)
    {
        final SolrHandler solrHandler = solrFactory.createSolrHandler();
        
        try
        {
            solrHandler.deleteDocument(collectionName, documentId);
        }
        finally
        {
            solrHandler.close();
        }
    }
    
    public void deleteDocumentsByQuery(final String collectionName, final String q)
    {
        final SolrHandler solrHandler = solrFactory.createSolrHandler();
        
        try
        {
            // The query text q goes to the handler unchanged; this layer checks neither its syntax
            // nor whether it is null.
            solrHandler.deleteDocumentsByQuery(collectionName, q);
        }
        finally
        {
            solrHandler.close();
        }
    }

    public QueryResult query(final String collectionName, final SolrQueryParameters qp)
    {
        final SolrHandler solrHandler = solrFactory.createSolrHandler();
        
        try
        {
            return solrHandler.query(collectionName, qp);
        }
        finally
        {
            solrHandler.close();
        }
    }
    
    /**
     * Works like the two-argument query but also passes the caller's locale list to the handler;
     * this layer neither reads nor checks that list.
     */
    public QueryResult query(final String collectionName, final SolrQueryParameters qp, final List<String> locales)
    {
        final SolrHandler solrHandler = solrFactory.createSolrHandler();
        
        try
        {
            return solrHandler.query(collectionName, qp, locales);
        }
        finally
        {
            solrHandler.close();
        }
    }
}
