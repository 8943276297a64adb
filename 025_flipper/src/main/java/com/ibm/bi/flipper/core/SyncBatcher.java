/*
 * Coalesces sync requests so at most one batched sync from the leader waits at a time. A request
 * made while one is waiting is dropped, so a burst of announcements within the wait window yields
 * a single sync. The job clears the waiting slot as soon as it starts, so requests that arrive
 * during a running sync schedule a fresh one.
 */
package com.ibm.bi.flipper.core;

import com.ibm.bi.flipper.exec.ExecutorServiceHelper;
import com.ibm.bi.flipper.exec.FutureWrapper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncBatcher {

    private static final Logger LOG = LoggerFactory.getLogger(SyncBatcher.class);

    private final int wait_for_batch_delay_ms;
    private FlipperRepo flipperRepo;
    private ExecutorServiceHelper executorService;
    private FutureWrapper<Void> pendingSync;

    public SyncBatcher(ExecutorServiceHelper executorService, FlipperRepo flipperRepo, int wait_for_batch_delay_ms) {
        this.executorService= executorService;
        this.flipperRepo= flipperRepo;
        this.wait_for_batch_delay_ms = wait_for_batch_delay_ms;
    }

    /**
     * Not synchronized itself; it is only called from scheduleSync, which holds the lock.
     */
    private boolean shouldScheduleSync() {
        if (pendingSync == null) {
            LOG.debug("no sync is pending, so should schedule one");
            return true;
        }
        LOG.debug("a sync is pending, so do not schedule a new one");
        return false;
    }

    public synchronized void scheduleSync(int additionalDelay_ms) {
        if (shouldScheduleSync()) {
            LOG.debug("scheduling sync with leader in {} ms", wait_for_batch_delay_ms + additionalDelay_ms);

            Callable<Void> syncJob= new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    jobStarted();
                    return flipperRepo.syncFromLeader().call();
                }
            };
            // With the 1000 ms base from SyncAgent and an extra 60 ms, the job runs after 1060 ms.
            this.pendingSync= executorService.schedule(syncJob,
                    wait_for_batch_delay_ms + additionalDelay_ms, TimeUnit.MILLISECONDS,
                    "batched sync");
        }
    }
    synchronized void jobStarted() {
        this.pendingSync= null;
    }
    /**
     * Takes the handle under the lock but cancels outside it, without interrupting, so a sync that
     * is already running finishes.
     */
    public void cancel() {
        FutureWrapper<Void> pending;
        synchronized (this) {
            pending= this.pendingSync;
            this.pendingSync=null;
        }
        if (pending != null) {
            pending.cancel(false);
        }
    }

}
