/*
 * Runs the combined Moser and join-graph build as an AsyncService. It passes the shared pool to
 * build and flags the returned tables as successful. A thrown exception leads the executor to use
 * an unsuccessful, empty TablesResponse.
 */
package com.ibm.bi.predict.explore.frf.async;

import com.ibm.bi.predict.explore.frf.framework.FRFContext;
import com.ibm.bi.predict.explore.frf.moserjoingraph.MoserJoinGraphAccess;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public class MoserJoinGraphAsyncService implements AsyncService<TablesResponse> {
  private final FRFContext context;
  
  public MoserJoinGraphAsyncService(FRFContext context) {
    this.context = context;
  }
  
  @Override
  public String name() {
    return "MoserJoinGraph";
  }
  
  @Override
  public int timeoutInMillis() {
    // This reads the join-graph timeout key, so one setting limits both this service and
    // JoinGraphAsyncService, with 20000 as the default.
    return context.getInt("frf.config.joingraphTimeoutInMillis", 20000);
  }
  
  @Override
  public TablesResponse getResult(ExecutorService executor, Consumer<String> diagnostics) throws Exception {
     MoserJoinGraphAccess access = makeMoserJoinGraphAccess(context, diagnostics);
     return new TablesResponse(true, access.build(executor));
  }
  
  @Override
  public TablesResponse failedResult() {
    return TablesResponse.failedResponse();
  }
  

  /**
   * This factory is package-private and overridable within the package.
   */
  MoserJoinGraphAccess makeMoserJoinGraphAccess(FRFContext context, Consumer<String> diagnostics) {
    return new MoserJoinGraphAccess(context, diagnostics);
  }

  
}
