/*
 * Reports interactive report requests read over JMX from a platform MBean, behind the same
 * provider contract as the monitor-service provider. Each query reads the MBean's Reports
 * attribute and can narrow it by the spec's Dispatcher value. It then counts running and pending
 * entries for the summary and narrows the list by Status. queryResult passes the remaining request
 * IDs to the MBean's getDetails operation, together with the content locale fetched over REST and
 * the request passport, and maps each detail into a JSON activity. Page moves all rerun
 * queryResult and release does nothing, so no paging state is kept; cancelInteractiveActivities
 * invokes the MBean's cancelReports operation.
 */
package com.ibm.bi.admin.resources.status.providers;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.Constants;
import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.InvalidKeyException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractiveActivityProvider extends BIResource implements IStatusProvider {

	private final static String TOTAL = "total";
	private final static String PENDING = "pending";
	private final static String RUNNING = "running";
	private final static String EXECUTING = "executing";
	
	private final static Logger logger = LoggerFactory.getLogger(InteractiveActivityProvider.class);
	
	/**
	 * Set once in the constructor; every JMX call in this class goes through it.
	 */
	private MBeanServer mbServer;
	/**
	 * The request is kept for REST client and passport lookups. mbServer is still null when
	 * getMBeanServer runs here, so the field receives the platform MBean server.
	 */
	public InteractiveActivityProvider(HttpServletRequest request) {
		super(request, null);
		this.httpServletRequest  = request;
		this.mbServer = getMBeanServer();
	}

	@Override
	public JsonObject querySummary(JsonObject specJson) {
		CompositeData [] activityList = getInteractiveData();
		Object[] dataArray = preprocessInteractiveActivities(activityList, specJson);
		JsonObject response = new JsonObject();
		JsonArray interactiveSum = new JsonArray();
		
		JsonObject executingSum = new JsonObject();
		executingSum.put("name", EXECUTING);
		JsonObject pendingSum = new JsonObject();
		pendingSum.put("name", PENDING);
		
		if(null != dataArray[0]){
			@SuppressWarnings("unchecked")
			HashMap<String, String> summaryMap = (HashMap<String, String>)dataArray[0];
			String executingCount = summaryMap.get(RUNNING) == null ? "0" : summaryMap.get(RUNNING);
			executingSum.put(TOTAL, executingCount);
			String pendingCount = summaryMap.get(PENDING) == null ? "0" : summaryMap.get(PENDING);
			pendingSum.put(TOTAL, pendingCount);
		}else{
			executingSum.put(TOTAL, "0");
			pendingSum.put(TOTAL, "0");
		}
		interactiveSum.add(executingSum);
		interactiveSum.add(pendingSum);
		response.put("data", interactiveSum);
		return response;
	}

	/**
	 * Returns the platform MBean server whenever mbServer is unset; otherwise the existing server
	 * is kept.
	 */
	private MBeanServer getMBeanServer() {
		try {
			if (mbServer == null) {
	            return ManagementFactory.getPlatformMBeanServer();
	        }
		}catch (Exception e) {
        	logger.error("Error while getting jmx server");
            throw new AdminException(e);
        }
		return mbServer;
	}
	
	/**
	 * Queries by the exact object name with no filter, so the result has one instance when the
	 * MBean is registered and none otherwise. A malformed name or a JMX failure becomes
	 * AdminException.
	 */
	private boolean checkInteractiveRequestExisted() {
		boolean objectExisted = false;
		Set<ObjectInstance> objectInstances = null;
		try {
			objectInstances = mbServer.queryMBeans(new ObjectName(
					"com.norbevia:type=ReportServerInteractiveRequests"), null);
		} catch (Exception e) {
			logger.error("Could not find the mbean: com.norbevia:type=ReportServerInteractiveRequests");
			throw new AdminException(e);
		}
		if (objectInstances != null && objectInstances.size() > 0) {
			objectExisted = true;
		}
		return objectExisted;
	}
	/**
	 * Returns null, not an empty array, when the MBean is absent or its Reports attribute is
	 * missing or is not a CompositeData array. Callers treat null as zero activities.
	 */
	private CompositeData[] getInteractiveData() {
		CompositeData [] activityList = null;
		if (checkInteractiveRequestExisted()) {
            try {
            	ObjectName mbeanName = ObjectName
    					.getInstance("com.norbevia:type=ReportServerInteractiveRequests");
            	Object attribute = mbServer.getAttribute(mbeanName, "Reports");
            	if (attribute != null && CompositeData[].class.isAssignableFrom(attribute.getClass()))
            		activityList = (CompositeData[]) attribute;
            } catch (Exception e) {
            	logger.error("Could not find attribute:  Reports");
                throw new AdminException(e);
            }            
        }
        return activityList;
	}
	 /*
     * Filters the interactive activities list on dispatcher and status and
     * obtains the status summary chart data. @param activityList. @return
     * Object[] holding the summary map and the filtered activities list.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object[] preprocessInteractiveActivities(CompositeData[] activityList, JsonObject specJson) {
    	// Slot 1 stays null when no data was read and no dispatcher filter ran. The dispatcher
    	// filter turns a null input into an empty array.
    	Object[] resultArray = new Object[2];
    	
    	HashMap statusSummaryMap = new HashMap();
    	
    	String statusValue = null;
    	String dispatcherValue = null;
    		JsonObject specObject = specJson;
    		// A null value or "Any", in any letter case, disables that filter. For example,
    		// Dispatcher "Any" with Status "pending" counts every activity and then keeps only the
    		// pending ones.
    		statusValue = specObject.getString("Status");
    		dispatcherValue = specObject.getString("Dispatcher");
        // Filter the activity list on dispatcher name.
        if (null != dispatcherValue && !"Any".equalsIgnoreCase(dispatcherValue))
            activityList = filterDispatcherOnInteractiveActivities(activityList, dispatcherValue);
        int activitiesCountBeforeStatusFilter = (activityList != null) ? activityList.length : 0;
        
        // Counts are taken after the dispatcher filter but before the status filter, so the chart
        // keeps both running and pending totals even when a single status is selected.
        if (activitiesCountBeforeStatusFilter > 0)
        {
        	// Prepare status summary chart data.
            statusSummaryMap = getSummarychartData(activityList);
            // Filter on status.
            if (null != statusValue && !"Any".equalsIgnoreCase(statusValue))
                activityList = filterStatusOnInteractiveActivities(activityList, statusValue);
        }
        resultArray[0] = statusSummaryMap;
        resultArray[1] = activityList;
        return resultArray;
    }
    
    /*
     * Filter the interactive actvities list based on dispatcher name. @param
     * activitiesList. @param dispatcherValue. @return The filtered list of
     * interactive activities.
     */
    private CompositeData[] filterDispatcherOnInteractiveActivities(CompositeData[] activityList, String dispatcher) {
        // Constants for the keys/attributes of CompositeData class.
        String dispatcherNameKeyInIAData = "DispatcherName";
        // Matching ignores case, and entries with a null DispatcherName are dropped. A null or
        // empty input yields an empty array, never null. A composite type without the key raises
        // InvalidKeyException, which becomes AdminException.
        ArrayList<CompositeData> resultList = new ArrayList<CompositeData>();
        if (activityList != null && activityList.length > 0) {
            for (int i = 0; i < activityList.length; i++) {
                CompositeData data = activityList[i];
                try {
                    Object itemValue = data.get(dispatcherNameKeyInIAData);
                    String propValue = (itemValue != null) ? itemValue.toString() : null;
                    if ((propValue != null) && (propValue.equalsIgnoreCase(dispatcher))) {
                        resultList.add(data);
                    }
                } catch (InvalidKeyException e) {
                	logger.error("Get dispatcher key error: filterDispatcherOnInteractiveActivities");
                    throw new AdminException(e);
                }
            }
        }

        // Populate the list with the filteres results.
        activityList = new CompositeData[resultList.size()];
        resultList.toArray(activityList);
        return activityList;
    }
    
    /*
     * The interactive activities list is already filtered on dispatcher value.
     * Hence, here the list of activities is filtered based on status.
     * @param activitiesList.
     * @param statusValue.
     * @return The filtered list of interactive activities.
     */
    private CompositeData[] filterStatusOnInteractiveActivities(CompositeData[] activityList, String statusValue) {
        ArrayList<CompositeData> resultList = new ArrayList<CompositeData>();
        for (int i = 0; i < activityList.length; i++)
        {
            CompositeData data = activityList[i];
            try {
                // Running is renamed to executing before the comparison. A Status filter of
                // executing therefore keeps running entries, while a filter of running keeps none
                // of them; pending is compared directly.
                Object itemValue = data.get("Status");
                String propValue = (itemValue != null) ? itemValue.toString() : null;
                if ((propValue != null) && propValue.equalsIgnoreCase(RUNNING)) {
                    propValue = EXECUTING;
                }
                if ((propValue != null) && propValue.equalsIgnoreCase(statusValue)) {
                    resultList.add(data);
                }
            }catch (InvalidKeyException e) {
            	logger.error("Get status key error: filterDispatcherOnInteractiveActivities");
                throw new AdminException(e);
            }
        }

        // Populate the filteres list into the activities list.
        activityList = new CompositeData[resultList.size()];
        resultList.toArray(activityList);
        resultList.clear();
        return activityList;
    }
    
    /**
     * get status summary chart data for the interactive activities list.
     *       - running and pending.
     *       
     *       @param activityList.
     *       @return java.util.HashMap.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private HashMap getSummarychartData(CompositeData[] activityList) {
        // Statuses are compared ignoring case, and statuses other than running or pending count
        // only toward the total. For example, the statuses running, Pending and suspended give
        // total "3", running "1" and pending "1", all stored as strings.
        HashMap statusSummaryMap = new HashMap();
        if (activityList == null) {
            return null;
        }
        long runningCount = 0;
        long pendingCount = 0;
        for (int i = 0; i < activityList.length; i++) {
            CompositeData data = activityList[i];
            String statusValue = null;
            try {
                statusValue = (String)data.get("Status");
            } catch (InvalidKeyException e) {
            	logger.error("Status key provided error:  Status");
                throw new AdminException(e);
            }
            if (statusValue != null) {
            	if (statusValue.equalsIgnoreCase(RUNNING))
            		runningCount+=1;
            	else if (statusValue.equalsIgnoreCase(PENDING))
            		pendingCount+=1;
            }
        }
        
        statusSummaryMap.put(TOTAL, String.valueOf(activityList.length));
        statusSummaryMap.put(RUNNING, String.valueOf(runningCount));
        statusSummaryMap.put(PENDING, String.valueOf(pendingCount));
        
        return statusSummaryMap;
    }
    
    /**
     * Gets the content locale from the REST Api.
     * @return java.lang.String.
     */
    private String getContentLocale() {
        // Reads the contentLocale value from the users/~/preferences resource through a REST
        // client built from the servlet request. Try-with-resources closes the client, and I/O
        // failures become AdminException.
        String contentLocale = null;
        try (RESTClient client = RESTClientFactory.getInstance().getClient(httpServletRequest)) {
                JsonObject login = client.getResource("/bi/v1/users/~/preferences","application/json");
                contentLocale = login.getString("contentLocale");
        } catch (IOException e) {
			throw new AdminException(e);
		}
        return contentLocale;
    }

	@Override
	public JsonObject queryResult(JsonObject specJson) {
		JsonObject output = new JsonObject();
		JsonArray activities = new JsonArray();
		JsonObject sum = querySummary(specJson);
		output.put("summary", sum.get("data"));
		CompositeData [] resultActivityList = getInteractiveData();
		Object[] dataArray = preprocessInteractiveActivities(resultActivityList, specJson);
		resultActivityList = (CompositeData [])dataArray[1];
		// No interactive activities when the MBean is absent.
		if (resultActivityList == null) {
			resultActivityList = new CompositeData[0];
		}
		// Request IDs follow the order of the filtered list. With no IDs, getDetails is skipped
		// and an empty activities array is returned.
		String[] reportIdList = new String[resultActivityList.length];
		for(int j = 0 ; j < resultActivityList.length; j++){
    		CompositeData data = resultActivityList[j];
    		reportIdList[j] = (String)data.get("RequestID");
    	}
		try {
			output.put("activities", activities);
			// Fetch the details from the MBean if the interactive activities list is present.
	    	if (reportIdList.length > 0 ) {
	    		 Object[] params = new Object[6];
		            // Prepare the parameter list for method.
		            params[0] = reportIdList;
		            params[1] = null; // String[] not used.
		            // The locale is fetched over REST only when there is at least one ID to look
		            // up.
		            params[2] = getContentLocale();
		            // First index in the array is from where details should be fetched.
		            params[3] = 0;
		            // Maximum number of details fetched in one go.
		            params[4] = 1000;
		            // Passport of the current request.
		            params[5] = Utils.getPassport(httpServletRequest);

		            ObjectName objectName = null;
		            objectName = ObjectName.getInstance("com.norbevia:type=ReportServerInteractiveRequests");
		            
		            // These strings must match the getDetails parameter types in order: two String
		            // arrays, a String, two ints and a String. "[Ljava.lang.String;" is the JVM
		            // name for String[].
		            String[] signature = { "[Ljava.lang.String;", "[Ljava.lang.String;",
		            		"java.lang.String", "int", "int", "java.lang.String" };

		            CompositeData[] repDetails = (CompositeData[])mbServer.invoke(objectName,
		            		"getDetails", params, signature);
		            
		            if (logger.isDebugEnabled()) {
		            	logger.debug("Invoke getDetails on mbean '" + objectName +
		            			"', with param '" + Arrays.toString(Arrays.copyOf(params, 5)) + ", result:");
		            	StringBuffer tempStr = new StringBuffer();
		            	for (int j = 0; j < repDetails.length; j++) {
		            		CompositeData data = repDetails[j];
		            		tempStr.append(data.toString());
		            	}
		            	logger.debug(tempStr.toString());
		            }
		            
		            for (int i = 1; i < repDetails.length; i++) {
		            	JsonObject activity = new JsonObject();
		            	activities.add(activity);
		            	activity.put("userDefaultName", repDetails[i].get("UserName"));
		            	// RequestTime is unboxed as epoch milliseconds and formatted in UTC with
		            	// millisecond precision and a literal Z suffix.
		            	Date aDate = new Date((long)repDetails[i].get("RequestTime"));
		         	    SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		         	    dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		            	activity.put("requestedStartTime", dateFormatUTC.format(aDate));
		            	activity.put("type", Constants.ACTIVITIES_TYPE_CURRENT_INTERACTIVE);
		            	activity.put("defaultName", repDetails[i].get("RequestDefaultName"));
		            	activity.put("status", repDetails[i].get("Status"));
		                activity.put("requestId", repDetails[i].get("RequestID"));
		                activity.put("dispatcherName", repDetails[i].get("DispatcherName"));   	
		            }
	    	}
	    	return output;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Reads requestId and dispatcherName from each entry into two parallel arrays, where index i
	 * in both describes the same request. These are passed to cancelReports along with the
	 * passport and locale. Any failure, including a malformed entry or a JMX error, becomes
	 * AdminException.
	 */
	public void cancelInteractiveActivities(JsonArray activityRequests) {
		String[] requestIDs = new String[activityRequests.size()];
		String[] dispatcherNames = new String[activityRequests.size()];
		try {
			for(int i = 0; i < activityRequests.size() ; i++){
				JsonObject request = activityRequests.getObject(i);
				requestIDs[i] = request.getString("requestId");
				dispatcherNames[i] = request.getString("dispatcherName");
			}
			String[] signature = { "[Ljava.lang.String;", "[Ljava.lang.String;", 
            		"java.lang.String", "java.lang.String" };
	        Object[] params = new Object[4];
	        params[0] = requestIDs;
	        params[1] = dispatcherNames;
	        params[2] = Utils.getPassport(httpServletRequest);
	        params[3] = getContentLocale();
	        
	        ObjectName objectName = null;
	        objectName = ObjectName.getInstance("com.norbevia:type=ReportServerInteractiveRequests");
	        String[] results = (String[])mbServer.invoke(objectName, "cancelReports", 
	        		params, signature);
	        
	        Object [] responses = new Object[3];
	        responses[0] = requestIDs;
	        responses[1] = dispatcherNames;
	        responses[2] = results;
		}catch(Exception e){
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject queryNextPage(JsonObject primaryRequest) {
		return queryResult(primaryRequest);
	}

	@Override
	public JsonObject queryPreviousPage(JsonObject primaryRequest) {
		return queryResult(primaryRequest);
	}

	@Override
	public JsonObject queryLastPage(JsonObject primaryRequest) {
		return queryResult(primaryRequest);
	}

	@Override
	public JsonObject queryFirstPage(JsonObject primaryRequest) {
		return queryResult(primaryRequest);
	}

	@Override
	public void release(JsonObject primaryRequest) {
		//do nothing
		
	}

}
