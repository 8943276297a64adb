/*
 * A health check that always passes, run asynchronously every 60 seconds after the previous run
 * ends and reported healthy until its first run.
 */
package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;

/**
 * Default health check that says all is well.
 * 
 */
@Async(period = 60, scheduleType = Async.ScheduleType.FIXED_DELAY, initialState = Async.InitialState.HEALTHY)
public class DefaultHealthCheck extends HealthCheck {
	@Override
	protected Result check() throws Exception {
		return Result.healthy("I feel good!");
	}
}
