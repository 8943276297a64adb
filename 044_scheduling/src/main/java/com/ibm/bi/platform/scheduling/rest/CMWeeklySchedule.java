package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo.SCHEDULE_TYPE;
import com.ibm.bi.platform.scheduling.models.schedules.WeeklyInfo;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

/**
 * Class for a Content Manager weekly schedule.
 *
 */
public class CMWeeklySchedule extends CMSchedule {
    
    /**
     * CMWeeklySchedule constructor
     * @param client REST Client
     */
    public CMWeeklySchedule(RESTClient client) {
        // The type stays null with this constructor.
        super(client);
    }
    
    /**
     * CMWeeklySchedule constructor
     * @param client REST Client
     * @param json schedule definition represent as JSON
     * @param scheduleType the schedule type, with or without intraday recurrence
     */
    public CMWeeklySchedule(RESTClient client, JsonObject json, SCHEDULE_TYPE scheduleType) {
        super(client, json, scheduleType);
    }

    /**
     * @return boolean return true if it's intraday recurrence schedule, otherwise return false
     */
    @Override
    protected boolean isIntradayRecurrence() {
        // Plain "weekly" reports false, so no intraday fields are written.
        return (type == SCHEDULE_TYPE.weeklyWithIntradayRecurrence);
    }
    
    /**
     * @param name schedule name
     * @param scheduleInfo schedule info used to create this schedule
     * @param parameters schedule parameters
     * @param options schedule options
     * @return JsonObject return schedule JSON object
     * @throws ScheduleException if no weekly info provided
     */
    @Override
    protected JsonObject createScheduleResource(String name, ScheduleInfo scheduleInfo, Parameter[] parameters, Options options) throws ScheduleException {
        // Building the base first means a missing intraday recurrence is reported before missing
        // weekly info.
        JsonObject resource = createBaseScheduleObject(name, scheduleInfo, parameters, options);
        
        // Get the weekly info
        WeeklyInfo weekly = scheduleInfo.getWeekly();
        // Weekly info is mandatory for both weekly variants.
        if(weekly == null){
            // Error because this is a weekly schedule
            throw new ScheduleException(SchedulingMessageKeys.weekly_properties_undefined);
        }
        
        // Fill out any weekly specific information
        resource.put("weeklySunday", weekly.getWeeklySunday());
        // All seven day flags are always written, taken directly from WeeklyInfo.
        resource.put("weeklyMonday", weekly.getWeeklyMonday());
        resource.put("weeklyTuesday", weekly.getWeeklyTuesday());
        resource.put("weeklyWednesday", weekly.getWeeklyWednesday());
        resource.put("weeklyThursday", weekly.getWeeklyThursday());
        resource.put("weeklyFriday", weekly.getWeeklyFriday());
        resource.put("weeklySaturday", weekly.getWeeklySaturday());

        return resource;
    }

}
