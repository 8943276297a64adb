/*
 * Holds a fixed calendar date for a yearly schedule, a month plus a day of that month, read from
 * and written to JSON under the keys "yearlyAbsoluteMonth" and "yearlyAbsoluteDay".
 */
package com.ibm.bi.platform.scheduling.models.schedules;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

public class YearlyAbsoluteInfo implements BaseModel
{
	protected ScheduleInfo.SCHEDULE_MONTH absoluteMonth;
	
	protected int absoluteDay;
	
	/**
	 * @param json
	 */
	public YearlyAbsoluteInfo(JsonObject json) throws ScheduleException {
		fromJSON(json);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.scheduling.models.BaseModel#fromJSON(com.ibm.bi.json.JsonObject)
	 */
	@Override
	public void fromJSON(JsonObject json) throws ScheduleException {
		
		// The day arrives as a long and is narrowed to int; a value beyond the int range would
		// wrap around.
		this.absoluteDay = json.getLong("yearlyAbsoluteDay").intValue();
		// valueOf needs the exact lowercase enum name such as "march"; "March" or an unknown name
		// throws IllegalArgumentException.
		this.absoluteMonth = ScheduleInfo.SCHEDULE_MONTH.valueOf(json.getString("yearlyAbsoluteMonth"));
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.scheduling.models.BaseModel#toJSON()
	 */
	@Override
	public JsonObject toJSON() throws ScheduleException {
		
		JsonObject json = new JsonObject();
		
		json.put("yearlyAbsoluteDay", new Integer(this.absoluteDay));
		// name() gives the same lowercase form that fromJSON parses, so the month round-trips
		// unchanged.
		json.put("yearlyAbsoluteMonth", this.absoluteMonth.name());
		
		return json;
	}

	/**
	 * @return the absoluteDay
	 */
	@ApiModelProperty(required = false, value = "The absolute day of the month")
	public int getYearlyAbsoluteDay() {
		return absoluteDay;
	}

	/**
	 * @return the absoluteMonth.name()
	 */
	@ApiModelProperty(required = false, value = "The absolute month of the year")
	public String getYearlyAbsoluteMonth() {
		return absoluteMonth.name();
	}

}
