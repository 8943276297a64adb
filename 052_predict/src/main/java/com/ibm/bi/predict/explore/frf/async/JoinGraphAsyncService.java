/*
 * Adapts a join-graph build to the AsyncService contract, so AsyncServiceExecutor can run it under
 * a configurable time limit. getResult builds a JoinGraphAccess and marks its output as
 * successful; any exception is left to the executor, which substitutes an unsuccessful response
 * with an empty table list.
 */
package com.ibm.bi.predict.explore.frf.async;

import com.ibm.bi.predict.explore.frf.framework.FRFContext;
import com.ibm.bi.predict.explore.frf.joingraph.JoinGraphAccess;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public class JoinGraphAsyncService implements AsyncService<TablesResponse> {
  private final FRFContext context;
  
  public JoinGraphAsyncService(FRFContext context) {
    this.context = context;
  }
  
  @Override
  public String name() {
    return "JoinGraph";
  }
  
  @Override
  public int timeoutInMillis() {
    // 20000 ms is passed as the default for this setting.
    return context.getInt("frf.config.joingraphTimeoutInMillis", 20000);
  }
  
  @Override
  public TablesResponse getResult(ExecutorService executor, Consumer<String> diagnostics) throws Exception {
     JoinGraphAccess access = makeJoinGraphAccess(context, diagnostics);
     return new TablesResponse(true, access.build());
  }
  
  @Override
  public TablesResponse failedResult() {
    return TablesResponse.failedResponse();
  }
  
  /**
   * This factory is package-private and overridable, so it can be replaced within the package.
   */
  JoinGraphAccess makeJoinGraphAccess(FRFContext context, Consumer<String> diagnostics) {
    return new JoinGraphAccess(context, diagnostics);
  }
}
