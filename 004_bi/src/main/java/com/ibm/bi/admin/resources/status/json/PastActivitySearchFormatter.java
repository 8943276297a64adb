/*
 * Reshapes a search result for display: it drops "facets" and turns each entry of "results" into a
 * copy. Each copy takes defaultName and type from its last ancestor, gets a display path built by
 * Utils.getItemDisplayPath, and has a "runBy" field in place of "user". The copies go under
 * "activities", "results" is removed, and "totalResults" is set to their count.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PastActivitySearchFormatter implements IPipeline {
	
	  private static final Logger logger = LoggerFactory.getLogger(PastActivitySearchFormatter.class);
	  
	/**
	 * formatter the Json object with additional easy access path, type and runby column
	 * @param searchResult
	 */
	@Override
	public JsonObject process(JsonObject searchResult) {
		
		if(searchResult.containsKey("facets")) {
			searchResult.remove("facets");
		}
		
		JsonArray formattedItems = new JsonArray();
		JsonArray results = searchResult.getArray("results");
		if(results!=null) {
			for (int i = 0; i < results.size(); i++) {
				JsonObject obj = results.getObject(i);
				// Changes are made on the clone while values are still read from the original
				// entry, whose ancestors and user stay untouched.
				JsonObject formattedItem = (JsonObject) obj.clone();
				if (obj.containsKey("ancestors")) {
					formattedItem.remove("ancestors");
					JsonArray ancestors = obj.getArray("ancestors");
					if(ancestors != null){
						String defaultName = ancestors.getObject(ancestors.size() - 1).getString("defaultName");
						String type = ancestors.getObject(ancestors.size() - 1).getString("type");
						logger.debug("defaultName : " + defaultName);
						logger.debug("type : " +type);
						formattedItem.put("defaultName", defaultName);
						formattedItem.put("type", type);
						String displayPath = Utils.getItemDisplayPath(ancestors);
						formattedItem.put("path", displayPath);
					}
					else
					{
						// Without ancestors, defaultName keeps whatever the entry already had;
						// only type and path get "Unavailable".
						formattedItem.put("type", "Unavailable");
						formattedItem.put("path", "Unavailable");
					}
				}
				else
				{
					formattedItem.put("type", "Unavailable");
					formattedItem.put("path", "Unavailable");
				}
				
				formattedItem.remove("user");
				String runBy = obj.getString("user");
				if ( runBy != null ) {
					formattedItem.put("runBy", runBy);
				}
				else {
					formattedItem.put("runBy", "Unavailable");
				}
				formattedItems.add(formattedItem);
			}
		}

		// Equals the number of input results, or 0 when "results" is absent.
		searchResult.replace("totalResults", formattedItems.size());
		searchResult.remove("results");
		searchResult.put("activities", formattedItems);
		return searchResult;
	}

	@Override
	public PipelineType getType() {
		return PipelineType.FORMATTER;
	}

}
