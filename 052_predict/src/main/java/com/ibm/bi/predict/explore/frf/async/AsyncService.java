/*
 * Contract for a named job with a time limit that yields a result, or a fallback value on failure.
 */
package com.ibm.bi.predict.explore.frf.async;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public interface AsyncService<T> {
  String name();
  int timeoutInMillis();
  
  T getResult(ExecutorService executor, final Consumer<String> diagnostics) throws Exception;
  T failedResult();
}
