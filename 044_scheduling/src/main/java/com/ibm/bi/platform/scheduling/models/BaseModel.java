/*
 * Contract for models that fill themselves from a JSON object and serialize back to JSON.
 */
package com.ibm.bi.platform.scheduling.models;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;

public interface BaseModel {
	public void fromJSON(JsonObject model) throws ScheduleException;

	public JsonObject toJSON() throws ScheduleException;
}
