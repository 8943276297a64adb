package com.ibm.bi.manage.providers;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.resources.status.json.JsonBridge;
import com.ibm.bi.admin.resources.status.json.PastActivityCMFormatter;
import com.ibm.bi.admin.resources.status.json.PastActivityCMSumFormatter;
import com.ibm.bi.admin.resources.status.json.ScheduleActivityFormatter;
import com.ibm.bi.admin.resources.status.json.SchedulePrioritySumFormatter;
import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitiesProvider_CM implements ActivitiesCMProvider {

	private static final Logger logger = LoggerFactory.getLogger(ActivitiesProvider_CM.class);

	// Request, response and filter keys
	private static final String ACTIVE = "active";
	private static final String DISPATCHER = "dispatcher";
	private static final String DISPATCHER_ID = "dispatcherID";
	private static final String END_TIME = "endTime";
	private static final String ENDPOINT_PAST_URL = "/bi/v1/manage/activities/past";
	private static final String ENDPOINT_SCHEDULES_URL = "/bi/v1/manage/schedules";
	private static final String FILTERS = "filters";
	private static final String ITEMS_PER_PAGE = "itemsPerPage";
	private static final String LAST_PAGE = "lastPage";
	private static final String LINKS = "links";
	private static final String MAX_OBJECTS = "maxObjects";
	private static final String OWNER = "owner";
	private static final String PAST = "past";
	private static final String PRIORITY = "priority";
	private static final String RESPONSE_METADATA = "_metadata";
	private static final String SCHEDULES = "schedules";
	private static final String SCOPE = "scope";
	private static final String SEARCH_PATH = "searchPath";
	private static final String SKIP_OBJECTS = "skipObjects";
	private static final String SORT_BY = "sortBy";
	private static final String START_TIME = "startTime";
	private static final String STATUS = "status";
	private static final String TENANT_ID = "tenantID";
	private static final String TYPE = "type";
	private static final String USER = "user";

	// PAGINATION CONSTANT
	private static final int PAGINATION_DEFAULT_NUM = 15;

	// Property Array Constant
	private static final JsonArray PROP_ARRAY_FOR_ALL_SCHEDULE = new JsonArray(new Object[] { "storeID", ACTIVE,
			PRIORITY });

	private static final JsonArray PROP_ARRAY_FOR_SCHEDULE = new JsonArray(new Object[] { "storeID", OWNER, "parent",
			"credential", "modificationTime", "permissions", "position", PRIORITY, ACTIVE, "ancestors", TENANT_ID });

	private static final JsonArray PROP_ARRAY_FOR_ALL_PAST = new JsonArray(new Object[] { "status" });

	private static final JsonArray PROP_ARRAY_FOR_PAST = new JsonArray(new Object[] {
			"storeID",
			STATUS,
			"eventID",
			"requestedExecutionTime",
			"actualExecutionTime",
			"actualCompletionTime",
			"modificationTime",
			"parent",
			"position",
			OWNER,
			"ancestors",
			TENANT_ID,
			DISPATCHER_ID });

	private BiBus biBus;
	private JsonBridge jsonBridge;

	public ActivitiesProvider_CM(final BiBus biBus) {
		this.biBus = biBus;
		this.jsonBridge = new JsonBridge();
	}

	@Override
	public JsonObject querySchedules(JsonObject primaryRequest) {
		logger.debug("queryResult : " + primaryRequest.toString());
		jsonBridge.clear();
		jsonBridge.addPipeline(new ScheduleActivityFormatter(biBus));

		String searchPath = generateFilterSearchPathSchedules(primaryRequest);
		JsonArray sortBy = generateSort(primaryRequest);

		long pageSize = getPageSize(primaryRequest);
		Map options = null;

		try {
			if (primaryRequest.containsKey(LAST_PAGE) && primaryRequest.getBoolean(LAST_PAGE)) {
				List<JsonObject> allSchedules = this.biBus.contentManager
						.query(searchPath, PROP_ARRAY_FOR_ALL_SCHEDULE, null, null);
				if (!allSchedules.isEmpty()) {
					// we have total count and need to generate skip objects
					int objToSkip = generateLastPageSkipObjects(allSchedules.size(), (int) pageSize);
					primaryRequest.put(SKIP_OBJECTS, objToSkip);
					options = generateOptions(pageSize, objToSkip);
				}
			} else {
				options = generateOptions(pageSize, getSkipObjects(primaryRequest));
			}
			List<JsonObject> schedules = this.biBus.contentManager
					.query(searchPath, PROP_ARRAY_FOR_SCHEDULE, sortBy, options);
			int numSchedules = schedules.size();

			JsonObject paginationLinks = generatePaginationLinks(primaryRequest, numSchedules,
				SCHEDULES);
			JsonObject metadata = new JsonObject();
			metadata.put(LINKS, paginationLinks);
			metadata.put(ITEMS_PER_PAGE, pageSize);

			if (numSchedules > pageSize) {
				schedules.remove(numSchedules - 1);
			}

			JsonObject result = new JsonObject();
			JsonArray data = new JsonArray();
			data.addAll(schedules);
			result.put(SCHEDULES, data);
			result = jsonBridge.transform(result);
			result.put(RESPONSE_METADATA, metadata);

			return result;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject queryPastActivities(JsonObject primaryRequest) {
		logger.debug("queryPastActivities : " + primaryRequest.toString());
		jsonBridge.clear();
		jsonBridge.addPipeline(new PastActivityCMFormatter(biBus));

		String searchPath = generateFilterSearchPathPastActivities(primaryRequest);
		JsonArray sortBy = generateSort(primaryRequest);

		long pageSize = getPageSize(primaryRequest);
		Map options = null;

		try {
			if (primaryRequest.containsKey(LAST_PAGE) && primaryRequest.getBoolean(LAST_PAGE)) {
				List<JsonObject> allItems = this.biBus.contentManager
						.query(searchPath, PROP_ARRAY_FOR_ALL_PAST, null, null);
				if (!allItems.isEmpty()) {
					// we have total count and need to generate skip objects
					int objToSkip = generateLastPageSkipObjects(allItems.size(), (int) pageSize);
					primaryRequest.put(SKIP_OBJECTS, objToSkip);
					options = generateOptions(pageSize, objToSkip);
				}
			} else {
				options = generateOptions(pageSize, getSkipObjects(primaryRequest));
			}

			List<JsonObject> activities = this.biBus.contentManager
					.query(searchPath, PROP_ARRAY_FOR_PAST, sortBy, options);
			int numItems = activities.size();

			JsonObject paginationLinks = generatePaginationLinks(primaryRequest, numItems,
				PAST);
			JsonObject metadata = new JsonObject();
			metadata.put(LINKS, paginationLinks);
			metadata.put(ITEMS_PER_PAGE, pageSize);

			if (numItems > pageSize) {
				activities.remove(numItems - 1);
			}

			JsonObject result = new JsonObject();
			JsonArray data = new JsonArray();
			data.addAll(activities);
			result.put(PAST, data);
			result = jsonBridge.transform(result);
			result.put(RESPONSE_METADATA, metadata);

			return result;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject querySchedulesSummary(JsonObject primaryRequest) {
		String searchPath = generateFilterSearchPathSchedules(primaryRequest);
		jsonBridge.clear();
		jsonBridge.addPipeline(new SchedulePrioritySumFormatter());
		try {
			List<JsonObject> schedules = this.biBus.contentManager
					.query(searchPath, PROP_ARRAY_FOR_ALL_SCHEDULE, null, null);

			JsonObject result = new JsonObject();
			JsonArray data = new JsonArray();
			data.addAll(schedules);
			result.put(SCHEDULES, data);
			result = jsonBridge.transform(result);
			return result;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject queryPastActivitiesSummary(JsonObject primaryRequest) {
		String searchPath = generateFilterSearchPathPastActivities(primaryRequest);
		jsonBridge.clear();
		jsonBridge.addPipeline(new PastActivityCMSumFormatter());
		try {
			List<JsonObject> activities = this.biBus.contentManager
					.query(searchPath, PROP_ARRAY_FOR_ALL_PAST, null, null);

			JsonObject result = new JsonObject();
			JsonArray data = new JsonArray();
			data.addAll(activities);
			result.put(PAST, data);
			result = jsonBridge.transform(result);
			return result;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Helper function to get page size from the request. If no page size
	 * specified, it will use default page size : PAGINATION_DEFAULT_NUM
	 * 
	 * @param content
	 *            JsonObject include the primary request information
	 * @return long Page size
	 */
	private long getPageSize(JsonObject content) {
		long pageSize = PAGINATION_DEFAULT_NUM;

		if (content.containsKey(MAX_OBJECTS)) {
			pageSize = content.getLong(MAX_OBJECTS);
		}
		return pageSize;
	}

	/**
	 * Helper function to obtain the total number of skipped objects. If no defined
	 * number of skipped objects in the request, it will use 0 as default.
	 * 
	 * @param content
	 *            JsonObject include the primary request information.
	 * @return long Total number of skipped objects.
	 */
	private long getSkipObjects(JsonObject content) {
		long skippedObjects = 0;

		if (content.containsKey(SKIP_OBJECTS)) {
			skippedObjects = content.getLong(SKIP_OBJECTS);
		}

		return skippedObjects;
	}

	/**
	 * Helper function to generate the skipped objects for the last page.
	 * 
	 * @param totalItems
	 *            Total number of items from the content store
	 * @param pageSize
	 *            Page size
	 * @return int Required number of skipped objects to get the last page.
	 */
	private int generateLastPageSkipObjects(int totalItems, int pageSize) {
		if ((totalItems % pageSize) == 0) {
			return totalItems - pageSize;
		}

		return (totalItems / pageSize) * pageSize;
	}

	/**
	 * Helper fucntion to generate sort from the request.
	 * 
	 * @param content
	 *            JsonObject include the primary request information.
	 * @return JsonArray Array represents sortBy object for the query, or null if none.
	 */
	private JsonArray generateSort(JsonObject content) {
		JsonArray sort = new JsonArray();
		if (content.containsKey(SORT_BY)) {
			sort.add(content.getObject(SORT_BY));
			return sort;
		}

		return null;
	}

	// One extra object is requested to tell whether a next page exists
	private Map generateOptions(long pageSize, long skipObjects) {
		Map options = DefaultJsonFactory.instance.createObject();
		options.put(MAX_OBJECTS, pageSize + 1);
		options.put(SKIP_OBJECTS, skipObjects);
		return options;
	}

	// Wraps a filter value in quotes so that it is read as a single string literal of the search path
	private String toLiteral(String value) {
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		throw new IllegalArgumentException("Filter value cannot be expressed as a search path literal: " + value);
	}

	/**
	 * Function to generate pagination links from JsonObject content
	 * 
	 * @param content
	 *            JsonObject include information for query operation.
	 * @param numItems
	 *            Number of items retrieved from the content store.
	 * @param endpoint
	 *            Current call Rest API endpoint
	 * @return links Pagination links for current request REST call.
	 */
	private JsonObject generatePaginationLinks(JsonObject content, int numItems,
			String endpoint) {
		String baseURL = ENDPOINT_SCHEDULES_URL + "?";
		if (PAST.equalsIgnoreCase(endpoint)) {
			baseURL = ENDPOINT_PAST_URL + "?";
		}
		// Generate pagination url
		StringBuilder[] url = new StringBuilder[5];
		for (int i = 0; i < 5; i++) {
			url[i] = new StringBuilder(baseURL); // self, previous, next, first, last
		}

		// add filters
		if (content.containsKey(FILTERS)) {
			JsonObject filters = (JsonObject) content.get(FILTERS);
			for (int j = 0; j < 5; j++) {
				url[j].append("&" + FILTERS + "=").append(filters.toString());
			}
		}

		// add sorting
		if (content.containsKey(SORT_BY)) {
			JsonObject sortBy = (JsonObject) content.get(SORT_BY);
			for (int j = 0; j < 5; j++) {
				url[j].append("&" + SORT_BY + "=").append(sortBy.toString());
			}
		}

		// add maxObjects
		if (content.containsKey(MAX_OBJECTS)) {
			long maxObjects = content.getLong(MAX_OBJECTS);
			for (int j = 0; j < 5; j++) {
				url[j].append("&" + MAX_OBJECTS + "=").append(maxObjects);
			}
		}

		// need to add skipObjects - case for skipObjects defined
		if (content.containsKey(SKIP_OBJECTS)) {
			long skipObjects = content.getLong(SKIP_OBJECTS);
			long pageSize = getPageSize(content);

			// self
			url[0].append("&" + SKIP_OBJECTS + "=").append(skipObjects);

			// previous
			if (skipObjects > 0) {
				long diff = skipObjects - pageSize;
				long previousSkip = (diff > 0) ? diff : 0;
				url[1].append("&" + SKIP_OBJECTS + "=").append(previousSkip);
			} else {
				url[1] = new StringBuilder("");
			}

			// next
			if (numItems > pageSize) {
				long nextSkip = skipObjects + pageSize;
				url[2].append("&" + SKIP_OBJECTS + "=").append(nextSkip);
			} else {
				url[2] = new StringBuilder("");
			}

			// last
			url[4].append("&" + LAST_PAGE + "=true");
		} else {
			// no skipObjects
			long pageSize = getPageSize(content);

			// self - skip nothing

			// previous - skip nothing
			url[1] = new StringBuilder("");

			// next
			if (numItems > pageSize) {
				url[2].append("&" + SKIP_OBJECTS + "=").append(pageSize);
			} else {
				url[2] = new StringBuilder("");
			}

			// last
			url[4].append("&" + LAST_PAGE + "=true");
		}

		// generate links object
		JsonObject links = new JsonObject();
		String[] name = { "self", "previous", "next", "first", "last" };
		for (int k = 0; k < 5; k++) {
			links.put(name[k], url[k].toString().replaceFirst("\\?&", "?"));
		}

		logger.debug("generatePaginationLinks output: " + links.toString());
		return links;
	}

	/**
	 * Function to parse users' search path query for schedules operation. Here
	 * building the searchPath according to the filters found inside the requestObj
	 * It inserts the scope, owner, type, user, active state, priority and tenant id.
	 * 
	 * @param requestObject
	 *            top JsonObject containing the parameters
	 * @return String searchPath query to be done in the content store
	 */
	private String generateFilterSearchPathSchedules(JsonObject requestObject) {
		logger.debug("getSearchePath entered, content : " + requestObject.toString());

		String searchPath = "//schedule[permission('read')]";

		try {
			final JsonObject filterObject = requestObject.containsKey(FILTERS) ? 
					requestObject.getObject(FILTERS) : null;

			if (filterObject != null) {
				// Building the scope
				String scope = null;
				JsonObject scopeObj = filterObject.getObject(SCOPE);
				if (scopeObj != null && scopeObj.getString(SEARCH_PATH) != null) {
					scope = scopeObj.getString(SEARCH_PATH);
					searchPath = scope;
				}

				// Owner of the schedule
				String owner = null;
				JsonObject ownerObj = filterObject.getObject(OWNER);
				if (ownerObj != null && ownerObj.getString(SEARCH_PATH) != null) {
					owner = ownerObj.getString(SEARCH_PATH);
				}

				// Type of object container
				String type = filterObject.getString(TYPE);

				// we are interested on every folder
				if (owner == null && type == null) {
					if (scope != null) {
						searchPath += "//schedule[permission('read')]";
					}
				} else {
					if (scope != null) {
						searchPath += "//*";
					} else {
						searchPath = "//*";
					}
					if (owner != null) {
						searchPath += "[ownedBy(" + owner + ")]";
					}
					if (type != null) {
						searchPath += "[@objectClass = " + toLiteral(type) + "]";
					}
					searchPath += "/schedule[permission('read')]";
				}

				// in case of a different user
				JsonObject userObj = filterObject.getObject(USER);
				if (userObj != null && userObj.getString(SEARCH_PATH) != null) {
					String user = userObj.getString(SEARCH_PATH);
					searchPath += "[containsReferences(@credential, " + user + "/credential)]";
				}

				// checking enabled
				String activeStatus = filterObject.getString(ACTIVE);
				if (activeStatus != null && !"all".equalsIgnoreCase(activeStatus)) {
					if ("true".equalsIgnoreCase(activeStatus)) {
						searchPath += "[@active='true']";
					} else if ("false".equalsIgnoreCase(activeStatus)) {
						searchPath += "[@active='false']";
					} else {
						logger.error("schedule filter active status is not supported. active status : " + activeStatus);
					}
				}

				// priority
				Long priority = filterObject.getLong(PRIORITY);
				if (priority != null) {
					searchPath += "[@" + PRIORITY + "='" + Integer.toString(Math.toIntExact(priority)) + "']";
				}

				// tenant id
				String tenantId = filterObject.getString(TENANT_ID);
				if (tenantId != null) {
					searchPath += "[@" + TENANT_ID + "=" + toLiteral(tenantId) + "]";
				}
			}

			logger.debug("generateFilterSearchPathSchedules output: " + searchPath);
			return searchPath;
		} catch (Exception e) {
			logger.error("Error building schedules search path.");
			throw new AdminException(e);
		}
	}

	private String generateFilterSearchPathPastActivities(JsonObject requestObject) {
		logger.debug("generateFilterSearchPathPastActivities entered, content : " + requestObject.toString());

		String searchPath = "//history";

		try {
			final JsonObject filterObject = requestObject.containsKey("filters") ? 
					requestObject.getObject("filters") : null;

			if (filterObject != null) {
				// Building the scope
				String scope = null;
				JsonObject scopeObj = filterObject.getObject("scope");
				if (scopeObj != null && scopeObj.getString("searchPath") != null) {
					scope = scopeObj.getString("searchPath");
					searchPath = scope;
				}

				// owner
				String owner = null;
				JsonObject ownerObj = filterObject.getObject("owner");
				if (ownerObj != null && ownerObj.getString("searchPath") != null) {
					owner = ownerObj.getString("searchPath");
				}

				// definition type
				String type = filterObject.getString("type");

				// we are interested on every folder
				if (owner == null && type == null) {
					if (scope != null) {
						searchPath += "//history";
					}
				} else {
					if (scope != null) {
						searchPath += "//*";
					} else {
						searchPath = "//*";
					}
					if (owner != null) {
						searchPath += "[ownedBy(" + owner + ")]";
					}
					if (type != null) {
						searchPath += "[@objectClass = " + toLiteral(type) + "]";
					}
					searchPath += "/history";
				}

				// in case of a different user
				JsonObject userObj = filterObject.getObject("user");
				if (userObj != null && userObj.getString("searchPath") != null) {
					String user = userObj.getString("searchPath");
					searchPath += "[@ownerEventID = '' and containsReferences(@user, " + user + ")]";
				} else {
					searchPath += "[@ownerEventID = '']";
				}

				// startTime
				String startTime = filterObject.getString(START_TIME);
				String endTime = filterObject.getString(END_TIME);
				if (startTime != null && endTime != null) {
					searchPath += "[@requestedExecutionTime > " + toLiteral(startTime) + " and @requestedExecutionTime < "
							+ toLiteral(endTime) + "]";
				} else if (startTime != null) {
					searchPath += "[@requestedExecutionTime > " + toLiteral(startTime) + "]";
				} else if (endTime != null) {
					searchPath += "[@requestedExecutionTime < " + toLiteral(endTime) + "]";
				}

				// according to permission
				searchPath += "[permission('read')]";

				// tenant id
				String tenantId = filterObject.getString(TENANT_ID);
				if (tenantId != null) {
					searchPath += "[@" + TENANT_ID + "=" + toLiteral(tenantId) + "]";
				}

				// add dispatcher
				JsonObject dispatcherObj = filterObject.getObject(DISPATCHER);
				if (dispatcherObj != null && dispatcherObj.getString(DISPATCHER_ID) != null) {
					String dispatcherID = dispatcherObj.getString(DISPATCHER_ID);
					searchPath += "[@" + DISPATCHER_ID + "=" + toLiteral(dispatcherID) + "]";
				}

				// status part
				String status = filterObject.getString("status");
				if (status != null && !"all".equalsIgnoreCase(status)) {
					// case for using specified status
					searchPath += "[@status = " + toLiteral(status) + "]";
				} else {
					// only finished entries
					searchPath += "[@status='terminated' or @status='purged' or @status='failed' or "
							+ "@status='succeeded' or @status='cancelled']";
				}
			} else {
				// according to permission, only finished top-level entries (an entry may lack ownerEventID)
				searchPath += "[not(@ownerEventID != '')][permission('read')]"
						+ "[@status='terminated' or @status='purged' or @status='failed' or "
						+ "@status='succeeded' or @status='cancelled']";
			}

			logger.debug("generateFilterSearchPathPastActivities output: " + searchPath);
			return searchPath;
		} catch (Exception e) {
			logger.error("Error generating past activities search path.");
			throw new AdminException(e);
		}
	}
}
