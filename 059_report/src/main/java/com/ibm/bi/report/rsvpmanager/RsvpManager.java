package com.ibm.bi.report.rsvpmanager;

import org.apache.commons.httpclient.HttpClient;

public interface RsvpManager {

	/**
	 * A simple health check for the RSVP server that provides an indication of
	 * server liveness.
	 * 
	 * @return True if the healthcheck is OK.
	 */
	public boolean healthCheck();

	public int getPortNumber();

	public String getHost();

	public HttpClient getRsvpClient();
	
	public HttpClient getRsvpLightClient();

	public void warmup();

	public void initialize() throws RsvpManagerException;

	public void terminate();

}
