/*
 * Builds monthly schedules that run on a fixed day of the month. The intraday check is true only
 * for monthlyAbsoluteWithIntradayRecurrence. createScheduleResource adds "monthlyAbsoluteDay" to
 * the shared base schedule object.
 */
package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;
import com.ibm.bi.platform.scheduling.models.schedules.MonthlyAbsoluteInfo;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

public class CMMonthlyAbsoluteSchedule extends CMSchedule {

    public CMMonthlyAbsoluteSchedule(RESTClient client) {
      super(client);
   }
   
   public CMMonthlyAbsoluteSchedule(RESTClient client, JsonObject json, ScheduleInfo.SCHEDULE_TYPE type) {
      super(client, json, type);
   }

   @Override
   protected boolean isIntradayRecurrence() {
      // Only the intraday variant of the absolute monthly type returns true.
      return type == ScheduleInfo.SCHEDULE_TYPE.monthlyAbsoluteWithIntradayRecurrence;
   }

   @Override
   protected JsonObject createScheduleResource(String name, ScheduleInfo schedule, Parameter[] parameters, Options options) throws ScheduleException {
      JsonObject resource = createBaseScheduleObject(name, schedule, parameters, options);
      MonthlyAbsoluteInfo monthly = schedule.getMonthlyAbsolute();
      // Missing monthly-absolute settings stop the build with a specific message key before the
      // day is set.
      if (monthly == null) {
          throw new ScheduleException(SchedulingMessageKeys.monthly_abs_properties_undefined);
      }
      resource.put("monthlyAbsoluteDay", monthly.getMonthlyAbsoluteDay());
      return resource;
   }
}
