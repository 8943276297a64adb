package com.ibm.bi.search.handlers.healthcheck;

import com.ibm.bi.search.SearchStatus;
import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.BaseTask;

import javax.ws.rs.core.Response;

public class HealthTask extends BaseTask {

  /**
   * Each task, and so each probe request, gets its own checker instance.
   */
  private SearchStatus statusChecker = new SearchStatus();
  /**
   * Creates a new read-only health check task.
   *
   * @param enclosing the 'handler' that constructed and is dispatching the task.
   */
  public HealthTask(BaseHandler enclosing) {
    super(enclosing, Task.Type.READ_ONLY, false);
  }

  @Override
  protected Response executeTask() {
    // Returns 200 once the status reports initialized and 503 before then; nothing else is
    // examined.
    return statusChecker.isInitialized() ? buildOkResponse()
        : buildResponse(Response.status(Response.Status.SERVICE_UNAVAILABLE));
  }

  public static BaseTask create(BaseHandler enclosing) {
    return new HealthTask(enclosing);
  }

}
