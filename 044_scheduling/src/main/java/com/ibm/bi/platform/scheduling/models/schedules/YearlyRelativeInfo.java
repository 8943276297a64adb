/*
 * Holds a relative yearly date, such as the last friday of march, as a day of the week, a week of
 * the month and a month. fromJSON parses the three strings into enums, and toJSON and the getters
 * write them back with name(), so each value round-trips in the same lowercase form.
 */
package com.ibm.bi.platform.scheduling.models.schedules;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

public class YearlyRelativeInfo implements BaseModel
{
	protected ScheduleInfo.SCHEDULE_MONTH relativeMonth;

	protected ScheduleInfo.SCHEDULE_WEEK relativeWeek;
	
	protected ScheduleInfo.SCHEDULE_DAY relativeDay; 
	/**
	 * @param json
	 */
	public YearlyRelativeInfo(JsonObject json) throws ScheduleException {
		fromJSON(json);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.scheduling.models.BaseModel#fromJSON(com.ibm.bi.json.JsonObject)
	 */
	@Override
	public void fromJSON(JsonObject json) throws ScheduleException {
		
		// Each valueOf accepts only an exact lowercase constant name, e.g. "friday", "last",
		// "march"; any other string throws IllegalArgumentException, and the fields after the
		// failing one keep their previous values.
		this.relativeDay = ScheduleInfo.SCHEDULE_DAY.valueOf(json.getString("yearlyRelativeDay"));
		this.relativeWeek = ScheduleInfo.SCHEDULE_WEEK.valueOf(json.getString("yearlyRelativeWeek"));
		this.relativeMonth = ScheduleInfo.SCHEDULE_MONTH.valueOf(json.getString("yearlyRelativeMonth"));
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.scheduling.models.BaseModel#toJSON()
	 */
	@Override
	public JsonObject toJSON() throws ScheduleException {
		
		JsonObject json = new JsonObject();
		
		// name() on a null field throws NullPointerException, so all three fields must already be
		// set, which a successful fromJSON ensures.
		json.put("yearlyRelativeDay", this.relativeDay.name());
		json.put("yearlyRelativeWeek", this.relativeWeek.name());
		json.put("yearlyRelativeMonth", this.relativeMonth.name());
		
		return json;
	}

	/**
	 * @return the relativeDay.name()
	 */
	@ApiModelProperty(required = false, value = "The relative day of the week")
	public String getYearlyRelativeDay() {
		return relativeDay.name();
	}

	/**
	 * @return the relativeWeek.name()
	 */
	@ApiModelProperty(required = false, value = "The relative week of the month")
	public String getYearlyRelativeWeek() {
		return relativeWeek.name();
	}

	/**
	 * @return the relativeMonth.name()
	 */
	@ApiModelProperty(required = false, value = "The relative month of the year")
	public String getYearlyRelativeMonth() {
		return relativeMonth.name();
	}
}
