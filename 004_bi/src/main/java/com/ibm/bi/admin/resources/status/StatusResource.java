/*
 * Exposes activity and schedule administration as JSON REST endpoints, each handler a thin adapter
 * that builds a fresh StatusResourceImpl from the injected servlet request and returns its
 * Response unchanged. Single activities are addressed by an id in the URL path and acted on with
 * GET. Batches and queries arrive as a JsonObject body via POST, and updates via PUT. No state is
 * kept between calls beyond the per-request injected fields, so the handlers can be called in any
 * order. The Swagger annotations only document the payloads and do not affect routing or
 * validation.
 */
package com.ibm.bi.admin.resources.status;

import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * Mapped at the root path, so every handler path below is relative to wherever the JAX-RS
 * application is mounted; the Api annotation only groups the operations in the generated Swagger
 * listing.
 */
@Api(value = "/Activities & schedules", description = "Admin status service")
@Path("/")
public class StatusResource extends BaseResource
{
	/**
	 * The JAX-RS runtime injects this field after the constructor has run, so it is usable in the
	 * handler methods but not inside the constructor; every handler passes this field, not the
	 * constructor argument, to StatusResourceImpl.
	 */
	@Context
	protected HttpServletRequest request;
	
	/**
	 * use constructor injection
	 * 
	 * @param httpRequest
	 * @param serviceRequest
	 * @throws Exception
	 */
	public StatusResource(@Context HttpServletRequest httpRequest,@Context Request serviceRequest) throws Exception{
		// The servlet request and the JAX-RS Request are both handed to BaseResource at
		// construction time; any checked exception it raises aborts creation of the resource for
		// this call.
		super(httpRequest,serviceRequest);

	}	
 
	/**
	 * POST on /activities runs the query, while PUT on the same path (updateActivities) performs
	 * updates, so the HTTP method alone selects the handler.
	 */
	@POST
	@Path("/activities")
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(value = "Query for upcoming, current-background, interactive, past activity",
	notes = "For different type of activities, Api caller needs to specify the **type** in the request payload **upcoming**, **past**, **past_cm**, **current**, **interactive** is currently supported types.<br>Here is an example of request payload : \n" + 
			"{\n" + 
			"\"type\":\"upcoming\",\n" + 
			"\"pageSize\":100,\n" + 
			"\"sort\" : \n" + 
			"&nbsp;&nbsp;{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"order\":\"descending\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"sortItem\":\"startTime\"\n" + 
			"},\n" + 
			"\"filters\":\n" + 
			"&nbsp;&nbsp;{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"startTime\":\"2015-10-15T08:21:22Z\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"endTime\":\"2015-10-15T15:59:59Z\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"status\":\"all\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"objectClass\":\"report\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"priority\":\"3\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"owner\":\"owner_storeid\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"user\":\"user_storeid\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"dispatcherID\":\"dispatcherID\",\n" + 
			"},\n" + 
			"\"scope\":{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"searchPath\":\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;[\"searchPath1\",\"searchPath2\"]\n" + 
			"&nbsp;&nbsp;}\n" + 
			"}\n", produces = "application/json")
	@ApiResponses( { @ApiResponse(code = 200, message = "Success"),  @ApiResponse(code = 400, message = "Server internal error") })
	public Response queryActivities(@ApiParam(name = "query", value = "The JSON document describing the activtiy for querying", required = true) JsonObject content)
	{
		
		// A new implementation object is built for each call, so nothing is shared between
		// concurrent requests through this resource.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// The body's type field is documented as choosing among upcoming, past, past_cm, current
		// and interactive activities; filters, sort, pageSize and scope are passed through inside
		// the same JsonObject untouched.
		return sri.queryActivitiesImpl(content);
		
	}	

	
	/**
	 * Cancelling a single activity uses GET with the event id in the path, unlike the batch form,
	 * which takes a POST body.
	 */
	@GET
	@Path("/activities/{id}/cancel")
	@Produces("application/json")
	@ApiOperation(value = "Cancel activity", notes = "Cancel activity", produces = "application/json")
	public Response cancelActivity(@PathParam("id") @ApiParam(name = "eventId", value = "The eventId of that activity need to be cancelled", required = true) String eventId)
	{
		
		// The id segment arrives here as eventId exactly as taken from the URL path, with no
		// checks for empty or malformed values in this class.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// The id is not parsed or validated here; any not-found or bad-id outcome is whatever
		// Response the implementation builds.
		return sri.cancelActivityImpl(eventId);

	}	
	
