/*
 * Turns the outcome of a BI activities query into an ActivitiesQueryResponse: the event records
 * become a JSON array next to the summary, and each requested follow-up action becomes a
 * ready-made path. Each path embeds the compressed primary request and tracking state, so a later
 * secondary call can carry that context back. Callers must call setData and setSecondaryRequests
 * before toActivitiesQueryResponse; the constructor sets only the request and tracking.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.apimodel.ActivitiesQueryResponse;
import com.ibm.bi.manage.apimodel.EventRecord;
import com.ibm.bi.manage.providers.ActivitiesProvider_BI;

import java.util.List;
import java.util.Set;

public class EmfResponse {
	private List<EventRecord> data;
	private PrimaryRequest primaryRequest;
	/**
	 * Follow-up actions to advertise; being a Set, each kind yields at most one path.
	 */
	private Set<AsyncBiService.SecondaryRequest> secondaryRequests;
	private JsonObject summary;
	private Tracking trackingInfo;
	
	public EmfResponse(PrimaryRequest primaryRequest, Tracking tracking) {
		this.trackingInfo = tracking;
		this.primaryRequest = primaryRequest;
	}
	
	/**
	 * Builds a new response each call. A null data list or secondary-request set throws a
	 * NullPointerException here, and a null summary is passed through as is.
	 */
	public ActivitiesQueryResponse toActivitiesQueryResponse() {
		JsonArray data = new JsonArray();
		this.getData().forEach(eventRecord -> data.add(eventRecord.toJson()));
		ActivitiesQueryResponse response = new ActivitiesQueryResponse(this.getSummary(), data);
	
		// Only the kinds in the set get a path; the others are left unset on the response.
		for(AsyncBiService.SecondaryRequest secondaryRequest : this.getSecondaryRequests()) {
			switch(secondaryRequest) {
				case FIRST_PAGE: response.setFirstPagePath(buildSecondaryRequestURL("first")); break;
				case LAST_PAGE: response.setLastPagePath(buildSecondaryRequestURL("last")); break;
				case NEXT_PAGE: response.setNextPagePath(buildSecondaryRequestURL("next")); break;
				case PREVIOUS_PAGE: response.setPreviousPagePath(buildSecondaryRequestURL("previous")); break;
				case RELEASE: response.setReleasePath(buildSecondaryRequestURL("release")); break;
			}
		}
		return response;
	}
		
	public List<EventRecord> getData() {
		return this.data;
	}
	
	public void setData(List<EventRecord> data) {
		this.data = data;
	}

	public PrimaryRequest getPrimaryRequest() {
		return primaryRequest;
	}
	
	public Set<AsyncBiService.SecondaryRequest> getSecondaryRequests(){
		return this.secondaryRequests;
	}
	
	public void setSecondaryRequests(Set<AsyncBiService.SecondaryRequest> secondaryRequests) {
		this.secondaryRequests = secondaryRequests;
	}

	public JsonObject getSummary() {
		return this.summary;
	}
	
	public void setSummary(JsonObject summary) {
		this.summary = summary;
	}
	
	public Tracking getTracking() {
		return this.trackingInfo;
	}
	
	/**
	 * Assembles a format string with three %s slots and fills them with the action type, the
	 * compressed primary request and the compressed tracking. For "next" the result is
	 * /bi/v1/manage/activities/secondary-request?runType=<BACKGROUND
	 * name>&type=next&primary-request=<compressed request>&tracking=<compressed tracking>.
	 */
	private String buildSecondaryRequestURL(String requestType) {
		String compressedPrimaryRequest = this.getPrimaryRequest().compress();
		String compressedTracking = this.getTracking().compress();
		StringBuffer buffer = new StringBuffer()
			.append("/bi/v1/manage/activities")
			.append("/")
			.append("secondary-request")
			.append("?")
			.append("runType")
			.append("=")
			.append(ActivitiesProvider_BI.RunType.BACKGROUND.toString())
			.append("&")
			.append("type")
			.append("=%s&")
			.append("primary-request")
			.append("=%s&")
			.append("tracking")
			.append("=%s");
		String requestFormat = buffer.toString();
			
		// The arguments fill the slots in order, so the appends above must keep type,
		// primary-request and tracking in that order.
		return String.format(requestFormat, requestType, compressedPrimaryRequest, compressedTracking);
	}
}
