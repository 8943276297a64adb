/*
 * Carries the day of the month on which a schedule runs, read from and written to the
 * monthlyAbsoluteDay key.
 */
package com.ibm.bi.platform.scheduling.models.schedules;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

public class MonthlyAbsoluteInfo implements BaseModel
{
	int absoluteDay;

	public MonthlyAbsoluteInfo(JsonObject json) throws ScheduleException
	{
		fromJSON(json);
	}

	public void fromJSON(JsonObject json) throws ScheduleException
	{
		// The JSON number is read as a long and narrowed with intValue, so only values within int
		// range survive unchanged.
		absoluteDay = json.getLong("monthlyAbsoluteDay").intValue(); 
	}

	public JsonObject toJSON() throws ScheduleException
	{
		JsonObject json = new JsonObject();
		json.put("monthlyAbsoluteDay", absoluteDay);
		return json;
	}

	@ApiModelProperty(required = false, value = "The absolute day of the month")
	public int getMonthlyAbsoluteDay()
	{
		return absoluteDay;
	}
}
