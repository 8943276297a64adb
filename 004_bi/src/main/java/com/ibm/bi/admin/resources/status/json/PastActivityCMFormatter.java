/*
 * Turns the "past" activity array from a content manager query into {"data": [...]}, with one
 * flattened history record per activity in input order. process first collects the distinct owner
 * and parent search paths. It sends one query per path in a single queryMultiple call through the
 * bus and maps each returned search path to its defaultName and userName. It then builds each
 * record from the activity's own fields plus those looked-up names. Absent values become the empty
 * UNAVAILABLE string. As a FORMATTER stage in a JsonBridge, it runs after filters, translators and
 * sorters.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * [{
 * position:
 * id:"String ID",
 * modificationTime:"ISO String",
 * actualCompletionTime:"ISO String",
 * actualExecutionTime:"ISO String",
 * requestedExecutionTime:"ISO String",
 * eventID:"String ID",
 * status:"[succeeded | cancelled | failed | terminated | purged]",
 * type:"history",
 * tenantID:"String ID",
 * dispatcherID:"String ID"
 *  "user":  // user who runs the item
 *  {
 * defaultName
 * userName
 * } ,
 *  "runnable":
 *  {"id":
 * "type":
 * "defaultName",
 * "ancestors " : [
 {"id": ..,
 * "type": ..,
 * "defaultName": ..,
 * } ]
 * }
 * }]
 *
 */
public class PastActivityCMFormatter implements IPipeline {
	
	private BiBus biBus;
	private final static String POSITION = "position";
	private final static String MODIFICATION_TIME = "modificationTime";
	private static final String ACTUAL_COMPLETION_TIME = "actualCompletionTime";
	private static final String ACTUAL_EXECUTION_TIME = "actualExecutionTime";
	private static final String REQUESTED_EXECUTION_TIME = "requestedExecutionTime";
	private static final String EVENT_ID = "eventID";
	private static final String STATUS = "status";
	private static final String TYPE = "type";
	private static final String TENANT_ID = "tenantID";
	private static final String DISPATCHER_ID = "dispatcherID";
	private static final String USER = "user";
	private static final String DEFAULT_NAME = "defaultName";
	private static final String RUNNABLE = "runnable";
	private static final String HISTORY = "history";
	private static final String ID = "id";
	private static final String ANCESTORS = "ancestors";
	private static final String PARENT = "parent";
	private static final String OWNER = "owner";
	private static final String SEARCH_PATH = "searchPath";
	/**
	 * Owner queries ask for userName in addition to defaultName and searchPath; parent queries ask
	 * only for defaultName and searchPath.
	 */
	private static final JsonArray PROP_ARRAY_FOR_DEFAULT_NAME = new JsonArray(new Object[] { "defaultName", "searchPath" });
	private static final JsonArray PROP_ARRAY_FOR_DEFAULT_AND_USER_NAME = new JsonArray(new Object[] { "defaultName", "userName", "searchPath" });
	private static final String USER_NAME = "userName";
	/**
	 * Marker written for every value that is missing or was not found.
	 */
	private static final String UNAVAILABLE = "";
	private static final String PAST = "past";
	private static final String OUTPUT_DATA = "data";
	
	/**
	 * consturtor.
	 * @param biBus - bibus accessor to editing and process the input json.
	 */
	public PastActivityCMFormatter(BiBus biBus) {
		this.biBus = biBus;
	}
	
