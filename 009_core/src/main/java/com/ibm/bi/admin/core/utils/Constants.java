/*
 * Holds the string keys and values shared across the admin code for activities, schedules,
 * history, interactive requests, JSON output fields, search options and pagination. Several groups
 * reuse the same literal, so a value in one group often matches a key in another. Changing any
 * string changes what the code sends and compares against. The two nested enums supply some of
 * these strings through their constant names.
 */
package com.ibm.bi.admin.core.utils;

/**
 * Shared constants.
 *
 */
public class Constants {
	/**
	 * The private constructor means the class is never instantiated; it only serves its static
	 * members.
	 */
	private Constants() {
	}

	/**
	 * This has the same value as ACTIVITIES_TYPE_UPCOMING below ("upcoming").
	 */
	public static final String EVENT_MANAGEMENT_SERVICE = "upcoming";

	/**
	 * The enum constants are lowercase so that toString yields the exact string used. For example,
	 * ActivityType.past.toString() gives "past".
	 */
	public static enum ActivityType
	{
		upcoming, past, current, interactive
	}
	/**
	 * These strings come from the enum names. Renaming an enum constant silently changes the value
	 * of the string constant that uses it.
	 */
	public static final String ACTIVITIES_TYPE_UPCOMING = ActivityType.upcoming.toString();
	public static final String ACTIVITIES_TYPE_PAST = ActivityType.past.toString();
	public static final String ACTIVITIES_TYPE_CURRENT = ActivityType.current.toString();
	/**
	 * The CURRENT_INTERACTIVE name maps to the plain string "interactive", not to "current".
	 */
	public static final String ACTIVITIES_TYPE_CURRENT_INTERACTIVE = ActivityType.interactive.toString();

	public static enum SecondaryRequest
	{
		/**
		 * Each name is also the string value, so nextPage becomes "nextPage" in
		 * NEXT_PAGE_SECONDARY_REQUEST.
		 */
		nextPage, firstPage, lastPage, previousPage, release
	}
	public static final String NEXT_PAGE_SECONDARY_REQUEST = SecondaryRequest.nextPage.toString();
	public static final String FIRST_PAGE_SECONDARY_REQUEST = SecondaryRequest.firstPage.toString();
	public static final String LAST_PAGE_SECONDARY_REQUEST = SecondaryRequest.lastPage.toString();
	public static final String PREVIOUS_PAGE_SECONDARY_REQUEST =
		SecondaryRequest.previousPage.toString();
	public static final String RELEASE_SECONDARY_REQUEST = SecondaryRequest.release.toString();

	/**
	 * content manager property for ACTIVITY_SCHEDULE_CM
	 */
	public static final String ACTIVITY_SCHEDULE_CM = "schedule_cm";

	/**
	 * quick search property for ACTIVITY_SCHEDULE
	 */
	public static final String ACTIVITY_SCHEDULE_SEARCH = "schedule";

	/**
	 * change action for a schedule
	 */
	public static final String SCHEDULE_CHANGE_OWNER = "owner";
	/**
	 * This has the same value as CREDENTIAL in the search strings ("credential").
	 */
	public static final String SCHEDULE_CHANGE_CREDENTIAL = "credential";

	/**
	 * filter for a schedule
	 */
	public static final String SCHEDULE_FILTER_USER = "user";
	/**
	 * This is the same string as SCHEDULE_FILTER_USER, so both names select the same filter key,
	 * "user".
	 */
	public static final String SCHEDULE_FILTER_SCHEDULED_BY = "user";
	public static final String SCHEDULE_FILTER_STATUS = "status";
	public static final String SCHEDULE_FILTER_PRIORITY = "priority";
	/**
	 * The type filter uses the key "objectClass", while HISTORY_FILTER_TYPE uses "type".
	 */
	public static final String SCHEDULE_FILTER_TYPE = "objectClass";
	public static final String SCHEDULE_FILTER_SCOPE = "scope";
	public static final String SCHEDULE_FILTER_OWNER = "owner";

	/**
	 * History filters
	 */
	public static final String HISTORY_FILTER_OWNER = "owner" ;
	public static final String HISTORY_FILTER_STATUS = "status";
	public static final String HISTORY_FILTER_START_TIME = "startTime";
	public static final String HISTORY_FILTER_END_TIME = "endTime";
	public static final String HISTORY_FILTER_RUN_BY = "runBy";
	public static final String HISTORY_FILTER_TYPE = "type";
	/**
	 * The key is spelled "tenantID" with a capital "ID", the same as OUTPUT_TENANT_ID.
	 */
	public static final String HISTORY_FILTER_TENANT_ID = "tenantID";
	public static final String HISTORY_FILTER_DISPATCHER = "dispatcher";
	public static final String HISTORY_FILTER_SCOPE = "scope";

	/**
	 * MBON properties
	 */
	public static final String IA_MBON_INTERACTIVE_REQUEST =
		"com.norbevia:type=ReportServerInteractiveRequests";
	public static final String IA_MBAN_INTERACTIVE_ATTR = "Reports";
	public static final String IA_TYPE_NAME = "Interactive";
	public static final String IA_FILTER_STATUS = "Status";
	public static final String IA_ACTIVITY_PROPERTY_ID = "RequestID";
	public static final String IA_ACTIVITY_PROPERTY_DISPATCHER = "DispatcherName";
	public static final String IA_FILTER_DISPATCHER = "Dispatcher";
	public static final String IA_FILTER_ANY = "Any";
	/**
	 * These status values are lowercase, while the IA filter keys above are capitalized, for
	 * example "Status".
	 */
	public static final String IA_STATUS_PENDING = "pending";
	public static final String IA_STATUS_RUNNING = "running";
	public static final String IA_STATUS_TOTAL = "total";

