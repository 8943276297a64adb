/*
 * Helpers that resolve content store names for status views and build the JSON summary shapes
 * those views return. The two lookup methods batch one query per input into a single queryMultiple
 * call and map a key read from each reply to its defaultName. The remaining methods build fixed
 * JSON structures from counts, or convert a Date to a UTC Calendar.
 */
package com.ibm.bi.admin.resources.status.utils;

import com.ibm.bi.admin.resources.status.json.JsonBridgeException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class StatusUtils {

    /**
     * Properties requested for each lookup by store ID.
     */
    private static final JsonArray PROP_ARRAY_FOR_DEFAULT_NAME  = new JsonArray(new Object[] {"defaultName", "storeID"});
    /**
     * Properties requested for each lookup by search path; searchPath is returned so that replies
     * can be keyed by it.
     */
    private static final JsonArray PROP_ARRAY_FOR_DEFAULT_NAME_SEARCH_PATH  = new JsonArray(new Object[] {"defaultName", "searchPath"});
	
	/**
	 * Returns a map from the "id" of each object found to its defaultName. IDs that match nothing
	 * are left out, and duplicate IDs collapse to one entry. Any failure is rethrown as
	 * JsonBridgeException carrying the input list.
	 */
	public  static Map<String, String> getDefaultNamesByStoreIDs(BiBus biBus,
			List<String> dataItemStoreIds) {
		try {
			List requests = new ArrayList();
			Map<String, String> storeIdDefaultNameMap = new HashMap<String, String>();
			
			for (String storeid : dataItemStoreIds) {
				// Each ID is wrapped in a storeID('...') expression, so "abc" becomes
				// storeID('abc').
				Map req = biBus.contentManager.queryRequest(
						"storeID('" + storeid + "')",
						PROP_ARRAY_FOR_DEFAULT_NAME, null, null);
				requests.add(req);
			}

			// An empty input makes no service call and returns an empty map.
			if (!requests.isEmpty()) {
				List<JsonObject> reply = biBus.contentManager
						.queryMultiple(requests);
				for (JsonObject obj : reply) {
					JsonArray reponse = obj.getArray("queryResult");
					// Only the first match of each reply is used; null or empty results are
					// skipped.
					if ((reponse != null) && (reponse.size() > 0)) {
						storeIdDefaultNameMap.put(reponse.getObject(0)
								.getString("id"), reponse.getObject(0)
								.getString("defaultName"));
					}
				}
			}
			return storeIdDefaultNameMap;
		} catch (Exception e) {
			throw new JsonBridgeException(dataItemStoreIds.toString(), e.getMessage(), e);
		}
	}
	
	/**
	 * Works like getDefaultNamesByStoreIDs, but passes each search path unchanged as the query and
	 * keys the map by the returned searchPath.
	 */
	public  static Map<String, String> getDefaultNamesBySearchPaths(BiBus biBus,
			Collection<String> dataItemSearchPaths) {
		try {
			List requests = new ArrayList();
			Map<String, String> storeIdDefaultNameMap = new HashMap<String, String>();
			
			for (String searchPath : dataItemSearchPaths) {
				Map req = biBus.contentManager.queryRequest(
						searchPath,
						PROP_ARRAY_FOR_DEFAULT_NAME_SEARCH_PATH, null, null);
				requests.add(req);
			}

			if (!requests.isEmpty()) {
				List<JsonObject> reply = biBus.contentManager
						.queryMultiple(requests);
				for (JsonObject obj : reply) {
					JsonArray reponse = obj.getArray("queryResult");
					if ((reponse != null) && (reponse.size() > 0)) {
						storeIdDefaultNameMap.put(reponse.getObject(0)
								.getString("searchPath"), reponse.getObject(0)
								.getString("defaultName"));
					}
				}
			}
			return storeIdDefaultNameMap;
		} catch (Exception e) {
			throw new JsonBridgeException(dataItemSearchPaths.toString(), e.getMessage(), e);
		}
	}
	
	/**
	 * Counts 3 and 1 give
	 * {"data":[{"total":"3","name":"enabled"},{"total":"1","name":"disabled"}]}; the totals are
	 * strings here.
	 */
	public static JsonObject genScheduleSumObject(int activeCount, int inactiveCount) throws IOException
    {
        JsonObject activeSum = new JsonObject();
        activeSum.put("total", String.valueOf(activeCount));
        activeSum.put("name", "enabled");
        JsonObject inactiveSum = new JsonObject();
        inactiveSum.put("total", String.valueOf(inactiveCount));
        inactiveSum.put("name", "disabled");
        JsonArray scheduleSum = new JsonArray();
        scheduleSum.add(activeSum);
        scheduleSum.add(inactiveSum);
        JsonObject response = new JsonObject();
        response.put("data", scheduleSum);
        return response;
    }
	
	/**
	 * Unlike genScheduleSumObject, the totals stay numeric and the groups are keyed "active" and
	 * "inactive" instead of listed.
	 */
	public static JsonObject createSchedulePrioritySummaryObject(int activeCount, int inactiveCount, int[] activePriorities, int[] inactivePriorities) throws IOException {
	    JsonObject activeSum = new JsonObject();
	    activeSum.put("total", activeCount);
	    
        JsonObject activePrioritiesJson = new JsonObject();
        for (int i = 0; i < activePriorities.length; i++) {
            // Keys are 1-based, so activePriorities {4,0,2} becomes {"1":4,"2":0,"3":2}.
            activePrioritiesJson.put(Integer.toString(i+1), activePriorities[i]);
        }
        activeSum.put("priorities", activePrioritiesJson);
        
        JsonObject inactiveSum = new JsonObject();
        inactiveSum.put("total", inactiveCount);
        
        JsonObject inactivePrioritiesJson = new JsonObject();
        for (int j = 0; j < inactivePriorities.length; j++) {
            inactivePrioritiesJson.put(Integer.toString(j+1), inactivePriorities[j]);
        }
        inactiveSum.put("priorities", inactivePrioritiesJson);
        
        JsonObject scheduleSum = new JsonObject();
        scheduleSum.put("active", activeSum);
        scheduleSum.put("inactive", inactiveSum);
        
        JsonObject response = new JsonObject();
        response.put("data", scheduleSum);
        return response;
	}

	/**
	 * Keeps the same instant, but the calendar fields such as the hour and the day are read in
	 * UTC, not in the JVM default zone.
	 */
	public static Calendar dateToUTCJavaCalendar(Date date) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		return cal;
	}
}
