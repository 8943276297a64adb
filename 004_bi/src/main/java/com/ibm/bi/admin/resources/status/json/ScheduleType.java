/*
 * Chooses which schedule entries ScheduleSumSFormatter counts.
 */
package com.ibm.bi.admin.resources.status.json;

public enum ScheduleType {
    
    ALL,
    SCHEDULES_ONLY,
    SUBSCRIPTIONS_ONLY;
    
}