	/**
	 * json output properties
	 */
	public static final String OUTPUT_USER_DEFAULT_NAME = "userDefaultName";
	public static final String OUTPUT_STATUS = "status";
	public static final String OUTPUT_PRIORITY = "priority";
	public static final String OUTPUT_DEFAULT_NAME = "defaultName";
	public static final String OUTPUT_ANCESTORS = "ancestors";
	public static final String OUTPUT_PATH = "path";
	public static final String OUTPUT_TYPE = "type";
	public static final String OUTPUT_ACTIVITIES = "activities";
	public static final String OUTPUT_SUMMARY = "summary";
	public static final String OUTPUT_VALUE = "value";
	public static final String OUTPUT_DATA = "data";
	public static final String OUTPUT_TOTAL = "total";
	public static final String OUTPUT_RUN_BY = "runBy";
	public static final String OUTPUT_NAME = "name";
	/**
	 * This has the same value as REQUESTED_EXECUTION_TIME in the past-activities group.
	 */
	public static final String OUTPUT_REQUESTED_EXECUTION_TIME = "requestedExecutionTime";

	/**
	 * Request strings
	 */
	public static final String PRIMARY_REQUEST = "primaryRequest";
	public static final String SECONDARY_REQUEST = "secondaryRequest";
	public static final String USER_UNAVAILABLE = "Unavailable";
	public static final String RUNNABLE = "runnable";
	public static final String REQUESTED_START_TIME = "requestedStartTime";
	public static final String OUTPUT_EVENT_ID = "eventID";
	public static final String OUTPUT_TENANT_ID = "tenantID";
	public static final String OUTPUT_SCHEDULED_BY = "scheduledBy";

	/**
	 * Schedule properties
	 */
	public static final String OUTPUT_ACTIVE = "active";
	/**
	 * This has the same value as MODIFICATION_TIME in the past-activities group.
	 */
	public static final String OUTPUT_MODIFICATION_TIME = "modificationTime";
	public static final String OUTPUT_DISPLAY = "display";
	public static final String OUTPUT_USE = "use";

	/**
	 * Past activities strings
	 */
	public static final String REQUESTED_EXECUTION_TIME = "requestedExecutionTime";
	public static final String MODIFICATION_TIME = "modificationTime";
	public static final String PAST_ACTIVITY_STATUS_CANCELLED = "cancelled";
	public static final String PAST_ACTIVITY_STATUS_TERMINATED = "terminated";
	public static final String PAST_ACTIVITY_STATUS_PURGED = "purged";
	public static final String PAST_ACTIVITY_STATUS_FAILED = "failed";
	/**
	 * The constant is named SUCCESS, but its value is "succeeded".
	 */
	public static final String PAST_ACTIVITY_STATUS_SUCCESS = "succeeded";

	/**
	 * Search strings
	 */
	public static final String SEARCH_PATH = "searchPath";
	public static final String CREDENTIAL = "credential";
	public static final String NAME = "name";
	/**
	 * The skip and max options are spelled "skipObjects" and "maxObjects", which differ from
	 * OPTION_MAXIMUM_OBJECTS ("maximumObjects").
	 */
	public static final String OPTION_SKIP_OBJECTS = "skipObjects";
	public static final String OPTION_MAX_OBJECTS = "maxObjects";
	public static final String STATE_DATA = "stateData";
	public static final String ITEM_COUNT = "count";
	/**
	 * The start index and count form a paging window. For example, start 15 with count 15 selects
	 * the second page at the default size.
	 */
	public static final String START_INDEX = "start";
	public static final String QUERY_REQUEST_FILTERS = "filters";
	public static final String OUTPUT_SCHEDULES = "schedules";

	/**
	 * Schedule types
	 */
	public static final String SCHEDULE_TYPE_ALL = "all";
	public static final String SCHEDULE_TYPE_SUBSCRIPTIONSONLY = "subscriptionsOnly";
	public static final String SCHEDULE_TYPE_SCHEDULESONLY = "schedulesOnly";
	public static final String OUTPUT_SUBSCRIPTIONS = "subscriptions";
	public static final String IS_OUTPUT_SUBSCRIPTIONS = "isSubscription";
	public static final String SCHEDULE_TYPE = "scheduleType";

	/*
	 * Pagination defaults
	 */
	public static final int PAGINATION_DEFAULT_NUM = 15;
	/**
	 * PAGINATION_DEFAULT_NUM is 15 and this value is 1000.
	 */
	public static final int PAGINATION_DEFAULT_NUM_MAX = 1000;
	public static final String OPTION_MAXIMUM_OBJECTS = "maximumObjects";
	public static final String OPTION_PRIMARY_WAIT_THRESHOLD = "primaryWaitThreshold";
	/**
	 * This is the same string as AsyncSoapContext.TRACKING, the header entry that carries tracking
	 * between SOAP calls.
	 */
	public static final String OUTPUT_TRACKING = "tracking";

	/**
	 * schedule key 'id'
	 */
	public static final String OUTPUT_STORE_ID = "id";

	/**
	 * Subscription properties
	 */
	public static final String OUTPUT_REPORT_ID = "reportId";

	/**
	 * Unknown string, generally used to display unknown values
	 */
	public static final String UNKNOWN = "Unknown";

	/**
	 * Schedule status
	 */
	public static final String SCHEDULE_STATUS_ENABLED = "enabled";
	/**
	 * These are the two schedule status strings. They are separate from past-activity outcomes
	 * such as "failed" or "succeeded".
	 */
	public static final String SCHEDULE_STATUS_DISABLED = "disabled";
}
