/*
 * Runs one query against the task's collection and returns the result text as an OK response with
 * Cache-Control headers. The headers depend on isStaticIndex. Collections in the read-only set may
 * be cached for a day by clients and shared caches. All other collections are marked
 * must-revalidate.
 */
package com.ibm.bi.search.handlers.select.tasks;

import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;

import java.util.List;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

public class SelectQueryTask extends SelectTask {
  /**
   * Seconds in a day: 60 * 60 * 24 = 86400, used for both max-age and s-maxage.
   */
  static final int READONLY_GET_MAX_AGE = 60 * 60 * 24; // 24 hours

  public SelectQueryTask(
      BaseHandler handler,
      String collectionId,
      SolrQueryParameters qp,
      List<String> locale) {
    super(handler, collectionId, qp, locale);
  }

  @Override
  protected Response executeTask() {
    saveRequestContext();

    QueryResult result = runQuery();

    return buildResponse(createCacheableGetResponse(result.toString()));
  }

  /**
   * Create a Response object that supports client and proxy-side caching.
   */
  protected Response.ResponseBuilder createCacheableGetResponse(String result) {
    Response.ResponseBuilder builder = Response.ok(result);

    CacheControl cc = createCacheControl();

    return builder.cacheControl(cc);
  }

  private CacheControl createCacheControl() {
    CacheControl cc = new CacheControl();
    // Leaves no-transform off, so intermediaries may still transform the body.
    cc.setNoTransform(false);

    if (isStaticIndex()) {
      cc.setMaxAge(READONLY_GET_MAX_AGE);
      cc.setSMaxAge(READONLY_GET_MAX_AGE);
    } else {
      // Non-static collections get no max-age, only must-revalidate, so a cache must check with
      // the server once a stored copy is stale.
      cc.setMustRevalidate(true);
    }

    return cc;
  }
}
