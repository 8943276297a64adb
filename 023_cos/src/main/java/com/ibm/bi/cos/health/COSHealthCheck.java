/*
 * Reports the service as healthy on every run, scheduled asynchronously every 20 seconds with a
 * fixed delay after a 120-second initial delay, and keeps one process-wide request counter.
 */
package com.ibm.bi.cos.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;

import java.util.concurrent.atomic.AtomicLong;

@Async(period = 20, scheduleType = Async.ScheduleType.FIXED_DELAY, initialState = Async.InitialState.HEALTHY, initialDelay=120)
public class COSHealthCheck extends HealthCheck {

	/**
	 * Static, so every instance shares one count, and AtomicLong lets concurrent request threads
	 * increment it without locking.
	 */
	private static AtomicLong totalRequests = new AtomicLong(0);

	@Override
	@SuppressWarnings("java:S4275")
	protected Result check() throws Exception {
		return Result.builder()
				.healthy()
				.withMessage("cos-service is healthy")
				.build();
	}

	public static void incrementTotalRequests() {
		totalRequests.incrementAndGet();
	}

}
