/*
 * Represents a range parameter value whose start, end or both are given as simple values. Reading
 * records which bounds were present as a PARAMETER_VALUE_TYPE. Writing uses that type to decide
 * which bounds to emit, after the base fields inclusive and type.
 */
package com.ibm.bi.platform.scheduling.models.parameters;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.ModelFactory;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ParameterValue", description = "Value of a report parameter")
public class ParameterRangeValue extends ParameterValue
{
	private ParameterSimpleValue	start;
	private ParameterSimpleValue	end;
	PARAMETER_VALUE_TYPE type;

	public ParameterRangeValue(JsonObject json) throws ScheduleException
	{
		super(json);
	}

	public void fromJSON(JsonObject json) throws ScheduleException
	{
		super.fromJSON(json);
		// The type starts as bounded and each missing bound overrides it. The end check runs last,
		// so JSON with neither start nor end is typed unboundedEndRangeParmValueItem.
		type = PARAMETER_VALUE_TYPE.boundRangeParmValueItem;
		if(json.containsKey("start")){
			start = (ParameterSimpleValue) ModelFactory.createModel(json.getObject("start"), ParameterSimpleValue.class);
		}
		else{
			type = PARAMETER_VALUE_TYPE.unboundedStartRangeParmValueItem;
		}
		if(json.containsKey("end")){
			end = (ParameterSimpleValue) ModelFactory.createModel(json.getObject("end"), ParameterSimpleValue.class);
		}
		else{
			type = PARAMETER_VALUE_TYPE.unboundedEndRangeParmValueItem;
		}
	}

	public JsonObject toJSON() throws ScheduleException
	{
		JsonObject json = super.toJSON();
		// Bounded ranges fall through from start to end, writing both. An unbounded start writes
		// only end. An unbounded end writes start only when one was read.
		switch(type){
			case boundRangeParmValueItem:
				json.put("start", start.toJSON());
			case unboundedStartRangeParmValueItem:
				json.put("end", end.toJSON());
			  break;
			case unboundedEndRangeParmValueItem:
				if(start != null) json.put("start", start.toJSON());
			default:
				break;
		}
		return json;
	}

	@Override
	@ApiModelProperty(required = false, value = "Type of the parameter value")
	public String getType(){
		return type.name();
	}

	@ApiModelProperty(required = false, value = "Minimum value of the bound range")
	public ParameterSimpleValue getStart()
	{
		return start;
	}

	@ApiModelProperty(required = false, value = "Maximum value of the bound range")
	public ParameterSimpleValue getEnd()
	{
		return end;
	}

}
