/*
 * Holds one named report parameter and its list of values, read from and written back to JSON. The
 * constructor fills the object through fromJSON, which builds the values through ModelFactory.
 * toJSON turns each value back through that value's own toJSON. A name is required in both
 * directions: without it, reading or writing throws ScheduleException with the parameter_invalid
 * key.
 */
package com.ibm.bi.platform.scheduling.models.parameters;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.ibm.bi.platform.scheduling.models.ModelFactory;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Parameter", description = "report parameter")
public class Parameter implements BaseModel
{
	private String						name;
	private ParameterValue[]	value;

	public Parameter(JsonObject json) throws ScheduleException {
		super();
		fromJSON(json);
	}

	@Override
	public void fromJSON(JsonObject json) throws ScheduleException
	{
		if (json.containsKey("name")) {
			name = json.getString("name");
			// A missing value array is replaced by an empty one, so a parameter given only a name
			// still gets a values array, built from no entries.
			JsonArray valueArray = json.getArray("value");
			if (valueArray == null) {
				valueArray = new JsonArray();
			}
			value = ModelFactory.createParameterValueArray(valueArray);
		} else {
			throw new ScheduleException(SchedulingMessageKeys.parameter_invalid);
		}
	}

	public JsonObject toJSON() throws ScheduleException {
		JsonObject json = new JsonObject();
		if (name != null) {
			json.put("name", name);
			JsonArray arr = new JsonArray();
			if(value != null){
				for (ParameterValue param: value) {
					arr.add(param.toJSON());
				}
			}
			json.put("value", arr);
		}
		else {
			throw new ScheduleException(SchedulingMessageKeys.parameter_invalid);
		}
		return json;
	}

	@ApiModelProperty(required = true, value = "parameter name")
	public String getName()
	{
		return name;
	}

	@ApiModelProperty(required = true, value = "parameter value")
	public ParameterValue[] getValue()
	{
		return value;
	}
}
