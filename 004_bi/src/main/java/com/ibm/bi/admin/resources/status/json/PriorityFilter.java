/*
 * Filter step that keeps only the "results" entries whose numeric "priority" matches the text
 * given to the constructor, rewriting "results" and "totalResults" on the input object itself.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

public class PriorityFilter implements IPipeline {

	private String priorty;

	public PriorityFilter( String priority ) {
		this.priorty = priority;
	}

	@Override
	public JsonObject process( JsonObject item) throws IOException {
		JsonArray outpout = new JsonArray();
		JsonArray results = item.getArray("results");
		if ( results != null && results.size() > 0 ) {
			for ( int i = 0; i < results.size(); i ++ ) {
				JsonObject dataItem = results.getObject(i);
				long itemPro = dataItem.getLong("priority");
				// The match compares text, so "3" keeps priority 3, but "03" or " 3" keeps
				// nothing.
				if (priorty.equals( String.valueOf(itemPro) ) ) {
					outpout.add(dataItem);
				} 
			}
		}
		
		// A null or empty "results" still ends with an empty array and a totalResults of 0.
		item.replace("results", outpout);
		item.replace("totalResults", outpout.size());
		return  item;
	}

	@Override
	public PipelineType getType() {
		return  PipelineType.FILTER;
	}

}
