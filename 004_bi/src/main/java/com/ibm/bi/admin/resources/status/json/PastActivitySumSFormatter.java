/*
 * Formatter step that drops any "facets" entry from a search result and summarizes its "results"
 * array through processSummary; when there is no "results" array, it returns an empty object
 * instead.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

public class PastActivitySumSFormatter extends PastActivitySumBaseFormatter implements IPipeline {

	@Override
	public JsonObject process(JsonObject searchResult) throws IOException {

		JsonObject output = new JsonObject();
		
		if ( searchResult.containsKey("facets") ) 
			searchResult.remove("facets");
		
		JsonArray histories = searchResult.getArray("results");

		if ( histories != null ) {
			output =  processSummary( histories );
		}

		return  output;
	}

	@Override
	public PipelineType getType() {
		return  PipelineType.FORMATTER;
	}

}
