/*
 * Runs tasks on a scheduled executor, with each run bracketed by a lock checker from
 * LockCheckerFactory and labelled with the task's description. One-shot submits and delayed runs
 * come back as a FutureWrapper carrying that label. The periodic variant returns the executor's
 * plain ScheduledFuture.
 */
package com.ibm.bi.flipper.exec;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorServiceHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ExecutorServiceHelper.class);
    private ScheduledExecutorService executorService;
    private final LockCheckerFactory lockCheckerFactory;


    public ExecutorServiceHelper(ScheduledExecutorService executorService, LockCheckerFactory lockChecker) {
        this.executorService= executorService;
        this.lockCheckerFactory= lockChecker;
    }



    public <V> FutureWrapper<V> submit(Callable<V> callable, String description) {
        return new FutureWrapper<V>(executorService.submit(lockCheckingCallable(callable, description)), description);
    }

    public ScheduledFuture<?> schedule(final String operation, Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
        return executorService.scheduleWithFixedDelay(lockCheckingRunnable(runnable, operation),
                initialDelay, delay, unit);
    }

    public <V> FutureWrapper<V> schedule(Callable<V> callable, long delay, TimeUnit unit, String description) {
        return new FutureWrapper<V>(executorService.schedule(lockCheckingCallable(callable, description), delay, unit), description);
    }

    /**
     * try-with-resources builds the checker before the delegate runs and closes it afterwards,
     * even when the delegate throws. Any exception reaches the caller through the future.
     */
    private <V> Callable<V> lockCheckingCallable(Callable<V> delegate, String description){
        return () -> {
            try (AutoCloseable ignore = lockCheckerFactory.makeLockChecker(description)) {
                return delegate.call();
            }
        };
    }

    private Runnable lockCheckingRunnable(Runnable delegate, String description){
        return () -> {
            try (AutoCloseable ignore = lockCheckerFactory.makeLockChecker(description)) {
                delegate.run();
            }catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }


}
