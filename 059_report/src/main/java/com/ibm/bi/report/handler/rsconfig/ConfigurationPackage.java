package com.ibm.bi.report.handler.rsconfig;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.utilities.BusRequestContext;
import com.ibm.bi.report.utilities.QuerySpecCM;
import com.ibm.bi.report.utilities.Util;
import com.ibm.bi.soap.services.BiBus;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * The ConfigurationPackage class implements an API call to retrieve the configuration package
 * from the report service for the passed keys.
 *
 */
public class ConfigurationPackage
{
	// The singleton instance
	private static ConfigurationPackage instance = null;
	
	private String baseURL = null;
	
	/**
	 * The last fetched configuration body and its checksum tag. Each successful query replaces
	 * both, and every caller of the singleton shares them.
	 */
	private JsonObject configurationCache = null;
	private EntityTag eTagCache = null;
	
	/**
	 * Constructor
	 * @param baseURL the outgoing base URL
	 */
	public ConfigurationPackage(String baseURL)
	{
		this.baseURL = baseURL;
	}
	
	/**
	 * Instantiates ConfigurationPackage if needed and returns its reference
	 * @param baseURL
	 * @return a reference to the singleton instance
	 */
	public static synchronized ConfigurationPackage getInstance(String baseURL)
	{
		// The first call fixes baseURL for the life of the instance; baseURL values passed in
		// later calls are ignored.
		if (instance == null)
			instance = new ConfigurationPackage(baseURL);
		
		return instance;
	}
	
	/**
	 * Retrieves the configurations requested for the passed keys
	 * @param servletRequest
	 * @param request
	 * @param keys a comma separated list of keys identifying the configuration items to be returned
	 * @param locale the locale used for the request
	 * @return a response builder containing the configuration items requested, or a cached response
	 * @throws Exception
	 */
	public Response.ResponseBuilder getConfigurations(HttpServletRequest servletRequest, Request request, String keys, String locale) throws Exception
	{
		Response.ResponseBuilder response = Response.status(Response.Status.INTERNAL_SERVER_ERROR);
		Response.ResponseBuilder responseCached = null;
		
		EntityTag ifNotMatch = new EntityTag(Util.getIfNotMatch(servletRequest));
        // Preconditions are evaluated only when the tag from the request holds text.
        if (Util.containsString(ifNotMatch.toString()))
        {
        	Response.ResponseBuilder builder = request.evaluatePreconditions(ifNotMatch);
			// A non-null builder means evaluatePreconditions answered the request itself. That
			// builder is returned with cache control and the request's tag, and no report service
			// call is made.
			if (builder != null)
			{
	    		builder = builder.cacheControl(Util.createCC());
	    		responseCached = builder.tag(ifNotMatch);
	    	}
        }
		
		if (responseCached == null)
		{
			// Otherwise the cache is refreshed and the fresh body is returned, tagged with its
			// checksum. Query and read are one step, so no other request's query comes between.
			synchronized (this)
			{
				queryConfigurations(servletRequest, keys, locale);
				response = Response.ok(configurationCache);
				response.tag(eTagCache);
			}
		}
		else
		{
			response = responseCached;
		}

		return response;
	}
	
	/**
	 * Queries the configurations for the requested keys
	 * @param servletRequest
	 * @param keys a comma separated list of keys identifying the configuration items to be returned
	 * @param locale the locale used for the request
	 * @throws Exception
	 */
	private void queryConfigurations(HttpServletRequest servletRequest, String keys, String locale) throws Exception
	{
		String authenticityToken = Util.getAuthenticityToken(servletRequest);
    	BusRequestContext busRequestContext = new BusRequestContext(servletRequest, authenticityToken, null, Util.getCAFContextID(servletRequest), baseURL, null);
		QuerySpecCM qspecCM = new QuerySpecCM(busRequestContext);
		BiBus biBus = qspecCM.createBiBus();
		
		// Keys are split on commas with no trimming, so "a, b" asks for "a" and " b". The same
		// locale is passed for both locale arguments.
		JsonObject response = (JsonObject)biBus.reportService.getConfiguration(keys.split(","), locale, locale);
		// A reply without "body" throws, which leaves the previous cache and tag in place.
		if (response.containsKey("body"))
		{
			configurationCache = response.getObject("body");
			// The tag is derived from the JSON text, so identical configuration text always yields
			// the same tag.
			eTagCache = new EntityTag(Util.getChecksum(configurationCache.toString()));
		}
		else
		{
			throw new RuntimeException();
		}
	}
}
