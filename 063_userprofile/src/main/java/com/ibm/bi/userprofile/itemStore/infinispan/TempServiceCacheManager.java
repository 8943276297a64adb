/*
 * Hands out one Infinispan cache per item type, with each cache created on demand from the
 * wildcard template built in CacheConfig. init must run, as the container's post-construct step,
 * before getCache or resetCaches, since both use the manager it sets; the package-level
 * constructor instead supplies a manager and type limit directly. getCache rejects empty types,
 * refuses a new type once the configured maximum is reached, and attaches a debug-logging
 * listener. When the TTL or memory setting changes at runtime, every cache is stopped and removed,
 * and later getCache calls create it again.
 */
package com.ibm.bi.userprofile.itemStore.infinispan;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.userprofile.exceptions.InvalidItemTypeException;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicLongProperty;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.lang.StringUtils;
import org.infinispan.Cache;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class TempServiceCacheManager {

	private final Logger logger = LoggerFactory.getLogger(TempServiceCacheManager.class);

	private DynamicIntProperty configMaxTypes = ConfigurationPropertyFactory.getInstance().getIntProperty("temp-service.maxTypes", 10);
	private DynamicIntProperty configTtl = ConfigurationPropertyFactory.getInstance().getIntProperty(CacheConfig.TTL_MINUTES, 60);
	private DynamicLongProperty configMaxMemory = ConfigurationPropertyFactory.getInstance().getLongProperty(CacheConfig.MAX_MEMORY_MB,
			100l);

	/**
	 * One cache manager per file store location: the JAX-RS application and the listener are two instances of
	 * the same class and share it.
	 */
	private static final Map<String, EmbeddedCacheManager> MANAGERS = new ConcurrentHashMap<>();

	private EmbeddedCacheManager cacheManager;

	public TempServiceCacheManager() {
	}

	TempServiceCacheManager(EmbeddedCacheManager cacheManager, DynamicIntProperty maxTypes) {
		this.cacheManager = cacheManager;
		configMaxTypes = maxTypes;
	}

	@PostConstruct
	public void init() {
		// The lambda runs only the first time a store location is seen; later instances get the
		// same manager back.
		cacheManager = MANAGERS.computeIfAbsent(CacheConfig.getStoreLocation(), location -> {
			// the cache of each type is made from this configuration
			DefaultCacheManager manager = new DefaultCacheManager();
			manager.defineConfiguration("*", CacheConfig.getCacheManagerConfiguration());
			return manager;
		});

		// if config changes, clear out the caches...
		configTtl.addCallback(new Runnable() {
			@Override
			public void run() {
				resetCaches();
			}
		});
		configMaxMemory.addCallback(new Runnable() {
			@Override
			public void run() {
				resetCaches();
			}
		});

	}

	void resetCaches() {
		// Locking on the shared manager keeps the two callbacks, or two instances sharing the
		// manager, from removing the same caches at the same time.
		synchronized (cacheManager) {
			cacheManager.getCacheNames().forEach(name -> {
				logger.debug("resetting temp-service cache ({})", name);
				// Each named cache is stopped and then removed, so the next getCache with that
				// name creates a new one.
				cacheManager.getCache(name).stop();
				cacheManager.administration().removeCache(name);
			});
		}
	}

	public Cache<String, byte[]> getCache(String type) throws InvalidItemTypeException {

		// Null and "" both fail here, but a blank string such as " " passes as a type.
		if (StringUtils.isEmpty(type)) {
			throw new InvalidItemTypeException("type cannot be null");
		}
		// With the default limit of 10 and ten names present, a type already among them still
		// succeeds, while an eleventh type throws.
		Set<String> names = cacheManager.getCacheNames();
		// if this is a new type and we are at the limit, error out
		if (!names.contains(type) && names.size() >= configMaxTypes.get()) {
			logger.error("too many types ({}). Increase temp-service.maxTypes configuration setting.", names.size());
			throw new InvalidItemTypeException("too many types");
		}

		Cache<String, byte[]> cache = cacheManager.getCache(type);
		// add listener for debug logging
		if (cache.getListeners().isEmpty()) {
			cache.addListener(new CacheListener(type));
		}
		return cache;
	}

}
