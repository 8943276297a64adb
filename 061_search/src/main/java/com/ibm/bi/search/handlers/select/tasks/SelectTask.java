/*
 * Base class for select tasks, run as read-only tasks. It holds the target collection, a mutable
 * parameter set and the locale, and sends queries through its own CollectionsController.
 * runQuery(String) writes the query into the q parameter before delegating, so repeated calls on
 * one task replace the previous query. isStaticIndex tells whether the collection is in a fixed
 * set of names treated as unchanging.
 */
package com.ibm.bi.search.handlers.select.tasks;

import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.handlers.collections.CollectionsController;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.BaseTask;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class SelectTask extends BaseTask {

  /**
   * Collections whose contents are treated as fixed; SelectQueryTask lets responses for these be
   * cached for a day.
   */
  static final Set<String> READ_ONLY_COLLECTIONS =
      new HashSet<>(
          Arrays.asList(
              "smarts_clue",
              "smarts_clue_fr",
              "smarts_clue_es",
              "smarts_data_clue",
              "smarts_onto_version"));

  private final CollectionsController controller = new CollectionsController();
  private final String collectionId;
  private final SolrQueryParameters qp;
  private final List<String> locale;

  protected SelectTask(
      BaseHandler handler,
      String collectionId,
      SolrQueryParameters qp,
      List<String> locale) {
    super(handler, Task.Type.READ_ONLY, false);
    this.collectionId = collectionId;
    this.qp = qp;
    this.locale = locale;
  }

  /**
   * Mutates the shared qp, so this q value persists for any later call of runQuery().
   */
  protected QueryResult runQuery(String query) {
    qp.put("q", query);

    return runQuery();
  }

  protected QueryResult runQuery() {
    return controller.query(collectionId, qp, locale);
  }

  protected boolean isStaticIndex() {
    // A null or empty id is never static; otherwise membership in READ_ONLY_COLLECTIONS decides.
    return StringUtils.isNotEmpty(collectionId) && READ_ONLY_COLLECTIONS.contains(collectionId);
  }
}
