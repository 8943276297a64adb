/*
 * Sets up and tears down the connection to a local RSVP process. initialize loads RsvpConfig and
 * builds a pooled HttpClient bound to the configured host and port. When light threads are
 * enabled, it also builds a second client whose sockets come from the LIGHT factory mode. It then
 * posts the configuration, the CCL configuration and a warmup request in that order, and each must
 * answer 200. The config field doubles as the initialized flag: host, port and the posting methods
 * read it, and terminate clears it together with both clients.
 */
package com.ibm.bi.report.rsvpmanager.impl;

import com.ibm.bi.report.rsvpmanager.RsvpClient;
import com.ibm.bi.report.rsvpmanager.RsvpConfig;
import com.ibm.bi.report.rsvpmanager.RsvpManager;
import com.ibm.bi.report.rsvpmanager.RsvpManagerException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class RsvpManagerImpl implements RsvpManager {

	/**
	 * Null before initialize, after terminate and after a failed initialize; getHost and
	 * getPortNumber dereference it without a check.
	 */
	private RsvpConfig config = null;
	private HttpClient httpClient = null;
	private HttpClient lightHttpClient = null;
	
	@Override
	public boolean healthCheck() {
		// Returns true in every state, including before initialize.
		return true;
	}

	@Override
	public int getPortNumber() {
		return config.getPortNumber();
	}

	@Override
	public String getHost() {
		return config.getHost();
	}
	
	@Override
	public HttpClient getRsvpClient(){
		return httpClient;
	}
	
	@Override
	public HttpClient getRsvpLightClient(){
		// Without light threads lightHttpClient stays null, so callers asking for the light client
		// get the main one.
		return (lightHttpClient != null) ? lightHttpClient : httpClient;
	}
	
	@Override
	public void initialize() throws RsvpManagerException {
		
		// A repeated call does nothing once initialization has completed, until terminate sets
		// config back to null.
		if (config == null){
			config = new RsvpConfig();
			config.init();
			
			System.out.println("Initializing rsvp on " + getHost() + ":" + getPortNumber());
			// With light threads on, the main client gets HEAVY sockets and the light client below
			// gets LIGHT ones; otherwise the main client uses NORMAL sockets.
			RsvpSocketFactory.Mode mode = config.getLightThreads() ? RsvpSocketFactory.Mode.HEAVY : RsvpSocketFactory.Mode.NORMAL; 
			ProtocolSocketFactory socketFactory = new RsvpSocketFactory( mode );
	        Protocol protocol = new Protocol("http", socketFactory, getPortNumber());
	        HostConfiguration hostConfiguration = new HostConfiguration();
	        hostConfiguration.setHost(getHost(), getPortNumber(), protocol);
	        // Each client gets its own MultiThreadedHttpConnectionManager, so the main and light
	        // clients never share pooled connections.
	        HttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();
	        httpClient =  new HttpClient(httpConnectionManager);
	        		
	        httpClient.setHostConfiguration(hostConfiguration);
	        
	        // if we are using light threads, create a light thread connector
	        if ( config.getLightThreads() ){
	        	socketFactory = new RsvpSocketFactory(RsvpSocketFactory.Mode.LIGHT);
	        	protocol = new Protocol("http", socketFactory, getPortNumber());
				hostConfiguration = new HostConfiguration();
				hostConfiguration.setHost(getHost(), getPortNumber(), protocol);
				httpConnectionManager = new MultiThreadedHttpConnectionManager();
				lightHttpClient =  new HttpClient(httpConnectionManager);
				lightHttpClient.setHostConfiguration(hostConfiguration);
	        }
	        
	        // Configuration is sent first, then the CCL configuration, then the warmup request. A
	        // non-200 reply throws RsvpManagerException and config is cleared again, so a later
	        // initialize call runs every step again.
	        boolean ready = false;
	        try {
	        	sendConfig();
	        	sendCCLConfig();
	        	warmup();
	        	ready = true;
	        } finally {
	        	if (!ready) {
	        		config = null;
	        	}
	        }
	        
			System.out.println( "RSVP is ready to take requests !" );
		}
	}
	
	private void sendConfig(){
		String request = config.getConfig();
			
		RsvpClient p2pdClient =  new RsvpClient();
		p2pdClient.postRequest("/config", request, "text/xml", null, response -> {
			// Only an exact 200 passes; any other code, for example 204 or 500, becomes an
			// RsvpManagerException carrying the code and reason phrase.
			if(response.getStatusLine().getStatusCode() != 200) {
				throw new RsvpManagerException(response.getStatusLine().getStatusCode(),
						response.getStatusLine().getReasonPhrase());
			}
		});
	}
	
	private void sendCCLConfig(){
		String request = config.getCclConfig();
		
		RsvpClient p2pdClient =  new RsvpClient();
		p2pdClient.postRequest("/cclconfiguration", request, "text/xml", null, response -> {
			if(response.getStatusLine().getStatusCode() != 200) {
				throw new RsvpManagerException(response.getStatusLine().getStatusCode(),
						response.getStatusLine().getReasonPhrase());
			}
		});
	}

	
	@Override
	public void terminate() {
		config = null;
		httpClient = null;
		lightHttpClient = null;
		
		// Shuts down every MultiThreadedHttpConnectionManager in the JVM, not just the ones
		// created here.
		MultiThreadedHttpConnectionManager.shutdownAll();
	}
	

	@Override
	public void warmup() {
		System.out.println("sending warmup request");
		// Needs config, so calling warmup before initialize or after terminate fails on the null
		// field.
		String request = config.getWarmupRequest();
		RsvpClient p2pdClient =  new RsvpClient();
		p2pdClient.postRequest("/warp", request, "text/xml", null, response -> {
			if(response.getStatusLine().getStatusCode() != 200) {
				throw new RsvpManagerException(response.getStatusLine().getStatusCode(),
						response.getStatusLine().getReasonPhrase());
			}
		});
	}

}
