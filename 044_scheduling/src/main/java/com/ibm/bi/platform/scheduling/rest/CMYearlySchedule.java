package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo.SCHEDULE_TYPE;
import com.ibm.bi.platform.scheduling.models.schedules.YearlyAbsoluteInfo;
import com.ibm.bi.platform.scheduling.models.schedules.YearlyRelativeInfo;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

/**
 * Class for a Content Manager yearly schedule.
 *
 */
public class CMYearlySchedule extends CMSchedule {

    protected boolean absolute;

    /**
     * CMYearlySchedule constructor
     * @param client REST Client
     */
    protected CMYearlySchedule(RESTClient client) {
        // The type stays null with this constructor.
        super(client);
    }
    
    /**
     * CMYearlySchedule constructor
     * @param client REST Client
     * @param json schedule definition represent as JSON
     * @param scheduleType the schedule type, absolute or relative, with or without intraday recurrence
     */
    public CMYearlySchedule(RESTClient client, JsonObject json, SCHEDULE_TYPE scheduleType) {
        super(client, json, scheduleType);
    }

    /**
     * @return boolean return true if it's intraday recurrence schedule, otherwise return false
     */
    @Override
    protected boolean isIntradayRecurrence() {
        // True for both intraday variants, whether absolute or relative.
        return (type == SCHEDULE_TYPE.yearlyAbsoluteWithIntradayRecurrence || type == SCHEDULE_TYPE.yearlyRelativeWithIntradayRecurrence);
    }
    

    /**
     * @param name schedule name
     * @param scheduleInfo schedule info used to create this schedule
     * @param parameters schedule parameters
     * @param options schedule options
     * @return JsonObject return schedule JSON object
     * @throws ScheduleException ScheduleException if no yearly info provided
     */
    @Override
    protected JsonObject createScheduleResource(String name, ScheduleInfo scheduleInfo, Parameter[] parameters, Options options) throws ScheduleException {
        // Base validation, including the intraday check, runs before the yearly info is checked.
        JsonObject resource =  createBaseScheduleObject(name, scheduleInfo, parameters, options);
        
        // Fill out yearly absolute or relative information depending on our type.
        if(isAbsolute()){
            // Get the yearly absolute info
            YearlyAbsoluteInfo yearly = scheduleInfo.getYearlyAbsolute();
            // The absolute and relative branches share one message key.
            if(yearly == null){
                // Error because this is a yearly absolute schedule
                throw new ScheduleException(SchedulingMessageKeys.yearly_properties_undefined);
            }

            // Only the absolute day and month are written; relative fields stay absent.
            resource.put("yearlyAbsoluteDay", yearly.getYearlyAbsoluteDay());
            resource.put("yearlyAbsoluteMonth", yearly.getYearlyAbsoluteMonth());
        } else {
            // Get the yearly relative info
            YearlyRelativeInfo yearly = scheduleInfo.getYearlyRelative();
            if(yearly == null){
                // Error because this is a yearly relative schedule
                throw new ScheduleException(SchedulingMessageKeys.yearly_properties_undefined);
            }
            // Only the relative day, week and month are written; absolute fields stay absent.
            resource.put("yearlyRelativeDay", yearly.getYearlyRelativeDay());
            resource.put("yearlyRelativeWeek", yearly.getYearlyRelativeWeek());
            resource.put("yearlyRelativeMonth", yearly.getYearlyRelativeMonth());
        }

        return resource;
    }
    
    /**
     * @return boolean true if yearly schedule type is absolute or absolute with intraday recurrence
     */
    public boolean isAbsolute() {
        // Any other type, including a null type, counts as relative.
        return type == SCHEDULE_TYPE.yearlyAbsolute || type == SCHEDULE_TYPE.yearlyAbsoluteWithIntradayRecurrence;
    }
    
}
