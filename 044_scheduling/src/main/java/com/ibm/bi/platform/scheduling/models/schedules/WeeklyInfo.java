/*
 * Records which of the seven weekdays a weekly schedule runs on, as one boolean per day. Both
 * fromJSON and toJSON loop over fieldNames and use reflection to reach the boolean field of the
 * same name, so each JSON key and its field name must stay identical. The constructor fills the
 * fields through fromJSON.
 */
package com.ibm.bi.platform.scheduling.models.schedules;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.lang.reflect.Field;

public class WeeklyInfo implements BaseModel
{
	/**
	 * String names of the fields to simplify to/from JSON conversion.
	 */
	protected String[] fieldNames = { "weeklySunday", "weeklyMonday", "weeklyTuesday", "weeklyWednesday", "weeklyThursday", "weeklyFriday", "weeklySaturday" }; 
	
	protected boolean weeklySunday;
	
	protected boolean weeklyMonday;
	
	protected boolean weeklyTuesday;
	
	protected boolean weeklyWednesday;
	
	protected boolean weeklyThursday;
	
	protected boolean weeklyFriday;
	
	protected boolean weeklySaturday;

	public WeeklyInfo(JsonObject json) {
		fromJSON(json);
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.scheduling.models.BaseModel#fromJSON(com.ibm.bi.json.JsonObject)
	 */
	@Override
	public void fromJSON(JsonObject json) {
		
		// Uses WeeklyInfo.class rather than getClass(), so a subclass instance still finds these
		// fields, which getDeclaredField would not see on the subclass.
		Class<?> clazz = WeeklyInfo.class;
		for (String key : this.fieldNames) {
			try {
				Field field = clazz.getDeclaredField(key);
				// A day absent from the JSON is set to false, so {"weeklyMonday": true} turns on
				// Monday only and clears the other six.
				field.setBoolean(this, json.containsKey(key) ? json.getBoolean(key) : false);
			} 
			catch (Exception e) {
				// Reflection failures are wrapped in an unchecked exception because this fromJSON
				// declares no checked exception.
				throw new IllegalArgumentException(new ScheduleException(SchedulingMessageKeys.unexpected_error, e));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.scheduling.models.BaseModel#toJSON()
	 */
	@Override
	public JsonObject toJSON() {
		
		JsonObject json = new JsonObject();
		
		Class<?> clazz = WeeklyInfo.class;
		for (String key : this.fieldNames) {
			try {
				Field field = clazz.getDeclaredField(key);
				// Each day is written whether true or false, so a day that was left out of the
				// input comes back explicitly as false.
				json.put(key, Boolean.valueOf(field.getBoolean(this)));
			} 
			catch (Exception e) {
				new ScheduleException(SchedulingMessageKeys.unexpected_error, e);
			}
		}
		
		return json;
	}

	/**
	 * @return the weeklySunday
	 */
	@ApiModelProperty(required = false, value = "The weeklySunday of the resource")
	public boolean getWeeklySunday() {
		return weeklySunday;
	}

	/**
	 * @return the weeklyMonday
	 */
	@ApiModelProperty(required = false, value = "The weeklyMonday of the resource")
	public boolean getWeeklyMonday() {
		return weeklyMonday;
	}

	/**
	 * @return the weeklyTuesday
	 */
	@ApiModelProperty(required = false, value = "The weeklyTuesday of the resource")
	public boolean getWeeklyTuesday() {
		return weeklyTuesday;
	}

	/**
	 * @return the weeklyWednesday
	 */
	@ApiModelProperty(required = false, value = "The weeklyWednesday of the resource")
	public boolean getWeeklyWednesday() {
		return weeklyWednesday;
	}

	/**
	 * @return the weeklyThursday
	 */
	@ApiModelProperty(required = false, value = "The weeklyThursday of the resource")
	public boolean getWeeklyThursday() {
		return weeklyThursday;
	}

	/**
	 * @return the weeklyFriday
	 */
	@ApiModelProperty(required = false, value = "The weeklyFriday of the resource")
	public boolean getWeeklyFriday() {
		return weeklyFriday;
	}

	/**
	 * @return the weeklySaturday
	 */
	@ApiModelProperty(required = false, value = "The weeklySaturday of the resource")
	public boolean getWeeklySaturday() {
		return weeklySaturday;
	}
}
