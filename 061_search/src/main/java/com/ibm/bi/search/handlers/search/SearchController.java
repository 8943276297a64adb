/*
 * Runs a search for a set of query parameters and packages the result for caching. The inherited
 * query executor returns a results array. That array is turned into a results JSON object with an
 * empty facets array and paired with the index's last-modified value.
 */
package com.ibm.bi.search.handlers.search;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.handlers.common.CacheableQueryResult;
import com.ibm.bi.search.handlers.common.JSONBuilder;
import com.ibm.bi.search.handlers.common.QueryController;
import com.ibm.bi.search.handlers.common.SearchQueryParameters;
import com.ibm.bi.search.indexing.solr.SolrHandlerFactory;
import com.ibm.bi.search.solr.query.QueryExecutor;

public class SearchController extends  QueryController {

    public SearchController() {
        super();
    }
    
    /**
     * Takes the Solr handler factory and query executor from the caller instead of using the base
     * class's no-argument constructor.
     */
    protected SearchController(SolrHandlerFactory solrFactory, QueryExecutor queryExecutor) {
        super(solrFactory, queryExecutor);
    }

    public CacheableQueryResult search(SearchQueryParameters qp) {
        return createCacheableQueryResult(qp, getQueryExecutor().executeSearch(qp));
    }
    
    private CacheableQueryResult createCacheableQueryResult(SearchQueryParameters qp, final JsonArray results) {
        // The last-modified value is looked up by the index id carried in the same parameters that
        // drove the search.
        return new CacheableQueryResult(toJsonObject(results, new JsonArray()), getLastModified(qp.getIndexId()));
    }

    private static JsonObject toJsonObject(final JsonArray queryResults, final JsonArray facetResults) {
        final JsonObject obj = JSONBuilder.buildResultsJson(queryResults);
        // Facets are never computed here; every result carries the empty array passed in by
        // createCacheableQueryResult.
        obj.put("facets", facetResults);
        return obj;
    }
}
