package com.ibm.bi.search.handlers.collections;

import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.indexing.solr.SolrHandler;
import com.ibm.bi.search.util.SearchConfig;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SolrHandler startup with a bounded wait and a single fallback to a clean initialization
 * that rebuilds the indices.
 */
public class SolrHandlerInitExecutor
{
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    /**
     * Both timeouts are read from SearchConfig once, at construction. Later config changes do not
     * affect an existing instance.
     */
    private final int initTimeoutWait;
    private final int cleanTimeoutWait;

    public SolrHandlerInitExecutor()
    {
        initTimeoutWait = SearchConfig.getInitTimeoutMilliseconds();
        cleanTimeoutWait = SearchConfig.getCleanTimeoutMilliseconds();
    }

    /**
     * Runs the SolrHandler initialization on a separate thread and waits for it to complete.  If the initialization
     * fails or does not complete within the configured timeout, a clean initialization that rebuilds the indices
     * is attempted.
     */
    public void executeInitialize(SolrHandler solrHandler)
    {
        final long initStart = logInitStart();
        final ExecutorService executor = Executors.newCachedThreadPool();
        // Initialization runs on a pool thread, so the caller can stop waiting after
        // initTimeoutWait milliseconds.
        final Future<?> initialize = executor.submit(solrHandler::initialize);
        executor.shutdown();

        try
        {
            runFutureWithTimeout(initialize, initTimeoutWait);
            logInitFinish(initStart);
        }
        // Rebuild indices and attempt start again
        catch (final TimeoutException e)
        {
            LOG.info("SolrHandler initialization timed out, rebuilding indices and trying again...");
            // cancel(true) interrupts the pool thread running the stalled attempt before the
            // rebuild starts. This only stops the attempt if initialize responds to interruption.
            initialize.cancel(true);
            executeCleanInitialize(solrHandler);
        }
        catch (final ExecutionException e)
        {
            LOG.info("SolrHandler failed due to an Execution Exception, rebuilding indices and trying again...", e);
            initialize.cancel(true);
            executeCleanInitialize(solrHandler);
        }
        catch (final InterruptedException e)
        {
            // The interrupt flag is set again before wrapping, so code further up the stack still
            // sees the interrupt. No clean retry is made in this case.
            restoreInterruptedState();
            throw SearchException.wrap(e, "Interrupted during initialization");
        }
    }

    private long logInitStart()
    {
        LOG.info("SolrHandler Initialization starting...");
        return System.currentTimeMillis();
    }

    private void logInitFinish(final long startTime)
    {
        final long endTime = System.currentTimeMillis() - startTime;
        LOG.info("Initialization successfully completed in {} ms", endTime);
    }

    /** Waits for the task to complete within the given timeout in milliseconds */
    private void runFutureWithTimeout(Future<?> future, final int timeout) throws InterruptedException, ExecutionException, TimeoutException
    {
        // A timeout of zero or less throws TimeoutException at once unless the task has already
        // finished.
        future.get(timeout, TimeUnit.MILLISECONDS);
    }

    /** Runs the cleanInitialize function on a separate thread, which rebuilds the indices */
    private void executeCleanInitialize(final SolrHandler solrHandler)
    {
        final long cleanStartTime = logCleanInitStart();

        final ExecutorService executor = Executors.newCachedThreadPool();

        final Future<?> cleanInitialize = executor.submit(solrHandler::cleanInitialize);
        executor.shutdown();

        /* This is the second attempt, so any failure here (timeout, execution error or interruption) is not retried */
        try
        {
            // Worst case, the caller blocks for about the sum of both timeouts. For example, with
            // 30000 ms and 60000 ms it waits up to roughly 90000 ms before the wrapped timeout is
            // thrown.
            runFutureWithTimeout(cleanInitialize, cleanTimeoutWait);
            logCleanInitFinish(cleanStartTime);
        }
        catch (final TimeoutException e)
        {
            cleanInitialize.cancel(true);
            throw SearchException.wrap(e, "SolrHandler initialization timed out after rebuilding indices");
        }
        catch (final ExecutionException e)
        {
            cleanInitialize.cancel(true);
            throw SearchException.wrap(e, "SolrHandler initialization failed after rebuilding indices due to an Execution Exception.");
        }
        catch (final InterruptedException e)
        {
            restoreInterruptedState();
            throw SearchException.wrap(e, "Initialization interrupted during second attempt");
        }
    }

    private long logCleanInitStart()
    {
        return System.currentTimeMillis();
    }

    private void logCleanInitFinish(final long startTime)
    {
        final long endTime = System.currentTimeMillis() - startTime;
        LOG.info("Clean initialization successfully completed in {} ms", endTime);
    }

    /** Sets the interrupt flag of the current thread again */
    private static void restoreInterruptedState()
    {
        Thread.currentThread().interrupt();
    }
}
