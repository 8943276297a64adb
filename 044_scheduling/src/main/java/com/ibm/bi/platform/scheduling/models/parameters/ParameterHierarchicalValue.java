/*
 * Represents a hierarchical parameter value: one member value plus the simple values of the level
 * below it. Reading first lets the base class take the inclusive flag, then builds both parts as
 * ParameterSimpleValue through ModelFactory. Writing starts from the base JSON, which already
 * carries inclusive and type, and adds value and the subNodes array in their stored order.
 */
package com.ibm.bi.platform.scheduling.models.parameters;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.ModelFactory;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ParameterValue", description = "Value of a report parameter")
public class ParameterHierarchicalValue extends ParameterValue
{
	private ParameterSimpleValue			value;
	private ParameterSimpleValue[]		subNodes;

	public ParameterHierarchicalValue(JsonObject json) throws ScheduleException
	{
		super(json);
	}

	public void fromJSON(JsonObject json) throws ScheduleException
	{
		// This runs inside the base constructor, so value and subNodes are assigned before this
		// class's own field initializers would run. Adding initializers to those fields would
		// reset what is read here.
		super.fromJSON(json);
		value = (ParameterSimpleValue) ModelFactory.createModel(json.getObject("value"), ParameterSimpleValue.class);
		subNodes = ModelFactory.createModelArray(json.getArray("subNodes"), ParameterSimpleValue.class);
	}

	public JsonObject toJSON() throws ScheduleException
	{
		JsonObject json = super.toJSON();
		json.put("value", value.toJSON());
		JsonArray arr = new JsonArray();
		for (ParameterSimpleValue subNode: subNodes){
			arr.add(subNode.toJSON());
		}
		json.put("subNodes",arr);
		return json;
	}

	@ApiModelProperty(required = false, value = "Value of a member at a particular level in the hierarchy")
	public ParameterSimpleValue getValue()
	{
		return value;
	}

	@ApiModelProperty(required = false, value = "values for a lower level in the hierarchy for this value")
	public ParameterSimpleValue[] getSubNodes()
	{
		return subNodes;
	}

	public String getType(){
		return PARAMETER_VALUE_TYPE.hierarchicalParmValueItem.name();
	}

}
