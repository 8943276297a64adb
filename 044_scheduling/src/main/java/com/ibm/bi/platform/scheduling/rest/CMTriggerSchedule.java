package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo.SCHEDULE_TYPE;
import com.ibm.bi.platform.scheduling.models.schedules.TriggerInfo;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

/**
 * Class for a Content Manager trigger schedule.
 *
 */
public class CMTriggerSchedule extends CMSchedule {

    /**
     * CMTriggerSchedule constructor
     * @param client REST Client
     */
    public CMTriggerSchedule(RESTClient client) {
        // The type stays null with this constructor.
        super(client);
    }
    
    /**
     * CMTriggerSchedule Constructor
     * @param client REST Client
     * @param json schedule definition represent as JSON
     * @param scheduleType the schedule type
     */
    public CMTriggerSchedule(RESTClient client, JsonObject json, SCHEDULE_TYPE scheduleType) {
        super(client, json, scheduleType);
    }

    /**
     * @return boolean trigger schedule does not support intraday recurrence, so return false.
     */
    @Override
    protected boolean isIntradayRecurrence() {
        // Keeps the base object from writing or requiring intraday recurrence fields for triggers.
        return false;
    }

    /**
     * @param name schedule name
     * @param scheduleInfo required info used to create the trigger
     * @param parameters parameters for the trigger
     * @param options options for the trigger
     * @return JsonObject return schedule JSON object
     * @throws ScheduleException if trigger properties not defined
     */
    @Override
    protected JsonObject createScheduleResource(String name, ScheduleInfo scheduleInfo, Parameter[] parameters, Options options) throws ScheduleException {
        // The base object is built first, so the credential is fetched even if the trigger info
        // turns out to be missing. No request is sent in that case.
        JsonObject resource = createBaseScheduleObject(name, scheduleInfo, parameters, options);
        
        // Get the trigger info
        TriggerInfo trigger = scheduleInfo.getTrigger();
        // Trigger info is required, and only its name is added. The recurrence fields of the other
        // types are never written.
        if(trigger == null){
            throw new ScheduleException(SchedulingMessageKeys.trigger_properties_undefined);
        }
        
        // Fill out any trigger specific information
        resource.put("triggerName", trigger.getTriggerName());

        return resource;
    }

}
