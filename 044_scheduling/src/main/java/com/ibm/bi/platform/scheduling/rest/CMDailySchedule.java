/*
 * Builds daily schedule resources on top of CMSchedule. The intraday check is true only for the
 * dailyWithIntradayRecurrence type. createScheduleResource starts from the shared base schedule
 * object and adds the daily period taken from the schedule's DailyInfo.
 */
package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;
import com.ibm.bi.platform.scheduling.models.schedules.DailyInfo;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

public class CMDailySchedule extends CMSchedule {
   
   public CMDailySchedule(RESTClient client) {
      super(client);
   }
   
   public CMDailySchedule(RESTClient client, JsonObject resource, ScheduleInfo.SCHEDULE_TYPE type) {
      super(client, resource, type);
   }

   @Override
   protected boolean isIntradayRecurrence() {
      // Plain daily schedules return false; only the intraday-recurrence variant of daily returns
      // true.
      return type == ScheduleInfo.SCHEDULE_TYPE.dailyWithIntradayRecurrence;
   }

   @Override
   protected JsonObject createScheduleResource(String name, ScheduleInfo schedule, Parameter[] parameters, Options options) throws ScheduleException {
      JsonObject resource = createBaseScheduleObject(name, schedule, parameters, options);
      DailyInfo daily = schedule.getDaily();
      // Without daily settings the resource cannot be completed, so this fails before
      // "dailyPeriod" is added or anything is returned.
      if (daily == null) {
          throw new ScheduleException(SchedulingMessageKeys.daily_properties_undefined);
      }
      resource.put("dailyPeriod", daily.getDailyPeriod());
      return resource;
   }

}