	/**
	 * Cancel activities
	 * @param content Activities list to be cancelled
	 * @return
	 */
	@POST
	@Path("/activities/cancel")
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(value = "Cancel activities",
	notes = "Cancel multiple activities.\n"+
			"Example of request payload\n" + 
			"{\n"+
			"\"type\":\"current\"\n"+
			"\"activities\": [\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;{\"eventID\":\"event_1_id\"},\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;{\"eventID\":\"event_2_id\"},\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;{\"eventID\":\"event_3_id\"},\n" + 
			"&nbsp;&nbsp;]\n" + 
			"}\n", produces = "application/json")
	public Response cancelActivities(@ApiParam(name = "activities", value = "The activities list for cancelling", required = true) JsonObject content)
	{
		
		// The batch form takes the whole document, a type plus an activities array of objects
		// carrying eventID, and passes it as one JsonObject.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// Per-item handling, such as an empty activities array or a repeated eventID, is left to
		// the implementation; this layer never inspects the body.
		return sri.cancelActivitiesImpl(content);

	}	
	
	/**
	 * The URL uses suspend while the handler and the implementation method use hold; both names
	 * refer to the same operation.
	 */
	@GET
	@Path("/activities/{id}/suspend")
	@Produces("application/json")
	@ApiOperation(value = "Hold activity", notes = "Hold(suspend) activity", produces = "application/json")
	public Response holdActivity(@PathParam("id") @ApiParam(name = "eventId", value = "The eventId of that activity need to be hold", required = true) String eventId)
	{
		
		// Built from the injected field, like every other handler, so behaviour stays consistent
		// if BaseResource uses the constructor arguments differently.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// The path id is forwarded as an event id to the hold implementation and its Response is
		// returned as is.
		return sri.holdActivityImpl(eventId);

	}	
	/**
	 * Hold(suspend) activities
	 * @param content Activities list to be held(suspended)
	 * @return
	 */
	@POST
	@Path("/activities/suspend")
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(value = "Suspend activities",
	notes = "Suspend multiple activities.\n"+
			"Example of request payload\n" + 
			"{\n"+
			"\"type\":\"current\"\n"+
			"\"activities\": [\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;{\"eventID\":\"event_1_id\"},\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;{\"eventID\":\"event_2_id\"},\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;{\"eventID\":\"event_3_id\"},\n" + 
			"&nbsp;&nbsp;]\n" + 
			"}\n", produces = "application/json")
	public Response holdActivities(@ApiParam(name = "activities", value = "The activities list for holding", required = true) JsonObject content)
	{
		
		// Same payload shape as the batch cancel: a type plus an activities array of eventID
		// objects.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// The result of the batch hold is returned directly, without wrapping or changing the
		// status code.
		return sri.holdActivitiesImpl(content);

	}	
	
	/**
	 * Release is the counterpart of suspend: a GET on /activities/{id}/release resumes one held
	 * activity by its event id.
	 */
	@GET
	@Path("/activities/{id}/release")
	@Produces("application/json")
	@ApiOperation(value = "Release activity", notes = "Release(resume) activity", produces = "application/json")
	public Response releaseActivity(@PathParam("id") @ApiParam(name = "eventId", value = "The eventId of that activity need to be released", required = true) String eventId)
	{
		
		// A fresh implementation per request, matching the other single-activity handlers.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// Whatever the implementation reports for an id that is not held is returned as is.
		return sri.releaseActivityImpl(eventId);

	}	
	/**
	 * Release(resume) activities
	 * @param content Activities list to be released(resumed)
	 * @return
	 */
	@POST
	@Path("/activities/release")
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(value = "Release activities",
	notes = "Release multiple activities.\n"+
			"Example of request payload\n" + 
			"{\n"+
			"\"type\":\"current\"\n"+
			"\"activities\": [\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;{\"eventID\":\"event_1_id\"},\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;{\"eventID\":\"event_2_id\"},\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;{\"eventID\":\"event_3_id\"},\n" + 
			"&nbsp;&nbsp;]\n" + 
			"}\n", produces = "application/json")
	public Response releaseActivities(@ApiParam(name = "activities", value = "The activities list for releasing", required = true) JsonObject content)
	{
		
		// The batch release body follows the same type plus activities array layout as the batch
		// cancel and hold.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// Delegates the whole document; no checks are made here on the type value or on the
		// activities list.
		return sri.releaseActivitiesImpl(content);

	}	
	
