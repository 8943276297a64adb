/*
 * Manages the schedules, subscriptions and executions attached to a report. The schedule and
 * subscription calls open a RESTClient for the current request in try-with-resources, so each
 * client is closed when the call ends. An IOException from opening, using or closing that client
 * becomes a ScheduleException carrying a message key and the report id. The schedule PUT acts as
 * an upsert: an empty schedule is deleted, a missing one is created and an existing one is
 * updated. Executions open no client and are created directly from the servlet request, as on the
 * dataset endpoint.
 */
package com.ibm.bi.platform.scheduling.resources;

import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.Execution;
import com.ibm.bi.platform.scheduling.models.Schedule;
import com.ibm.bi.platform.scheduling.models.Subscription;
import com.ibm.bi.platform.scheduling.models.response.ExecutionsResponse;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "reports", description = "Operations to target report for schedules and subscriptions")
@Path("/reports")
public class ReportResource extends BaseResource {

	private static final Logger logger = LoggerFactory.getLogger(ReportResource.class);

	/**
	 * One factory instance is kept per resource object, but a new client is still requested on
	 * every call.
	 */
	private final RESTClientFactory clientFactory = RESTClientFactory.getInstance();

	@POST
	@Path("/{reportId:[-a-zA-Z0-9_]{5,}}/subscriptions")
	@Consumes({ "application/vnd.ibm.bi.platform.subscription+json" })
	@Produces({ "application/vnd.ibm.bi.platform.subscription+json" })
	@ApiOperation(value = "Create a subscription on a report", response = Subscription.class)
	public Response subscribe(@ApiParam("Report identifier") @PathParam("reportId") final String reportId,
							  @ApiParam("Schedule") final Subscription subscription) throws ScheduleException {
		// The name is logged from the incoming body before create has run.
		logger.trace("create subscription {} for {}", subscription.getName(), reportId);

		try (final RESTClient client = clientFactory.getClient(request)) {
			subscription.create(client, reportId);
		}
		catch (IOException e) {
			throw new ScheduleException(SchedulingMessageKeys.subscription_create_failed, e, reportId);
		}

		logger.trace("return create");
		// The same subscription object is sent back as the body, and its getId after create
		// supplies the Location path "/subscriptions/{id}".
		return getPOSTResponse(subscription, String.format("/subscriptions/%s", subscription.getId()));
	}

	@PUT
	@Path("/{reportId:[-a-zA-Z0-9_]{5,}}/schedule")
	@Consumes({ "application/vnd.ibm.bi.platform.schedule+json" })
	@ApiOperation(value = "Create or modify the schedule on a report", response = Schedule.class)
	public Response schedule(@ApiParam("Report identifier") @PathParam("reportId") final String reportId,
							 @ApiParam("Schedule") final Schedule schedule) throws ScheduleException {
		logger.trace("set schedule for {}", reportId);

		Response response;
		try (final RESTClient client = clientFactory.getClient(request)) {
			// The existing schedule id, or null when the report has none, decides which branch
			// runs below.
			String scheduleId = schedule.findScheduleId(client, reportId);

			// Emptiness is tested first, so a cleared schedule is deleted instead of being created
			// or updated. This branch answers 200 with the posted body.
			if (schedule.checkEmpty()) {
				schedule.delete(client, reportId, scheduleId);
				response = Response.ok().entity(schedule).build();
			}
			else if (scheduleId == null) {
				// With no schedule yet, it is created and the reply is 201 with Location
				// "/schedules/{id}", the path ScheduleResource serves.
				schedule.create(client, reportId);
				response = getPOSTResponse(schedule, String.format("/schedules/%s", schedule.getId()));
			}
			else {
				// An existing schedule is updated under its found id, and the reply is 200 with
				// the body.
				schedule.update(client, reportId, scheduleId);
				response = Response.ok().entity(schedule).build();
			}
		}
		catch (IOException e) {
			// This one message key covers every branch, including delete and update failures.
			throw new ScheduleException(SchedulingMessageKeys.schedule_create_failed, e, reportId);
		}
		logger.trace("return create");
		return response;
	}

	@GET
	@Path("/{reportId:[-a-zA-Z0-9_]{5,}}/schedule")
	@Produces({ "application/vnd.ibm.bi.platform.schedule+json" })
	@ApiOperation(value = "Get a schedule on a report", response = Schedule.class)
	public Schedule getSchedule(@ApiParam("Report identifier") @PathParam("reportId") final String reportId)
			throws ScheduleException {
		logger.trace("getSchedule for {}", reportId);

		Schedule schedule = new Schedule();
		try (final RESTClient client = clientFactory.getClient(request)) {
			// Recipient names are resolved only after initialization from the report, and both
			// calls sit in one try block, so an IOException from either maps to
			// schedule_retrieve_failed.
			schedule.initializeFromReportId(client, reportId);
			schedule.resolveRecipientNames(request);
		}
		catch (IOException e) {
			throw new ScheduleException(SchedulingMessageKeys.schedule_retrieve_failed, e, reportId);
		}

		logger.trace("return getSchedule");
		return schedule;
	}

	@POST
	@Path("/{reportId:[-a-zA-Z0-9_]{5,}}/executions")
	@Consumes({ "application/vnd.ibm.bi.platform.execution+json" })
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Create a report execution to run once now or later", response = Execution.class)
	public Response execute(@ApiParam("Report identifier") @PathParam("reportId") final String reportId,
							 @ApiParam("Execution") final Execution execution) throws ScheduleException {
		logger.trace("execute {}", reportId);

		// No RESTClient is opened here. The execution is created from the servlet request and the
		// report id, and its event id forms the Location "/executions/{id}".
		ExecutionsResponse response = new ExecutionsResponse(execution.create(getHttpRequest(), reportId));

		logger.trace("return execute");
		return getPOSTResponse(response, String.format("/executions/%s", response.getEventId()));
	}
}
