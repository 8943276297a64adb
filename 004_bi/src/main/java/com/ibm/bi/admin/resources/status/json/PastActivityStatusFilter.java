/*
 * Keeps only the entries of "results" whose "status" is one of five past activity statuses, then
 * rewrites "results" and "totalResults" to match. As a FILTER stage in a JsonBridge, it runs
 * before translators, sorters and formatters.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class keeps only the results whose status is a past activity status
 *
 *
 */
public class PastActivityStatusFilter implements IPipeline {

	private static final Logger logger = LoggerFactory.getLogger(PastActivityStatusFilter.class);

	/**
	 * Static and filled once in the static block, so all instances share the same set.
	 */
	private static Set<String> pastActivityStatus = new HashSet<String>();
	
	static {
		pastActivityStatus.add("terminated");
		pastActivityStatus.add("purged");
		pastActivityStatus.add("failed");
		pastActivityStatus.add("succeeded");
		pastActivityStatus.add("cancelled"); 
	}


	@Override
	public JsonObject process(JsonObject item) throws IOException {
		JsonArray outpout = new JsonArray();
		JsonArray results = item.getArray("results");
		if (results != null && results.size() > 0) {
			for (int i = 0; i < results.size(); i++) {
				JsonObject dataItem = results.getObject(i);
				String status = dataItem.getString("status");
				logger.debug("history status : " + status);
				// Any other status, including null, is dropped, and the check is case-sensitive.
				if (pastActivityStatus.contains(status)) {
					outpout.add(dataItem);
				}
			}
		}
		// A missing or empty "results" array yields an empty array and a total of 0.
		item.replace("results", outpout); 
		item.replace("totalResults", outpout.size());
		return item;
	}

	@Override
	public PipelineType getType() {
		return PipelineType.FILTER;
	}

}
