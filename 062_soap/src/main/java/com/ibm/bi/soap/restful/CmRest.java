package com.ibm.bi.soap.restful;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.netflix.config.DynamicStringProperty;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for performing CM Rest operations.
 * After retreiving a response, call close() to release resources.
 */
public class CmRest implements Closeable 
{
	private static final Logger logger = LoggerFactory.getLogger(CmRest.class);
	
	private RESTClient rest;
	private String cmUrl;
	
	public CmRest(HttpServletRequest servletRequest) throws IOException
	{
		rest = RESTClientFactory.getInstance().getClient(servletRequest);
		// The URL is read from configuration on every construction, so a changed "contentManager"
		// value is picked up by the next instance.
		cmUrl = getCmRestUrl();
	}
	
	/**
	 * Constructs a CmRest instance without initial values.
	 */
	public CmRest()
	{
	}

	/**
	 * Validates the given ETag for the given path.
	 * Returns the HTTP status code of the response received.
	 */
	public int validateEtag(String path, String etag) throws IOException 
	{
		// The capacity is only a sizing hint. URL encoding can make the path longer, and the
		// builder then grows.
		StringBuilder buf = new StringBuilder(path.length() + cmUrl.length() + 10);
		
		buf.append(cmUrl).append("tags/");
		// Encoding turns '/' into "%2F", so the whole path travels as one segment after "tags/".
		// For example, "/a/b" becomes "%2Fa%2Fb".
		buf.append(URLEncoder.encode(path, "utf-8").replace("+", "%20"));
		
		// The header must be set before the GET so the request carries If-None-Match.
		setEtag(etag);
		
		return getResource(buf.toString());
	}
	
	/**
	 * Requests a property of the object with the given id.
	 * Returns the HTTP status code of the response received.
	 */
	public int getObjectProperty(String id, String property) throws IOException
	{
		StringBuilder buf = new StringBuilder(id.length() + cmUrl.length() + 10);
		
		buf.append(cmUrl).append("objects/").append(id).append("/").append(property);
		
		return getResource(buf.toString());
	}
	
	private int getResource(String url) throws IOException
	{
		logger.debug("Sending CM REST request: " + url);
		
		return rest.getResource(url);
	}
	
	
	static String getCmRestUrl() throws IOException
	{
		DynamicStringProperty cmProp = ConfigurationPropertyFactory.getInstance().getStringProperty("contentManager", null);
		
		// store value, can raise event that will change it under foot
		String value = cmProp.get();

		// The property defaults to null, so a missing setting ends up here rather than as a
		// NullPointerException further down.
		if (value == null)
		{
			throw new IOException("contentManager configuration parameter is null");
		}
		
		// Expected input value is something like http://localhost:9080/p2pd/servlet
    	// we want http://localhost:9080/p2pd/cm/1.0/
		if (!value.endsWith("/servlet"))
		{
			throw new IOException("unexpect format of admin URL: " + value);
		}
		
		StringBuilder buf = new StringBuilder();
		
		buf.append(value.substring(0, value.length() - 7));
		buf.append("cm/1.0/");
		
		return buf.toString();
	}
	
	
	
	/*
	 * Pass-through operations 
	*/
	
	public void setEtag(String etag)
	{
		StringBuilder buf = new StringBuilder(50);
		
		// ETags are handled unquoted elsewhere and are rewrapped in double quotes here for the
		// header.
		buf.append('"').append(etag).append('"');
		
		rest.setRequestHeader("If-None-Match", buf.toString());
	}
	
	public String getResponseHeader(String name)
	{
		return rest.getResponseHeader(name);
	}
	
	public String getResponseAsString() throws IOException
	{
		return IOUtils.toString(rest.getResponseStream());
	}
	
	public JsonObject getResponseAsJsonObject() throws IOException
	{
		return rest.getResponseAsJsonObject();
	}
	
	public JsonArray getResponseAsJsonArray() throws IOException
	{
		return rest.getResponseAsJsonArray();
	}



	@Override
	public void close()
	{
		// Errors during close are swallowed. A null client is ignored.
		IOUtils.closeQuietly(rest);
	}
}
