/*
 * Represents a single parameter value as a use string, which is passed to the query, and an
 * optional display string for the interface. Both are added to the inclusive flag handled by the
 * base class, and the type is reported as simpleParmValueItem.
 */
package com.ibm.bi.platform.scheduling.models.parameters;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ParameterValue", description = "Value of a report parameter")
public class ParameterSimpleValue extends ParameterValue
{
	private String use;
	private String display;

	public ParameterSimpleValue(JsonObject json) throws ScheduleException
	{
		super(json);
	}

	public void fromJSON(JsonObject json) throws ScheduleException
	{
		super.fromJSON(json);
		use = json.getString("use");
		display = json.getString("display");
	}

	public JsonObject toJSON() throws ScheduleException
	{
		JsonObject json = super.toJSON();
		// use is put even when it was absent from the input, while display is left out of the
		// output unless one was read.
		json.put("use", use);
		if(display != null){
			json.put("display",display);
		}
		return json;
	}

	@ApiModelProperty(required = false, value = "Value of the parameter value, as used for the query")
	public String getUse()
	{
		return use;
	}

	@ApiModelProperty(required = false, value = "Display value of the parameter value, as used in the interface")
	public String getDisplay()
	{
		return display;
	}

	public String getType(){
		return PARAMETER_VALUE_TYPE.simpleParmValueItem.name();
	}

}
