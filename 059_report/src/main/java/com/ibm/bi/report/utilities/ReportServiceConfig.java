/*
 * Provides report-service settings from a lazily created singleton. The constructor looks up a
 * ConfigurationPropertyFactory and registers one dynamic property per setting, with the constants
 * as defaults. If the lookup throws or a property call hits a null, useDefaultValues is set and
 * every getter returns the constant instead. Two switches come from environment variables: whether
 * RSVP is configured locally, read once at class load, and whether requests go through the
 * dispatcher. setUseDispatcher can later flip the dispatcher switch, starting or stopping the RSVP
 * manager.
 */
package com.ibm.bi.report.utilities;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.report.rsvpmanager.RsvpManagerFactory;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicLongProperty;
import com.netflix.config.DynamicStringProperty;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportServiceConfig {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ReportServiceConfig.class);

	/**
	 * These constants are both the defaults handed to the factory and the values returned when
	 * useDefaultValues is set.
	 */
	private static final int primaryWaitThreshold = 5;
	private static final int secondaryWaitThreshold = 30;
	private static final long maximumCacheSize = 200;
	private static final int expireAfterAccess = 30;
	private static final int cacheStatsLoggingLevel = 0;
	private static final int concurrencyLevel = 4;
	private static final int restConversationLifetime = 60;
	private static final String DEFAULT_DISPATCHER_URI = "http://localhost:9300/p2pd/servlet/dispatch";
	private static final long unhealthyProcessCntThreshold = 10;

	private DynamicIntProperty primaryWaitThresholdProperty;
	private DynamicIntProperty secondaryWaitThresholdProperty;
	private DynamicLongProperty maximumCacheSizeProperty;
	private DynamicIntProperty expireAfterAccessProperty;
	private DynamicIntProperty concurrencyLevelProperty;
	private DynamicIntProperty cacheStatsLoggingLevelProperty;
	private DynamicIntProperty restConversationLifetimeProperty;
	private DynamicStringProperty internalDispatcherProperty;
	private DynamicLongProperty unhealthyProcessCntThresholdProperty;

	private static ReportServiceConfig instance = null;

	private boolean useDefaultValues = false;
	/**
	 * Overwritten in initialize: only reportservice_direct_rsvp parsing as true turns it off, so
	 * an unset variable keeps the dispatcher.
	 */
	private boolean useDispatcher = true;
	
	private static boolean configLocalRsvp = false;
	
	static {
		Map<String, String> env = System.getenv();
		// Boolean.parseBoolean accepts only "true" in any letter case; a missing variable gives
		// null and leaves the flag false.
		if (Boolean.parseBoolean(env.get("reportservice_configLocalRsvp"))){
			configLocalRsvp = true;
		}
	}
	
	public static boolean getConfigLocalRsvp(){
		return configLocalRsvp;
	}
	
	private ReportServiceConfig() {
		ConfigurationPropertyFactory factory = null;

		try {
			factory = getConfigurationPropertyFactory();
		} catch (RuntimeException ex) {
			LOGGER.error(
					"Failed to retrieve ConfigurationPropertyFactory instance, use default configuration values in report-service",
					ex);
			// initialize still runs with a null factory; it skips every factory call once this
			// flag is set, so only useDispatcher is read.
			useDefaultValues = true;
		}

		initialize(factory);
	}

	private void initialize(ConfigurationPropertyFactory factory) {

		Map<String, String> env = System.getenv();
		useDispatcher = !Boolean.parseBoolean(env
				.get("reportservice_direct_rsvp"));

		if (!useDefaultValues) {
			try {
				primaryWaitThresholdProperty = factory.getIntProperty(
						"report_service.primaryWaitThreshold",
						primaryWaitThreshold);
				secondaryWaitThresholdProperty = factory.getIntProperty(
						"report_service.secondaryWaitThreshold",
						secondaryWaitThreshold);
				maximumCacheSizeProperty = factory.getLongProperty(
						"report_service.maximumCacheSize", maximumCacheSize);
				expireAfterAccessProperty = factory.getIntProperty(
						"report_service.expireAfterAccess", expireAfterAccess);
				concurrencyLevelProperty = factory.getIntProperty(
						"report_service.concurrencyLevel", concurrencyLevel);
				cacheStatsLoggingLevelProperty = factory.getIntProperty(
						"report_service.cacheStatsLoggingLevel",
						cacheStatsLoggingLevel);
				restConversationLifetimeProperty = factory.getIntProperty(
						"report_service.restConversationLifetime",
						restConversationLifetime);
				internalDispatcherProperty = factory.getStringProperty(
						"internalDispatcher", DEFAULT_DISPATCHER_URI);
				unhealthyProcessCntThresholdProperty = factory.getLongProperty(
						"unhealthyProcessCntThreshold",
						unhealthyProcessCntThreshold);
			} catch (NullPointerException ex) {
				LOGGER.error("Failed on reading configurations, use default values", ex);
				useDefaultValues = true;
			}
		}
	}

	private ConfigurationPropertyFactory getConfigurationPropertyFactory()
			throws RuntimeException {
		ConfigurationPropertyFactory factory = ConfigurationPropertyFactory
				.getInstance();
		return factory;
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; later calls return it
	 * unchanged.
	 */
	public static synchronized ReportServiceConfig getInstance() {
		if (instance == null) {
			instance = new ReportServiceConfig();
		}

		return instance;
	}

	public int getPrimaryWaitThreshold() {
		// Each getter reads its dynamic property on every call, so a changed configuration value
		// shows up without rebuilding the singleton.
		return useDefaultValues ? primaryWaitThreshold
				: primaryWaitThresholdProperty.get();
	}

	public int getSecondaryWaitThreshold() {
		return useDefaultValues ? secondaryWaitThreshold
				: secondaryWaitThresholdProperty.get();
	}

	public long getMaximumCacheSize() {
		return useDefaultValues ? maximumCacheSize : maximumCacheSizeProperty
				.get();
	}

	public int getExpireAfterAccess() {
		return useDefaultValues ? expireAfterAccess : expireAfterAccessProperty
				.get();
	}

	public int getConcurrencyLevel() {
		return useDefaultValues ? concurrencyLevel : concurrencyLevelProperty
				.get();
	}

	public int getCacheStatsLoggingLevel() {
		return useDefaultValues ? cacheStatsLoggingLevel
				: cacheStatsLoggingLevelProperty.get();
	}

	public int getRestConversationLifetime() {
		return useDefaultValues ? restConversationLifetime
				: restConversationLifetimeProperty.get();
	}

	public String getInternalDispatcher() {
		return useDefaultValues ? DEFAULT_DISPATCHER_URI
				: internalDispatcherProperty.get();
	}
	
	public long getUnhealthyProcessCntThreshold() {
		return useDefaultValues ? unhealthyProcessCntThreshold
				: unhealthyProcessCntThresholdProperty.get();
	}

	public boolean getUseDispatcher() {
		return useDispatcher;
	}

	public void setUseDispatcher(boolean useDispatcher) {
		boolean usingDispatcher = this.useDispatcher;
		this.useDispatcher = useDispatcher;
		
		// Only a real change acts: turning the dispatcher back on terminates the RSVP manager,
		// turning it off initializes it, and setting the current value does nothing. The field is
		// written first, so getUseDispatcher reports the new value even if that call throws.
		if (usingDispatcher == false && useDispatcher == true){
			RsvpManagerFactory.getInstance().terminate();
		}else if (usingDispatcher == true && useDispatcher == false){
			RsvpManagerFactory.getInstance().initialize();
		}
	}
}
