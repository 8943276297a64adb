/*
 * Answers suggestion queries. The query executor runs a suggest query for the given parameters and
 * returns only the name, ancestors and defaultName fields. The resulting array is wrapped with the
 * index's last-modified value so the caller can build a cacheable response. The protected
 * constructor lets a Solr handler factory and query executor be supplied instead of the defaults.
 */
package com.ibm.bi.search.handlers.suggest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.search.handlers.common.CacheableQueryResult;
import com.ibm.bi.search.handlers.common.JSONBuilder;
import com.ibm.bi.search.handlers.common.QueryController;
import com.ibm.bi.search.handlers.common.SuggestQueryParameters;
import com.ibm.bi.search.indexing.solr.SolrHandlerFactory;
import com.ibm.bi.search.solr.query.QueryExecutor;

public class SuggestController extends QueryController {

  private static final String SUGGEST_RETURN_FIELDS = "name,ancestors,defaultName";

  public SuggestController() {
    super();
  }

  protected SuggestController(SolrHandlerFactory solrFactory, QueryExecutor queryExecutor) {
    super(solrFactory, queryExecutor);
  }

  public CacheableQueryResult suggest(SuggestQueryParameters qp) {
    JsonArray suggestResults = getQueryExecutor().executeSuggest(qp, SUGGEST_RETURN_FIELDS);

    return createCacheableQueryResult(qp.getIndexId(), suggestResults);
  }

  private CacheableQueryResult createCacheableQueryResult(String indexId, JsonArray results) {
    return new CacheableQueryResult(JSONBuilder.buildResultsJson(results), getLastModified(indexId));
  }
}
