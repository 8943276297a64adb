/*
 * Holds the per-request values that ReportSoapContext turns into bus header entries, plus the
 * servlet request and base URL; the no-argument constructor leaves every field null and the
 * setters change single fields later.
 */
package com.ibm.bi.report.utilities;

import com.ibm.bi.json.JsonObject;

import javax.servlet.http.HttpServletRequest;

public class BusRequestContext {

	private HttpServletRequest request = null;
	private String authenticityToken = null;
	/**
	 * ReportSoapContext copies this into its routing server group only in its constructor, so
	 * changing it afterwards does not affect a context already built.
	 */
	private String routingServerGroup = null;
	private String cafContextID = null;
	private String baseURL = null;
	/**
	 * Written as the header's tracking entry only when non-null; ReportSpecManager sets it to null
	 * before loading a spec through the cache.
	 */
	private JsonObject busTracking = null;

	public BusRequestContext() {}
	
	public BusRequestContext(HttpServletRequest request, String authenticityToken, String routingServerGroup,
			String cafContextID, String baseURL, JsonObject busTracking) {
		super();
		this.request = request;
		this.authenticityToken = authenticityToken;
		this.routingServerGroup = routingServerGroup;
		this.cafContextID = cafContextID;
		this.baseURL = baseURL;
		this.busTracking = busTracking;
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}
	public String getAuthenticityToken() {
		return authenticityToken;
	}
	public String getRoutingServerGroup() {
		return routingServerGroup;
	}
	public String getCafContextID() {
		return cafContextID;
	}
	public String getBaseURL() {
		return baseURL;
	}
	public JsonObject getBusTracking()
	{
		return busTracking;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setAuthenticityToken(String authenticityToken) {
		this.authenticityToken = authenticityToken;
	}

	public void setRoutingServerGroup(String routingServerGroup) {
		this.routingServerGroup = routingServerGroup;
	}

	public void setCafContextID(String cafContextID) {
		this.cafContextID = cafContextID;
	}

	public void setBusTracking(JsonObject busTracking)
	{
		this.busTracking = busTracking;
	}
	
	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}
}
