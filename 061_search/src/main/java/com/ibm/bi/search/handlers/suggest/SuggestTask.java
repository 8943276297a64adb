/*
 * Runs a suggestion request as a QueryTask backed by a new SuggestController, narrowing the
 * inherited parameter and controller getters to their suggest types. create goes through a static,
 * replaceable Factory, which setFactory swaps and reset restores to the default.
 */
package com.ibm.bi.search.handlers.suggest;

import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.BaseTask;
import com.ibm.bi.search.handlers.common.QueryParameters;
import com.ibm.bi.search.handlers.common.QueryTask;
import com.ibm.bi.search.handlers.common.SuggestQueryParameters;
import com.ibm.bi.search.util.RequestContext;

import javax.ws.rs.core.Response;

public class SuggestTask extends QueryTask {

  /**
   * Static, so setFactory and reset change which task every later create call builds.
   */
  private static Factory taskFactory = new Factory();

  public SuggestTask(BaseHandler handler, QueryParameters qp) {
    super(handler, qp, new SuggestController());
  }

  @Override
  protected Response invokeController() {
    // Turns the ignore-hidden-ancestor flag off in the request context before querying, so the
    // suggest query runs with that setting off.
    RequestContext.setIgnoreHiddenAncestor(false);

    return getQueryController().suggest(getQP()).buildResponse();
  }

  @Override
  protected SuggestQueryParameters getQP() {
    // Throws ClassCastException if the task was built with parameters that are not
    // SuggestQueryParameters.
    return (SuggestQueryParameters) super.getQP();
  }

  @Override
  protected SuggestController getQueryController() {
    return (SuggestController) super.getQueryController();
  }

  static void setFactory(Factory factory) {
    taskFactory = factory;
  }

  static void reset() {
    taskFactory = new Factory();
  }

  /**
   * Create a new SuggestTask.
   *
   * @param handler
   *            The REST handler
   * @param qp
   *            Query parameters
   * @return A new SuggestTask
   */
  public static BaseTask create(BaseHandler handler, QueryParameters qp) {
    return taskFactory.create(handler, qp);
  }

  public static class Factory {

    public BaseTask create(BaseHandler handler, QueryParameters qp) {
      return new SuggestTask(handler, qp);
    }
  }
}
