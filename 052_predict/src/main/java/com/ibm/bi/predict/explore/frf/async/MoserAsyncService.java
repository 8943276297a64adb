/*
 * Wraps a Moser build as an AsyncService under its own timeout setting. Unlike the join-graph
 * service, it hands the executor's shared pool to build. The successful output is flagged true; a
 * thrown exception makes the executor fall back to an empty, unsuccessful TablesResponse.
 */
package com.ibm.bi.predict.explore.frf.async;

import com.ibm.bi.predict.explore.frf.framework.FRFContext;
import com.ibm.bi.predict.explore.frf.moser.MoserAccess;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public class MoserAsyncService implements AsyncService<TablesResponse> {
  private final FRFContext context;
  
  public MoserAsyncService(FRFContext context) {
    this.context = context;
  }
  
  @Override
  public String name() {
    return "Moser";
  }
  
  @Override
  public int timeoutInMillis() {
    // 20000 ms is passed as the default.
    return context.getInt("frf.config.moserTimeoutInMillis", 20000);
  }
  
  @Override
  public TablesResponse getResult(ExecutorService executor, Consumer<String> diagnostics) throws Exception {
     MoserAccess moser = makeMoserAccess(context, diagnostics);
     return new TablesResponse(true, moser.build(executor));
  }
  
  @Override
  public TablesResponse failedResult() {
    return TablesResponse.failedResponse();
  }
  
  /**
   * This factory is package-private and overridable within the package.
   */
  MoserAccess makeMoserAccess(FRFContext context, Consumer<String> diagnostics) {
    return new MoserAccess(context, diagnostics);
  }

  
}