	/**
	 * convert the input json from cm to wrape new Json approriate for screen preseting.
	 * @param jsonInput - input json from cm query api call
	 * @return A different json
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public JsonObject process(JsonObject jsonInput) throws IOException {
		try {  
			JsonArray activities = jsonInput.getArray(PAST);
			List requests = new ArrayList();
			Set<String> ownerSearchPathSet = new HashSet<String>();
			Set<String> parentSearchPathSet = new HashSet<String>();
			Map<String, String> searchPathDefaultNameMap = new HashMap<String, String>();
			Map<String, String> searchPathUserNameMap = new HashMap<String, String>();
			//step 1: pick up all searchPath, prepare to make multiple query request to cm
			for(int i=0; i< activities.size(); i++){
				JsonObject item = (JsonObject) activities.get(i);
				JsonArray owner = item.getArray(OWNER);
				if(owner != null && owner.size() > 0) {
					JsonObject ownerObj = (JsonObject)owner.get(0);
					String searchPath = ownerObj.getString(SEARCH_PATH);
					if(searchPath != null ) {
						ownerSearchPathSet.add(searchPath);
					}
				}
				
				JsonArray parents = item.getArray(PARENT);
				if(parents != null && parents.size() > 0) {
					JsonObject parent = (JsonObject)parents.get(0);
					String searchPath = parent.getString(SEARCH_PATH);
					parentSearchPathSet.add(searchPath);
				}
			}
			
			if(!ownerSearchPathSet.isEmpty()) {
				for (String searchPath: ownerSearchPathSet) {
				    // One request map is built per distinct path; the requests are only collected
				    // here and are all sent together below.
				    Map ownerName = this.biBus.contentManager.queryRequest(searchPath, PROP_ARRAY_FOR_DEFAULT_AND_USER_NAME, null, null);
				    requests.add(ownerName);
				}
			}
			
			if(!parentSearchPathSet.isEmpty()) {
				for (String searchPath: parentSearchPathSet) {
				    Map parentName = this.biBus.contentManager.queryRequest(searchPath, PROP_ARRAY_FOR_DEFAULT_NAME, null, null);
				    requests.add(parentName);
				}
			}
				
			//step 2: make multiple query for searchPath associated default name and personal name
			if(!requests.isEmpty()) {
				// Each reply's first queryResult entry is keyed by the searchPath it reports, so
				// names are matched by path rather than by request order. Replies with an empty or
				// missing queryResult add nothing.
				List<JsonObject> reply = this.biBus.contentManager.queryMultiple(requests);
				for(JsonObject obj : reply) {
					JsonArray response = obj.getArray("queryResult");
				    if(response != null && response.size() > 0) {
				    	searchPathDefaultNameMap.put(response.getObject(0).getString(SEARCH_PATH), response.getObject(0).getString(DEFAULT_NAME));
				    	// Only entries that carry userName, which owner queries ask for, fill the
				    	// user-name map.
				    	if(response.getObject(0).containsKey(USER_NAME)) {
				    		searchPathUserNameMap.put(response.getObject(0).getString(SEARCH_PATH), response.getObject(0).getString(USER_NAME));
				    	}
				    }
				}
			}
			
			//step 3: rearrange the original json to the expected json.
			ArrayList<JsonObject> outputList = new ArrayList<JsonObject>();
			
			// Every activity yields exactly one output record, whether or not its names were
			// found.
			for(int i =0; i < activities.size(); i++) {
				JsonObject activity = activities.getObject(i);
				JsonObject output = new JsonObject();
				output.put(TYPE, HISTORY);
				output.put(ID, activity.get(ID));
				output.put(POSITION,activity.get(POSITION));
				output.put(MODIFICATION_TIME, activity.get(MODIFICATION_TIME));
				output.put(ACTUAL_COMPLETION_TIME, activity.getString(ACTUAL_COMPLETION_TIME));
				output.put(ACTUAL_EXECUTION_TIME, activity.getString(ACTUAL_EXECUTION_TIME));
				output.put(REQUESTED_EXECUTION_TIME, activity.getString(REQUESTED_EXECUTION_TIME));
				output.put(EVENT_ID, activity.getString(EVENT_ID));
				output.put(STATUS, activity.getString(STATUS));
				output.put(TENANT_ID, activity.getString(TENANT_ID));
				String dispatcherID = activity.getString(DISPATCHER_ID);
				// A missing dispatcherID is written as the empty string, so the key is always
				// present.
				if(dispatcherID == null) {
					output.put(DISPATCHER_ID, UNAVAILABLE);
				} else {
					output.put(DISPATCHER_ID, dispatcherID);
				}
				
				//prepare user
				JsonObject user = new JsonObject();
				JsonArray owner = activity.getArray(OWNER);
				if(owner != null && owner.size() > 0) {
					String  searchPath = owner.getObject(0).getString(SEARCH_PATH);
					// A path not answered by any reply falls back to the empty string; for
					// example, an owner at an unanswered path gets defaultName "" and userName "".
					String defaultName = (searchPathDefaultNameMap.containsKey(searchPath)) ? searchPathDefaultNameMap.get(searchPath) : UNAVAILABLE;
					String userName = (searchPathUserNameMap.containsKey(searchPath)) ? searchPathUserNameMap.get(searchPath) : UNAVAILABLE;
					user.put(DEFAULT_NAME, defaultName);
					// userName can still be null when the map holds null for the path, and that is
					// written as the empty string too.
					if(userName != null) {
						user.put(USER_NAME, userName);
					}else {
						user.put(USER_NAME, UNAVAILABLE);
					}
				} else {
					user.put(DEFAULT_NAME, UNAVAILABLE);
					user.put(USER_NAME, UNAVAILABLE);
				}
				
				output.put(USER, user);
				
				//prepare runnable
				JsonObject runnable = new JsonObject();
				JsonArray parent = activity.getArray(PARENT);
				// The runnable's id and type come straight from the first parent entry; only its
				// defaultName is looked up.
				if(parent != null && parent.size() > 0) {
					String searchPath = parent.getObject(0).getString(SEARCH_PATH);
					String defaultName = (searchPathDefaultNameMap.containsKey(searchPath)) ? searchPathDefaultNameMap.get(searchPath) : UNAVAILABLE;
					String type = parent.getObject(0).getString(TYPE);
					String id = parent.getObject(0).getString(ID);
					runnable.put(ID, id);
					runnable.put(TYPE, type);
					runnable.put(DEFAULT_NAME, defaultName);
				}else {
					runnable.put(ID, UNAVAILABLE);
					runnable.put(TYPE, UNAVAILABLE);
					runnable.put(DEFAULT_NAME, UNAVAILABLE);
				}
				
				JsonArray ancestors= activity.getArray(ANCESTORS);
				if(ancestors != null && ancestors.size() >0) {
					// The last ancestor is dropped before _meta is stripped, so three ancestors
					// are output as two and a one-entry array is output empty.
					ancestors.remove(ancestors.size()-1);
					ancestors = processAncestors(ancestors);
					runnable.put(ANCESTORS, ancestors);
				}else {
					// Without ancestors, the key holds the empty string rather than an empty
					// array.
					runnable.put(ANCESTORS, UNAVAILABLE);
				}
				output.put(RUNNABLE, runnable);
				outputList.add(output);
			}
			
			
			// clear the working collections
			searchPathDefaultNameMap.clear();
			searchPathUserNameMap.clear();
			ownerSearchPathSet.clear();
			parentSearchPathSet.clear();
			
			// The result replaces the input rather than extending it, so later stages see only the
			// "data" key.
			JsonObject retVal = new JsonObject();
			retVal.put(OUTPUT_DATA, outputList);
			return retVal;
			
			
		}  catch (Exception e) {
		    // Any failure, including a missing "past" array or a failed bus query, is rethrown
		    // wrapped in AdminException.
		    throw new AdminException(e);
		}
	}
	
	/**
	 * prepare the ancestors by removing the "_meta" property of each ancestor.
	 * @param ancestors
	 * @return
	 */
	private JsonArray processAncestors(JsonArray ancestors) {
		// Edits each ancestor object in place and returns the same array it received.
		for (int i =0; i < ancestors.size(); i++) {
			JsonObject ancestor = ancestors.getObject(i);
			ancestor.remove("_meta");
		}
		return ancestors;
	}
	
	@Override
	public PipelineType getType() {
		return PipelineType.FORMATTER;
	}

}
