package com.ibm.bi.search.extract;

import com.ibm.bi.search.background.UpdateOutputController;
import com.ibm.bi.search.util.SearchConfig;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills in the content of indexed outputs in the background: every index commit interval
 * (SearchService.indexCommitIntervalSeconds) the CM documents whose content is not processed yet get it from their
 * saved output.
 */
public class BackgroundTask {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private ScheduledExecutorService scheduler;

    public synchronized void start() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "search-output-extraction");
                thread.setDaemon(true);
                return thread;
            });
            final long interval = SearchConfig.getIndexCommitIntervalSeconds();
            scheduler.scheduleWithFixedDelay(BackgroundTask::processOutputs, interval, interval, TimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * A failed run (e.g. no CM index yet) is logged; the next one runs at the next interval.
     */
    private static void processOutputs() {
        try {
            new UpdateOutputController().processDocuments();
        } catch (Exception e) {
            LOG.debug("Output content extraction did not complete.", e);
        }
    }
}
