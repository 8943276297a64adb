/*
 * Base for every kind of report parameter value, holding the inclusive flag and the type name that
 * each subclass supplies. The constructor calls fromJSON, which subclasses override and chain
 * through super.fromJSON, so a value is fully read on construction. toJSON likewise builds the
 * shared part that subclasses extend.
 */
package com.ibm.bi.platform.scheduling.models.parameters;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ParameterValue", description = "Value of a report parameter")
public abstract class ParameterValue implements BaseModel
{
	public enum PARAMETER_VALUE_TYPE
	{
		simpleParmValueItem, boundRangeParmValueItem, unboundedStartRangeParmValueItem, unboundedEndRangeParmValueItem, hierarchicalParmValueItem
	}

	/**
	 * Defaults to true and keeps that value when the input has no inclusive key.
	 */
	private boolean	inclusive	= true;

	public ParameterValue(JsonObject json) throws ScheduleException
	{
		super();
		fromJSON(json);
	}

	public void fromJSON(JsonObject json) throws ScheduleException
	{
		if (json.containsKey("inclusive"))
		{
			inclusive = json.getBoolean("inclusive");
		}
	}

	public JsonObject toJSON() throws ScheduleException
	{
		JsonObject json = new JsonObject();
		json.put("inclusive", inclusive);
		json.put("type", getType());
		return json;
	}

	@ApiModelProperty(required = true, value = "Flag to determine whether the parameter values are included in the result set")
	public boolean getInclusive()
	{
		return inclusive;
	}

	@ApiModelProperty(required = false, value = "Type of the parameter value")
	public abstract String getType();
}
