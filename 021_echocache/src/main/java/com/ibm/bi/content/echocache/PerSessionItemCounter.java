/*
 * Enforces a maximum number of stored items per passport, with counters kept in a loading cache
 * that creates a zero counter on first use. increment is called before storing; decrement is
 * called on removal or failed storage.
 */
package com.ibm.bi.content.echocache;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerSessionItemCounter {
	private static final Logger LOG = LoggerFactory.getLogger(PerSessionItemCounter.class);
	private final int maxSessionCount;
	private final LoadingCache<String, AtomicInteger> perSessionCounterCache;

	public PerSessionItemCounter(int maxSessionCount,
			LoadingCache<String, AtomicInteger> perSessionCounterCache) {
		this.maxSessionCount = maxSessionCount;
		this.perSessionCounterCache = perSessionCounterCache;
	}

	public void increment(String sessionID) {
		try {
			AtomicInteger counter = perSessionCounterCache.get(sessionID);
			int current = counter.incrementAndGet();
			// Incrementing first and undoing on overflow keeps the check atomic per counter; with
			// a limit of 3, a fourth item sees 4, drops back to 3 and is refused.
			if (current > maxSessionCount) {
				counter.decrementAndGet();
				throw new TooManyException();
			}
		} catch (ExecutionException e) {
			LOG.error("exception created cache element", e.getCause());
		}
	}

	public void decrement(String sessionID) {
		AtomicInteger counter = perSessionCounterCache.getIfPresent(sessionID);
		if (counter != null) {
			counter.decrementAndGet();
		}
	}

	public static class TooManyException extends RuntimeException {

		public TooManyException() {
			super("per-session count exceeded");
		}

	}
}
