/*
 * Keeps only the entries of "results" whose "owner" string equals the configured owner ID, and
 * sets "totalResults" to the kept count. A missing or empty "results" array becomes an empty array
 * with a total of 0. As a FILTER stage in a JsonBridge, it runs before all other stages.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

public class OwnerFilter implements IPipeline {
	
	private String ownerId;
	
	public OwnerFilter(String ownerId) {
		this.ownerId=ownerId;
	}

	@Override
	public JsonObject process(JsonObject searchResult) {
		JsonArray searchItems = searchResult.getArray("results");
		JsonArray filteredItems = new JsonArray();
		if(searchItems != null && !searchItems.isEmpty()) {
			for(int i = 0; i <searchItems.size(); i ++) {
				JsonObject searchItem = searchItems.getObject(i);
				String ownerID = searchItem.getString("owner");
				if(ownerID!= null && ownerId.equals(ownerID)) {
					filteredItems.add(searchItem);
				}
			}
		}
		searchResult.replace("totalResults", filteredItems.size());
		searchResult.replace("results", filteredItems);
		return searchResult;
	}
	
	@Override
	public PipelineType getType() {
		return PipelineType.FILTER;
	}
}
