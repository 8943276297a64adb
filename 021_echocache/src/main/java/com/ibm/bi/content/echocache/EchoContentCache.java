/*
 * Builds and runs one generation of the echo store from a fixed configuration: a weight-bounded
 * content cache with write expiry, a size- and access-bounded cache of per-session counters, and
 * the resource implementation wired to both. Removing content decrements the owning passport's
 * counter, keeping the session quota in step with what is stored. start schedules periodic cleanUp
 * calls; stop cancels them and empties both caches.
 */
package com.ibm.bi.content.echocache;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.cache.Weigher;
import com.ibm.bi.content.echocache.config.EchoServiceConfiguration;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class EchoContentCache {
	
	private final ScheduledExecutorService scheduledExecSvc;
	private final Supplier<String> idSupplier;
	private final Ticker ticker;
	private final EchoServiceConfiguration config;

	private Cache<CacheKey, Content> contentCache;
	private LoadingCache<String, AtomicInteger> perSessionCounterCache;
	private EchoCacheResourceImpl resourceImpl;
	private ScheduledFuture<?> futureScheduledCleanups;

	EchoContentCache(ScheduledExecutorService scheduledExecSvc, Supplier<String> idSupplier,
			Ticker ticker, EchoServiceConfiguration config) {
		this.scheduledExecSvc = scheduledExecSvc;
		this.idSupplier = idSupplier;
		this.ticker = ticker;
		this.config = config;

		construct();
	}

	/**
	 * Counters expire after going unused for twice the content expiry, so a session's counter normally outlives its
	 * items. If a counter is evicted first, later decrements find nothing and the session restarts
	 * at zero.
	 */
	void construct() {
		// LRU cache caps per-session counters (to limit growth)
		perSessionCounterCache = CacheBuilder.newBuilder().maximumSize(config.maxCachedSessionCounters)
				.ticker(ticker)
				.expireAfterAccess(config.echoCacheExpirySec * 2, TimeUnit.SECONDS).build(
						new CacheLoader<String, AtomicInteger>() {
							@Override
							public AtomicInteger load(String sessionID) throws Exception {
								return new AtomicInteger(0);
							}
						});

		PerSessionItemCounter perSessionCounters = new PerSessionItemCounter(
				config.maxItemsPerSession, perSessionCounterCache);

		contentCache = CacheBuilder.newBuilder()
				.maximumWeight(1048576L * config.overallSizeLimitMB).weigher(makeWeigher())
				.expireAfterWrite(config.echoCacheExpirySec, TimeUnit.SECONDS).ticker(ticker)
				.removalListener(makeContentRemovalListener(perSessionCounters)).build();

		resourceImpl = new EchoCacheResourceImpl(contentCache, new CacheKeyFactory(idSupplier),
				config.itemSizeLimit, perSessionCounters);
	}

	EchoCacheResourceImpl getResourceImpl() {
		return resourceImpl;
	}

	RemovalListener<CacheKey, Content> makeContentRemovalListener(
			PerSessionItemCounter perSessionCounters) {
		return new RemovalListener<CacheKey, Content>() {

			@Override
			public void onRemoval(RemovalNotification<CacheKey, Content> notification) {
				// Runs for every removal cause, including replacement by a put to the same key,
				// expiry, weight eviction and invalidateAll, so the slot taken in doUpdate is
				// given back.
				perSessionCounters.decrement(notification.getKey().getPassportId());
			}
		};
	}

	Weigher<CacheKey, Content> makeWeigher() {
		return new Weigher<CacheKey, Content>() {
			@Override
			public int weigh(CacheKey key, Content value) {
				// Guava weighs an entry when it is stored, so the weight is the body length at
				// insertion.
				return value.getContent().length;
			}
		};
	}

	Runnable periodicCleanupRunnable = new Runnable() {
		@Override
		public void run() {
			// Guava expires entries lazily during cache operations; cleanUp here removes expired
			// items and fires their removal notifications even without traffic.
			contentCache.cleanUp();
			perSessionCounterCache.cleanUp();
		}
	};

	private void scheduleCleanups() {
		// Without an executor no cleanup is scheduled, and expiry happens only as the caches are
		// used.
		if (scheduledExecSvc != null) {
			futureScheduledCleanups = scheduledExecSvc.scheduleAtFixedRate(
					periodicCleanupRunnable, config.cleanupIntervalSec, config.cleanupIntervalSec,
					TimeUnit.SECONDS);
		}
	}

	void start() {
		scheduleCleanups();
	}

	void stop() {
		if (futureScheduledCleanups != null) {
			futureScheduledCleanups.cancel(false);
			futureScheduledCleanups = null;
		}

		contentCache.invalidateAll();
		perSessionCounterCache.invalidateAll();
	}
}
