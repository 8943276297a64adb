package com.ibm.bi.config.external;

import com.netflix.config.AbstractPollingScheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Version of {@link com.netflix.config.FixedDelayPollingScheduler} that uses an existing executor service.
 */
public class FixedDelayPollingSchedulerOnYourExecutor extends AbstractPollingScheduler {

	private final ScheduledExecutorService executor;
	private final int initialDelayMillis;
	private final int delayMillis;

	ScheduledFuture<?> scheduledFuture;

	/**
	 * @param executorService - the {@link ScheduledExecutorService} to schedule on
	 * @param initialDelayMillis - delay in milliseconds before the initial polling attempt
	 * @param delayMillis - the delay in milliseconds between each polling attempt after the first
	 * @param ignoreDeletesFromSource
	 *            - true if you don't want any data returned from a {@link com.netflix.config.PolledConfigurationSource} to
	 *            be treated as deleted properties
	 */
    public FixedDelayPollingSchedulerOnYourExecutor(ScheduledExecutorService executorService, int initialDelayMillis, int delayMillis, boolean ignoreDeletesFromSource) {
    	super(ignoreDeletesFromSource);
    	this.executor = executorService;
        this.initialDelayMillis = initialDelayMillis;
        this.delayMillis = delayMillis;
    }

    @Override
	protected synchronized void schedule(Runnable runnable) {
        // Schedules at most once. Later calls keep the task already scheduled.
        if (scheduledFuture == null) {
        	// The fixed delay runs from the end of one poll to the start of the next, so polls
        	// never overlap.
        	scheduledFuture = executor.scheduleWithFixedDelay(runnable,
        			initialDelayMillis,
        			delayMillis, TimeUnit.MILLISECONDS);
        }
    }
    
    @Override
    public synchronized void stop() {
    	if (scheduledFuture != null) {
    		// cancel(false) lets a running poll finish. The executor is left running because it
    		// belongs to the caller.
    		scheduledFuture.cancel(false);
    	}
    }
    
    
    /**
     * Creates an single scheduled ExecutorService for polling. 
     * @param threadName name of the polling thread.
     * @return ScheduledExecutorService
     */
    public static ScheduledExecutorService makePollingExecutorService(final String threadName) {
		// One thread runs all polls in turn. It is a daemon thread so that polling never keeps the
		// JVM alive.
		return Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread t = new Thread(runnable ,threadName);
        		t.setDaemon(true);
        		return t;
			}
    	});
    }
    
	
}
