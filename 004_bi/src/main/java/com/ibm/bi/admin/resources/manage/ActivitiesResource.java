/*
 * Exposes REST endpoints under /manage for listing schedules and past, current and upcoming
 * activities, terminating running activities, and paging through an earlier activities query. Each
 * handler looks up a provider from ProviderFactory with the servlet request, hands it a query
 * built from that request, and returns JSON built from the provider's result with 200 OK. The
 * schedule and past-activity handlers share buildContent, which turns raw query parameters into a
 * JSON object. The current and upcoming handlers fill typed query-parameter objects and stamp the
 * response with a link from getSelfPath; getSecondaryRequestResponse then serves follow-up pages
 * using tokens those responses return. Handlers convert caught exceptions into AdminException.
 */
package com.ibm.bi.admin.resources.manage;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.utils.QueryParams;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.apimodel.ActivitiesQueryResponse;
import com.ibm.bi.manage.apimodel.CurrentActivitiesQueryParams;
import com.ibm.bi.manage.apimodel.UpcomingActivitiesQueryParams;
import com.ibm.bi.manage.providers.ActivitiesCMProvider;
import com.ibm.bi.manage.providers.ActivitiesProvider;
import com.ibm.bi.manage.providers.ProviderFactory;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.platform.commons.messages.Message;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "Manage activities & schedules", description = "REST API for managing CA activities and schedules")
@Path("/manage")
public class ActivitiesResource extends BaseResource {
	/**
	 * Receives debug traces of incoming parameters and error traces of rejected requests. In the
	 * handlers, strings supplied by the caller go through BiServiceUtils.sanitize before they are
	 * logged.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ActivitiesResource.class);

	public static final String ACTIVITIES_SUBPATH = "activities";
	public static final String CURRENT_ACTIVITIES_SUBPATH = "current";
	public static final String DISPATCHER = "dispatcher";

	public static final String END_TIME = "endTime";
	public static final String EVENTS = "events";
	public static final String FILTERS = "filters";
	public static final String GROUP_BY = "groupBy";
	public static final String ORDER_BY = "order";
	public static final String MAX_OBJECTS = "maxObjects";
	public static final String PROP_NAME = "propName";
	public static final String RUN_TYPE = "runType";


	public static final String PAST_ACTIVITIES_SUBPATH = "past";
	public static final String SCHEDULES_SUBPATH = "schedules";
	public static final String SCOPE = "scope";
	public static final String SORT_BY = "sortBy";

	public static final String SKIP_OBJECTS = "skipObjects";
	public static final String START_TIME = "startTime";
	public static final String SUMMARY = "summary";
	/**
	 * Together with SECONDARY_REQUEST_QUERY_PARAM and TRACKING, this names the query parameters
	 * that a follow-up page request must echo back from the metadata of an earlier activities
	 * response.
	 */
	public static final String PRIMARY_REQUEST = "primary-request"; 

	/**
	 * The same string serves two roles: the query parameter that carries the secondary-request
	 * token, and the path segment of the follow-up endpoint. Because they are separate constants,
	 * one can change without the other.
	 */
	public static final String SECONDARY_REQUEST_QUERY_PARAM = "secondary-request";
	public static final String SECONDARY_REQUEST_SUBPATH = "secondary-request";
	/**
	 * Names the query parameter that selects the follow-up action. Its value picks the branch in
	 * getSecondaryRequestResponse, and the constant is also the field named in the invalid-value
	 * message.
	 */
	public static final String SECONDARY_REQUEST_TYPE = "type";
	public static final String TERMINATE_SUBPATH = "terminate";
	public static final String TRACKING = "tracking";
	public static final String UPCOMING_ACTIVITIES_SUBPATH = "upcoming";
	public static final String WAIT = "wait";

	@Context
	protected HttpServletRequest request;

	public ActivitiesResource(
			@Context HttpServletRequest servletRequest,
			@Context Request jaxrsRequest)
			throws Exception {
		super(servletRequest, jaxrsRequest);
	}

