package com.ibm.bi.content.apps.utils;

import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.netflix.config.DynamicStringProperty;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class is a wrapper for the REST client, with specific methods for accessing the CM REST API.
 * 
 * This class must be closed so that resources are freed!
 *
 */
public class CmRest implements Closeable {
	
	private static final Logger logger = LoggerFactory.getLogger(CmRest.class);
	
	private RESTClient rest;
	private String cmUrl;
	
	/** Constructor that initializes REST client.
	 * @throws ContentException 
	 */
	public CmRest(HttpServletRequest servletRequest) throws ContentException {
		this.rest = RESTClientFactory.getInstance().getClient(servletRequest);
		this.cmUrl = getCmRestUrl();
	}

	/** Check if a resource has the latest Etag.
	 * 
	 * @param path object path
	 * @param etag client Etag
	 * @return 304 if client has latest Etag or 200 if it is stale 
	 * @throws ContentException 
	 */
	
	public int validateEtag(String path, String etag) throws ContentException{
		StringBuilder buf= new StringBuilder(path.length() + this.cmUrl.length() + 10);
		buf.append(this.cmUrl)
		   .append("tags/");
		
		try{
			buf.append(URLEncoder.encode(path, "utf-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException e) {
			throw new ContentException(e);
		}
		setEtag(etag);
		return getResource(buf.toString());
	}

	/** Get a CM object property by calling CM REST API.
	 * 
	 * @param id object Id
	 * @param property property name
	 * @return HTTP status code of the response
	 * @throws ContentException 
	 */
	public int getObjectProperty(String id, String property) throws ContentException{
		StringBuilder buf= new StringBuilder(id.length() + this.cmUrl.length() + 10);
		buf.append(this.cmUrl)
		   .append("objects/")
		   .append(id)
		   .append("/")
		   .append(property);
		return getResource(buf.toString());
	}
	
	private int getResource(String url) throws ContentException{
		try{
			logger.debug("Sending CM REST request: " + url);
			return this.rest.getResource(url);
		} catch(IOException ioe){
			throw new ContentException(ioe);
		}
	}
	
	private static String getCmRestUrl() throws ContentException{
		DynamicStringProperty cmProp = ConfigurationPropertyFactory
                .getInstance().getStringProperty("contentManager", null);
        String value = cmProp.get();
        if (value == null) {
            throw new ContentException("contentManager configuration parameter is null");
        }
        if (!value.endsWith("/servlet")) {
            throw new ContentException("unexpect format of contentManager URL: " + value);
        }
        StringBuilder buf= new StringBuilder();
        buf.append(value.substring(0, value.length()-7));
        buf.append("cm/1.0/");
		return buf.toString();
	}

	/** Set the Etag in request. It will be checked against the value in the response.
	 * @param etag
	 */
	public void setEtag(String etag){
		StringBuilder buf = new StringBuilder(50);
		buf.append('"').append(etag).append('"');		
		this.rest.setRequestHeader("If-None-Match", buf.toString());
	}
	
	/** Get a response header 
	 * 
	 * @param name header name
	 * @return header value
	 */
	public String getResponseHeader(String name){
		return this.rest.getResponseHeader(name);
	}
	
	/** Retrieves the resource associated with last HTTP response as a string. 
	 * @return resource
	 * @throws ContentException
	 */
	public String getResponseAsString() throws ContentException {		
		try {
			return IOUtils.toString(this.rest.getResponseStream());
		} catch(IOException ioe){
			throw new ContentException(ioe);
		}
	}	

	/** Retrieves the resource associated with last HTTP response as a JSON object.
	 * @return JSON object
	 * @throws ContentException
	 */
	public JsonObject getResponseAsJsonObject() throws ContentException {
		try {
			return this.rest.getResponseAsJsonObject();
		} catch(IOException ioe){
			throw new ContentException(ioe);
		}
	}

	/** Retrieves the resource associated with last HTTP response as a JSON array.
	 * @return JSON array
	 * @throws ContentException
	 */
	public JsonArray getResponseAsJsonArray() throws ContentException {
		try {
			return this.rest.getResponseAsJsonArray();
		} catch(IOException ioe){
			throw new ContentException(ioe);
		}
	}
	
	@Override
	public void close() {
		IOUtils.closeQuietly(this.rest);
	}
}
