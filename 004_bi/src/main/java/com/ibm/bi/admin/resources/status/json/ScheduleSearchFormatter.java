/*
 * Reshapes a schedule search result. Each entry in "results" is cloned, enriched from its last
 * ancestor with name, type, report id, display path and a subscription flag, and kept or dropped
 * according to the optional "scheduleType" filter. Kept entries are counted as active or inactive
 * and moved to "schedules", with "totalResults" and "summary" rebuilt to match; "facets" and
 * "results" are removed.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.admin.resources.status.utils.StatusUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

public class ScheduleSearchFormatter implements IPipeline {

	@Override
	public JsonObject process(JsonObject searchResult) throws IOException {
		
		int activeCount = 0, inactiveCount = 0;
		
		if(searchResult.containsKey("facets")) searchResult.remove("facets");
		JsonArray formattedItems = new JsonArray();		
		JsonArray results = searchResult.getArray( "results" );
		JsonArray subscriptions = searchResult.getArray( "subscriptions" );
		ScheduleType scheduleType = ScheduleType.ALL;
		
		// Matching is case-insensitive; a missing or unrecognised value leaves the filter at ALL.
		if(searchResult.containsKey("scheduleType")) {
			if(searchResult.getString("scheduleType").compareToIgnoreCase("all") == 0) {
				scheduleType = ScheduleType.ALL;
			}else if(searchResult.getString("scheduleType").compareToIgnoreCase("schedulesOnly") == 0) {
				scheduleType = ScheduleType.SCHEDULES_ONLY;
			}else if(searchResult.getString("scheduleType").compareToIgnoreCase("subscriptionsOnly") == 0) {
				scheduleType = ScheduleType.SUBSCRIPTIONS_ONLY;
			}
		}
		
		if( results != null ) {
			for ( int i = 0; i < results.size(); i ++ ) {
									
				JsonObject obj = results.getObject(i);
				JsonObject formattedItem = (JsonObject)obj.clone();
				boolean isASubscription = false;
				boolean keep;
				
				JsonArray ancestors = obj.getArray( "ancestors" );
				if( ancestors != null ) {
					formattedItem.remove("ancestors");
					// the last ancestor is the report the schedule belongs to
					String defaultName = ancestors.getObject(ancestors.size()-1).getString("defaultName");
					String type = ancestors.getObject(ancestors.size()-1).getString("type");
					String reportId = ancestors.getObject(ancestors.size()-1).getString("id");
					formattedItem.put("defaultName", defaultName);
					formattedItem.put("type", type);
					formattedItem.put("reportId", reportId);
					isASubscription = this.isSubscription(subscriptions, reportId);
					
					String displayPath = Utils.getItemDisplayPath(ancestors);
			        formattedItem.put("path", displayPath);
			        // ALL keeps every entry, SCHEDULES_ONLY keeps non-subscriptions, and
			        // SUBSCRIPTIONS_ONLY keeps subscriptions.
			        keep = scheduleType == ScheduleType.ALL
			        		|| (scheduleType == ScheduleType.SCHEDULES_ONLY && !isASubscription)
			        		|| (scheduleType == ScheduleType.SUBSCRIPTIONS_ONLY && isASubscription);
				}
				else
				{
					formattedItem.put("type", "Unavailable");
					formattedItem.put("path", "Unavailable");
					// Without ancestors there is no report id, so the entry counts as a
					// non-subscription and is dropped only under SUBSCRIPTIONS_ONLY.
					keep = scheduleType != ScheduleType.SUBSCRIPTIONS_ONLY;
				}
				if(keep) {
					// Only kept entries feed the counts, so the summary matches the filtered list;
					// an entry without "active" counts as inactive.
					if(obj.containsKey("active") && "true".equalsIgnoreCase(obj.getString("active"))) {
						activeCount++;
					} else {
						inactiveCount++;
					}
					formattedItem.put("isSubscription", isASubscription);
					formattedItems.add(formattedItem);
				}
				
				
				// The text of "active" becomes "enabled" or "disabled" under "status", and the
				// original key is removed from the copy.
				if(obj.containsKey("active")) {
					String scheduleStatus = "disabled";
					if("true".equalsIgnoreCase(obj.getString("active"))) {
						scheduleStatus = "enabled";
					}
					formattedItem.put("status", scheduleStatus);
					formattedItem.remove("active");
				}

			}
		}		
		
		JsonObject sum = StatusUtils.genScheduleSumObject(activeCount, inactiveCount);
		// totalResults is the filtered count, not the number of entries originally in "results".
		searchResult.replace("totalResults", formattedItems.size());
		searchResult.remove( "results" );
		searchResult.put("schedules", formattedItems);
		searchResult.put( "summary", sum.get( "data" ) );
		
		return searchResult;
	}
	
	/**
	 * Case-insensitive linear scan of the subscriptions' reportId values; a null list means no
	 * match.
	 */
	private boolean isSubscription( JsonArray subscriptions, String reportId ) {
		boolean isSubscription  = false;
		if(subscriptions != null) {
			for(int j = 0; j < subscriptions.size(); j++) {
				JsonObject subsObj = subscriptions.getObject(j);
				String subsId = (String)subsObj.get("reportId");
				if(subsId.compareToIgnoreCase(reportId) == 0) {
					isSubscription = true;
					break;
				}
			}
		}
		return isSubscription;
	}

	@Override
	public PipelineType getType() {
		return PipelineType.FORMATTER;
	}
}
