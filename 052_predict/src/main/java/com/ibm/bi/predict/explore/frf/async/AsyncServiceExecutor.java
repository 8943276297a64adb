/*
 * Runs AsyncService jobs on a fixed thread pool and hands back Suppliers that wait for each result
 * under the service's own time limit. Work starts on submit, and get blocks until a result, a
 * timeout or a failure arrives. Every failure is turned into the service's failedResult. Each
 * outcome goes as a formatted line to the shared diagnostics consumer, which the services also
 * receive along with the pool.
 */
package com.ibm.bi.predict.explore.frf.async;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.helpers.MessageFormatter;

public class AsyncServiceExecutor {
  /**
   * The templates use slf4j {} placeholders, filled in order by formatDiagnostics, and the first
   * placeholder always takes the service name.
   */
  static final String SUCCESS_MESSAGE = "{}: Received result, elapsed time {} ms";
  static final String SUBMITERROR_MESSAGE = "{}: Exception submitting request: {}";
  static final String EXECUTIONERROR_MESSAGE = "{}: Exception executing request: {}";
  static final String INTERRUPT_MESSAGE = "{}: Request was interrupted";
  static final String TIMEOUT_MESSAGE = "{}: Request timed out ({} milliseconds allowed)";
  static final String EXEC_ERROR_MESSAGE = "{}: Error during processing: {}";
  static final String UNKNOWN_MESSAGE = "{}: Unexpected error during processing: {}";
  
  ExecutorService executor;
  Consumer<String> diagnostics;
  
  public AsyncServiceExecutor(int numThreads, Consumer<String> diagnostics) {
    this.executor = Executors.newFixedThreadPool(numThreads);
    this.diagnostics = diagnostics;
  }
  
  public void shutdownNow() {
    executor.shutdownNow();
  }
  
  public void accept(String message) {
    diagnostics.accept(message);
  }
  
  /**
   * Work starts before this returns, and the returned Supplier only waits for it.
   */
  public <T> Supplier<T> submit(AsyncService<T> service) {
     AsyncServiceRunnerJob<T> job = new AsyncServiceRunnerJob<T>(service);
     job.submit();
     return job;
  }
 
  private class AsyncServiceRunnerJob<T> implements Supplier<T> {
    private final AsyncService<T> service;
    private final String identifier;
    private CompletableFuture<T> future;
    private T result;
    
    AsyncServiceRunnerJob(AsyncService<T> service) {
      this.service = service; 
      this.identifier = service.name();
      this.future = null;
      this.result = null;
    }
    
    void submit() {
      try {
        // The elapsed time in the success message is counted from submission, not from the call to
        // get.
        long submitTime = System.currentTimeMillis();
         
        this.future = CompletableFuture.supplyAsync(
                () -> {
                  try {
                    // The pool and the consumer are passed on, so a service can schedule its own
                    // subtasks and report diagnostics.
                    T response = service.getResult(executor, diagnostics);
                    diagnostics.accept(AsyncServiceExecutor.formatDiagnostics(
                        AsyncServiceExecutor.SUCCESS_MESSAGE, identifier, System.currentTimeMillis() - submitTime));
                    return response;
                  } catch (Exception e) {
                    diagnostics.accept(AsyncServiceExecutor.formatDiagnostics(
                        AsyncServiceExecutor.EXECUTIONERROR_MESSAGE, identifier, e.getMessage()));
                    return service.failedResult();
                  }
                }, 
                executor);
      } catch (Exception e) {
        diagnostics.accept(AsyncServiceExecutor.formatDiagnostics(
            AsyncServiceExecutor.SUBMITERROR_MESSAGE, identifier, e.getMessage()));
        this.result = service.failedResult();
      }
    }
    
    @Override
    public T get() {
      if (result == null) {
        try {
          // The limit runs from this call, not from submission: with 20000 ms and get called 5 s
          // after submit, the task gets about 25 s in all, and a timeout does not cancel it.
          result = future.get(service.timeoutInMillis(), TimeUnit.MILLISECONDS);
          return result;
        } catch (InterruptedException | CancellationException ie) {
          diagnostics.accept(AsyncServiceExecutor.formatDiagnostics(
              AsyncServiceExecutor.INTERRUPT_MESSAGE, identifier));
        } catch (ExecutionException ee) {
          diagnostics.accept(AsyncServiceExecutor.formatDiagnostics(
              AsyncServiceExecutor.EXEC_ERROR_MESSAGE, identifier, ee.getMessage()));
        } catch (TimeoutException te) {
          diagnostics.accept(AsyncServiceExecutor.formatDiagnostics(
              AsyncServiceExecutor.TIMEOUT_MESSAGE, identifier, service.timeoutInMillis()));
        } catch (Exception e) {
          diagnostics.accept(AsyncServiceExecutor.formatDiagnostics(
                  AsyncServiceExecutor.UNKNOWN_MESSAGE, identifier, e.getMessage()));
        }
        // Every failure path caches the fallback; when it is non-null, a later get returns it
        // without waiting again.
        result = service.failedResult();
      }
      return result;
    }
  }
  
  /**
   * For example, the timeout template with JoinGraph and 20000 gives "JoinGraph: Request timed out
   * (20000 milliseconds allowed)".
   */
  public static String formatDiagnostics(String template, Object... params) {
    return MessageFormatter.arrayFormat(template, params).getMessage();
  }
}