	/**
	 * Sets the request directly so the resource can be built outside the container. It runs
	 * BaseResource's no-argument constructor instead of the two-argument one.
	 */
	ActivitiesResource(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Leaves request null, so the field must be injected or set before any handler is called.
	 */
	ActivitiesResource() {
	}

	/**
	 * Lists schedules. JAX-RS binds the declared query parameters, and an absent int binds as 0.
	 * The provider request, however, is built by buildContent from the raw request, so an absent
	 * maxObjects is left out rather than sent as 0.
	 */
	@GET
	@Path("/" + SCHEDULES_SUBPATH)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(
			value = "Get schedules",
			notes="Query CA for existing schedules.\n\n"
					+ "<b>maxObjects</b>\n"
					+ "The maximum number of objects to return. E.g. 50\n\n"
					+ "<b>skipObjects</b>\n"
					+ "The number of objects to skip before the first item in the returned list. E.g. 100\n\n"
					+ "<b>last</b>\n"
					+ "Request the last page of results. E.g. true\n\n"
					+ "<b>sortBy</b>\n"
					+ "Sort the results by property. Results can be sorted in ascending or descending order.\n"
					+ "E.g. {\"propName\": \"modificationTime\", \"order\": \"descending\"}\n\n"
					+ "<b>filters</b>\n"
					+ "Filter the results based on certain parameters:\n\n"
					+ "object type: {\"type\": \"obj_type\"}\n"
					+ "user: {\"user\": {\"searchPath\": \"user_search_path\", \"id\": \"user_id\"}}\n"
					+ "owner: {\"owner\": {\"searchPath\": \"owner_search_path\", \"id\": \"owner_id\"}}\n"
					+ "active [all|true|false]: {\"active\": \"all\"}\n"
					+ "priority [1|2|3|4|5]: {\"priority\": 3}\n"
					+ "tenantID: {\"tenantID\": \"tenant_id\"}\n"
					+ "scope: {\"scope\": {\"searchPath\": \"scope_path\"}}\n\n"
					+ "Use multiple filter parameters by separating them with commas.\n"
					+ "E.g. {\"type\": \"report\", \"active\": \"all\", \"priority\": 2} \n")

	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 441, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"),
			@ApiResponse(code = 500, message = "Internal server error - check validity of query parameter syntax, enable a DEBUG-level custom topic for com.ibm.bi.manage and check cognosserver.log"), })

	public Response getSchedules(
			@QueryParam(MAX_OBJECTS) int maxObjects,
			@QueryParam(SKIP_OBJECTS) int skipObjects,
			@QueryParam("lastPage") Boolean lastPage,
			@QueryParam(SORT_BY) String sortBy,
			@QueryParam(FILTERS) String filters)  throws Exception {
		try{
			// The provider is looked up on each call from this call's servlet request and is not
			// kept in a field.
			ActivitiesCMProvider activitiesCMProvider = ProviderFactory.getActivitiesCMProvider(request);
			JsonObject content = buildContent();
			// The provider receives only the JSON built from the query string. For example,
			// ?maxObjects=50&skipObjects=100 gives {"maxObjects":50,"skipObjects":100}.
			JsonObject resp = activitiesCMProvider.querySchedules(content);

			return Response.ok(resp).build();
		} catch (Exception e) {
			// Any failure is wrapped in a new AdminException, and that includes the AdminException
			// buildContent throws for malformed sortBy or filters, which therefore arrives wrapped
			// twice.
			throw new AdminException(e);
		}
	}

	/**
	 * Schedule summary: the same flow as getSchedules, but calling querySchedulesSummary. Only
	 * filters is declared, yet buildContent still copies maxObjects, skipObjects, lastPage and
	 * sortBy if they appear in the URL.
	 */
	@GET
	@Path("/" + SCHEDULES_SUBPATH + "/" + SUMMARY)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(
			value = "Get schedules summary",
			notes="Get a summary of all schedules.\n\n"
					+ "<b>filters</b>\n"
					+ "Filter the results based on certain parameters:\n\n"
					+ "object type: {\"type\": \"obj_type\"}\n"
					+ "user: {\"user\": {\"searchPath\": \"user_search_path\", \"id\": \"user_id\"}}\n"
					+ "owner: {\"owner\": {\"searchPath\": \"owner_search_path\", \"id\": \"owner_id\"}}\n"
					+ "active [all|true|false]: {\"active\": \"all\"}\n"
					+ "priority [1|2|3|4|5]: {\"priority\": 3}\n"
					+ "tenantID: {\"tenantID\": \"tenant_id\"}\n"
					+ "scope: {\"scope\": {\"searchPath\": \"scope_path\"}}\n\n"
					+ "Use multiple filter parameters by separating them with commas.\n"
					+ "E.g. {\"type\": \"report\", \"status\": \"enabled\", \"priority\": 2} \n")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 441, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"),
			@ApiResponse(code = 500, message = "Internal server error - check validity of query parameter syntax, enable a DEBUG-level custom topic for com.ibm.bi.manage and check cognosserver.log"), })

	public Response getSchedulesSummary(@QueryParam(FILTERS) String filters)
			throws Exception {
		try{
			ActivitiesCMProvider activitiesCMProvider = ProviderFactory.getActivitiesCMProvider(request);
			JsonObject content = buildContent();
			JsonObject resp = activitiesCMProvider.querySchedulesSummary(content);

			return Response.ok(resp).build();
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Past activities: the same flow as getSchedules, calling queryPastActivities. Narrowing
	 * values such as startTime, endTime, status or dispatcher travel as keys inside the filters
	 * JSON, not as separate parameters.
	 */
	@GET
	@Path("/" + ACTIVITIES_SUBPATH + "/" + PAST_ACTIVITIES_SUBPATH)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(
			value = "Get past activities",
			notes="Query CA for past activities.\n\n"
					+ "<b>maxObjects</b>\n"
					+ "The maximum number of objects to return. E.g. 50\n\n"
					+ "<b>skipObjects</b>\n"
					+ "The number of objects to skip before the first item in the returned list. E.g. 100\n\n"
					+ "<b>last</b>\n"
					+ "Request the last page of results. E.g. true\n\n"
					+ "<b>sortBy</b>\n"
					+ "Sort the results by property. Results can be sorted in ascending or descending order.\n"
					+ "E.g. {\"propName\": \"modificationTime\", \"order\": \"descending\"}\n\n"
					+ "<b>filters</b>\n"
					+ "Filter the results based on certain parameters:\n\n"
					+ "object type: {\"type\": \"obj_type\"}\n"
					+ "user: {\"user\": {\"searchPath\": \"user_search_path\", \"id\": \"user_id\"}}\n"
					+ "owner: {\"owner\": {\"searchPath\": \"owner_search_path\", \"id\": \"owner_id\"}}\n"
					+ "startTime: {\"startTime\": \"2022-01-31T18:00:00.000Z\"}\n"
					+ "endTime: {\"endTime\": \"2022-01-31T18:00:00.000Z\"}\n"
					+ "status [all|succeeded|failed|cancelled|terminated|purged]: {\"status\": \"succeeded\"}\n"
					+ "tenantID: {\"tenantID\": \"tenant_id\"}\n"
					+ "dispatcher: {\"dispatcher\": {\"dispatcherID\": \"dispatcher_id\"}}\n"
					+ "scope: {\"scope\": {\"searchPath\": \"scope_path\"}}\n\n"
					+ "Use multiple filter parameters by separating them with commas.\n"
					+ "E.g. {\"type\": \"report\", \"status\": \"all\", \"startTime\": \"2022-01-31T18:00:00.000Z\"} \n")

	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 441, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"),
			@ApiResponse(code = 500, message = "Internal server error - check validity of query parameter syntax, enable a DEBUG-level custom topic for com.ibm.bi.manage and check cognosserver.log"), })

	public Response getPastActivities(
			@QueryParam(MAX_OBJECTS) int maxObjects,
			@QueryParam(SKIP_OBJECTS) int skipObjects,
			@QueryParam("lastPage") Boolean lastPage,
			@QueryParam(SORT_BY) String sortBy,
			@QueryParam(FILTERS) String filters)  throws Exception {
		try{
			ActivitiesCMProvider activitiesCMProvider = ProviderFactory.getActivitiesCMProvider(request);
			JsonObject content = buildContent();
			JsonObject resp = activitiesCMProvider.queryPastActivities(content);

			return Response.ok(resp).build();
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Past-activity summary: builds the same content as the other query handlers and calls
	 * queryPastActivitiesSummary, wrapping any failure in AdminException.
	 */
	@GET
	@Path("/" + ACTIVITIES_SUBPATH + "/" + PAST_ACTIVITIES_SUBPATH + "/" + SUMMARY)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(
			value = "Get past activities summary",
			notes="Get a summary of all past activities.\n\n"
					+ "<b>filters</b>\n"
					+ "Filter the results based on certain parameters:\n\n"
					+ "object type: {\"type\": \"obj_type\"}\n"
					+ "user: {\"user\": {\"searchPath\": \"user_search_path\", \"id\": \"user_id\"}}\n"
					+ "owner: {\"owner\": {\"searchPath\": \"owner_search_path\", \"id\": \"owner_id\"}}\n"
					+ "startTime: {\"startTime\": \"2022-01-31T18:00:00.000Z\"}\n"
					+ "endTime: {\"endTime\": \"2022-01-31T18:00:00.000Z\"}\n"
					+ "status [all|succeeded|failed|cancelled|terminated|purged]: {\"status\": \"succeeded\"}\n"
					+ "tenantID: {\"tenantID\": \"tenant_id\"}\n"
					+ "dispatcher: {\"dispatcher\": {\"dispatcherID\": \"dispatcher_id\"}}\n"
					+ "scope: {\"scope\": {\"searchPath\": \"scope_path\"}}\n\n"
					+ "Use multiple filter parameters by separating them with commas.\n"
					+ "E.g. {\"type\": \"report\", \"status\": \"all\", \"startTime\": \"2022-01-31T18:00:00.000Z\"} \n")	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 441, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"),
			@ApiResponse(code = 500, message = "Internal server error - check validity of query parameter syntax, enable a DEBUG-level custom topic for com.ibm.bi.manage and check cognosserver.log"), })

	public Response getPastActivitiesSummary(@QueryParam(FILTERS) String filters)
			throws Exception {
		try{
			ActivitiesCMProvider activitiesCMProvider = ProviderFactory.getActivitiesCMProvider(request);
			JsonObject content = buildContent();
			JsonObject resp = activitiesCMProvider.queryPastActivitiesSummary(content);

			return Response.ok(resp).build();
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Current activities. Unlike the schedule handlers, this one fills a typed
	 * CurrentActivitiesQueryParams from the bound parameters. maxObjects and wait bind as Long, so
	 * an omitted value arrives as null and the fallback values below apply.
	 */
	@GET
	@Path("/" + ACTIVITIES_SUBPATH + "/" + CURRENT_ACTIVITIES_SUBPATH)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Opens an asynchronous conversation to request currently running activities", notes = 
					"<h4>runType</h4>\n"
					+ "The type of current activities to query: \"background\" (default), or \"interactive\"\n\n"
					+ "<h4>maxObjects</h4>\n"
					+ "the number of results to return at a time (defaults  to 15)\n\n"
					+ "<h4>sortBy</h4>\n"
					+ "A JSON object specifying how the returned activities should be sorted\n\n"
					+ "{\n"
					+ "\"propName\": \"requestedExecutionTime\"|\"scheduledExecutionTime\"|\"status\"|\"scheduleType\"|\"priority\",\n"
					+ "\"order\": \"ascending\"|\"descending\"\n\n"
					+ "A JSON object allowing the caller to limit the scope of the request. If not specified the default scope is all content."
					+ "Scope can be set by any __one__ of these properties:\n\n"
					+ "<h4>filters</h4>\n"
					+ "A JSON object specifying one or more of the following properties to filter search results by\n\n"
					+ "<b>\"user\"</b> (JSON object) the user that is running the activity, e.g:\n"
					+ "{\"id\": \"(user ID)\", \"searchPath\": \"(user account searchPath)\"}\n\n"
					+ "<b>\"owner\"</b> (JSON object) the owner of the executable that is being run, e.g:\n"
					+ "{\"id\": \"(owner ID)\", \"searchPath\": \"(owner account searchPath)\"}\n\n"
					+ "<b>\"scope\"</b> (JSON object) allows the caller to limit the scope of the request. If not specified the default scope is all content.  Scope can be set by any <b>one</b> of these properties:\n\n"
					+ "1. <b>\"searchPath\"</b> (String) The searchPath to restrict search to, e.g:\n"
					+ "  {\"searchPath\": \"/content/folder[@name='Folder1']\"}\n"
					+ "2. <b>\"eventID\"</b> (String) Returns data about this specific task only,e.g:\n"
					+ "  {\"eventID\": \"...event_ID...\"}\n"
					+ "3. <b>\"parentEventID\"</b> (String) Returns data about tasks that have this id as their parent, used to return information about child steps for jobs and agents, e.g:\n"
					+ "  {\"parentEventID\": \"...parent_ID...\"}\n"
					+ "4. <b>\"restartEventID\"</b> (String) Returns information about whether the specific task is restartable, e.g:\n"
					+ "  {\"restartEventID\": \"...event_ID...\"}\n"
					+ "5. <b>\"restartParentEventID\"</b> (String) Returns information about whether there are restartable tasks for the given parent id, e.g:\n"
					+ "  {\"restartParentEventID\": \"...event_ID...\"}\n"
					+ "</p>\n"
					+ "<b>\"type\"</b> (String) The type of object being run (e.g: \"report\", \"interactiveReport\", \"reportView\", ...)\n\n"
					+ "<b>\"priority\"</b> (integer) The run priority, between 1 and 5\n\n"
					+ "<b>\"status\"</b> (String) One of [\"executing\"|\"pending\"|\"waiting\"|\"suspended\"] (effectively defaults to \"all\" if not specified)\n\n"
					+ "<b>\"tenantID\"</b> (String) ID of tenant that is running the activity\n\n"
					+ "<b>\"scheduleType\"</b> (String) One of [\"any\"|\"by day\"|\"by week\"|\"by month\"|\"by year\"|\"by trigger\"|\"manual\"]\n\n"
					+ "<b>\"trigger\"</b> (String) trigger name (used in conjunction with <b>\"ScheduleType\"</b>=\"by trigger\")\n\n"
					+ "<b>\"dispatcher\"</b> (JSON object) Which dispatcher is the executing task being run on, e.g:\n"
					+ "{\"dispatcherID\": \"2022-04-29-...\", \"defaultName\": \"https://myserver:9300/p2pd\"}\n\n"
					+ "<h4>wait</h4>\n"
					+ "The maximum time (in seconds) to wait for results to be returned.  The default is 0 = \"wait indefinitely\".\n\n"
					+ "<b>Examples:</b>\n\n"
					+ "Filter by a specific trigger:\n"
					+ "{\"scheduleType\": \"by trigger\", \"trigger\": \"trigger1\"}\n\n"
					+ "Filter by scope and tenant:\n"
					+ "{\"scope\": {\"searchPath\": \"/content/folder[@name='Folder1']\"}, \"tenantID\": \"(tenant ID)\"}\n"
					+ "Filter by dispatcher:\n"
					+ "{\"dispatcherID\": \"https://example.com:9300/p2pd\"}\n\n"
					+ "Filter by object type and user:\n"
					+ "{\"type\": \"reportView\", \"user\": { \"id\": \"(account ID)\", \"searchPath\": \"(account searchPath)\"}}\n\n"
					+ "Filter by owner, priority, and tenant:\n"
					+ "{\"owner\": { \"id\": \"(account ID)\", \"searchPath\": \"(account searchPath)\"}, \"priority\": \"1\", \"tenantID\": \"tenant_id\"}\n\n"
					+ "<h4>wait</h4>\n"
					+ "Specifies the time to wait for a response, in seconds.  If this threshold is exceeded, a response will be sent indicatingthat the query is still in process.  A value of 0 means \"wait indefinitely\", which is the default if this query parameter is omitted.\n\n"
			)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 441, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"),
			@ApiResponse(code = 500, message = "Internal server error - check validity of query parameter syntax, enable a DEBUG-level custom topic for com.ibm.bi.manage and check cognosserver.log"), })

	public Response getCurrent(
			@ApiParam( value = "Type of current activities to query", defaultValue = "background") @QueryParam(RUN_TYPE) String runType, 
			@ApiParam( value = "Number of results to return at a time", defaultValue = "15") @QueryParam(MAX_OBJECTS) Long pageSize,
			@ApiParam( value = "How to sort results") @QueryParam(SORT_BY) String sortBy,
			@ApiParam( value = "How to filter results") @QueryParam(FILTERS) String filters,
			@ApiParam( value = "number of seconds to wait for results") @QueryParam(WAIT) Long wait) throws Exception {

		try{
			ActivitiesProvider provider = ProviderFactory.getActivitiesProvider(request);

			// The guard skips the sanitize calls entirely when debug logging is off. String
			// parameters are sanitized before logging, while the Long values are logged as the
			// framework bound them.
			if (logger.isDebugEnabled()) {
				logger.debug("#getCurrent:\nrunType={}\npageSize={}\nsortBy={}\nfilters={}\nwait={}\n", BiServiceUtils.sanitize(runType), pageSize, BiServiceUtils.sanitize(sortBy), BiServiceUtils.sanitize(filters), wait);
			}
			CurrentActivitiesQueryParams queryParams = new CurrentActivitiesQueryParams();
			// Passes "background" as the fallback run type, which matches the documented default.
			queryParams.setRunType(runType, "background");
			// filters and sortBy arrive as JSON text and are handed over for parsing. If parsing
			// throws, the catch below wraps the exception in AdminException.
			queryParams.parseFiltersString(filters);
			queryParams.parseSortByString(sortBy);
			// Fallback values are a page size of 15 and a wait of 0. The API notes document a wait
			// of 0 as waiting indefinitely.
			queryParams.setPageSize(pageSize, Long.valueOf(15)); //default page size = 15
			queryParams.setWait(wait, Long.valueOf(0)); //default wait value = 0
			
			// The provider returns an ActivitiesQueryResponse rather than raw JSON, so the self
			// link can be attached before the response is serialized.
			ActivitiesQueryResponse resp = provider.getCurrent(queryParams);
			// The self link records this endpoint together with the caller's original query
			// string, e.g. /bi/v1/manage/activities/current?runType=interactive&maxObjects=20.
			resp.setSelfPath(getSelfPath(CURRENT_ACTIVITIES_SUBPATH));
			return Response.ok(resp.toJson()).build();
		} catch (Exception e) {
			// Everything thrown inside the try, including parsing errors from the query-parameter
			// object, becomes an AdminException carrying the original as its cause.
			throw new AdminException(e);
		}

	}

	/**
	 * Terminates running activities. The JSON body, for example a runType plus an events array of
	 * eventID and dispatcher entries, is passed unchanged to the provider; this method checks none
	 * of its fields.
	 */
	@Path("/" + ACTIVITIES_SUBPATH + "/" + TERMINATE_SUBPATH)
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Terminates a currently running activity", notes =
					"<h4>runType</h4>\n"
					+ "The type of current activities to query: \"background\" or \"interactive\"\n\n"
					+ "<h4>eventID</h4>\n"
					+ "The event ID of the activity to terminate\n\n"
					+ "<h4>dispatcher</h4>\n"
					+ "The dispatcher the event is running on\n\n"
					+ "<h4>Example Request Body</h4>\n"
					+ "{\"runType\": \"interactive\", \"events\": [\n"
					+ "{\"eventID: \"\", \"dispatcher: {\"dispatcherID\": \"2022-04-29-...\", \"defaultName\": \"https://myserver:9300/p2pd\"}}\n"
					+ "]}")
					
	public Response terminate(
			@ApiParam( value = "Run type of events and List of IDs to cancel", required = true) JsonObject requestBody
			)throws AdminException {

		
		try {
			ActivitiesProvider provider = ProviderFactory.getActivitiesProvider(request);

			JsonObject resp = provider.terminate(requestBody);

			return Response.ok(resp).build();
		} catch (Exception e) {
			// Wraps every failure, including provider errors, in AdminException, which is the only
			// exception the method declares.
			throw new AdminException(e);
		}

	}

	/**
	 * Upcoming activities: the same sequence as getCurrent, but using
	 * UpcomingActivitiesQueryParams and no runType. Per the API notes, the startTime and endTime
	 * of the interval travel inside the filters JSON.
	 */
	@GET
	@Path("/" + ACTIVITIES_SUBPATH + "/" + UPCOMING_ACTIVITIES_SUBPATH)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Opens an asynchronous conversation to request upcoming activities", notes =
					"<h4>maxObjects</h4>\n"
					+ "the number of results to return at a time (defaults  to 15)\n\n"
					+ "<h4>sortBy</h4>\n"
					+ "A JSON object specifying how the returned activities should be sorted\n\n"
					+ "\"propName\": \"requestedExecutionTime\"|\"scheduledExecutionTime\"order\": \"ascending*\"|\"descending\"}\n"
					+ "\"groupBy\": \"hour\"|\"day\"|\"none*\"}\n\n"
					+ "<h4>'startTime' and 'endTime'</h4>\n"
					+ "The start and end times of the interval to query for upcoming activities.\n\n"
					+ "The interval <b>cannot exceed 25 hours</b>.\n\n"
					+ "If left unspecified, 'start' defaults to the current system time, and 'end' defaults to just before midnight (i.e., T23:59:59.999) of the current day.\n\n"
					+ "Sample valid formats: \"yyyy-mm-ddThh:mm:ss.sssZ\", \"yyyy-mm-ddThh:mm:ss&#177;zz:zz\"\n\n"
					+ "<h4>filters</h4>\n"
					
					+ "A JSON object specifying one or more of the following properties to filter search results by\n\n"
					+ "<b>\"startTime\"</b> (JSON object) start time for activities (see note above)\n\n"
					+ "<b>\"endTime\"</b> (JSON object) end time for activities (see note above)\n\n"
					+ "<b>\"user\"</b> (JSON object) the user that is running the activity, e.g:\n"
					+ "{\"id\": \"(user ID)\", \"searchPath\": \"(user account searchPath)\"}\n\n"
					+ "<b>\"owner\"</b> (JSON object) the owner of the executable that is being run, e.g:\n"
					+ "{\"id\": \"(owner ID)\", \"searchPath\": \"(owner account searchPath)\"}\n\n"
					+ "<b>\"scope\"</b> (JSON object) allows the caller to limit the scope of the request. If not specified the default scope is all content.  Scope can be set by any <b>one</b> of these properties:\n\n"
					+ "1. <b>\"searchPath\"</b> (String) The searchPath to restrict search to, e.g:\n"
					+ "  {\"searchPath\": \"/content/folder[@name='Folder1']\"}\n"
					+ "2. <b>\"eventID\"</b> (String) Returns data about this specific task only,e.g:\n"
					+ "  {\"eventID\": \"...event_ID...\"}\n"
					+ "3. <b>\"parentEventID\"</b> (String) Returns data about tasks that have this id as their parent, used to return information about child steps for jobs and agents, e.g:\n"
					+ "  {\"parentEventID\": \"...parent_ID...\"}\n"
					+ "4. <b>\"restartEventID\"</b> (String) Returns information about whether the specific task is restartable, e.g:\n"
					+ "  {\"restartEventID\": \"...event_ID...\"}\n"
					+ "5. <b>\"restartParentEventID\"</b> (String) Returns information about whether there are restartable tasks for the given parent id, e.g:\n"
					+ "  {\"restartParentEventID\": \"...event_ID...\"}\n"
					+ "</p>\n"
					+ "<b>\"type\"</b> (String) The type of object  being run (e.g: \"report\", \"interactiveReport\", \"reportView\", ...)\n\n"
					+ "<b>\"priority\"</b> (integer) The run priority, between 1 and 5\n\n"
					+ "<b>\"status\"</b> (String) One of [\"cancelled\"|\"executing\"|\"failed\"|\"pending\"|\"purged\"|\"scheduled\"|\"succeeded\"|\"suspended\"|\"terminated\"|\"inactive\"]\n\n"
					+ "<b>\"tenantID\"</b> (String) ID of tenant that is running the activity\n\n"
					+ "<b>\"scheduleType\"</b> (String) One of [\"any\"|\"by day\"|\"by week\"|\"by month\"|\"by year\"|\"by trigger\"|\"manual\"]\n\n"
					+ "<b>\"trigger\"</b> (String) trigger name (used in conjunction with <b>\"ScheduleType\"</b>=\"by trigger\")\n\n"
					+ "<h4>wait</h4>\n"
					+ "The maximum time (in seconds) to wait for results to be returned.  The default is 0 = \"wait indefinitely\".\n\n"
					+ "<b>Examples:</b>\n\n"
					+ "Filter by a specific trigger:\n"
					+ "{\"scheduleType\": \"by trigger\", \"trigger\": \"trigger1\"}\n\n"
					+ "Filter by scope and tenant:\n"
					+ "{\"scope\": {\"searchPath\": \"/content/folder[@name='Folder1']\"}, \"tenantID\": \"(tenant ID)\"}\n"
					+ "Filter by object type and user:\n"
					+ "{\"type\": \"reportView\", \"user\": { \"id\": \"(account ID)\", \"searchPath\": \"(account searchPath)\"}}\n\n"
					+ "Filter by owner, priority, and tenant:\n"
					+ "{\"owner\": { \"id\": \"(account ID)\", \"searchPath\": \"(account searchPath)\"}, \"priority\": \"1\", \"tenantID\": \"tenant_id\"}\n\n")
					
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 441, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"),
			@ApiResponse(code = 500, message = "Internal server error - check validity of query parameter syntax, enable a DEBUG-level custom topic for com.ibm.bi.manage and check cognosserver.log"), })

	public Response getUpcoming(
			@ApiParam( value = "Number of results to return at a time (defaults to 15 if not specified)", defaultValue = "15") @QueryParam(MAX_OBJECTS) Long pageSize,
			@ApiParam( value = "How to sort and group queried results (see Implementation Notes)") @QueryParam(SORT_BY) String sortBy,
			@ApiParam( value = "How to filter results (see Implementation Notes)") @QueryParam(FILTERS) String filters,
			@ApiParam( value = "Wait threshold for results (see Implementation Notes)") @QueryParam(WAIT) Long wait) 
					throws Exception {

		try{
			ActivitiesProvider provider = ProviderFactory.getActivitiesProvider(request);
			if (logger.isDebugEnabled()) {
				logger.debug("#getUpcoming:\npageSize={}\nsortBy={}\nfilters={}\nwait={}\n", pageSize, BiServiceUtils.sanitize(sortBy), BiServiceUtils.sanitize(filters), wait);
			}
			// No run type is set on this query object, unlike getCurrent.
			UpcomingActivitiesQueryParams queryParams = new UpcomingActivitiesQueryParams();
			queryParams.parseFiltersString(filters);
			queryParams.parseSortByString(sortBy);
			// Uses the same fallback values as getCurrent: a page size of 15 and a wait of 0.
			queryParams.setPageSize(pageSize, Long.valueOf(15)); //default page size = 15
			queryParams.setWait(wait, Long.valueOf(0)); //default wait value = 0

			ActivitiesQueryResponse resp = provider.getUpcoming(queryParams);
			// The self link ends in /upcoming plus the original query string, so a client can
			// repeat the same query from it.
			resp.setSelfPath(getSelfPath(UPCOMING_ACTIVITIES_SUBPATH));
			return Response.ok(resp.toJson()).build();
		} catch (Exception e) {
			throw new AdminException(e);
		}

	}

	/**
	 * Follow-up requests on an earlier activities query. type selects first, last, next or
	 * previous page, or release; runType, primary-request, secondary-request and tracking are
	 * echoed from the earlier response.
	 */
	@Path("/" + ACTIVITIES_SUBPATH + "/" + SECONDARY_REQUEST_SUBPATH)
	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Returns the first page of results for an activities request", notes = "The query parameter values for this request are returned " +
			"in the metadata of the primary activities request.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Secondary request ran successfully"),
			@ApiResponse(code = 401, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"),
			@ApiResponse(code = 415, message = "Unsupported media type - check that Content-Type header value is set correctly and that request parameter syntax is valid"),
			@ApiResponse(code = 500, message = "Internal server error - enable DEBUG-level custom topic for com.ibm.bi.manage and check cognosserver.log")})
	public Response getSecondaryRequestResponse(
			@ApiParam(value = "Secondary request type<br>(first, last, next, previous, release)", required = true) @QueryParam(SECONDARY_REQUEST_TYPE) String type,
			@ApiParam(value = "Run type<br>(interactive, background)", required = true) @QueryParam(RUN_TYPE) String runType,
			@ApiParam(value = "'primary-request' String value returned by primary Upcoming Activities request", required = true) @QueryParam(PRIMARY_REQUEST) String primaryRequest,
			@ApiParam(value = "'secondary-request' String value returned by primary Upcoming Activities request", required = true) @QueryParam(SECONDARY_REQUEST_QUERY_PARAM) String secondaryRequest,
			@ApiParam(value = "'tracking' String value returned by primary request", required = true) @QueryParam(TRACKING) String tracking
	) throws AdminException {
		// Only the three tokens are logged, each sanitized. type is logged only if it turns out to
		// be invalid.
		if (logger.isDebugEnabled()){
			logger.debug("\n#getSecondaryRequestResponse:\nprimaryRequest={}\nsecondaryRequest={}\ntracking={}",
					BiServiceUtils.sanitize(primaryRequest), BiServiceUtils.sanitize(secondaryRequest), BiServiceUtils.sanitize(tracking));
		}
		// The provider lookup sits outside the try, so anything it throws is neither logged nor
		// wrapped by the catch below.
		ActivitiesProvider provider = ProviderFactory.getActivitiesProvider(request);
		try {
			ActivitiesQueryResponse resp;
			// Switching on a null type throws NullPointerException. The catch logs and wraps it,
			// so a missing type becomes an AdminException without reaching the default branch.
			switch (type) {
				// The four paging cases pass runType and all three tokens. Each yields an
				// ActivitiesQueryResponse that receives its self link after the switch.
				case "first":
					resp = provider.firstPage(runType, primaryRequest, secondaryRequest, tracking);
					break;
				case "last":
					resp = provider.lastPage(runType, primaryRequest, secondaryRequest, tracking);
					break;
				case "next":
					resp = provider.nextPage(runType, primaryRequest, secondaryRequest, tracking);
					break;
				case "previous":
					resp = provider.previousPage(runType, primaryRequest, secondaryRequest, tracking);
					break;
				// release needs only primary-request and tracking. It returns the provider's JSON
				// directly and skips the self link.
				case "release":
					JsonObject json = provider.release(primaryRequest, tracking);
					return Response.ok(json).build();
				// Any other value is logged and rejected with an INVALID_FIELD_VALUE message
				// naming the type parameter. That includes a different case such as "First",
				// because a String switch compares exactly.
				default:
					if (logger.isErrorEnabled()){
						logger.error("Invalid secondary request type={}", BiServiceUtils.sanitize(type));
					}
					throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, SECONDARY_REQUEST_TYPE).getMessage());
			}
			// The self link uses the secondary-request segment plus the incoming query string,
			// which carries the tokens, so the link repeats this exact follow-up.
			resp.setSelfPath(getSelfPath(SECONDARY_REQUEST_SUBPATH));
			return Response.ok(resp.toJson()).build();

		} catch (Exception e) {
			// The class is compared exactly. A plain AdminException, such as the one from the
			// default branch, is rethrown unchanged; every other exception, including subclasses
			// of AdminException, is logged and wrapped.
			if (e.getClass().equals(AdminException.class)) {
				throw e;
			} else {
				if (logger.isErrorEnabled()){
					logger.error("#getSecondaryRequestResponse: {} thrown: {}", e.getClass(), e.getMessage());
				}
				throw new AdminException(e);
			}

		}
	}

	/**
	 * Builds the provider request for the schedule and past-activity handlers from the servlet
	 * request's query string. A key is added only when its parameter is present, so a URL with no
	 * parameters gives {}. sortBy and filters become nested JSON objects; for example,
	 * filters={"type":"report","priority":2} ends up under "filters".
	 */
	private JsonObject buildContent() {
		JsonObject result = new JsonObject();
		// Setup query parameters passed in by caller
		QueryParams queryParams = new QueryParams(request);
		try {
			// The null default separates an absent parameter, which is left out, from a supplied
			// value, which is copied as a Long.
			Long maxObjects = queryParams.getLong(MAX_OBJECTS, null);
			if (maxObjects != null) {
				result.put(MAX_OBJECTS, maxObjects);
			}
			Long skipObjects = queryParams.getLong(SKIP_OBJECTS, null);
			if (skipObjects != null) {
				result.put(SKIP_OBJECTS, skipObjects);
			}

			// lastPage is read through the inherited getBooleanQueryParam and written only when
			// true, so false and absent both leave the key out.
			boolean lastPage = getBooleanQueryParam("lastPage");
			if (lastPage)
			{
				result.put("lastPage", true);
			}
			String sortBy = queryParams.getString(SORT_BY, null);
			if (sortBy != null) {
				// Parses the caller's text into a JSON object. If the text cannot be parsed, the
				// exception goes to the catch below.
				JSONObject sortJson = new JSONObject(sortBy);
				result.put(SORT_BY, sortJson);
			}
			String filters = queryParams.getString(FILTERS, null);
			if (filters != null) {
				JSONObject filtersJson = new JSONObject(filters);
				result.put(FILTERS, filtersJson);
			}

		} catch (Exception e) {
			// Keys are added in the order maxObjects, skipObjects, lastPage, sortBy, filters, so
			// the logged partial object shows how far processing got. For example,
			// {"maxObjects":50,"sortBy":{...}} means filters failed. The original exception is not
			// kept in the thrown AdminException.
			if (logger.isErrorEnabled()) {
				logger.error("Error processing request parameters: " + result.toString());
			}
			throw new AdminException("Error processing request parameters. Ensure parameter values are entered correctly.");
		}
		return result;
	}

	/**
	 * Get the selfPath value for the query. Builds it from the provided subpath and the query string. 
	 * @return path to self.
	 */
	private String getSelfPath(String subPath) {
		StringBuilder builder = new StringBuilder();
		// The base path is a fixed string, not derived from the request, so it must be kept in
		// step with the /manage/activities mapping. For example, subPath "upcoming" with query
		// "maxObjects=20" gives /bi/v1/manage/activities/upcoming?maxObjects=20.
		builder.append("/bi/v1/manage/activities")
		.append("/").append(subPath);
		String queryString = request.getQueryString();
		// A null or empty query string adds no "?", so a bare call yields
		// /bi/v1/manage/activities/current. The query string is appended exactly as the servlet
		// returns it, still URL-encoded.
		if ((queryString != null) && !queryString.isEmpty()) {
			builder.append("?").append(queryString);
		}
		return builder.toString();
	}
}
