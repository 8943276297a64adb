/*
 * Exposes a SmartsAccess call as an AsyncService returning field relevance entries. getResult
 * flags the call's list as successful. Exceptions propagate to the executor, which replaces them
 * with an unsuccessful response holding an empty list.
 */
package com.ibm.bi.predict.explore.frf.async;

import com.ibm.bi.predict.explore.frf.framework.FRFContext;
import com.ibm.bi.predict.explore.frf.smarts.SmartsAccess;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public class SmartsAsyncService implements AsyncService<SmartsResponse> {
  private final FRFContext context;
  
  public SmartsAsyncService(FRFContext context) {
    this.context = context;
  } 
  
  @Override
  public String name() {
     return "Smarts";
  }
  
  @Override
  public int timeoutInMillis() {
     // 20000 ms is passed as the default for this setting.
     return context.getInt("frf.config.smartsTimeoutInMillis", 20000);
  }
  
  @Override
  public SmartsResponse getResult(ExecutorService executor, Consumer<String> diagnostics) throws Exception {
    SmartsAccess smarts = makeSmartsAccess(context, diagnostics);
    return new SmartsResponse(true, smarts.call());
  }
  
  @Override
  public SmartsResponse failedResult() {
    return SmartsResponse.failedResponse();
  }
  
  /**
   * This factory is package-private and overridable within the package.
   */
  SmartsAccess makeSmartsAccess(FRFContext context, Consumer<String> diagnostics) {
    return new SmartsAccess(context, diagnostics);
  }
}
