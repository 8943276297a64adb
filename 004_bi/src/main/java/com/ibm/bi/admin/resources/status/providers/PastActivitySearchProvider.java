/*
 * Queries the content store over REST for past activity (history objects) and reshapes the reply
 * for a status view. Request filters are used in two ways: some become search filter text appended
 * to a base 'type|history' filter, and others become filter stages on a JsonBridge pipeline that
 * post-processes the JSON reply. querySummary builds both and runs one fetch. queryResult calls
 * querySummary first, then clears the bridge, rebuilds it with owner, user and formatting stages,
 * fetches again and attaches the summary data. The filter strings and the bridge are instance
 * fields that both methods read and change, so queryResult relies on the strings that querySummary
 * has just built.
 */
package com.ibm.bi.admin.resources.status.providers;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.admin.resources.status.json.DataItemToDefaultName;
import com.ibm.bi.admin.resources.status.json.JsonBridge;
import com.ibm.bi.admin.resources.status.json.PastActivitySearchFormatter;
import com.ibm.bi.admin.resources.status.json.PastActivityStatusFilter;
import com.ibm.bi.admin.resources.status.json.PastActivitySumSFormatter;
import com.ibm.bi.admin.resources.status.json.TaskTypeFilter;
import com.ibm.bi.admin.resources.status.json.TimeScopeFilter;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PastActivitySearchProvider implements IStatusProvider {
	private static final Logger logger = LoggerFactory.getLogger(PastActivitySearchProvider.class);
	/**
	 * Property names requested for each history object; the static block fills the list once, and
	 * it is passed to every search path built here.
	 */
	protected static final List<String> properties = new ArrayList<String>();
	

	/**
	 * Search filter text. It starts as the history type filter and grows by one
	 * '&filter=name|value' segment for each recognised filter key.
	 */
	private String historySearchFilters = "type|history";
	/**
	 * Extra filter segment for the requested execution time range; it stays empty unless both a
	 * start time and an end time are supplied.
	 */
	private String timeRangeSearchFilter = "";	
	/**
	 * Chain of JSON transform stages applied to the REST reply; the query methods add stages to it
	 * and clear it between the summary pass and the result pass.
	 */
	private JsonBridge jsonBridge;
    private HttpServletRequest request;
    
	static {
		properties.add("owner");
		properties.add("modificationTime");
		properties.add("tenantID");
		properties.add("id");
		properties.add("ancestors");
		properties.add("defaultName");
		properties.add("status");
		properties.add("user");
		properties.add("requestedExecutionTime");
		properties.add("dispatcherID");
	}
	
    public PastActivitySearchProvider(HttpServletRequest req) {
        request = req;
    	jsonBridge = new JsonBridge();
    }

    /**
     * Adds stages that act on the reply. A time-scope stage on requestedExecutionTime is bounded
     * on both ends when endTime is present, or open-ended when only startTime is given. A
     * task-type stage is added when objectClass is given. Without startTime no time stage is
     * added, even if endTime is set.
     */
    private void initPipelineFilters(JsonObject filters) {
    	if (filters.containsKey("startTime")){
    		if (filters.containsKey("endTime")){
	    		jsonBridge.addPipeline(new TimeScopeFilter("requestedExecutionTime", 
	    				filters.getString("startTime"), filters.getString("endTime")));
    		}else{
    			jsonBridge.addPipeline(new TimeScopeFilter("requestedExecutionTime", 
	    				filters.getString("startTime")));
    		}
    	}
    	if (filters.containsKey("objectClass")){
    		jsonBridge.addPipeline(new TaskTypeFilter(filters.getString("objectClass")));
    	}
    }
    
    /**
     * Appends one filter segment for each present key in a fixed order (priority, owner, status,
     * user, tenantID, dispatcherID), using the values as given. A status of 'all', in any case,
     * adds nothing. Example: priority 'high', status 'all' and owner 'u1' turn 'type|history' into
     * 'type|history&filter=priority|high&filter=owner|u1'.
     */
    private void initHistorySearchFilter(JsonObject filters){
    	if (filters.containsKey("priority")) {
    		String priority = filters.getString("priority");
    		historySearchFilters = historySearchFilters + "&filter=priority|" + priority;
    	}
        if (filters.containsKey("owner")) {
        	String ownerId = filters.getString("owner");
        	historySearchFilters = historySearchFilters + "&filter=owner|" + ownerId;
        }
        if (filters.containsKey("status")) {
        	String statusStr = filters.getString("status");
        	
        	if(!"all".equalsIgnoreCase(statusStr)){
        		historySearchFilters = historySearchFilters + "&filter=status|" + statusStr;
        	}
        }
        if (filters.containsKey("user")) {
        	String userId = filters.getString("user");
        	historySearchFilters = historySearchFilters + "&filter=user|" + userId;    	
        }
        if (filters.containsKey("tenantID")) { 
        	String tenantId = filters.getString("tenantID");
        	historySearchFilters = historySearchFilters + "&filter=tenantID|" + tenantId;
        }
        if (filters.containsKey("dispatcherID")) {
        	String dispatcherId = filters.getString("dispatcherID");
        	historySearchFilters = historySearchFilters + "&filter=dispatcherID|" + dispatcherId;
        }
    }
    
    /**
     * Only a start and end pair adds a range segment: start 'a' and end 'b' append
     * '&filter=requestedExecutionTime|a|b|true|true'. A lone start time is handled by the pipeline
     * stage instead.
     */
    private void initTimeRangeSearchFilter(JsonObject filters){
    	if (filters.containsKey("startTime") && filters.containsKey("endTime")) {
    		String startTime = filters.getString("startTime");
    		String endTime = filters.getString("endTime");
    		timeRangeSearchFilter = timeRangeSearchFilter + "&filter=requestedExecutionTime|" + startTime + "|" + endTime + "|true|true";
    	}
    } 
	
    @Override
    public JsonObject querySummary(JsonObject requestObject) {
    	String searchAPI = null;
    	// All three builders read the same filters object; without a filters key, only the base
    	// history filter is used.
    	if (requestObject.containsKey("filters")){
    		initPipelineFilters(requestObject.getObject("filters"));
    		initHistorySearchFilter(requestObject.getObject("filters"));
    		initTimeRangeSearchFilter(requestObject.getObject("filters"));
    	}
    	
    	String searchFilters = historySearchFilters + timeRangeSearchFilter;
    	logger.debug("historySearchFilters : " + searchFilters );

    	// These are queued after the time and type stages added above, so the bridge holds the
    	// filter stages first, then the summary formatter, then the status stage.
    	jsonBridge.addPipeline(new PastActivitySumSFormatter());
    	jsonBridge.addPipeline(new PastActivityStatusFilter());
    	
    	
        // The page size comes from the request; the search path combines the 'cm' target, the
        // filter text and the property list.
        searchAPI = Utils.getSearchPath("cm", searchFilters, properties , Utils.getPageSize(requestObject).longValue() );
        
		
        logger.debug("searchAPI : " + searchAPI);
        // The client is built from the incoming HTTP request and closed by try-with-resources; an
        // IOException from the fetch is rethrown as AdminException.
        try(RESTClient client = RESTClientFactory.getInstance().getClient(request);){
            JsonObject resources = client.getResource(searchAPI, "application/json");
            logger.debug("querySummary : " + resources);
            return jsonBridge.transform(resources);
        } catch (IOException e ) {
            throw new AdminException(e);
        }
    }
   
    @Override
    public JsonObject queryResult(JsonObject requestObject) {
    	String searchAPI = null;
    	JsonObject sum = null;
    	try{
    		// The summary pass runs first; it fills the filter strings that this method reuses
    		// below and leaves its own stages on the bridge, which clear() then removes.
    		sum = querySummary(requestObject);
	    	jsonBridge.clear();
	    	if (requestObject.containsKey("filters")){	    		
	    		// Only the reply-side stages are rebuilt here; the search filter strings are not
	    		// rebuilt, since that would append their segments a second time.
	    		initPipelineFilters(requestObject.getObject("filters"));
	    	}
	    	String searchFilters = historySearchFilters + timeRangeSearchFilter;
	        logger.debug("searchFilter : " + searchFilters);
	        
	        // The owner and user stages each receive a bus built from the same HTTP request.
	        SoapContext soapContext = new SoapContext(request); 
	    	BiBus biBus = new BiBus(soapContext,"/");
	        jsonBridge.addPipeline(new DataItemToDefaultName(biBus, "owner"));
	        jsonBridge.addPipeline(new DataItemToDefaultName(biBus, "user"));
	    	jsonBridge.addPipeline(new PastActivitySearchFormatter());
	    	jsonBridge.addPipeline(new PastActivityStatusFilter());
	    	searchAPI = Utils.getSearchPath("cm", searchFilters,  properties, Utils.getPageSize(requestObject).longValue());
	        
	        logger.debug("searchAPI : " + searchAPI);
    	}catch(Exception e){
    		throw new AdminException(e);
    	}
        try(RESTClient client = RESTClientFactory.getInstance().getClient(request);){
            JsonObject resources = client.getResource(searchAPI, "application/json");
            logger.debug("queryResult : " + resources);
            JsonObject output = jsonBridge.transform(resources);
            // The summary pass's 'data' array is attached under 'summary', so one response carries
            // both the item list and the summary data.
            output.put("summary", sum.getArray("data"));
            return output;
        } catch (Exception e ) {
            throw new AdminException(e);
        }
    }
    

	@Override
	public JsonObject queryNextPage(JsonObject primaryRequest) {
		return null;
	}


	@Override
	public JsonObject queryPreviousPage(JsonObject primaryRequest) {
		return null;
	}

	@Override
	public JsonObject queryLastPage(JsonObject primaryRequest) {
		return null;
	}

	@Override
	public JsonObject queryFirstPage(JsonObject primaryRequest) {
		return null;
	}


	public JsonObject getSearchePath(JsonObject specJson, boolean flagForSummary) {
		return null;
	}


	@Override
	public void release(JsonObject primaryRequest) {}
	
	/**
	 * Return the accumulated filter texts as left by the last query call.
	 */
	public String getHistorySearchFilters(){
		return historySearchFilters;
	}
	
	public String getTimeRangeSearchFilter(){
		return timeRangeSearchFilter;
	}
}
