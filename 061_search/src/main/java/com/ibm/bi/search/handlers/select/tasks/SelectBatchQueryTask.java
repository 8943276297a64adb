/*
 * Runs each query string in turn against one collection and gathers the results into one JSON
 * object keyed by the query text. That object then goes to the inherited response builder. Every
 * query reuses the task's single parameter set, and runQuery overwrites its q entry on each pass,
 * so each result reflects only its own query.
 */
package com.ibm.bi.search.handlers.select.tasks;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;

import java.util.List;

import javax.ws.rs.core.Response;

public class SelectBatchQueryTask extends SelectTask {
  private final List<String> queries;

  public SelectBatchQueryTask(
      BaseHandler handler,
      String collectionId,
      SolrQueryParameters qp,
      List<String> queries,
      List<String> locale) {
    super(handler, collectionId, qp, locale);
    this.queries = queries;
  }

  @Override
  protected Response executeTask() {
    saveRequestContext();

    JsonObject response = new JsonObject();

    for (String query : queries) {
      QueryResult result = runQuery(query);
      response.put(query, result.toJSON());
    }

    return buildResponse(response);
  }
}
