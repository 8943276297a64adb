/*
 * Builds monthly schedules defined by a weekday and a week of the month, such as a given weekday
 * in a given week. The intraday check is true only for monthlyRelativeWithIntradayRecurrence.
 * createScheduleResource adds both relative fields to the base schedule object.
 */
package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;
import com.ibm.bi.platform.scheduling.models.schedules.MonthlyRelativeInfo;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

public class CMMonthlyRelativeSchedule extends CMSchedule {
   
   public CMMonthlyRelativeSchedule(RESTClient client) {
      super(client);
   }
   
   public CMMonthlyRelativeSchedule(RESTClient client, JsonObject json, ScheduleInfo.SCHEDULE_TYPE type) {
      super(client, json, type);
   }

   @Override
   protected boolean isIntradayRecurrence() {
      // Only the intraday variant of the relative monthly type returns true.
      return type == ScheduleInfo.SCHEDULE_TYPE.monthlyRelativeWithIntradayRecurrence;
   }

   @Override
   protected JsonObject createScheduleResource(String name, ScheduleInfo schedule, Parameter[] parameters, Options options) throws ScheduleException {
      JsonObject resource = createBaseScheduleObject(name, schedule, parameters, options);
      MonthlyRelativeInfo monthly = schedule.getMonthlyRelative();
      // Missing relative settings stop the build before either field is written.
      if (monthly == null) {
          throw new ScheduleException(SchedulingMessageKeys.monthly_rel_properties_undefined);
      }
      // The day and week are stored as their enum constant names, so those names form the wire
      // values.
      resource.put("monthlyRelativeDay", monthly.getMonthlyRelativeDay().name());
      resource.put("monthlyRelativeWeek", monthly.getMonthlyRelativeWeek().name());
      return resource;
   }

}
