package com.ibm.bi.admin.core.utils;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.netflix.config.DynamicStringProperty;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * high-level CM-REST API.
 * Simplifies common HTTP requests.
 */
public class CmRest implements Closeable
{
	/** logger */
	private static final Logger logger = LoggerFactory.getLogger(CmRest.class);

	/** HTTP call-outs */
	private RESTClient rest;

	/** CM REST URL - resolved once in the constructor */
	private String cmUrl;

	/**
	 * create rest api for specific request.
	 * Caches cmUrl for subsequent method calls, and provides a doorway
	 * into the HTTP api.
	 * @param servletRequest - source of session information, required
	 * @throws AdminException - when config settings missing
	 */
	public CmRest(HttpServletRequest servletRequest) throws AdminException
	{
		// The client is created first and the URL is then read once, so a configuration change
		// reaches only new instances.
		rest = RESTClientFactory.getInstance().getClient(servletRequest);
		cmUrl = getCmRestUrl();
	}

	/**
	 * validate etag - determine if etag is still same or not.
	 *
	 * @param path - path to object to test
	 * @param etag - e-tag to compare against
	 * @return status HTTP code - 304 means etag still matches.
	 * @throws AdminException
	 */
	public int validateEtag(String path, String etag) throws AdminException
	{
		StringBuilder buf = new StringBuilder(path.length() + 10);

		buf.append("tags/");
		try {
			// The whole path is encoded as one segment, so "a/b c" is sent as "tags/a%2Fb%20c".
			buf.append(URLEncoder.encode(path, "utf-8").replace("+", "%20"));
		}
		catch (UnsupportedEncodingException e) {
			throw new AdminException(e);
		}

		// Setting If-None-Match is what lets the server answer 304 when the tag still matches.
		setEtag(etag);
		return getResource(buf.toString());
	}

	/**
	 * get general object property
	 *
	 * @param id - object identifier.
	 * @param property - such as "content", "tags", "properties", ...
	 * @return status HTTP code
	 * @throws AdminException
	 */
	public int getObjectProperty(String id, String property) throws AdminException
	{
		StringBuilder buf = new StringBuilder(id.length() + property.length() + 10);

		// id and property are appended without encoding, so they must already be URL-safe.
		buf.append("objects/").append(id).append("/").append(property);
		return getResource(buf.toString());
	}

	/**
	 * helper method to get HTTP Resource
	 * Called by simpler helper methods.
	 * @param url - just the resource part, relative to the cached
	 *            cm-rest-url.
	 * @return status HTTP code
	 * @throws AdminException
	 */
	public int getResource(String url) throws AdminException
	{
		try {
			StringBuilder buf = new StringBuilder(cmUrl.length() + url.length());
			// cmUrl always ends with "/", so url must be relative and have no leading slash.
			String path = buf.append(cmUrl).append(url).toString();
			logger.debug("Sending CM REST request: " + path);
			return rest.getResource(path);
		}
		catch (IOException ioe) {
			throw new AdminException(ioe);
		}
	}

	/**
	 * derive the CM REST URL from the contentManager configuration property,
	 * replacing the trailing "servlet" with "cm/1.0/".
	 *
	 * @return string for the cm object
	 */
	private static String getCmRestUrl() throws AdminException
	{
		DynamicStringProperty cmProp =
			ConfigurationPropertyFactory.getInstance().getStringProperty("contentManager",
				null);

		String value = cmProp.get();
		if (value == null) {
			throw new AdminException("contentManager configuration parameter is null");
		}
		// Only a value ending in "/servlet" is accepted; anything else fails before any URL is
		// built.
		if (!value.endsWith("/servlet")) {
			throw new AdminException("unexpect format of contentManager URL: " + value);
		}

		StringBuilder buf = new StringBuilder();
		// Removing 7 characters drops "servlet" but keeps its slash: ".../p2pd/servlet" becomes
		// ".../p2pd/cm/1.0/".
		buf.append(value.substring(0, value.length() - 7));
		buf.append("cm/1.0/");
		return buf.toString();
	}

	/**
	 * fill in the etag for this request.
	 *
	 * @param etag - to set (no quotes needed)
	 */
	public void setEtag(String etag) {
		StringBuilder buf = new StringBuilder(50);
		// The tag is wrapped in double quotes, so abc is sent as "abc".
		buf.append('"').append(etag).append('"');
		rest.setRequestHeader("If-None-Match", buf.toString());
	}

	/**
	 * extract a HTTP response header which could be "ETag".
	 *
	 * @param name - name of header, eg "ETag", "Location", etc.
	 * @return header as string
	 */
	public String getResponseHeader(String name) {
		return rest.getResponseHeader(name);
	}

	/**
	 * read response body as a string.
	 *
	 * @return response inputstream as string
	 */
	public String getResponseAsString() throws AdminException
	{
		try {
			// IOUtils.toString(InputStream) decodes with the platform default charset.
			return IOUtils.toString(rest.getResponseStream());
		}
		catch (IOException ioe) {
			throw new AdminException(ioe);
		}
	}

	/**
	 * get InputStream from response.
	 *
	 * @return response inputstream
	 */
	public InputStream getResponseStream() throws IOException
	{
		return rest.getResponseStream();
	}

	/**
	 * convert response body to java JsonObject.
	 *
	 * @return response body as JsonObject
	 */
	public JsonObject getResponseAsJsonObject() throws AdminException
	{
		try {
			return rest.getResponseAsJsonObject();
		}
		catch (IOException ioe) {
			throw new AdminException(ioe);
		}
	}

	/**
	 * convert response body to JsonArray.
	 *
	 * @return response body as JsonArray
	 */
	public JsonArray getResponseAsJsonArray() throws AdminException
	{
		try {
			return rest.getResponseAsJsonArray();
		}
		catch (IOException ioe) {
			throw new AdminException(ioe);
		}
	}

	/**
	 * set arbitrary HTTP header for this request
	 *
	 * @param name - name of the property
	 * @param value - the value for the property
	 */
	public void setRequestHeader(String name, String value) {
		rest.setRequestHeader(name, value);
	}

	/**
	 * close the rest client, required to clean
	 * up resources.
	 *
	 * NOTE: any exception raised while closing is swallowed.
	 */
	@Override
	public void close()
	{
		IOUtils.closeQuietly(rest);
	}
}
