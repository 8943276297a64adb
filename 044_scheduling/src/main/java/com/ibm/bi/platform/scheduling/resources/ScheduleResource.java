/*
 * Serves a single schedule by its own id. A RESTClient is opened for the current request and
 * closed by try-with-resources. The schedule is loaded through that client, recipient names are
 * resolved from the request, and the filled Schedule is returned under the schedule media type.
 */
package com.ibm.bi.platform.scheduling.resources;

import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.Schedule;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "schedules", description = "Operations to schedules")
@Path("/schedules")
public class ScheduleResource extends BaseResource {

	private static final Logger logger = LoggerFactory.getLogger(ScheduleResource.class);

	private final RESTClientFactory clientFactory = RESTClientFactory.getInstance();

	@GET
	@Path("/{scheduleId:[-a-zA-Z0-9_]{5,}}")
	@Produces({ "application/vnd.ibm.bi.platform.schedule+json" })
	@ApiOperation(value = "Retrieve a schedule", response = Schedule.class)
	public Schedule getSchedule(@ApiParam("schedule object identifier") @PathParam("scheduleId") final String id)
			throws ScheduleException {
		logger.trace("getSchedule {}", id);

		// initialize fills in a blank Schedule. An IOException from loading, from name resolution
		// or from closing the client becomes schedule_init_failed with the id.
		Schedule schedule = new Schedule();
		try (final RESTClient client = clientFactory.getClient(request)) {
			schedule.initialize(client, id);
			schedule.resolveRecipientNames(request);
		}
		catch (IOException e) {
			throw new ScheduleException(SchedulingMessageKeys.schedule_init_failed, e, id);
		}

		logger.trace("return getSchedule");
		return schedule;
	}
}
