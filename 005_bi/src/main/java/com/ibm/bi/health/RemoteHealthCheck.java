/*
 * Reports a remote service's health by calling its URL as a trusted request under the service id
 * "health-check" and turning the JSON reply into a Result. It runs asynchronously every 30 seconds
 * after the previous run ends. The first run comes after a 120-second delay, and the check is
 * reported healthy until then.
 */
package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A remote health checker class to be used by various servlets to check their underlying service health.
 * 
 */
@Async(period = 30, scheduleType = Async.ScheduleType.FIXED_DELAY, initialState = Async.InitialState.HEALTHY, initialDelay = 120)
public class RemoteHealthCheck extends HealthCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteHealthCheck.class);
	protected final String serviceName;
	protected final String url;

	private static final String HEALTHY = "healthy";
	private static final String MESSAGE = "message";

	public RemoteHealthCheck(String serviceName, String url) {
		this.serviceName = serviceName;
		this.url = url;
	}

	@Override
	protected Result check() throws Exception {
		return getRemoteResult();
	}

	Result getRemoteResult() throws IOException {
		try (RESTClient client = getClient()) {
			client.makeTrusted("health-check");
			JsonObject response = client.getResource(url, "application/json");
			// The reply is either a status object with a "healthy" key or a map keyed by service
			// names, e.g. {"svc":{"healthy":true}} with serviceName "svc" selects the inner
			// object.
			JsonObject result = response.containsKey(HEALTHY) ? response : response.getObject(serviceName);
			ResultBuilder builder = getResultBuilder();
			if (result != null) {
				// A missing or false "healthy" value counts as unhealthy.
				if (result.containsKey(HEALTHY) && result.getBoolean(HEALTHY)) {
					builder.healthy();
				} else {
					builder.unhealthy();
				}
				if (result.containsKey(MESSAGE))
					builder.withMessage(result.getString(MESSAGE));
				// Every key except "healthy" and "message" is copied into the result's details.
				result.keySet().forEach(k -> {
					if (!StringUtils.equals(HEALTHY, k) && !StringUtils.equals(MESSAGE, k))
						builder.withDetail(k, result.get(k));
				});
			} else {
				// The reply matched neither form, so the raw response is attached for diagnosis.
				builder.unhealthy().withMessage("Invalid JSON response from " + url).withDetail("response", response);
			}
			return builder.build();

		} catch (IOException e) {
			// Only IOException is turned into an unhealthy result here; other exceptions propagate
			// out of check().
			LOGGER.error("Cannot contact {}", url);
			return getResultBuilder().unhealthy().withMessage("Cannot contact " + url)
					.withDetail("error", e.getMessage()).build();
		}
	}

	ResultBuilder getResultBuilder() {
		return Result.builder();
	}

	RESTClient getClient() {
		return RESTClientFactory.getInstance().getClient(new RESTClientConfig());
	}
}
