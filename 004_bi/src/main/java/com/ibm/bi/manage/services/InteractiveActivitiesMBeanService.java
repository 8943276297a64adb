/*
 * Exposes the interactive report requests published by a platform MBean as paged activity records,
 * and forwards cancel requests to the same MBean. queryResult reads the Reports attribute into a
 * mutable list and drops activities that fail the dispatcher filter. It then counts running and
 * pending ones into a summary, drops those that fail the status or tenant filter, asks the MBean's
 * getDetails operation for one page and turns each detail into an EventRecord. Detail lookup and
 * cancellation both pass the caller's passport and the user's content locale, fetched over REST,
 * so they need the HTTP request this object holds. Failures are logged and rethrown as
 * AdminException with a generic internal-error message.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.apimodel.Account;
import com.ibm.bi.manage.apimodel.EventRecord;
import com.ibm.bi.manage.apimodel.RunnableResource;
import com.ibm.bi.manage.providers.ActivitiesProvider_BI;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.InvalidKeyException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractiveActivitiesMBeanService extends BIResource {
	
	private static final Logger logger = LoggerFactory.getLogger(InteractiveActivitiesMBeanService.class);
	
	public static final String ACTIVITIES = "activities";
	public static final String CDATA_DISPATCHER_NAME = "DispatcherName";
	public static final String CDATA_OBJECT_CLASS = "ObjectClass";
	public static final String CDATA_PROCESS_ID = "ProcessID";
	public static final String CDATA_REQUEST_DEFAULT_NAME = "RequestDefaultName";
	public static final String CDATA_REQUEST_ID = "RequestID";
	public static final String CDATA_REQUEST_TIME = "RequestTime";
	public static final String CDATA_START_TIME = "StartTime";
	public static final String CDATA_STATUS = "Status";
	public static final String CDATA_USER_NAME = "UserName";
	public static final String CDATA_TENANT_ID = "TenantID";

	/**
	 * Every registration check, attribute read and operation invoke in this class targets this
	 * single object name.
	 */
	public static final String MB_OBJECT_NAME = "com.norbevia:type=ReportServerInteractiveRequests";
	public static final String MB_ATTRIBUTE = "Reports";

	public static final String RESPONSE_SUMMARY = "summary";
	public static final String RESPONSE_USER_DEFAULT_NAME = "userDefaultName";
	public static final String SUMMARY_TOTAL = "total";

	private final MBeanServer mbServer;
	
	/**
	 * Lower-case status strings as the MBean reports them; OTHER stands for an EventRecord status
	 * with no MBean counterpart and, used as a filter, removes every activity.
	 */
	public enum Status {
		PENDING ("pending"),
		RUNNING ("running"),
		OTHER ("other");

		private String stringValue;
		
		@Override
		public String toString() {
			return stringValue;
		}
		
		/**
		 * Exact, case-sensitive match against the lower-case values, so "Running" or "" gives
		 * null; a null argument would throw NullPointerException from equals.
		 */
		public static Status fromString(String stringValue) {
			return Stream.of(values())
					.filter(status -> stringValue.equals(status.toString()))
					.findFirst()
					.orElse(null);
		}
		
		Status(String stringValue) {
			this.stringValue = stringValue;
		}		
	}
	
	/**
	 * Binds to this JVM's platform MBean server and keeps the request, whose passport and REST
	 * client are later used for getDetails, cancelReports and the locale lookup.
	 */
	public InteractiveActivitiesMBeanService(HttpServletRequest request) throws AdminException {
		super(request, null);

		this.httpServletRequest = request;
		try {
			mbServer = ManagementFactory.getPlatformMBeanServer();
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "InteractiveActivitiesMBeanService(HttpServletRequest)", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());		}
	}
	
	/**
	 * Takes the server directly and assigns no request here, although cancellation, detail lookup
	 * and the locale lookup all read httpServletRequest.
	 */
	InteractiveActivitiesMBeanService(MBeanServer mbServer) throws AdminException {
		this.mbServer = mbServer;
	}
	
	public MBeanServiceResponse queryResult(MBeanServiceRequest request) {
		// The list is mutable and is narrowed in place by the two loops below.
		List<CompositeData> activitiesList = getActivitiesAsList(); 
		
		// filter out global filters (e.g. dispatcher filter)
		for (int i=0; i< activitiesList.size(); i++) {
			if (globalFiltersApply(activitiesList.get(i), request)) {
				activitiesList.remove(i);
				// Removing at i shifts the next activity into slot i, so the index steps back to
				// test that slot again.
				i--;
			}
		}
		// The summary is counted after the dispatcher filter only, so status and tenant filters
		// don't change it: with 5 running and 3 pending left here, a "pending" request still
		// reports total 8 while the data holds at most 3 records.
		JsonObject summary = buildSummaryObject(activitiesList);
		
		// since summary gets collected before the other filters the activitiesList to index state 
		// may be different from user view we still need to filter
		for (int i=0; i < activitiesList.size(); i++) {
			if (activitiesFiltersApply(activitiesList.get(i), request)) {
				activitiesList.remove(i);
				i--;
			}
		}
		
		List<EventRecord> data = buildEventRecordList(activitiesList, request);
		// Pagination links use the summary total, not the size of the filtered list.
		JsonObject secondaryRequests = buildSecondaryRequests(request, summary);
		
		return new MBeanServiceResponse(summary, data, secondaryRequests);
	}
	
	/**
	 * Pairs each request ID with its dispatcher name by index and hands both arrays to the MBean's
	 * cancelReports operation; the returned String array becomes the JSON result. A missing field,
	 * an absent MBean or a failed invoke all end in AdminException.
	 */
	public JsonArray cancelInteractiveActivities(JsonArray activityRequests) throws AdminException {
		try {
			String[] requestIDs = new String[activityRequests.size()];
			String[] dispatcherNames = new String[activityRequests.size()];
			
			for (int i=0; i < activityRequests.size(); i++) {			
				JsonObject request = activityRequests.getObject(i);
				requestIDs[i] = request.getString(CDATA_REQUEST_ID);
				dispatcherNames[i] = request.getString(CDATA_DISPATCHER_NAME);
			}
			
			Object[] params = new Object[4];
			String[] signature = new String[4];
			
			params[0] = requestIDs;
			// JMX signatures use binary class names, and this one denotes String[].
			signature[0] = "[Ljava.lang.String;";
			
			params[1] = dispatcherNames;
			signature[1] = "[Ljava.lang.String;";

			params[2] = Utils.getPassport(httpServletRequest);
			signature[2] = "java.lang.String";

			// Costs one REST round trip to the user's preferences on each cancel.
			params[3] = getContentLocale();
			signature[3] = "java.lang.String";
			 
			ObjectName objectName = ObjectName.getInstance(MB_OBJECT_NAME);
						
			if (logger.isDebugEnabled()) {
				logger.debug("\n#cancelInteractiveActivities:\nObjectName={}\nmethod=cancelReports\nparams={}signature={}", MB_OBJECT_NAME, params, signature);
			}
			
			String[] results = (String[])mbServer.invoke(objectName, "cancelReports", params, signature);		
			return new JsonArray(Arrays.asList(results));
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "cancelInteractiveActivities", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
	
	/**
	 * Returns an empty list when the MBean isn't registered or when Reports is null or not a
	 * CompositeData array.
	 */
	private List<CompositeData> getActivitiesAsList() throws AdminException { 
		try {
			ObjectName mbObjectName = ObjectName.getInstance(MB_OBJECT_NAME);
			
			if (serverHasMBean(mbObjectName)) {
				Object attribute = mbServer.getAttribute(mbObjectName, "Reports");
				if (attribute != null && CompositeData[].class.isAssignableFrom(attribute.getClass())) {
					CompositeData[] activitiesArray = (CompositeData[])attribute;
					if (logger.isDebugEnabled()) {
						StringBuilder builder = new StringBuilder();
						for (CompositeData activity : activitiesArray) {
							builder.append("\n" + activity.toString());
						}
						logger.debug("\n#getActivitiesAsList:{}", builder);
					}
					// Copied into an ArrayList because Arrays.asList is fixed-size and queryResult
					// removes entries from the result.
					return new ArrayList<>(Arrays.asList((CompositeData[])(attribute)));
				}
			}
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "getInteractiveData", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
		return new ArrayList<CompositeData>();
	}
	
	/**
	 * Checks registration first, so an absent MBean gives an empty activity list instead of the
	 * InstanceNotFoundException that getAttribute would raise.
	 */
	private boolean serverHasMBean(ObjectName mbObjectName) throws AdminException {
		try {
			Set<ObjectInstance> objectInstances = mbServer.queryMBeans(mbObjectName, null);
			return objectInstances != null && objectInstances.size() > 0;
			
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "serverHasMBean", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
	
	/* determines whether this activity should be included in the global part of the api response */
	private boolean globalFiltersApply(CompositeData activity, MBeanServiceRequest request) {
		return isFilteredByDispatcher(activity, request.getDispatcherName());
	}
	
	/* only the activities not filtered by globalFilters will be tested here. */
	private boolean activitiesFiltersApply(CompositeData activity, MBeanServiceRequest request) {
		// Either filter returning true is enough to remove the activity; status is tested first.
		return isFilteredByStatus(activity, request.getStatus()) || isFilteredByTenant(activity, request.getTenant());
	}
	
	/**
	 * Returns true to remove the activity. A blank tenant request, or an activity with no
	 * TenantID, keeps it; otherwise a case-insensitive mismatch removes it, so a request for "T1"
	 * keeps "t1" and drops "t2".
	 */
	private boolean isFilteredByTenant(CompositeData activity, String tenantId) {
		try {
			if (tenantId == null || tenantId.isEmpty()) {
				return false;
			}
			
			String activityTenantId = getDataItemStringValue(activity, CDATA_TENANT_ID);
			if (activityTenantId.isEmpty()) { 
				return false;
			}		
			return !activityTenantId.equalsIgnoreCase(tenantId);
			
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "isFilteredByTenant", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
	
	/**
	 * Same rule as the tenant filter: a blank dispatcher request or an activity with no
	 * DispatcherName keeps the activity, and any case-insensitive mismatch removes it.
	 */
	private boolean isFilteredByDispatcher(CompositeData activity, String dispatcherId) {
		try {
			if (dispatcherId == null || dispatcherId.isEmpty()) {
				return false;
			}
			
			String activityDispatcherId = getDataItemStringValue(activity, CDATA_DISPATCHER_NAME);
			if (activityDispatcherId.isEmpty()) { 
				return false;
			}		
			return !activityDispatcherId.equalsIgnoreCase(dispatcherId);
			
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "isFilteredByDispatcher", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	/**
	 * A null status keeps everything and OTHER removes everything. pending or running keeps only
	 * activities whose Status matches ignoring case, and an activity with no Status is kept.
	 */
	private boolean isFilteredByStatus(CompositeData activity, Status status) throws AdminException {
		try {
			if (status == null) {
				return false;
			}
			if(status.equals(Status.OTHER)) {
				return true;
			}
			String statusToFilter = status.toString();
			String activityStatus = getDataItemStringValue(activity, CDATA_STATUS);
			if (activityStatus.isEmpty()) { 
				return false;
			}		
			return !activityStatus.equalsIgnoreCase(statusToFilter);
	
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "isFilteredByStatus", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
	
	/**
	 * Counts case-insensitively, and statuses other than running and pending fall into neither
	 * bucket nor the total. Keys come from EventRecord.Status, so running activities are reported
	 * under the EXECUTING key.
	 */
	private JsonObject buildSummaryObject(List<CompositeData> activitiesList) {
		try {
			int runningCount = 0;
			int pendingCount = 0;
			
			for (CompositeData activity : activitiesList) {
				String statusValue = getDataItemStringValue(activity, CDATA_STATUS);
				if(statusValue.equalsIgnoreCase(Status.RUNNING.toString())) {
					runningCount++;
				}
				if (statusValue.equalsIgnoreCase(Status.PENDING.toString())) {
					pendingCount++;
				}
			}
			logger.debug("\n#buildSummaryObject:\nrunningCount={}\npendingCount={}", runningCount, pendingCount);
	
			return new JsonObject()
					.set(EventRecord.Status.EXECUTING.toString(), runningCount)
					.set(EventRecord.Status.PENDING.toString(), pendingCount)
					.set(SUMMARY_TOTAL, (runningCount + pendingCount));
		
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "buildEventRecordList", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
	
	/**
	 * Reads contentLocale from the current user's preferences over REST. The client is closed by
	 * try-with-resources, and an IOException is wrapped in AdminException.
	 */
	private String getContentLocale() {
		String contentLocale = null;
		try (RESTClient client = RESTClientFactory.getInstance().getClient(httpServletRequest)) {
			JsonObject login = client.getResource( "/bi/v1/users/~/preferences", "application/json" );
			contentLocale = login.getString("contentLocale");
		} catch (IOException e) {
			throw new AdminException(e);
		}
		return contentLocale;
	}
	
	private List<EventRecord> buildEventRecordList(List<CompositeData> activitiesList, MBeanServiceRequest request) {
		StringBuilder builder = new StringBuilder();
		// The MBean applies the offset and page size, so the returned array already holds just one
		// page.
		CompositeData[] detailsArray = getDetailsArray(activitiesList, request);
		int offset = request.getOffset();
		try {
			List<EventRecord>data = new ArrayList<EventRecord>();
			// Element 0 of the returned array is not turned into a record; element i gets position
			// offset+i-1, so with offset 20 element 1 becomes position 20 and element 5 position
			// 24.
			for (int i=1; i<detailsArray.length; i++) {
				CompositeData detail = detailsArray[i];
				if (logger.isDebugEnabled()) {
					builder.append("\n" + Integer.toString(offset+i-1) + ": " );
					builder.append(detail.toString());
				}		
				data.add(eventRecordFromDetail(offset+i-1, detail));
			}
			if (logger.isDebugEnabled()) {
				logger.debug("\n#buildEventRecordList:{}", builder);
			}	
			return data;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				// The trace is only filled when debug is on; it then shows the details processed
				// before the failure.
				logger.error(builder.toString());
			}
			BiServiceUtils.logInternalErrorException(logger, "buildEventRecordList", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
	
	/* Builds the pagination links (first, last, next, previous) as secondary-request URLs. */
	private JsonObject buildSecondaryRequests(MBeanServiceRequest request, JsonObject summary) {
		// The format takes the link type, then page size, offset, status, dispatcher and tenant
		// joined by '|'; the run type is fixed to the interactive run type's string.
		StringBuilder builder = new StringBuilder()
			.append("/bi/v1/manage")
			.append("/"+ACTIVITIES)
			.append("/secondary-request")
			.append("?type")
			.append("=%s&")
			.append("runType")
			.append("=")
			.append(ActivitiesProvider_BI.RunType.INTERACTIVE.toString())
			.append("&")
			.append("secondary-request")
			.append("=%d|%d|%s|%s|%s");
		String secondaryRequestFormat = builder.toString();		
		
		String statusString = "";
		if(request.getStatus() != null) {
			statusString = request.getStatus().toString();
		}
	
		String dispatcherString = "";
		if(request.getDispatcherName() != null && !request.getDispatcherName().isEmpty()) {
			dispatcherString = request.getDispatcherName();
		}
		String tenantString = "";
		if(request.getTenant() != null && !request.getTenant().isEmpty()) {
			tenantString = request.getTenant();
		}
		
		int currentOffset = request.getOffset();
		int pageSize = request.getPageSize();
		// This is the running-plus-pending count after the dispatcher filter.
		int total = summary.getNumber(SUMMARY_TOTAL).intValue();
		
		String firstPageUrl = "";
		// A link left as "" means that page does not exist.
		if (currentOffset > 0 && total > pageSize) {
			firstPageUrl = String.format(secondaryRequestFormat, "first", pageSize ,0, statusString, dispatcherString, tenantString);
		}
		String nextPageUrl = "";
		String lastPageUrl = "";
		// With offset 20, page size 10 and total 45, first is set, next points to offset 30, last
		// to 35 (total minus page size) and previous to 10. At offset 0 with total 8, all four
		// links stay empty.
		if(pageSize + currentOffset < total) {
			nextPageUrl = String.format(secondaryRequestFormat, "next", pageSize, currentOffset + pageSize, statusString, dispatcherString, tenantString);
			lastPageUrl = String.format(secondaryRequestFormat, "last", pageSize, total - pageSize, statusString, dispatcherString, tenantString);
		}
		String previousPageUrl = "";
		if(pageSize <= currentOffset) {
			previousPageUrl = String.format(secondaryRequestFormat, "previous", pageSize, currentOffset - pageSize, statusString, dispatcherString, tenantString);
		}	
		JsonObject secondaryRequests = new JsonObject()
				.set("first", firstPageUrl)
				.set("last", lastPageUrl)
				.set("next", nextPageUrl)
				.set("previous", previousPageUrl);		
		
		return secondaryRequests;
	}
	
	private CompositeData[] getDetailsArray(List<CompositeData> activitiesList, MBeanServiceRequest request) {
		// An empty list returns early and skips both the REST locale lookup and the MBean call.
		if (activitiesList.isEmpty()) { return new CompositeData[] {}; };
		
		String[] reportIdArray = new String[activitiesList.size()];
		for (int i=0; i< activitiesList.size(); i++) {
			// Request IDs are passed in list order, which is the filtered order from queryResult.
			reportIdArray[i] = (String)activitiesList.get(i).get(CDATA_REQUEST_ID); 
		}
		try {
			Object[] params = new Object[6];
			String[] signature = new String[6];
			
			params[0] = reportIdArray;
			signature[0] = "[Ljava.lang.String;";
	
			// Passed as null but still declared String[], so the MBean server can resolve the
			// operation's signature.
			params[1] = null;
			signature[1] = "[Ljava.lang.String;";            
			
			params[2] = getContentLocale();
			signature[2] = "java.lang.String";
	
			// Offset and page size are boxed here, and the "int" signature entries match them to
			// the operation's primitive parameters.
			params[3] = request.getOffset();
			signature[3] = "int";
			
			params[4] = request.getPageSize();
			signature[4] = "int";
			
			params[5] = Utils.getPassport(httpServletRequest);
			signature[5] = "java.lang.String";
			
			ObjectName objectName = ObjectName.getInstance(MB_OBJECT_NAME);
			if (logger.isDebugEnabled()) {
				logger.debug("\n#getDetailsArray:\nobjectName={}\nmethod=getDetails\nparams={}\nsignature={}", objectName.toString(), params, signature);
			}
			return (CompositeData[])mbServer.invoke(objectName, "getDetails", params, signature);
			
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "getDetailsArray", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}	
	}
	
	/**
	 * Missing items read as empty strings, except RequestTime, StartTime and ProcessID, which must
	 * hold a Long, a Long and a Number or the call fails. The dispatcher name is stored under the
	 * defaultName attribute.
	 */
	private EventRecord eventRecordFromDetail(int position, CompositeData detail) throws AdminException {
		try {
			
			String dispatcherName = getDataItemStringValue(detail, CDATA_DISPATCHER_NAME);
			String requestTime = getDataItemAsDateFormat(detail, CDATA_REQUEST_TIME);
			String startTime = getDataItemAsDateFormat(detail, CDATA_START_TIME);
			String requestId =  getDataItemStringValue(detail, CDATA_REQUEST_ID);
			Number processId = getDataItemNumberValue(detail, CDATA_PROCESS_ID);
			String runnableName = getDataItemStringValue(detail, CDATA_REQUEST_DEFAULT_NAME);
			String runnableType = getDataItemStringValue(detail, CDATA_OBJECT_CLASS);
			
			if (logger.isDebugEnabled()) {
				logger.debug("\n#eventRecordFromDetail:\ndispatcherName={}\nrequestTime={}\nstartTime={}\nrequestId={}\nprocessId={}\n", dispatcherName, requestTime, startTime, requestId, processId);
			}
			
			JsonObject stringAttributes = new JsonObject(); 
			stringAttributes.set("defaultName", dispatcherName);
			stringAttributes.set("requestedExecutionTime", requestTime);
			stringAttributes.set("actualExecutionTime", startTime);
			stringAttributes.set("eventID", requestId);
			stringAttributes.set("processID", processId);

			Account user = new Account();
			user.setDefaultName(getDataItemStringValue(detail, CDATA_USER_NAME));
			
			// An unrecognised Status gives a null record status, while "other" makes
			// getEventRecordStatus throw.
			Status mBeanStatus = Status.fromString(getDataItemStringValue(detail, CDATA_STATUS));
			EventRecord.Status status = getEventRecordStatus(mBeanStatus);
			
			RunnableResource runnable = new RunnableResource(runnableName, "", "", runnableType);
			
			return new EventRecord(position, stringAttributes, null, runnable, status, user);
			
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "eventRecordFromDetail", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
	
	/**
	 * Treats the item as epoch milliseconds and formats it in UTC with milliseconds, so 0 gives
	 * 1970-01-01T00:00:00.000Z. A missing item arrives as "" and fails the Long cast, which ends
	 * in AdminException.
	 */
	String getDataItemAsDateFormat(CompositeData data, String key) {
		Object value = getDataObjectByKey(data, key);
		try {
			Date date = new Date((Long)value);
			SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC")); 
			return dateFormatUTC.format(date);
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "getDataItemAsDateFormat", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
	
	/**
	 * Never returns null, because getDataObjectByKey substitutes "" for absent values.
	 */
	String getDataItemStringValue(CompositeData data, String key) {
		Object value = getDataObjectByKey(data, key);
		try {
			return value.toString();
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "getDataItemStringValue", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
	
	/**
	 * A missing item arrives as "" and fails the cast, so this throws rather than returning null.
	 */
	Number getDataItemNumberValue(CompositeData data, String key) {
		Object value = getDataObjectByKey(data, key);
		try {
			return (Number)value;
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "getDataItemNumberValue", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
	
	/**
	 * Maps both a null value and a key outside the composite type (InvalidKeyException) to "", so
	 * callers test isEmpty rather than null.
	 */
	private Object getDataObjectByKey(CompositeData data, String key) {
		try {
			Object value = data.get(key);
			return value != null ? value : "";
		} catch (InvalidKeyException ike) {
			if (logger.isDebugEnabled()) {
				logger.debug("\n#getDataObjectByKey:\ninvalid key={} for CompositeData\nitem={}", key, data);
			}
			return "";
		}
	}
	
	/**
	 * Convert a value of MBean Status to EventRecord.Status
	 */
	public static EventRecord.Status getEventRecordStatus(Status mBeanStatus) throws AdminException {
		// Null passes through unchanged. OTHER is the one value left for the default branch, and
		// it is logged and rejected.
		if (mBeanStatus == null ) {
			return null;
		}
		switch (mBeanStatus) {
		case RUNNING:
			return EventRecord.Status.EXECUTING;
		case PENDING:
			return EventRecord.Status.PENDING;
		default:
			if (logger.isErrorEnabled()) {
				logger.error("#\ngetEventRecordStatus: error processing Mbean Status={}",
						mBeanStatus);
			}
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}
	
	/**
	* Convert a value from EventRecord.Status to  MBeanStatus
	*/
	public static Status getMBeanStatus (EventRecord.Status eventRecordStatus) throws AdminException {
		// This direction is lenient: any status other than EXECUTING and PENDING becomes OTHER,
		// and isFilteredByStatus then removes every activity.
		if (eventRecordStatus == null ) {
			return null;
		}
		switch (eventRecordStatus) {
		case EXECUTING:
			return Status.RUNNING;
		case PENDING:
			return Status.PENDING;
		default:
			return Status.OTHER;			
		}
	}

}
