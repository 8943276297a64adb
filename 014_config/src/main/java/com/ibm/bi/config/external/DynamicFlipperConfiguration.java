/*
 * Builds a polled configuration whose properties are fetched through a FlipperREST client for the
 * given host and port and one configuration path, refreshed by a fixed-delay scheduler that runs
 * on the caller's executor.
 */
package com.ibm.bi.config.external;

import com.ibm.bi.config.external.flipper.FlipperREST;
import com.netflix.config.DynamicConfiguration;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Configuration Object for Configuration on Cloud. Reading configuration from Flipper.
 */
public class DynamicFlipperConfiguration extends DynamicConfiguration {
	
	public DynamicFlipperConfiguration(ScheduledExecutorService executorService, int initialdelaymillis, int delaymillis, boolean ignoreDeletesFromSource, String path, String host, int port) {
		// One REST client is created per configuration and is reused by its source on every poll.
		super(new FlipperConfigurationSource(path, new FlipperREST(host, port)), new FixedDelayPollingSchedulerOnYourExecutor(executorService, initialdelaymillis, delaymillis, ignoreDeletesFromSource));
	}

}