	/**
	 * Update activities
	 * @param content Activities list to be updated
	 * @return
	 */
	@PUT
	@Path("/activities")
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(value = "Update activities",
	notes = "Update multiple activities, especially for priority.\n"+
			"Example of request payload\n" + 
			"{\n"+
			"\"type\":\"current\"\n"+
			"\"activities\": [\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"eventID\":\"event_1_id\"\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"priority\": 1\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;},\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"eventID\":\"event_2_id\"\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"priority\": 2\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;},\n" + 
			"&nbsp;&nbsp;]\n" + 
			"}\n", produces = "application/json")
	public Response updateActivities(@ApiParam(name = "activities", value = "The activities list for updating", required = true) JsonObject content)  throws Exception
	{
		
		// Each entry in the activities array pairs an eventID with a new priority value, for
		// example eventID event_1_id with priority 1.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// This handler and changeScheduleCredential are the only ones that declare throws
		// Exception, so a checked exception from here reaches the JAX-RS runtime's exception
		// handling rather than being turned into a Response in this class.
		return sri.updateActivitiesImpl(content);

	}	
	
	/**
	 * Takes the same documented query payload as POST /activities but returns a summary through a
	 * separate implementation method.
	 */
	@POST
	@Path("/activity_summary")
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(value = "Query for upcoming, current-background, interactive, past activity",
	notes = "For different type of activities, Api caller needs to specify the **type** in the request payload **upcoming**, **past**, **past_cm**, **current**, **interactive** is currently supported types.<br>Here is an example of request payload : \n" + 
			"{\n" + 
			"\"type\":\"upcoming\",\n" + 
			"\"pageSize\":100,\n" + 
			"\"sort\" : \n" + 
			"&nbsp;&nbsp;{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"order\":\"descending\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"sortItem\":\"startTime\"\n" + 
			"},\n" + 
			"\"filters\":\n" + 
			"&nbsp;&nbsp;{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"startTime\":\"2015-10-15T08:21:22Z\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"endTime\":\"2015-10-15T15:59:59Z\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"status\":\"all\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"objectClass\":\"report\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"priority\":\"3\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"owner\":\"owner_storeid\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"user\":\"user_storeid\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"dispatcherID\":\"dispatcherID\",\n" + 
			"},\n" + 
			"\"scope\":{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"searchPath\":\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;[\"searchPath1\",\"searchPath2\"]\n" + 
			"&nbsp;&nbsp;}\n" + 
			"}\n", produces = "application/json")
	@ApiResponses( { @ApiResponse(code = 200, message = "Success"),  @ApiResponse(code = 400, message = "Server internal error") })
	public Response queryActivitiesSummary(@ApiParam(name = "query", value = "The JSON document describing the activtiy for querying", required = true) JsonObject content)
	{
		
		// The summary request uses the same type, filter and scope fields as the full activity
		// query.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// The content is forwarded unchanged; how the summary is derived from it is decided by the
		// implementation.
		return sri.queryActivitiesSummaryImpl(content);

	}	
	
