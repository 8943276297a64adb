/*
 * Builds the specification for a BI activities query and renders it as an XML element. The
 * constructors convert query parameters into JSON parts for sort, scope, filters and, for upcoming
 * activities only, a summary window, throwing AdminException when a required value is missing or
 * the status is unknown. getXml turns each part into an XML node, adds the optional parts only
 * when they are non-empty, and wraps them in an element named after the specification type with
 * fixed namespace declarations. toJson pairs that type with the XML.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.apimodel.CurrentActivitiesQueryParams;
import com.ibm.bi.manage.apimodel.EventRecord;
import com.ibm.bi.manage.apimodel.UpcomingActivitiesQueryParams;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.manage.utils.JsonUtils;
import com.ibm.bi.manage.utils.XMLUtils;
import com.ibm.bi.platform.commons.messages.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmfSpecification {
	private static final Logger logger = LoggerFactory.getLogger(EmfSpecification.class);
	
	// XML related fields
	public static final String FORMAT = "<%s xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xts=\"http://developer.norbevia.com/schemas/xts/\" xmlns:async=\"http://developer.norbevia.com/schemas/xts/cogadmin/iAsyncRequest/1/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">%s</%s>";
	
	// JSON Keys
	public static final String DISPATCHER_ID = "dispatcherID";
	public static final String DISPLAY = "display";
	public static final String END_TIME = "endTime";
	public static final String FILTERS = "filters";
	public static final String GROUP_BY = "groupBy";
	public static final String OBJECT_CLASS = "objectClass";
	public static final String SEARCHPATHS = "searchPaths";
	public static final String SCOPE = "scope";
	public static final String SORT = "sort";
	public static final String SUB_SORT = "subSort";
	public static final String SORT_ITEM = "sortItem";
	public static final String SORT_ORDER = "order";
	public static final String START_TIME = "startTime";
	public static final String SUMMARY = "summary";
	public static final String TYPE = "type";
	public static final String VALUE = "value";
	
	// class fields
	private final String specificationType;
	/**
	 * Sort, filters and summary are fixed at construction; sub-sort, scope and display stay
	 * mutable, and sub-sort and display are filled only through their setters.
	 */
	private final JsonObject specificationSort;
	private final JsonObject specificationFilters;
	private final JsonObject specificationSummary;
	private JsonObject specificationSubSort;
	private JsonObject specificationScope;
	private JsonObject specificationDisplay;
	
	/**
	 * Six placeholders: the name of the logging constructor, then type, sort, scope, filters and
	 * summary.
	 */
	String debugFormatString = 
			"\n#{}:\n"
			+ "specificationType={}\n"
			+ "specificationSort={}\n"
			+ "specificaitonScope={}\n"
			+ "specificationFilters={}\n"
			+ "specificationSummary={}";
	
	/**
	 * Current-activity specs carry no summary and no time window, because the one-argument filter
	 * builder passes null times.
	 */
	public EmfSpecification(CurrentActivitiesQueryParams queryParams) {
		this.specificationType = "monitorServiceSpecification";
		this.specificationSort = buildSortObject(queryParams.getSort(), queryParams.getOrder());
		this.specificationScope = buildScopeObject(queryParams.getScope());
		this.specificationFilters = buildFiltersObject(queryParams.getFilters());
		this.specificationSummary = null;
		
		if(logger.isDebugEnabled()) {
			logger.debug(this.debugFormatString, new Object[]{"EmfSpecification(CurrentActivitiesQueryParams)",
					this.specificationType, this.specificationSort, this.specificationScope, this.specificationFilters,
					this.specificationSummary});
		}
	}
	
	/**
	 * Upcoming-activity specs need start time, end time and groupBy; both times land in the
	 * filters and in the summary.
	 */
	public EmfSpecification(UpcomingActivitiesQueryParams queryParams) {
		this.specificationType = "eventManagementServiceSpecification";
		this.specificationSort = buildSortObject(queryParams.getSort(), queryParams.getOrder());
		this.specificationScope = buildScopeObject(queryParams.getScope());
		this.specificationFilters = buildFiltersObject(queryParams.getStartTime(), queryParams.getEndTime(), queryParams.getFilters());
		this.specificationSummary = buildSummaryObject(queryParams.getStartTime(), queryParams.getEndTime(), queryParams.getGroupBy());
		
		if(logger.isDebugEnabled()) {
			logger.debug(this.debugFormatString, new Object[]{"EmfSpecification(UpcomingActivitiesQueryParams)",
					this.specificationType, this.specificationSort, this.specificationScope, this.specificationFilters,
					this.specificationSummary});
		}
	}
	
	/**
	 * Takes the parts as given, with no validation; any null part is handled by the getters or by
	 * the checks in getXml.
	 */
	public EmfSpecification(String type, JsonObject sort, JsonObject scope, JsonObject filters, JsonObject summary) {
		this.specificationType = type;
		this.specificationSort = sort;
		this.specificationScope = scope;
		this.specificationFilters = filters;
		this.specificationSummary = summary;
		
		if(logger.isDebugEnabled()) {
			// The type here comes from the caller, so it is passed through BiServiceUtils.sanitize
			// before logging; the other constructors log fixed literals.
			logger.debug(this.debugFormatString, new Object[]{"EmfSpecification(String,JsonObject,JsonObject,JsonObject,JsonObject)",
					BiServiceUtils.sanitize(this.specificationType), this.specificationSort, this.specificationScope, this.specificationFilters,
					this.specificationSummary});
		}
	}
	
	/**
	 * Nodes are appended in a fixed order: sort, then sub-sort, scope and display when non-empty,
	 * then filters, then the summary for the event-management type.
	 */
	public String getXml() {
		String specXml =  XMLUtils.getXMLNodeFromJSONObject((new JsonObject()).set(SORT, this.getSort()));
		if(this.getSubSort() != null && !this.getSubSort().isEmpty()) {
			specXml += XMLUtils.getXMLNodeFromJSONObject((new JsonObject()).set(SUB_SORT, this.getSubSort()));
		}
		if(this.getScope() != null && !this.getScope().isEmpty()) {
			specXml += XMLUtils.getXMLNodeFromJSONObject((new JsonObject()).set(SCOPE, this.getScope()));
		}
		if(this.getDisplay() != null && !this.getDisplay().isEmpty()) {
			specXml += XMLUtils.getXMLNodeFromJSONObject((new JsonObject()).set(DISPLAY, this.getDisplay()));
		}
		// Filters are always emitted, even when empty; with the third constructor they may be
		// null.
		specXml += XMLUtils.getXMLNodeFromJSONObject((new JsonObject().set(FILTERS, this.getFilters())));
		// Compared against getType, so a null type reads as "" and skips the summary.
		if(this.getType().equals("eventManagementServiceSpecification")) {
			specXml += XMLUtils.getXMLNodeFromJSONObject((new JsonObject().set(SUMMARY, this.getSummary())));
		}
		if(logger.isDebugEnabled()) {
			logger.debug("\n#getXml:\n"
					+ "specXml={}",
					specXml);
		}
		
		// The type fills both the opening and the closing tag name, with the concatenated nodes
		// between them.
		return String.format(EmfSpecification.FORMAT, this.getType(),specXml,this.getType());
	}
	
	/**
	 * Output shape is {"type": <type>, "value": <wrapped XML>}.
	 */
	public JsonObject toJson() {
		JsonObject toJson = new JsonObject();
		toJson.put(TYPE, this.getType());
		toJson.put(VALUE, this.getXml());
		return toJson;
	}
	
	public String getType() {
		return specificationType == null ? "" : specificationType;
	}
	
	public JsonObject getSort() {
		return specificationSort == null ? new JsonObject() : specificationSort;
	}
	
	/**
	 * Both arguments are required. Example: sort "scheduledExecutionTime" with order "desc" gives
	 * {"sortItem":"startTime","order":"desc"}; the order value is not checked any further.
	 */
	public static JsonObject buildSortObject(String sort, String order) throws AdminException {
		if(sort == null || sort.isEmpty()) {
			throw new AdminException(
					new Message(MessageKeys.MISSING_FIELD, "propName").getMessage());
		}
		if(order == null || order.isEmpty()) {
			throw new AdminException(
					new Message(MessageKeys.MISSING_FIELD, "order").getMessage());
		}
		// Both execution-time names map to one sort key, startTime.
		if(sort.equals("requestedExecutionTime") ||
				sort.equals("scheduledExecutionTime")) {
			sort = START_TIME;
		}
		return (new JsonObject()).set(SORT_ITEM, sort).set(SORT_ORDER, order);
	}
	
	public JsonObject getSubSort() {
		return this.specificationSubSort;
	}
	
	public void setSubSort(JsonObject subSort) {
		this.specificationSubSort = subSort;
	}
	
	public JsonObject getScope() {
		return specificationScope;
	}
	
	/**
	 * A null scope gives an empty object, which getXml then leaves out. Scope type SEARCHPATH
	 * gives {"searchPaths":[{<SEARCHPATH name>: value}]}; any other type gives {<type name>:
	 * value}.
	 */
	private JsonObject buildScopeObject(Scope scope) {
		JsonObject scopeObject = new JsonObject();
		if(scope == null) {
			return scopeObject;
		}
		if(scope.getType() == Scope.Type.SEARCHPATH) {
			return scopeObject.set(SEARCHPATHS, new JsonArray()
					.addItem(new JsonObject().set(Scope.Type.SEARCHPATH.toString(), scope.getValue())));
		} 
		else {
			return scopeObject.set(scope.getType().toString(), scope.getValue());
		}
	}
	
	/**
	 * Returns an empty object rather than null, so the emptiness check in getXml also covers an
	 * unset display.
	 */
	public JsonObject getDisplay() {
		return specificationDisplay == null ? new JsonObject() : specificationDisplay;
	}
	
	public void setDisplay(JsonObject display) {
		this.specificationDisplay = display;
	}
	
	public JsonObject getFilters() {
		return specificationFilters;
	}
	
	private JsonObject buildFiltersObject(Filters filters) throws AdminException {
		return buildFiltersObject(null, null, filters);
	}
	
	/**
	 * Always returns a non-null object, which is empty when no filters were given.
	 */
	private JsonObject buildFiltersObject(String startTime, String endTime, Filters filters) throws AdminException {
		JsonObject toJson = new JsonObject();
		if(filters != null) {
			// Validation runs before any JSON is built, so an unknown status throws before
			// anything else is done.
			validateStatus(filters);
			toJson = filters.toJson();
			this.setDispatcherId(toJson, filters.getDispatcherId());
		}
		if(logger.isDebugEnabled()) {
			logger.debug("\n#buildFiltersObject:"
					+ "startTime={}\n"
					+ "endTime={}\n"
					+ "filters={}",
					new Object[]{startTime, endTime, toJson});
		}
		
		// Filters.toJson writes each account as an object; this step reduces each one to its id
		// string, e.g. a user object carrying id "u1" becomes "user":"u1".
		this.setAccountInfoToIdOnly(toJson, "user");
		this.setAccountInfoToIdOnly(toJson, "owner");
		
		// Times are added only when non-empty, and only the upcoming-activities path passes them.
		if(startTime != null && !startTime.isEmpty()) {
			toJson.put(START_TIME, startTime);
		}
		if(endTime != null && !endTime.isEmpty()) {
			toJson.put(END_TIME, endTime);
		}
		
		return toJson;
	}
	
	/**
	 * A missing or empty status is accepted. Any other text must map to an EventRecord.Status
	 * through fromString, or an AdminException is thrown for the field "status".
	 */
	private void validateStatus(Filters filters) {
		String statusString = filters.getStatusString();
		if(statusString == null || statusString.isEmpty()) {
			return;
		}
		if(EventRecord.Status.fromString(statusString) == null) {
			if(logger.isErrorEnabled()) {
				logger.error("\nvalidateStatus:\n"
						+ "invalid status={}", statusString);
			}
			throw new AdminException(
					new Message(MessageKeys.INVALID_FIELD_VALUE, "status").getMessage());
		}
	}
	
	/**
	 * Filters.toJson does not write the dispatcher, so its id is added here under dispatcherID,
	 * and only when non-empty.
	 */
	private void setDispatcherId(JsonObject toJson, String dispatcherId) {
		if(dispatcherId == null || dispatcherId.isEmpty()) {
			return;
		}
		toJson.put(DISPATCHER_ID, dispatcherId);
	}
	
	/**
	 * Does nothing when the key holds no non-empty object; otherwise the whole object is replaced
	 * by the value of its "id" field.
	 */
	private void setAccountInfoToIdOnly(JsonObject toJson, String key) {
		JsonObject userObject = JsonUtils.getValidJsonObject(toJson, key, false);
		if(!userObject.isEmpty()) {
			String id = userObject.getString("id");
			toJson.set(key, id);
		}
	}
	
	public JsonObject getSummary() {
		return specificationSummary;
	}
	
	/**
	 * All three values are required and are checked in the order startTime, endTime, groupBy, so
	 * only the first missing one is reported.
	 */
	private JsonObject buildSummaryObject(String startTime, String endTime, String groupBy) throws AdminException {
		if(startTime == null || startTime.length() == 0) {
			throw new AdminException(
					new Message(MessageKeys.MISSING_FIELD, "startTime").getMessage());
		}
		if(endTime == null || endTime.length() == 0) {
			throw new AdminException(
					new Message(MessageKeys.MISSING_FIELD, "endTime").getMessage());
		}
		if(groupBy == null || groupBy.length() == 0) {
			throw new AdminException(
					new Message(MessageKeys.MISSING_FIELD, "groupBy").getMessage());
		}
		return (new JsonObject()).set(START_TIME, startTime).set(END_TIME, endTime).set(GROUP_BY, groupBy);
	}
	
}
