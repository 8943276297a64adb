package com.ibm.bi.search.async;

import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.util.SearchConfig;

import java.lang.invoke.MethodHandles;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the class that asynchronously performs operations that are incoming as {@code Task}s. <br>
 * There are three separate thread pools for {@code Task}s with different type.<ul>
 * <li> Read Only - dynamic thread pool that hosts task that only read from appstore. </li>
 * <li> Read Write - dynamic thread pool that hosts tasks that read and write to appstore </li>
 * <li> Long Duration - fixed thread pool that hosts tasks that might take a long time</li></ul>
 * The thread pools are kept in a static Map from {@code Task.Type} and are shared by all instances.
 *
 */
public class SearchExecutor {
    
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Holds one pool per Task.Type, but only after initialize. Before that, or for a type with no
     * pool, submit fails on a null executor.
     */
    private static final Map<Task.Type, ExecutorService> EXECUTORS = new EnumMap<>(Task.Type.class);
    private static long terminationTimeoutInMillis;
    
    public static void initialize() {
        createDynamicThreadPool(Task.Type.READ_ONLY);
        createDynamicThreadPool(Task.Type.READ_WRITE);
        // newFixedThreadPool rejects a size of zero or less with IllegalArgumentException.
        createFixedThreadPool(Task.Type.LONG_DURATION, SearchConfig.getLongDurationThreadPoolSize());
        // Applied separately to each pool. With 10000 ms and three pools, shutdown can wait up to
        // 30 s.
        terminationTimeoutInMillis = SearchConfig.getTerminationTimeoutInMillis();
    }
    
    private static void createDynamicThreadPool(Task.Type taskType) {
        EXECUTORS.put(taskType, Executors.newCachedThreadPool());
    }
    
    private static void createFixedThreadPool(Task.Type taskType, int threadPoolSize) {
        EXECUTORS.put(taskType, Executors.newFixedThreadPool(threadPoolSize));
    }
    
    public static void shutdown() {
        EXECUTORS.forEach((taskType, executor) -> shutdown(executor));
    }
    
    /**
     * Lets running tasks finish. After the timeout or an interrupt, it cancels whatever is left.
     */
    private static void shutdown(ExecutorService executor) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(terminationTimeoutInMillis, TimeUnit.MILLISECONDS)) {
                LOG.warn("Timeout while waiting for active tasks to finish. Shutting down now.");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOG.warn("Interrupted while waiting for active tasks to finish. Shutting down now.");
            executor.shutdownNow();
            // Restores the interrupt flag for the caller. Because the flag stays set, the
            // remaining pools' awaitTermination throws at once, and they are cancelled without
            // waiting.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * This method waits for the execution or interruption of the {@code task} that was received
     *
     * @param task the task to execute
     * @return the result of executing the {@code task}
     * @throws SearchException
     */
    public Response invoke(Task task) {
        // nanoTime measures elapsed time independently of wall-clock changes.
        long startTime = System.nanoTime();
        Future<Response> future = submit(task);
        try {
            // Blocks the calling thread with no timeout until the task ends.
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw SearchException.wrap(e, "Request was interrupted.");
        } catch (ExecutionException e) {
            // The cause is whatever the task's call threw.
            throw SearchException.wrap(e, "Failed to handle request.");
        } finally {
            // Runs on success and failure alike, so failed tasks are timed too.
            logElapsedTime(task, startTime);
        }
    }
    
    /**
     * This method submits the {@code task} to appropriate thread pool based on {@code Task#getType()}
     *
     * @param task the task to submit
     * @return a {@code Future} representing pending completion of the {@code task}
     */
    public Future<Response> submit(Task task) {
        ExecutorService executor = EXECUTORS.get(task.getType());
        return executor.submit(task);
    }
    
    private void logElapsedTime(Task task, long startTime) {
        if (LOG.isTraceEnabled()) {
            // convert truncates. For example, 1,999,999 ns is logged as 1 ms.
            long elapsed = TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS);
            LOG.trace("{} executed in {} millis.", task.getClass().getSimpleName(), elapsed);
        }
    }
    
}
