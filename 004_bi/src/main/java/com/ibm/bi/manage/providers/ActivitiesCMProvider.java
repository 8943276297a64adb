/*
 * Declares four queries, for schedules, past activities and summaries of each, that take and
 * return JSON objects.
 */
package com.ibm.bi.manage.providers;

import com.ibm.bi.json.JsonObject;

public interface ActivitiesCMProvider {

    JsonObject querySchedules(JsonObject queryParams);

    JsonObject queryPastActivities(JsonObject queryParams);

    JsonObject querySchedulesSummary(JsonObject queryParams);

    JsonObject queryPastActivitiesSummary(JsonObject queryParams);

}
