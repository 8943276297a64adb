package com.ibm.bi.logging.glug.config;

import com.google.common.eventbus.EventBus;

/**
 * API that MUST be implemented by application hosting/wrapping the GLUG service that
 * we call into to determine system level logging configuration.
 *
 */
public abstract class LoggingSystemConfig {

	private final EventBus eventBus;
	
	public LoggingSystemConfig(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	/**
	 * Notify subscribers that this data has changed
	 * by posting this object onto the event bus given in ctor.
	 */
	protected void notifyConfigChange() {
		// Implementations call this after any value below changes. Subscribers registered for this
		// type, such as GlugConfigernator, then regenerate both output files.
		this.eventBus.post(this);
	}

	public abstract boolean isSessionLoggingEnabled();
	
	public abstract boolean isSessionLogCleanupEnabled();
		
	public abstract boolean isJsonFormatEnabled();
			
	public abstract int getLoggingRolloverMBytes();
	
	public abstract int getMaxLoggingFiles();

	public abstract int getSessionLoggingRolloverMBytes();

	public abstract int getMaxSessionLoggingFiles();
	
	public abstract int getLoggingPort();
	
	public abstract boolean isLoggingProtocolTCP();
	
	public abstract String getLoggingHostTCP();
	
	/**
	 * This is checked each time ipfclientconfig is regenerated. A true result forces the file to
	 * be rewritten even if its text is unchanged.
	 */
	public abstract boolean hasLog4cAuditRuntimeChanged();
	
	public abstract boolean isSecure();
}
