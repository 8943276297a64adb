package com.ibm.bi.content.healthcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.content.apps.resources.filters.ContentMetrics;

import org.junit.jupiter.api.Test;

/** The content health rule: unhealthy when more than 80% of the requests of a window failed; each check opens a new window. */
class CSHealthCheckTest {

	private static ContentMetrics window(int requests, int failures) {
		ContentMetrics metrics = new ContentMetrics();
		for (int i = 0; i < requests; i++) {
			metrics.incRequest();
		}
		for (int i = 0; i < failures; i++) {
			metrics.incFailure();
		}
		return metrics;
	}

	@Test
	void moreThanEightyPercentFailuresIsUnhealthyAndTheNextWindowStartsAfresh() throws Exception {
		ContentMetrics metrics = window(10, 9);
		CSHealthCheck check = new CSHealthCheck(metrics);
		assertFalse(check.execute().isHealthy());
		assertEquals(0, metrics.getTotalRequests());
		assertTrue(check.execute().isHealthy());

		assertTrue(new CSHealthCheck(window(10, 8)).execute().isHealthy());
	}
}
