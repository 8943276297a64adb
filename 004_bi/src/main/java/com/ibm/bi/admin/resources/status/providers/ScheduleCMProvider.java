/*
 * Reads and updates schedules in the content manager through a BiBus connection and shapes the
 * results for a paged status view. Request filters become a content manager search path built by
 * generateFilterSearchPath, which quotes each value with literal. Each query method runs that path
 * through contentManager.query with a property list and page options, wraps the rows under
 * 'schedules' and passes them through a shared JsonBridge. queryResult runs querySummary first,
 * clears the bridge and then adds the schedule formatter, while the next, previous and last page
 * methods add the formatter to the bridge as it stands. scheduleUpdate and its two helpers rewrite
 * a report's owner or a schedule's credential and write the object back.
 */
package com.ibm.bi.admin.resources.status.providers;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.resources.status.json.JsonBridge;
import com.ibm.bi.admin.resources.status.json.ScheduleSumCMFormatter;
import com.ibm.bi.admin.resources.status.json.SchedulesCMFormatter;
import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleCMProvider extends StatusPaginator implements IStatusProvider {
	private static final Logger logger = LoggerFactory.getLogger(ScheduleCMProvider.class);
    /**
     * Only storeID and active are fetched, both for the summary and for counting schedules in
     * queryLastPage.
     */
    private static final JsonArray PROP_ARRAY_FOR_SUMMARY = new JsonArray(new Object[]{"storeID", "active"});
	/**
	 * Properties fetched for each schedule listed on a page.
	 */
	private static final JsonArray PROP_ARRAY_FOR_SCHEDULE = new JsonArray(new Object[]{"storeID", "parent", "credential", "modificationTime", "priority", "active", "ancestors"});
    /**
     * Fetched for a report whose owner is replaced; owner is the reference list that gets edited
     * in place.
     */
    private static final JsonArray PROP_ARRAY_FOR_CHANGE_OWNER = new JsonArray(new Object[]{"searchPath", "owner"});
    /**
     * Lookup properties for the new owner and for the new credential; the searchPath they return
     * is copied into the edited reference.
     */
    private static final JsonArray PROP_ARRAY_FOR_SEARCHPATH = new JsonArray(new Object[]{"searchPath"});
	private static final JsonArray PROP_ARRAY_FOR_CHANGE_CREDENTIAL = new JsonArray(new Object[]{"searchPath", "credential"});
	private static final JsonArray PROP_ARRAY_FOR_NEW_CREDENTIAL = new JsonArray(new Object[]{"searchPath", "storeID"});
    /**
     * Connection used for every content manager query and update; the caller supplies it.
     */
    private BiBus biBus;
    private JsonBridge jsonBridge;
    
    public ScheduleCMProvider(BiBus biBus) {
    	this.biBus = biBus;
    	jsonBridge = new JsonBridge();
    }
    
    /**
     * Builds the query options: skip skippedObjectsNum rows and return at most pageSize. For
     * example, a skip of 20 with a size of 10 asks for rows 20 to 29.
     */
    private Map getOptions(long skippedObjectsNum, long pageSize) {
    	Map options = DefaultJsonFactory.instance.createObject();
    	options.put("maxObjects", pageSize);
    	options.put("skipObjects", skippedObjectsNum);
    	return options;
    }
    
	@Override
	public JsonObject querySummary(JsonObject primaryRequest) {
		// No options are passed, so the summary query covers every matching schedule rather than
		// one page.
		String searchPath = generateFilterSearchPath(primaryRequest);
    	jsonBridge.addPipeline(new ScheduleSumCMFormatter());
    	try {
    		List<JsonObject> reply = biBus.contentManager.query(searchPath, PROP_ARRAY_FOR_SUMMARY, null, null);
    		JsonObject result = new JsonObject();
    		JsonArray data = new JsonArray();
    		data.addAll(reply);
    		result.put("schedules", data);
    		// The rows sit under 'schedules' when the bridge transforms them; queryResult later
    		// reads the 'data' array of this result.
    		result = jsonBridge.transform(result);
    		return result;
    	} catch (Exception e) {
    		throw new AdminException(e); 
    	}
	}

	@Override
	public JsonObject queryResult(JsonObject primaryRequest) {
		logger.debug("queryResult : " + primaryRequest.toString());
		// The summary pass leaves ScheduleSumCMFormatter on the bridge; clear() removes it before
		// the page formatter is added, so only the page formatter remains.
		JsonObject sum = querySummary(primaryRequest);
    	jsonBridge.clear();
    	jsonBridge.addPipeline(new SchedulesCMFormatter(biBus));
    	
		long pageSize = getPageSize(primaryRequest);
    	// The first page always starts at offset 0.
    	Map options = getOptions(0, pageSize);
    	String searchPath = generateFilterSearchPath(primaryRequest);
    	try {
    		List<JsonObject> schedules = biBus.contentManager.query(searchPath, PROP_ARRAY_FOR_SCHEDULE, null, options);
    		JsonObject result = new JsonObject();
    		JsonArray data = new JsonArray();
    		data.addAll(schedules);
    		result.put("schedules", data);
    		result = jsonBridge.transform(result);
    		// Offset 0, the number of rows returned and the page size go into the pagination
    		// context.
    		JsonObject output = addPaginationContext(primaryRequest, result, 0, schedules.size(), pageSize);
    		output.put("summary", sum.getArray("data"));
    		return output;
    	} catch (Exception e) {
    		throw new AdminException(e);
    	}
	}

	@Override
	public JsonObject queryNextPage(JsonObject secondaryRequest) {
		logger.debug("queryNextPage : " + secondaryRequest);
		try {
	    	jsonBridge.addPipeline(new SchedulesCMFormatter(biBus));
			
			// Paging requests wrap the original request under 'primaryRequest'; the offset, page
			// size and filters all come from that inner object, so each page reruns the same
			// filtered search.
			JsonObject primaryReq = secondaryRequest.getObject("primaryRequest");
			long skippedObjectsNum = getNextPageStartIndex(primaryReq);
			long pageSize = getPageSize(primaryReq);
	    	Map options = getOptions(skippedObjectsNum, pageSize);
	    	String searchPath = generateFilterSearchPath(primaryReq);
	
			List<JsonObject> schedules = biBus.contentManager.query(searchPath, PROP_ARRAY_FOR_SCHEDULE, null, options);
	    	JsonObject result = new JsonObject();
	    	JsonArray data = new JsonArray();
			data.addAll(schedules);
			result.put("schedules", data);
			result = jsonBridge.transform(result);
			return addPaginationContext(primaryReq, result, skippedObjectsNum, schedules.size(), pageSize);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject queryPreviousPage(JsonObject request) {
		logger.debug("queryPreviousPage : " + request.toString());
		try {
	    	jsonBridge.addPipeline(new SchedulesCMFormatter(biBus));
			
			JsonObject primaryReq = request.getObject("primaryRequest");
			long pageSize = getPageSize(primaryReq);
			// The previous-page offset is derived from the primary request and the page size.
			long skippedObjectNum = getPrevPageStartIndex(primaryReq, pageSize);
			Map options = getOptions(skippedObjectNum, pageSize);
			String searchPath = generateFilterSearchPath(primaryReq);
	
			List<JsonObject> schedules = biBus.contentManager.query(searchPath, PROP_ARRAY_FOR_SCHEDULE, null, options);
			JsonObject result = new JsonObject();
			JsonArray data = new JsonArray();
			data.addAll(schedules);
			result.put("schedules", data);
			result = jsonBridge.transform(result);
			return addPaginationContext(primaryReq, result, skippedObjectNum, schedules.size(), pageSize);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject queryLastPage(JsonObject secondaryReq) {
		logger.debug("queryPreviousPage : " + secondaryReq.toString());
		try {
	    	jsonBridge.addPipeline(new SchedulesCMFormatter(biBus));
	    	JsonObject primaryReq = secondaryReq.getObject("primaryRequest");
	    	
	    	long pageSize = getPageSize(primaryReq);
	    	String searchPath = generateFilterSearchPath(primaryReq);
	    	// The last page needs the total count, so all matching schedules are fetched first,
	    	// with the short summary properties and no paging.
	    	List<JsonObject> allSchedules = biBus.contentManager.query(searchPath, PROP_ARRAY_FOR_SUMMARY, null, null);
	    	JsonObject output = new JsonObject();
	    	if (!allSchedules.isEmpty()) {
	    		// The skip makes the final page hold the last pageSize rows: 23 schedules with a
	    		// page size of 10 skip 13 and return rows 13 to 22, while 5 schedules skip 0 and
	    		// return all 5.
	    		long skippedObjectsNum = allSchedules.size() - pageSize > 0 ? allSchedules.size() - pageSize : 0;
	    		Map options = getOptions(skippedObjectsNum, pageSize);
	        	List<JsonObject> schedules = biBus.contentManager.query(searchPath, PROP_ARRAY_FOR_SCHEDULE, null, options);
	        	JsonObject result = new JsonObject();
	        	JsonArray data = new JsonArray();
	        	data.addAll(schedules);
	    		result.put("schedules", data);
	    		result = jsonBridge.transform(result);
	    		output = addPaginationContext(primaryReq, result, skippedObjectsNum, schedules.size(), pageSize);
	    	} else {
	    		// With no schedules, an empty list with a zero offset and count is returned, and
	    		// no second query is run.
	    		JsonObject result = new JsonObject();
	    		result.put("schedules", new JsonArray());
	    		output = addPaginationContext(primaryReq, result, 0, 0, pageSize);
	    	}
	    	return output;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject queryFirstPage(JsonObject request) {
		// Unwraps the primary request and reruns the full first-page flow, summary included.
		JsonObject primaryReq = request.getObject("primaryRequest");
		return queryResult(primaryReq);
	}

	@Override
	public void release(JsonObject primaryRequest) {
	}
	
	private String generateFilterSearchPath(JsonObject requestObject) {
		logger.debug("getSearchePath entered, content : " + requestObject.toString());
		String searchPath = "//schedule[permission('read')]";
		try {
			if (requestObject.containsKey("filters")) {
				JsonObject filterObject = requestObject.getObject("filters");
				if (filterObject != null) {
					
					String type = filterObject.getString("objectClass");
					if (type != null) {
						searchPath = "//*[@objectClass = " + literal(type, '"') + "]/schedule[permission('read')]";
					}
					
					// The user filter matches schedules by credential. The user's credential child
					// is looked up and the id of the first one found is used; if none is found,
					// the user id itself goes into the predicate.
					String scheduledUserId = filterObject.getString("user");
					if (scheduledUserId != null) {
						String queryPath = "storeID(" + literal(scheduledUserId, '\'') + ")/credential";
						List<JsonObject> credentials = biBus.contentManager.query(queryPath, new JsonArray(new Object[]{"storeID"}), null, null);
						if (credentials != null && !credentials.isEmpty()) {
							JsonObject credential = credentials.get(0);
							String credentialID = credential.getString("id");
							searchPath += "[containsReferences(@credential, storeID(" +  literal(credentialID, '\'') +"))]";
						} else {
							logger.info("cannot find the user credential, user id : " + scheduledUserId);
							searchPath += "[containsReferences(@credential, storeID(" +  literal(scheduledUserId, '\'') +"))]";
						}
					}
					
					String status = filterObject.getString("status");
					// Status 'true' or 'enabled' keeps active schedules, and 'false' or 'disabled'
					// keeps inactive ones, in any case. 'all' adds nothing, and any other value is
					// logged and ignored.
					if (status != null && !"all".equalsIgnoreCase(status)) {
						if ("true".equalsIgnoreCase(status) || "enabled".equalsIgnoreCase(status)) {
							searchPath += "[@active='true']";
						} else if ("false".equalsIgnoreCase(status) || "disabled".equalsIgnoreCase(status)) {
							searchPath += "[@active='false']";
						} else {
							logger.error("schedule filter status is not supported. status : " + status);
						}
					}
					
					String priority = filterObject.getString("priority");
					if (priority != null) {
						searchPath += "[@priority=" +  literal(priority, '\'') +"]";
					}
					
					String ownerId = filterObject.getString("owner");
					if (ownerId != null) {
						searchPath += "[containsReferences(@owner, storeID(" +  literal(ownerId, '\'') +"))]";
					}
					
					String scope = filterObject.getString("scope");
					if (scope != null) {
						searchPath += "[@scope=" +  literal(scope, '\'') +"]";
					} 
					
					String tenantId = filterObject.getString("tenantID");
					if (tenantId != null) {
						searchPath += "[@tenantID=" +  literal(tenantId, '\'') +"]";
					}
				} 
			} 
			logger.debug("getSearchePath out, content : " + searchPath);
			return searchPath;
			
		} catch (IOException e) {
			throw new AdminException(e);
		} catch (Exception e) {
			logger.error("query credential error");
			throw new AdminException(e);
		}
	}
	
	/**
	 * Wraps a value in the requested quote, or in the other quote if the value contains the
	 * requested one; a value holding both kinds is rejected. Example: with a single quote
	 * requested, ab becomes 'ab', while it's comes back in double quotes.
	 */
	private static String literal(String value, char quote) {
		char other = quote == '\'' ? '"' : '\'';
		if (value.indexOf(quote) < 0) {
			return quote + value + quote;
		}
		if (value.indexOf(other) < 0) {
			return other + value + other;
		}
		throw new IllegalArgumentException("Unsupported search path value: " + value);
	}
	
    /**
     * Dispatches on the update type. 'owner' edits the owner of the report with that store id, and
     * 'credential' edits the credential of that schedule. Any other type returns false without a
     * query, and a null type throws from the switch.
     */
    public boolean scheduleUpdate(String StoreID, String  userID, String type){
    	boolean ret = false;
    	switch(type){
    	case("owner"):
    	      logger.debug("scheduleUpdate, change Owner");
    	      ret = changeOwner(StoreID, userID);
    	      break;
    	case("credential"):
    	      logger.debug("scheduleUpdate, change credential");
    	      ret = changeCredential(StoreID, userID);
    	      break;
    	default:return false;
    	}
    	return ret;
     }
    
    /**
     * Fetches the object by store id and requires its type to be 'report', then fetches the new
     * owner by store id for its searchPath. Every failure, including the checks' own
     * AdminExceptions, leaves wrapped in a new AdminException; success always returns true.
     */
    public boolean changeOwner(String reportID, String owner){
    	try{
    		String reportStoreID = "storeID(" + literal(reportID, '"') + ")";
    		List<JsonObject> reportQueryResult = biBus.contentManager.query(reportStoreID, PROP_ARRAY_FOR_CHANGE_OWNER, null, null);
    		if(reportQueryResult.isEmpty()){
    			throw new AdminException(MessageKeys.NO_RESULT_FOUND.toString());
    		}else if(!reportQueryResult.get(0).getString("type").equals("report")){
    			throw new AdminException(MessageKeys.NOT_REPORT_ID.toString());
    		}else{
    			logger.debug("report query result before change owner" + reportQueryResult.toString());
    			String userID = "storeID(" + literal(owner, '"') + ")";
    			List<JsonObject> currentUser = biBus.contentManager.query(userID, PROP_ARRAY_FOR_SEARCHPATH, null, null);
    			if(currentUser.isEmpty()){
        			throw new AdminException(MessageKeys.NO_OWNER.toString());
        		}else{
        			// Edits the fetched object in place; only the first owner reference changes,
        			// and the whole object is then sent back with update.
        			reportQueryResult.get(0).getArray("owner").getObject(0).put("searchPath", currentUser.get(0).getString("searchPath"));
        			reportQueryResult.get(0).getArray("owner").getObject(0).put("id", owner);
        			logger.debug("report query result after change owner" + reportQueryResult.toString());
        			biBus.contentManager.update(reportQueryResult, null);
        			return true;
        		}    			
    		}
    	}catch(Exception e){
    		throw new AdminException(e);
    	}
    }
    
    /**
     * Same flow as changeOwner, but for a schedule: the credential argument is the store id of an
     * object whose credential child supplies the new searchPath and id.
     */
    public boolean changeCredential(String scheduleID, String credential){
    	try {
    		String scheduleStoreID = "storeID(" + literal(scheduleID, '"') + ")";
    		List<JsonObject> scheduleQueryResult = biBus.contentManager.query(scheduleStoreID, PROP_ARRAY_FOR_CHANGE_CREDENTIAL, null, null);
    		if (scheduleQueryResult.isEmpty()){
    			throw new AdminException(MessageKeys.NO_RESULT_FOUND.toString());
    		} else if(!scheduleQueryResult.get(0).getString("type").equals("schedule")){
    			throw new AdminException(MessageKeys.NOT_SCHEDULE_ID.toString());
    		} else{
    			logger.debug("schedule query result before change credential" + scheduleQueryResult.toString());
    			String credentialID = "storeID(" + literal(credential, '"') + ")/credential";
    			List<JsonObject> currentUser = biBus.contentManager.query(credentialID, PROP_ARRAY_FOR_NEW_CREDENTIAL, null, null);
    			if (currentUser.isEmpty()) {
    				throw new AdminException(MessageKeys.NO_CREDENTIAL_FOUND.toString());
    			} else {
    				// Only the first credential reference is replaced before the whole fetched
    				// object is written back.
    				scheduleQueryResult.get(0).getArray("credential").getObject(0).put("searchPath", currentUser.get(0).getString("searchPath"));
    				scheduleQueryResult.get(0).getArray("credential").getObject(0).put("id", currentUser.get(0).getString("id"));
    				logger.debug("schedule query result after change credential" + scheduleQueryResult.toString());
    				biBus.contentManager.update(scheduleQueryResult, null);
    				return true;
    			}
    		}
    	}catch(Exception e){
    		throw new AdminException(e);
    	}
    }

}
