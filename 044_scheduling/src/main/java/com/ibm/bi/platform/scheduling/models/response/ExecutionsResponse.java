/*
 * Builds an execution response that is itself a JSON object, either copied whole from the input or
 * distilled from a details array. Entries with eventID contribute eventID and status. Entries with
 * history contribute history and historyDetails. A later entry overwrites keys set by an earlier
 * one.
 */
package com.ibm.bi.platform.scheduling.models.response;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.models.BaseModel;

public class ExecutionsResponse extends JsonObject implements BaseModel
{
	private static final long	serialVersionUID	= 4994846463844884697L;

	public ExecutionsResponse()
	{
		super();
	}

	public ExecutionsResponse(JsonObject json)
	{
		super();
		if (json != null)
		{
			fromJSON(json);
		}

	}

	public void fromJSON(JsonObject json)
	{
		if(json.containsKey("details")){
			handleDetails(json.getArray("details"));
		}
		else{
			this.putAll(json);
		}

	}

	void handleDetails(JsonArray details){
		for(int i=0 ; i < details.size() ; i++){
			JsonObject obj = details.getObject(i);
			if(obj.containsKey("eventID")){
				processEventStatus(obj);
			}
			if(obj.containsKey("history")){
				processHistory(obj);
			}
		}
		// When no entry supplied any key, for example when the details array is empty, the
		// response reports status complete.
		if(this.size() == 0){
			this.put("status", "complete");
		}
	}

	private void processHistory(JsonObject obj){
		this.put("history",obj.getArray("history"));
		if(obj.containsKey("historyDetails")){
			this.put("historyDetails",obj.getArray("historyDetails"));
		}

	}

	private void processEventStatus(JsonObject obj){
		this.put("eventID", obj.getString("eventID"));
		if(obj.containsKey("status")){
			this.put("status", obj.getString("status"));
		}
	}

	public JsonObject toJSON(){
		return this;

	}
	public String getEventId(){
		return (String) this.get("eventID");
	}


}
