/*
 * Carries the daily period of a schedule between JSON and the model. A missing dailyPeriod key is
 * only logged at debug level and leaves the field null. toJSON then keeps the key out of its
 * output, so an empty object round-trips to an empty object.
 */
package com.ibm.bi.platform.scheduling.models.schedules;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DailyInfo implements BaseModel
{
	private static final Logger logger = LoggerFactory.getLogger(DailyInfo.class);
	
	protected String dailyPeriod;

	public DailyInfo(JsonObject json)
	{
		fromJSON(json);
	}

	public void fromJSON(JsonObject json)
	{
		if (json.containsKey("dailyPeriod")) {
			dailyPeriod = json.getString("dailyPeriod");
		}
		else{
			logger.debug("dailyPeriod is empty");
		}
	}

	public JsonObject toJSON()
	{
		JsonObject json = new JsonObject();

		if (dailyPeriod != null) {
			json.put("dailyPeriod", dailyPeriod);
		}

		return json;
	}

	@ApiModelProperty(required = false, value = "The dailyPeriod of the resource")
	public String getDailyPeriod()
	{
		return dailyPeriod;
	}

}
