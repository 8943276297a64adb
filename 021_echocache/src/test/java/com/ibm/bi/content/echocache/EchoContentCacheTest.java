package com.ibm.bi.content.echocache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.base.Ticker;
import com.ibm.bi.content.echocache.config.EchoServiceConfiguration;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.Test;

/** The echo cache's limits: item size (413), items per session (429), and the expiry that, at the periodic clean-up, gives a session its slots back. */
class EchoContentCacheTest {

	private final AtomicLong now = new AtomicLong();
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
		Ticker ticker = new Ticker() {
			@Override
			public long read() {
				return now.get();
			}
		};
		generation = new EchoContentCache(null, () -> "id" + ids.incrementAndGet(), ticker, config);
		cache = generation.getResourceImpl();
	}

	private int put(String passport, String body) {
		try {
			return cache.updater().withPassport(passport).withBaseUrl("/v1").withTTL(1)
					.withContent(MediaType.TEXT_PLAIN_TYPE, new ByteArrayInputStream(body.getBytes())).updateCache().getStatus();
		} catch (WebApplicationException e) {
			return e.getResponse().getStatus();
		}
	}

	@Test
	void itemsOverTheSizeLimitAreRefused() {
		assertEquals(201, put("p1", "1234"));
		assertEquals(413, put("p1", "12345"));
		assertEquals(200, cache.getCachedContent("id1", "p1").getStatus());
	}

	@Test
	void aSessionOverItsQuotaIsRefusedUntilItsItemsExpire() {
		assertEquals(201, put("p1", "a"));
		assertEquals(201, put("p1", "b"));
		assertEquals(429, put("p1", "c"));
		assertEquals(201, put("p2", "d"));

		now.addAndGet(TimeUnit.SECONDS.toNanos(31));
		// the periodic clean-up gives the slots of expired items back
		generation.periodicCleanupRunnable.run();
		assertEquals(404, cache.getCachedContent("id1", "p1").getStatus());
		assertEquals(201, put("p1", "e"));
	}
}
