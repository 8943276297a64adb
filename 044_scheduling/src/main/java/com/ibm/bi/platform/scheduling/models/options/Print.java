/*
 * Holds the print delivery option in the base option table: a boolean "print" flag and the printer
 * address. The flag is hidden from the local view. The address is exposed under the local name
 * "name". isValid tells a parent whether printing is requested.
 */
package com.ibm.bi.platform.scheduling.models.options;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value = "Print", description = "Print Delivery Option model")
public class Print extends OptionBase {

	public Print(JsonObject json) throws ScheduleException { this(json, "report"); }
	public Print(JsonObject json, String type) throws ScheduleException { super(json, type); }
	public Print(JsonArray arr) throws ScheduleException { this(arr, "report"); }
	public Print(JsonArray arr, String type) throws ScheduleException { super(arr, type); }

	public static boolean isValid(JsonObject json) {
		// A null object yields false.
		return (json != null) ? json.containsKey("print") : false;
	}

	public static boolean isValid(JsonArray arrJson) {
		if (arrJson != null) {
			for (Object artifact : arrJson) {
				JsonObject json = (JsonObject) artifact;
				final String name = json.getString("name");
				// Only the first entry named "print" counts, and its boolean value is the result.
				// An element without a name throws NullPointerException here.
				if (name.equals("print")) {
					return json.getBoolean("value");
				}
			}
		}
		return false;
	}

	@Override
	protected NameTypePair[] getOptionNameTypes() {
		return new NameTypePair[] {
				new NameTypePair("print", "runOptionBoolean", true),
				new NameTypePair("printerAddress", "runOptionString")};
	}

	@Override
	protected boolean isLocalHidden(Map.Entry<String, Object> option) { 
		return option.getKey().equals("print"); }

	@Override
	protected String getLocalName(String name) {
		// Renames only printerAddress. Every other name falls through to the base mapping.
		if (name.equals("printerAddress"))
			return "name";
		return super.getLocalName(name);
	}
	@ApiModelProperty(required = true, value = "Name of the printer") 							
	public String getName() { return (String)getOptionValue("printerAddress"); }

}
