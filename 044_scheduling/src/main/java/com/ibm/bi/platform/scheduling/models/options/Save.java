/*
 * Holds the system save option. The "saveOutput" flag is kept in the base option table and hidden
 * from the local view. A notify flag is stored in its own field. notify is read only by the
 * JsonObject constructor, so arrays leave it false. toJSON always adds it.
 */
package com.ibm.bi.platform.scheduling.models.options;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value = "Save", description = "System save option model")
public class Save extends OptionBase {
	
	/**
	 * Defaults to false, and stays false when built from a JsonArray.
	 */
	private boolean notify;

	public Save(JsonObject json) throws ScheduleException { this(json, "report"); }
	public Save(JsonObject json, String type) throws ScheduleException { 
		super(json, type); 
		
		// Runs after super, so it only adds notify; an absent key leaves false.
		if (json != null && json.containsKey("notify")) {
			this.notify = json.getBoolean("notify");
		}
	}
	public Save(JsonArray arr) throws ScheduleException { this(arr, "report"); }
	public Save(JsonArray arr, String type) throws ScheduleException { super(arr, type); }

	public static boolean isValid(JsonObject json) {
		return (json != null) ? json.containsKey("save") : false;
	}

	public static boolean isValid(JsonArray arrJson) {
		if (arrJson != null) {
			for (Object artifact : arrJson) {
				JsonObject json = (JsonObject) artifact;
				final String name = json.getString("name");
				// The first entry named "saveOutput" decides the result by its boolean value;
				// without one the result is false.
				if (name.equals("saveOutput")) {
					return json.getBoolean("value");
				}
			}
		}
		return false;
	}

	@Override
	protected NameTypePair[] getOptionNameTypes() {
		return new NameTypePair[] {
				new NameTypePair("saveOutput", "runOptionBoolean", true)};
	}

	@Override
	protected boolean isLocalHidden(Map.Entry<String, Object> option) { 
		return option.getKey().equals("saveOutput"); }

	@Override
	public JsonObject toJSON() throws ScheduleException {
		final JsonObject json = super.toJSON();
		// Written even when false, so output from the object form always contains notify.
		json.put("notify", this.notify);
		return json;
	}
	
	@ApiModelProperty(required = false, value = "System notification") 							
	public Boolean getNotify() { 
		return this.notify; 
	}
	
	public void setNotify(boolean notify) {
		this.notify = notify;
	}
}
