/*
 * Carries the interval, start and end of a recurrence within a day. Both directions work by
 * reflection. fieldNames lists JSON keys that must exactly match the field names, and fromJSON and
 * toJSON look each one up on the runtime class. Keys missing from the input leave their field null
 * and are omitted when writing.
 */
package com.ibm.bi.platform.scheduling.models.schedules;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntradayRecurrence implements BaseModel
{
	private static final Logger logger = LoggerFactory.getLogger(IntradayRecurrence.class);
	
	/**
	 * Adding a recurrence property means adding a String field of the same name here, because the
	 * reflective read stores a string and the write casts the field back to one.
	 */
	protected String[] fieldNames = new String[]{"intradayRecurrenceInterval","intradayRecurrenceStart","intradayRecurrenceEnd"};
	protected String intradayRecurrenceInterval;
	protected String intradayRecurrenceStart;
	protected String intradayRecurrenceEnd;

	public IntradayRecurrence(JsonObject json)
	{
		fromJSON(json);
	}

	public void fromJSON(JsonObject json)
	{
		Class<?> clazz = this.getClass();
		for (String key : fieldNames) {
			try{
				if (json.containsKey(key)) {
					Field field = clazz.getDeclaredField(key);
					field.set(this,json.getString(key));
				}
				else{
					logger.debug(String.format("%s is empty", key));
				}
			}
			catch(Exception e){
				// A failure on one key is logged, and the loop goes on to the next key, so a
				// single bad entry does not stop the others from being read.
				logger.error(String.format("Failed to read %s", key), new ScheduleException(SchedulingMessageKeys.unexpected_error,e));
			}
		}
	}

	public JsonObject toJSON()
	{
		JsonObject json = new JsonObject();
		Class<?> clazz = this.getClass();
		for (String key : fieldNames) {
			try{
				Field field = clazz.getDeclaredField(key);
				String value = (String) field.get(this);
				if (value != null) {
					json.put(key, value);
				}
			}
			catch(Exception e){
				new ScheduleException(SchedulingMessageKeys.unexpected_error,e);
			}
		}
		return json;
	}

	@ApiModelProperty(required = false, value = "The intradayRecurrenceInterval of the resource")
	public String getIntradayRecurrenceInterval()
	{
		return intradayRecurrenceInterval;
	}

	@ApiModelProperty(required = false, value = "The intradayRecurrenceStart of the resource")
	public String getIntradayRecurrenceStart()
	{
		return intradayRecurrenceStart;
	}

	@ApiModelProperty(required = false, value = "The intradayRecurrenceEnd of the resource")
	public String getIntradayRecurrenceEnd()
	{
		return intradayRecurrenceEnd;
	}
}
