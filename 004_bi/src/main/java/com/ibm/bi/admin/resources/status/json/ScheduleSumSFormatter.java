/*
 * Counts how many schedule entries in a search result are active and how many are not, and returns
 * the two totals through StatusUtils.genScheduleSumObject. An optional "scheduleType" string picks
 * which entries count: all of them, only plain schedules, or only subscriptions. An entry is a
 * subscription when the id of its last ancestor matches the "reportId" of some entry in the
 * "subscriptions" array. Entries with no "ancestors" array are skipped, and a missing "results"
 * array gives 0 and 0.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.resources.status.utils.StatusUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

public class ScheduleSumSFormatter implements IPipeline {

    
    @Override
    public JsonObject process(JsonObject searchResult) throws IOException {
       int activeCount = 0;
       int inactiveCount = 0;
       JsonArray results = searchResult.getArray("results");
       JsonArray subscriptions = searchResult.getArray("subscriptions");
       // ALL stays in force when the key is absent or its value matches none of the three names,
       // so "foo" counts every entry.
       ScheduleType scheduleType = ScheduleType.ALL;
       
       if (searchResult.containsKey("scheduleType")){

           // The match ignores case, so "SchedulesOnly" and "schedulesonly" both select
           // SCHEDULES_ONLY.
           if (searchResult.getString("scheduleType").compareToIgnoreCase("all") == 0){
               scheduleType = ScheduleType.ALL;
           }
           else if (searchResult.getString("scheduleType").compareToIgnoreCase("schedulesOnly") == 0){
               scheduleType = ScheduleType.SCHEDULES_ONLY;
           }
           else if (searchResult.getString("scheduleType").compareToIgnoreCase("subscriptionsOnly") == 0){
               scheduleType = ScheduleType.SUBSCRIPTIONS_ONLY;
           }

       } 
       
       if (results != null){

            for (int i=0; i<results.size(); i++){

                JsonObject obj = results.getObject(i);

                JsonArray ancestors = obj.getArray("ancestors");
                if (ancestors != null){

                    // The last ancestor is taken as the report that owns the schedule, and its id
                    // is the key for the subscription lookup.
                    String reportId = (ancestors.getObject(ancestors.size() - 1)).getString("id");                

                    if (scheduleType == ScheduleType.ALL){
                        // Only an "active" value equal to "true" in any case counts as active; a
                        // missing key, "false" or any other string counts as inactive.
                        if (obj.containsKey("active") && "true".equalsIgnoreCase(obj.getString("active"))) activeCount ++;
                        else inactiveCount ++;
                    }
                    else if (scheduleType == ScheduleType.SCHEDULES_ONLY && (!isSubscription(subscriptions, reportId))){
                        // Under SCHEDULES_ONLY an entry whose report is a subscription falls
                        // through every branch and is counted in neither total.
                        if (obj.containsKey("active") && "true".equalsIgnoreCase(obj.getString("active"))) activeCount ++;
                        else inactiveCount ++;
                    }
                    else if (scheduleType == ScheduleType.SUBSCRIPTIONS_ONLY && isSubscription(subscriptions, reportId)){
                        if (obj.containsKey("active") && "true".equalsIgnoreCase(obj.getString("active"))) activeCount ++;
                        else inactiveCount ++;
                    }

                } 

            }
       }
       
        return StatusUtils.genScheduleSumObject(activeCount, inactiveCount);
    }

    /**
     * Scans subscriptions in order and stops at the first "reportId" equal to reportId, ignoring
     * case, so "R1" matches "r1". A null array returns false, which makes every entry a plain
     * schedule.
     */
    private boolean isSubscription(JsonArray subscriptions, String reportId){
        boolean isSubscription = false;
        
        if (subscriptions != null){

            for (int j=0; j<subscriptions.size(); j++){
                JsonObject subsObj = subscriptions.getObject(j);
                String subsId = (String)subsObj.get("reportId");
                if (subsId.compareToIgnoreCase(reportId) == 0){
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
