/*
 * Judges content-service health from shared request counters. The Async annotation reports healthy
 * for the first 180 seconds, then runs check 30 seconds after each previous run ends. Each check
 * compares failures with total requests, builds a result carrying the average request time, and
 * then clears the counters, so each run covers only the requests since the one before.
 */
package com.ibm.bi.content.healthcheck;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;
import com.ibm.bi.content.apps.resources.filters.ContentMetrics;

@Async(
	period = 30,
	scheduleType = Async.ScheduleType.FIXED_DELAY,
	initialState = Async.InitialState.HEALTHY,
	initialDelay = 180)

public class CSHealthCheck extends HealthCheck
{
	private ContentMetrics metrics;

	CSHealthCheck(ContentMetrics metrics)
	{
		this.metrics = metrics;
	}

	@Override
	protected Result check() throws Exception
	{
		Result response;
		if (isContentServiceHealthy())
		{
			response = healthyResponse().build();
		}
		else
		{
			response = unHealthyResponse().build();
		}
		// Both result builders have already read the counters, so the reported totals describe the
		// window that is ending before it is cleared.
		metrics.resetCounters();
		return response;
	}

	/**
	 * Method checks the collected request metrics.
	 * Based on total number of failed requests amongst the whole in
	 * the time frame it returns whether the service is healthy.
	 */
	protected boolean isContentServiceHealthy()
	{
		// With no requests in the window there is nothing to judge, and the service counts as
		// healthy.
		if (metrics.getTotalRequests() > 0)
		{
			// The cast truncates: 7 requests give 5.6, so the threshold is 5, and 6 or more
			// failures mark the service unhealthy.
			long threshold = (long) (metrics.getTotalRequests() * 0.8);
			if (metrics.getFailedRequests() > threshold)
			{
				return false;
			}
		}
		return true;
	}

	private ResultBuilder healthyResponse()
	{
		return Result.builder()
						.healthy()
						.withMessage("Content-Service is running ok!")
						.withDetail("Average Request Time", avgRequestTime());
	}

	private ResultBuilder unHealthyResponse()
	{
		return Result.builder().unhealthy()
						.withMessage("More than 80% of the Content-Service requests" +
								" were failed in the last 30 seconds.")
						.withDetail("Average Request Time", avgRequestTime());
	}

	private String avgRequestTime()
	{
		return String.format("%.2fseconds, in the last 30 seconds for %d requests", metrics.getMeanRequestTimeinSeconds(), metrics.getTotalRequests());
	}
}
