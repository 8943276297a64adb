package com.ibm.bi.userprofile.itemStore.infinispan;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicLongProperty;
import com.netflix.config.DynamicStringProperty;

import java.util.concurrent.TimeUnit;

import org.infinispan.configuration.cache.Configuration;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.cache.StorageType;
import org.infinispan.eviction.EvictionType;

/**
 * Utility class responsible for obtaining system configuration
 */
public class CacheConfig {

	/**
	 * Keys shared with TempServiceCacheManager, whose callbacks reset the caches when either value
	 * changes.
	 */
	public final static String TTL_MINUTES = "temp-service.ttlMinutes";
	public final static String MAX_MEMORY_MB = "temp-service.maxMemoryMB";

	private static DynamicStringProperty tempLocation = ConfigurationPropertyFactory.getInstance().getStringProperty("temp", "../temp");
	private static DynamicIntProperty configTtl = ConfigurationPropertyFactory.getInstance().getIntProperty(TTL_MINUTES, 60);
	private static DynamicLongProperty configMaxMemory = ConfigurationPropertyFactory.getInstance().getLongProperty(MAX_MEMORY_MB, 100l);

	/**
	 * get the infinispan configuration
	 * 
	 * @return the Configuration object - for this cache type and setting: a template that every cache name matches
	 */
	static public Configuration getCacheManagerConfiguration() {
		return buildIt(new ConfigurationBuilder().template(true));
	}

	/**
	 * Size is in bytes: the default 100 MB gives 100 * 1024 * 1024 = 104857600. Entries idle past
	 * the TTL (default 60 minutes) expire, and passivated entries go to one file store, by default
	 * ../temp/temp-service.
	 */
	static Configuration buildIt(ConfigurationBuilder builder) {
		// eviction based on amount of memory allocated
		return builder.memory().storageType(StorageType.BINARY).evictionType(EvictionType.MEMORY).size(1024 * 1024 * configMaxMemory.get()).expiration()
				.enableReaper().maxIdle(configTtl.get(), TimeUnit.MINUTES).persistence().passivation(true).addSingleFileStore()
				.location(getStoreLocation()).build();

	}

	/**
	 * The folder of the file store: a cache manager has it to itself.
	 */
	static String getStoreLocation() {
		return tempLocation.get() + "/temp-service";
	}

}
