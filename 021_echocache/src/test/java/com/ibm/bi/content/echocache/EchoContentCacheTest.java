/*
 * Exercises EchoContentCache through its resource implementation with a hand-driven clock and
 * numbered ids, so each put can be followed exactly. The configuration allows items up to 4 bytes,
 * 2 items per session, a 30 s expiry and a 60 s clean-up interval. The tests run
 * periodicCleanupRunnable themselves. put returns the status of one update, whether the cache
 * answered normally or threw WebApplicationException.
 */
package com.ibm.bi.content.echocache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Ticker;
import com.ibm.bi.content.echocache.config.EchoServiceConfiguration;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.Test;

/** The echo cache's limits: item size (413), items per session (429), and the expiry that, at the periodic clean-up, gives a session its slots back; and its clean-ups stopping at shutdown. */
class EchoContentCacheTest {

	/**
	 * These are the nanoseconds the Ticker reads; advancing this value is the only way time
	 * passes.
	 */
	private final AtomicLong now = new AtomicLong();
	/**
	 * This counter backs the id supplier, so the first stored item is id1, the second id2, and so
	 * on.
	 */
	private final AtomicInteger ids = new AtomicInteger();
	private final EchoContentCache generation;
	private final EchoCacheResourceImpl cache;

	EchoContentCacheTest() {
		EchoServiceConfiguration config = new EchoServiceConfiguration();
		config.itemSizeLimit = 4;
		config.overallSizeLimitMB = 1;
		config.echoCacheExpirySec = 30;
		config.maxItemsPerSession = 2;
		config.maxCachedSessionCounters = 10;
		config.cleanupIntervalSec = 60;
		// The first argument is null; the ticker and id supplier given here decide time and ids.
		generation = new EchoContentCache(null, () -> "id" + ids.incrementAndGet(), ticker(), config);
		cache = generation.getResourceImpl();
	}

	private Ticker ticker() {
		return new Ticker() {
			@Override
			public long read() {
				return now.get();
			}
		};
	}

	private int put(String passport, String body) {
		try {
			// The passport names the session the item counts against.
			return cache.updater().withPassport(passport).withBaseUrl("/v1").withTTL(1)
					.withContent(MediaType.TEXT_PLAIN_TYPE, new ByteArrayInputStream(body.getBytes())).updateCache().getStatus();
		} catch (WebApplicationException e) {
			return e.getResponse().getStatus();
		}
	}

	@Test
	void itemsOverTheSizeLimitAreRefused() {
		// An item of exactly 4 bytes is accepted, and one byte more gives 413. The 4-byte item
		// stays readable as id1.
		assertEquals(201, put("p1", "1234"));
		assertEquals(413, put("p1", "12345"));
		assertEquals(200, cache.getCachedContent("id1", "p1").getStatus());
	}

	@Test
	void aSessionOverItsQuotaIsRefusedUntilItsItemsExpire() {
		assertEquals(201, put("p1", "a"));
		assertEquals(201, put("p1", "b"));
		// p1's third item exceeds the limit of 2 and gets 429. The quota is per passport, so p2
		// still gets 201.
		assertEquals(429, put("p1", "c"));
		assertEquals(201, put("p2", "d"));

		// 31 s is past the 30 s expiry.
		now.addAndGet(TimeUnit.SECONDS.toNanos(31));
		// the periodic clean-up gives the slots of expired items back
		generation.periodicCleanupRunnable.run();
		assertEquals(404, cache.getCachedContent("id1", "p1").getStatus());
		assertEquals(201, put("p1", "e"));
	}

	@Test
	void aSessionThatKeepsAddingKeepsItsCountPastTwiceTheExpiry() {
		// a is added at 0 s and b at 25 s. The clean-up at 40 s expires a, then c is added. The
		// clean-up at 56 s expires b, then d is added. At 61 s, c (21 s old) and d (5 s old) still
		// fill both slots, so e gets 429.
		assertEquals(201, put("p1", "a"));
		now.addAndGet(TimeUnit.SECONDS.toNanos(25));
		assertEquals(201, put("p1", "b"));
		now.addAndGet(TimeUnit.SECONDS.toNanos(15));
		generation.periodicCleanupRunnable.run();
		assertEquals(201, put("p1", "c"));
		now.addAndGet(TimeUnit.SECONDS.toNanos(16));
		generation.periodicCleanupRunnable.run();
		assertEquals(201, put("p1", "d"));
		// 61 s after the first item: c and d are still stored
		now.addAndGet(TimeUnit.SECONDS.toNanos(5));
		generation.periodicCleanupRunnable.run();
		assertEquals(429, put("p1", "e"));
	}

	@Test
	void aContextDestroyedBeforeItsConfigurationIsReadyStopsTheCleanups() {
		// Remove-on-cancel makes a cancelled task leave the queue, so the queue size shows whether
		// the clean-up is still scheduled.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
		executor.setRemoveOnCancelPolicy(true);
		try {
			// waitForReady returns at once, so contextInitialized proceeds while the configuration
			// is not ready.
			EchoComponentManager manager = new EchoComponentManager(ticker(), () -> "id") {
				@Override
				protected void waitForReady() {
					// the configuration is not ready yet
				}
			};
			manager.setExcutorService(executor);
			// Every call on this context returns null.
			ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { ServletContext.class }, (p, m, a) -> null);
			manager.contextInitialized(new ServletContextEvent(context));
			// Start schedules exactly one task.
			assertEquals(1, executor.getQueue().size());
			manager.contextDestroyed(new ServletContextEvent(context));
			// The empty queue shows contextDestroyed cancelled that task.
			assertTrue(executor.getQueue().isEmpty());
		} finally {
			// shutdownNow in finally stops the executor's thread even when an assertion fails.
			executor.shutdownNow();
		}
	}
}
