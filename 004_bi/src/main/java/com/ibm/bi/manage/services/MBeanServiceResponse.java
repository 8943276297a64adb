/*
 * Wraps one page of results: a summary object, the list of event records and the four paging paths
 * read from a secondary-requests object. The constructor stores them in final fields, so the
 * references never change after creation, though the list and JSON objects themselves stay owned
 * by the caller. toActivitiesQueryResponse turns the records into JSON and carries the summary and
 * paths over to an ActivitiesQueryResponse.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.apimodel.ActivitiesQueryResponse;
import com.ibm.bi.manage.apimodel.EventRecord;
import com.ibm.bi.manage.utils.JsonUtils;

import java.util.List;

public class MBeanServiceResponse {

	private final JsonObject summary;
	private final List<EventRecord> data;
	private final String firstPagePath;
	private final String lastPagePath;
	private final String nextPagePath;
	private final String previousPagePath;
	
	/**
	 * Constructs an <code>MBeanServiceResponse</code> from the supplied values returned by
	 * the MBean service.
	 * 
	 * @param summary           - a <code>JsonObject</code> containing the summary
	 * @param data              - a <code>List<EventRecord></code> containing the event records
	 * @param secondaryRequests - a <code>JsonObject</code> containing the first, last, next and previous paths
	 */
	public MBeanServiceResponse(JsonObject summary, List<EventRecord> data, JsonObject secondaryRequests) {
		this.summary = summary;
		this.data = data;
		this.firstPagePath = JsonUtils.getValidString(secondaryRequests, "first", false);
		this.lastPagePath = JsonUtils.getValidString(secondaryRequests, "last", false);
		this.nextPagePath = JsonUtils.getValidString(secondaryRequests, "next", false);
		this.previousPagePath = JsonUtils.getValidString(secondaryRequests, "previous", false);
	}
	
	/**
	 * Each record's toJson() result is appended in list order, so the output array keeps the order
	 * of data, which must not be null or forEach fails. The summary passes through unchanged and
	 * the four paths are copied through the getters.
	 */
	public ActivitiesQueryResponse toActivitiesQueryResponse() throws AdminException {
		JsonArray data = new JsonArray();
		this.getData().forEach(eventRecord -> {
			data.add(eventRecord.toJson());	
		});
		ActivitiesQueryResponse queryResponse = new ActivitiesQueryResponse(this.getSummary(), data);
		queryResponse.setFirstPagePath(this.getFirstPagePath());
		queryResponse.setLastPagePath(this.getLastPagePath());
		queryResponse.setNextPagePath(this.getNextPagePath());
		queryResponse.setPreviousPagePath(this.getPreviousPagePath());
		return queryResponse;
	}

	// Property Access Methods (Getters)
	public JsonObject getSummary() {
		return summary;
	}

	public List<EventRecord> getData() {
		return data;
	}

	public String getFirstPagePath() {
		return firstPagePath;
	}

	public String getLastPagePath() {
		return lastPagePath;
	}

	public String getNextPagePath() {
		return nextPagePath;
	}

	public String getPreviousPagePath() {
		return previousPagePath;
	}
	
}
