package com.ibm.bi.search.solr.query;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.handlers.common.SearchQueryParameters;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;
import com.ibm.bi.search.handlers.common.SuggestQueryParameters;
import com.ibm.bi.search.indexing.solr.SolrHandlerFactory;
import com.ibm.bi.search.indexing.solr.policies.PermissionCheck;
import com.ibm.bi.search.util.SearchConfig;

import java.util.List;

/**
 * Executes and builds the query result(s).
 */
public class QueryExecutor {
    
    // Constants
    private static final int MAX_NUM_ITERS = 5;
    
    // Member variables
    private final SolrHandlerFactory solrFactory;
    private final ResultBuilder resultBuilder;
    private PermissionCheck permissionChecker;
    
    public QueryExecutor() {
        this(new SolrHandlerFactory(), new ResultBuilder(), null);
    }
    
    protected QueryExecutor(PermissionCheck permissionChecker) {
        this(new SolrHandlerFactory(), new ResultBuilder(), permissionChecker);
    }
    
    protected QueryExecutor(SolrHandlerFactory solrFactory, ResultBuilder resultBuilder, PermissionCheck permissionChecker) {
        this.solrFactory = solrFactory;
        this.resultBuilder = resultBuilder;
        this.permissionChecker = permissionChecker;
    }
    
    /**
     * Executes the search query for the passed in SearchQueryParameters.
     * Builds the search query with the input parameters. Executes the query
     * against the Solr instance for the specific index id, and builds the
     * final results.
     * 
     * @param qp
     *            The search query parameters.
     *
     * @return the final results.
     */
    public JsonArray executeSearch(SearchQueryParameters qp) {
        
        String indexId = qp.getIndexId();
        String returnFields = qp.getReturnFields();
        
        AbstractQueryBuilder queryBuilder = new SearchQueryBuilder(qp);
        
        return buildFinalResults(indexId, queryBuilder.build(), returnFields);
    }
    
    /**
     * Executes the suggest query for the passed in SuggestQueryParameters.
     * Builds the suggest query with the input parameters. Executes the query
     * against the Solr instance for the specific index id, and builds the
     * final results.
     * 
     * @param qp
     *            The suggest query parameters.
     * @param returnFields
     *            The fields to return in the results.
     * 
     * @return the final results.
     */
    public JsonArray executeSuggest(SuggestQueryParameters qp, String returnFields) {
        
        String indexId = qp.getIndexId();
        AbstractQueryBuilder suggestBuilder = new SuggestQueryBuilder(qp);
        
        // Suggestions pass through the same search-result building and permission loop before
        // buildSuggestResults runs.
        return getSuggestions(buildFinalResults(indexId, suggestBuilder.build(), returnFields));
    }
    
    private JsonArray execute(String indexId, SolrQueryParameters params) {
        return getResults(solrFactory.createSolrHandler().query(indexId, params));
    }
    
    /**
     * When post-filter permission checking drops rows, extra queries are run to fill the gap, at
     * most MAX_NUM_ITERS of them. These queries overwrite start and rows in params.
     */
    private JsonArray buildFinalResults(String indexId, SolrQueryParameters params, String returnFields) {
        
        JsonArray finalResults = new JsonArray();
        
        JsonArray initialResults = execute(indexId, params);
        JsonArray builtResults = buildResults(indexId, initialResults, returnFields);
        finalResults.addAll(builtResults);
        
        // if we have results remaining from an incomplete bound permission check run an additional query(s) to find more
        int prevStartIndex = 0;
        int prevRows = initialResults.size();
        int remaining = getResultsDifference(initialResults, builtResults);
        int iters = 0;
        
        // The shortfall is the first page's size less all rows that have passed so far. Example:
        // if the first page returns 10 rows and 7 pass, the next query asks for 3 rows.
        while (remaining > 0 && iters < MAX_NUM_ITERS) {
            
            // Each start adds the previous query's row count to the previous start, so with a
            // first page of 10 and a refill of 3 the starts run 10, 13.
            int startIndex = prevRows + prevStartIndex;
            params.put("start", startIndex);
            params.put("rows", remaining);
            
            JsonArray batchResults = execute(indexId, params);
            builtResults = buildResults(indexId, batchResults, returnFields);
            finalResults.addAll(builtResults);
            remaining -= builtResults.size();
            
            ++iters;
            prevStartIndex = startIndex;
            prevRows = batchResults.size();
        }
        
        return finalResults;
    }
    
    private static int getResultsDifference(JsonArray originalResults, JsonArray builtResults) {
        return originalResults.size() - builtResults.size();
    }
    
    private JsonArray buildResults(String indexId, JsonArray results, String returnFields) {
        
        if (SearchConfig.isPostFilterPermissionCheckEnabled()) {
            results = callPostFilterPermissionCheck(results);
        }
        return resultBuilder.buildSearchResults(indexId, results, returnFields);
    }
    
    /**
     * Keeps only results whose id is in the batch-checked list, in the original order. Every
     * element must be a JsonObject for the cast to succeed.
     */
    private JsonArray callPostFilterPermissionCheck(JsonArray initialResults) {
        
        JsonArray finalResults = new JsonArray();
        List<String> validIds = getPermissionChecker().getValidBatch(initialResults);
        
        for (Object o : initialResults) {
            JsonObject initialResult = (JsonObject) o;
            
            if (validIds.contains(initialResult.getString(FieldNames.ID.toString()))) {
                finalResults.add(initialResult);
            }
        }
        
        return finalResults;
    }
    
    /**
     * Expects the handler's JSON to hold a "results" array. The cast throws if it holds another
     * type.
     */
    private static JsonArray getResults(QueryResult result) {
        return (JsonArray) result.toJSON().get("results");
    }
    
    private JsonArray getSuggestions(JsonArray results) {
        return resultBuilder.buildSuggestResults(results);
    }
    
    /**
     * Created lazily, so the default constructors build a checker only once post-filter checking
     * actually runs.
     */
    private PermissionCheck getPermissionChecker() {
        if (permissionChecker == null) {
            permissionChecker = new PermissionCheck();
        }
        
        return permissionChecker;
    }
}
