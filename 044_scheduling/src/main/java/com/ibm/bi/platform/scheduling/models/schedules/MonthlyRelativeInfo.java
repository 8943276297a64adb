/*
 * Carries a relative monthly position, a day paired with a week, as the SCHEDULE_DAY and
 * SCHEDULE_WEEK constants of ScheduleInfo. Reading maps the monthlyRelativeDay and
 * monthlyRelativeWeek strings to constants by name. Writing puts the constant names back, so valid
 * input round-trips to the same strings.
 */
package com.ibm.bi.platform.scheduling.models.schedules;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

public class MonthlyRelativeInfo implements BaseModel
{
	ScheduleInfo.SCHEDULE_DAY relativeDay;
	ScheduleInfo.SCHEDULE_WEEK relativeWeek;

	public MonthlyRelativeInfo(JsonObject json) throws ScheduleException
	{
		fromJSON(json);
	}

	public void fromJSON(JsonObject json) throws ScheduleException
	{
		// Enum.valueOf needs an exact, case-sensitive constant name, and any other string throws
		// IllegalArgumentException.
		relativeDay = ScheduleInfo.SCHEDULE_DAY.valueOf(json.getString("monthlyRelativeDay"));
		relativeWeek = ScheduleInfo.SCHEDULE_WEEK.valueOf(json.getString("monthlyRelativeWeek"));
	}

	public JsonObject toJSON() throws ScheduleException
	{
		JsonObject json = new JsonObject();
		json.put("monthlyRelativeDay", relativeDay.name());
		json.put("monthlyRelativeWeek", relativeWeek.name());
		return json;
	}

	@ApiModelProperty(required = false, value = "The relative day of the month")
	public ScheduleInfo.SCHEDULE_DAY getMonthlyRelativeDay()
	{
		return relativeDay;
	}

	@ApiModelProperty(required = false, value = "The relative wrrk  of the month")
	public ScheduleInfo.SCHEDULE_WEEK getMonthlyRelativeWeek()
	{
		return relativeWeek;
	}

}
