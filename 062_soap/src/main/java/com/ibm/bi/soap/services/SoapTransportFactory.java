package com.ibm.bi.soap.services;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.commons.http.BIHttpClientPool;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.netflix.config.DynamicStringProperty;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Generates a transport to use for soap messages
 * The transport is passed to SoapService to send/receive the messages
 *
 */
public class SoapTransportFactory {

	private static SoapTransportFactory instance = null;
	private static final String DEFAULT_DISPATCHER_URI = "http://localhost:9300/p2pd/servlet/dispatch"; //$NON-NLS-1$
	private final DynamicStringProperty internalDispatcher;
	//HTTPClientPool
	private final BIHttpClientPool clientPool = new BIHttpClientPool();

	// Singleton usage
	public static synchronized SoapTransportFactory getInstance() {
		SoapTransportFactory result;
		// Created lazily on the first call and shared by every caller after that.
		return (result = instance) == null ?
				(instance = new SoapTransportFactory()) : result;
	}
	
	protected SoapTransportFactory() {
		ConfigurationPropertyFactory configFactory = ConfigurationPropertyFactory.getInstance();
		this.internalDispatcher = configFactory.getStringProperty(
				"internalDispatcher", DEFAULT_DISPATCHER_URI);
		// Each factory instance initializes its own pool under the name "soap-bridge".
		clientPool.initialize("soap-bridge");
	}

	/**
	 * Creates the transport from a http client 
	 * @see {@link SoapTransportFactory}
	 * 
	 * @throws Exception
	 */
	public SoapTransport create()  throws Exception{
		return new HttpTransport(clientPool.getClient() ,getDispatcherUrl());
	}
	

	/**
	 * Creates the transport from a http client, using the endpoint of the request
	 * @param request
	 * @return the transport
	 */
	public SoapTransport create(HttpServletRequest request)  throws Exception{


		return new HttpTransport(clientPool.getClient(),getDispatcherUrl(request));
	}

	/**
	 * Returns the URL of the dispatcher servlet
	 * @return dispatcher URL
	 */
	private String getDispatcherUrl() {

		// checks for any overriding of dispatcherURL
		String url = checkForOverride();

		// The system property "soap-bridge.dispatcherURL" takes precedence over the configured
		// "internalDispatcher", which itself falls back to the localhost default. Both are read on
		// every call.
		if(url == null)
			url = internalDispatcher.get();
		return url;
	}

	/**
	 * Get the URL of the dispatcher servlet
	 * @param request
	 * @return dispatcher URL
	 */
	private String getDispatcherUrl(HttpServletRequest request) {
		String disp = getDispatcherUrl();

		URL caEndpoint = HttpUtils.getCAEndpoint(request);
		
		if ( caEndpoint != null ) {
			try {
				 return caEndpoint.toString() + (new URL(disp)).getPath();
			} catch (MalformedURLException e) {
				// returning unchanged disp if failed to construct a URL
			}
		}
		
		// Used unchanged when the request has no endpoint or the dispatcher URL cannot be parsed.
		return disp;
	}
	
	/**
	 * Gets the property if it is overridden by user/system
	 * @return the overriding URL, or null
	 */
	private String checkForOverride()
	{
		return System.getProperty( "soap-bridge.dispatcherURL" );
	}

}
