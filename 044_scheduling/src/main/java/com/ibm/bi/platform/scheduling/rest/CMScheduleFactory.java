package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo.SCHEDULE_TYPE;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

/**
 * Factory for creating schedule objects based on the schedule type.
 *
 */
public class CMScheduleFactory {
	
    /**
     * @param scheduleType schedulue type
     * @param client REST Client
     * @return CMSchedule created base on the schedule type
     * @throws ScheduleException if unsupported schedule type
     */
    public static CMSchedule create(SCHEDULE_TYPE scheduleType, RESTClient client) throws ScheduleException {
        // With no JSON the schedule starts with no loaded state, as used when building a new
        // schedule.
        return create(scheduleType, client, null);
    }
    
    /**
     * @param scheduleType schedule type
     * @param client REST Client
     * @param json schedule definition represented as JSON
     * @return CMSchedule created base on the schedule type
     * @throws ScheduleException if unsupported schedule type
     */
    public static CMSchedule create(SCHEDULE_TYPE scheduleType, RESTClient client, JsonObject json) throws ScheduleException {
        CMSchedule schedule = null;
        // A null scheduleType throws NullPointerException from the switch.
        switch (scheduleType) {
        // Plain and intraday variants share one class, which checks its stored type to decide
        // whether to write recurrence fields.
        case daily:
        case dailyWithIntradayRecurrence:
            schedule = new CMDailySchedule(client, json, scheduleType);
            break;
        case weekly:
        case weeklyWithIntradayRecurrence:
            schedule = new CMWeeklySchedule(client, json, scheduleType);
            break;
        case monthlyAbsolute:
        case monthlyAbsoluteWithIntradayRecurrence:
            schedule = new CMMonthlyAbsoluteSchedule(client, json, scheduleType);
            break;
        case monthlyRelative:
        case monthlyRelativeWithIntradayRecurrence:
            schedule = new CMMonthlyRelativeSchedule(client, json, scheduleType);
            break;
        // One class serves absolute and relative yearly types; isAbsolute picks which fields are
        // written.
        case yearlyAbsolute:
        case yearlyRelative:
        case yearlyAbsoluteWithIntradayRecurrence:
        case yearlyRelativeWithIntradayRecurrence:
            schedule = new CMYearlySchedule(client, json, scheduleType);
            break;
        case trigger:
            schedule = new CMTriggerSchedule(client, json, scheduleType);
            break;
        // Reached for any enum constant not listed above.
        default:
            throw new ScheduleException(SchedulingMessageKeys.unsupported_schedule_type, scheduleType.name());
        }
        return schedule;
    }

    /**
     * Factory method to create a Schedule object based on ID.
     * @param client REST Client
     * @param id id of schedule
     * @return CMSchedule schedule object created according to the ID
     * @throws ScheduleException if system level error occurred
     */
    public static CMSchedule create(RESTClient client, String id) throws ScheduleException {
        // Define fields to retrieve, include scheduleType
        String fields = String.format("?fields=%s", CMSchedule.getFields());
        JsonObject json = null;

        // Get the schedule information and create it
        try {
            // The field list ensures "scheduleType" is returned, which the final step needs. Any
            // failure here, including an HTTP error status thrown by the client, becomes
            // unexpected_error.
            JsonObject result = client.getResource(BIService.getPath("objects", id) + fields, "application/json");

            JsonArray data = result.getArray("data");
            // Missing or empty "data" means no such object; it is reported as object_not_found
            // rather than an error.
            if (data != null && data.size() > 0) {
                json = data.getObject(0);
            }
        } catch (Exception e) {
            throw new ScheduleException(SchedulingMessageKeys.unexpected_error, e);
        }

        if (json == null) {
            throw new ScheduleException(SchedulingMessageKeys.object_not_found, id);
        }
        
        // valueOf throws IllegalArgumentException for a name outside the enum.
        return CMScheduleFactory.create(SCHEDULE_TYPE.valueOf(json.getString("scheduleType")), client, json);
    }

}