	/**
	 * Schedule queries take their own types, schedule and schedule_cm; the documented filters add
	 * includeSubscriptions and carry no dispatcherID.
	 */
	@POST
	@Path("/activity_schedules")
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(value = "Query for schedule items",
	notes = "**schedule**, **schedule_cm** is currently supported types.<br>Here is an example of request payload : \n" + 
			"{\n" + 
			"\"type\":\"schedule\",\n" + 
			"\"pageSize\":100,\n" + 
			"\"filters\":\n" + 
			"&nbsp;&nbsp;{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"startTime\":\"2015-10-15T08:21:22Z\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"endTime\":\"2015-10-15T15:59:59Z\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"status\":\"all\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"objectClass\":\"report\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"priority\":\"3\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"owner\":\"owner_storeid\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"user\":\"user_storeid\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"includeSubscriptions\":\"true\"\n" + 
			"},\n" + 
			"\"scope\":{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"searchPath\":\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;[\"searchPath1\",\"searchPath2\"]\n" + 
			"&nbsp;&nbsp;}\n" + 
			"}\n", produces = "application/json")
	@ApiResponses( { @ApiResponse(code = 200, message = "Success"),  @ApiResponse(code = 400, message = "Server internal error") })
	public Response querySchedules(@ApiParam(name = "query", value = "The JSON document describing the schedule for querying", required = true) JsonObject content)
	{
		
		// Created per request from the injected servlet request, like every handler in this class.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// Only the querySchedulesImpl entry point is used for schedules, which keeps it separate
		// from the activity query path.
		return sri.querySchedulesImpl(content);

	}		
	
	/**
	 * Summary counterpart of activity_schedules; its documented payload also includes a sort
	 * object.
	 */
	@POST
	@Path("/activity_schedule_summary")
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(value = "Query for schedule summary",
	notes = "**schedule**, **schedule_cm** is currently supported types.<br>Here is an example of request payload : \n" + 
			"{\n" + 
			"\"type\":\"schedule\",\n" + 
			"\"pageSize\":100,\n" + 
			"\"sort\" : \n" + 	
			"&nbsp;&nbsp;{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"order\":\"descending\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"sortItem\":\"startTime\"\n" + 
			"},\n" + 
			"\"filters\":\n" + 
			"&nbsp;&nbsp;{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"startTime\":\"2015-10-15T08:21:22Z\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"endTime\":\"2015-10-15T15:59:59Z\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"status\":\"all\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"objectClass\":\"report\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"priority\":\"3\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"owner\":\"owner_storeid\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"user\":\"user_storeid\",\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"includeSubscriptions\":\"true\"\n" + 
			"},\n" + 
			"\"scope\":{\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;\"searchPath\":\n" + 
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;[\"searchPath1\",\"searchPath2\"]\n" + 
			"&nbsp;&nbsp;}\n" + 
			"}\n", produces = "application/json")
	@ApiResponses( { @ApiResponse(code = 200, message = "Success"),  @ApiResponse(code = 400, message = "Server internal error") })
	public Response queryScheduleSummary(@ApiParam(name = "query", value = "The JSON document describing the schedule for querying", required = true) JsonObject content)
	{
		
		// A new implementation instance handles just this summary call.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// The whole JsonObject is passed through untouched and the implementation's Response is
		// returned.
		return sri.queryScheduleSummaryImpl(content);

	}	
	
	/**
	 * PUT on one schedule, identified by its store id in the path; the JSON body carries a
	 * credential field that is applied to that schedule.
	 */
	@PUT
	@Path("/activity_schedules/{id}")
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(value = "Update schedule credential", notes = "Update schedule crednetial with provided user info.\n" + 
			"Example of request payload\n" + 
			"{\n" + 
			"\"credential\":\"xQ67jjy6ySRd8vGo0dYF3CHTroD7gy8TnBGKcap__\"\n" + 
			"}", produces = "application/json")
	public Response changeScheduleCredential(@PathParam("id") @ApiParam(name = "scheduleID", value = "The storeid of that schedule item", required = true) String id,
			@ApiParam(name = "userid", value = "The userid need to apply to schedule credential", required = true) JsonObject body) throws Exception
	{
		
		// Both the path id and the body go to the implementation together; neither is checked for
		// null or empty here.
		StatusResourceImpl sri = new StatusResourceImpl(request);
		// The id and the body are passed separately, so the implementation, not this resource,
		// ties the credential to the schedule it names.
		return sri.changeScheduleCredentialImpl(id, body);

	}	
	
}
