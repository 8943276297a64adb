/*
 * Builds a polled configuration from one properties file, read by FileConfigurationSource and
 * refreshed by a fixed-delay scheduler that runs on the caller's executor.
 */
package com.ibm.bi.config.external;

import com.netflix.config.DynamicConfiguration;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Configuration Object for file based configurations.
 */
public class DynamicFileConfiguration extends DynamicConfiguration {
	
	public DynamicFileConfiguration(ScheduledExecutorService executorService, boolean checkCRC, int initialdelaymillis, int delaymillis, boolean ignoreDeletesFromSource, File file) {
		// When checkCRC is true, a file whose content does not match its crc32 header is skipped
		// until a later poll; both delays are milliseconds.
		super(new FileConfigurationSource(file, checkCRC), new FixedDelayPollingSchedulerOnYourExecutor(executorService, initialdelaymillis, delaymillis, ignoreDeletesFromSource));
	}

}
