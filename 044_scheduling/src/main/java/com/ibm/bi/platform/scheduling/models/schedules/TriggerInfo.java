/*
 * Holds the name of an event trigger for a schedule, read from and written back to a JSON object
 * under the key "triggerName". Construction goes straight through fromJSON, so the object passed
 * in must not be null.
 */
package com.ibm.bi.platform.scheduling.models.schedules;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerInfo implements BaseModel
{
	private static final Logger logger = LoggerFactory.getLogger(TriggerInfo.class);
	
	protected String triggerName;
	
	/**
	 * @param json
	 */
	public TriggerInfo(JsonObject json) {
		fromJSON(json);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.scheduling.models.BaseModel#fromJSON(com.ibm.bi.json.JsonObject)
	 */
	@Override
	public void fromJSON(JsonObject json) {
		
		// A missing key leaves triggerName null, and toJSON then emits an empty object rather than
		// an entry with a null value.
		if (json.containsKey("triggerName")) {
			this.triggerName = json.getString("triggerName");
		}
		else {
			logger.debug("dailyPeriod is empty");
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.scheduling.models.BaseModel#toJSON()
	 */
	@Override
	public JsonObject toJSON() {
		
		JsonObject json = new JsonObject();
		
		if (this.triggerName != null) {
			json.put("triggerName", this.triggerName);
		}
		
		return json;
	}

	
	/**
	 * @return the triggerName
	 */
	@ApiModelProperty(required = false, value = "The name of the trigger")
	public String getTriggerName() {
		return triggerName;
	}
}
