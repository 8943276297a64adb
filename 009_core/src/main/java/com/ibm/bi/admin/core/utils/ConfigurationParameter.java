package com.ibm.bi.admin.core.utils;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * represents a single configuration parameter stored in global configuration.
 *
 * - read via get()
 * - written via update()
 */
public class ConfigurationParameter<T>
{
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationParameter.class);

	private static final String CONFIG_SERVICE_URL = "/bi/v1/configuration/keys/global";

	/** string values returned by the service are parsed as JSON */
	private static final boolean VALUE_IS_STRING = true;

	/** used to populate caller headers */
	private HttpServletRequest httpServletRequest;

	/** name of parameter - "auditLevel", etc. */
	private String name;

	/** value of parameter - null until first get */
	private T value = null;

	/** used as fall through in case get fails */
	private T defaultValue;

	/**
	 * create a ConfigurationParameter instance; not fully useful until get is called
	 *
	 * @param httpServletRequest - for headers that need this
	 * @param name - e.g. auditLevel
	 * @param defaultValue - default value, null can be ok
	 */
	public ConfigurationParameter(HttpServletRequest httpServletRequest, String name,
		T defaultValue)
	{
		this.httpServletRequest = httpServletRequest;
		this.name = name;
		this.defaultValue = defaultValue;
	}

	/**
	 * query configuration service for value
	 */
	private void queryConfigService()
	{
		JsonObject obj = null;
		try {
			try (RESTClient client = createRestClient()) {

				StringBuilder buf = new StringBuilder();
				// For name auditLevel this reads /bi/v1/configuration/keys/global/auditLevel.
				int status = client.getResource(buf.append(CONFIG_SERVICE_URL).append('/').append(name).toString());

				// 403 is reported as access denied; every other non-200 status becomes a 500
				// internal error.
				if (status == 403) {
					throw new HttpException(status, new Message(
						MessageKeys.ACCESS_DENIED));
				}
				if (status != 200) {
					throw new HttpException(500, new Message(
						MessageKeys.INTERNAL_ERROR));
				}

				// value is assigned only after a 200. When the key is absent and the default is
				// null, it stays null, and each get or getETAG queries again.
				obj = client.getResponseAsJsonObject();
				value = extractValue(obj);
			}
		}
		catch (ClassCastException cce) { // class cast exception in extract value
			logger.error("Invalid format of configuration parameter " + name + ". Value is: " + obj, cce);
			throw new HttpException(500, cce, new Message(MessageKeys.INTERNAL_ERROR));
		}
		catch (IOException ioe) {
			logger.error("Unable to query configuration parameter " + name, ioe);
			throw new HttpException(500, ioe, new Message(MessageKeys.INTERNAL_ERROR));
		}
	}

	/**
	 * pull out the meat
	 *
	 * @param wrapper - might be null, JsonObject that wraps the configuration
	 *                  parameter we care about.
	 * @return value of parameter, defaultValue if wrapper null or this.name not in
	 *             wrapper.
	 * @throws IOException - if a string value cannot be parsed as JSON.
	 */
	@SuppressWarnings("unchecked")
	private T extractValue(JsonObject wrapper) throws IOException
	{
		if (wrapper == null) {
			return defaultValue;
		}
		Object v = wrapper.get(name);
		if (v == null) {
			return defaultValue;
		}
		Object result = v;

		// Need to parse as JSON if case of string otherwise
		// the value is not correct.
		if (VALUE_IS_STRING) {
			// A stored string must itself be JSON: "\"abc\"" yields abc and "5" yields a number.
			// This mirrors the quoting in update.
			if (v instanceof String) { // configuration value is string
				JsonParser parser = new JsonParser();
				result = parser.parse(new StringReader((String)v));
			}
		}

		return (T)result;
	}

	/**
	 * determine a version for this control value.
	 *
	 * @return hex string of the value's hash, "0" if there is no value.
	 */
	public String getETAG()
	{
		// This may trigger a remote query, which can throw HttpException.
		if (value == null) {
			queryConfigService();
		}
		// An Integer value of 255 gives "ff"; equal values always give the same tag.
		return (value == null ? "0" : Integer.toHexString(value.hashCode()));
	}

	/**
	 * get the parameter for this server
	 *
	 * @return value for param "name" (in constructor)
	 */
	public T get()
	{
		if (value == null) {
			queryConfigService();
		}
		return value;
	}

	/**
	 * set the value for this parameter
	 *
	 * @param value - to set
	 */
	public void update(T value)
	{
		Object data = value;
		if (value instanceof String) {
			// string values are sent as quoted JSON strings
			data = new StringBuilder().append('"').append(((String)value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"').toString();
		}

		try (RESTClient client = createRestClient()) {
			JsonObject resource = new JsonObject();
			resource.put(name, data);

			// The update goes to the collection URL; the parameter name travels as the key in the
			// body.
			StringBuilder buf = new StringBuilder(CONFIG_SERVICE_URL);
			int status = client.updateResource(buf.toString(), "application/json",
				resource);
			// Only a status of 400 or more fails; any lower status is taken as success.
			if (status >= 400) {
				logger.error("Unable to update configuration parameter " + name);
				throw new AdminException(Response.Status.fromStatusCode(status));
			}
			// The cache is changed only after the server accepts the update, and it keeps the
			// unquoted value.
			this.value = value;
		}
		catch (IOException ioe) {
			logger.error("Unable to update configuration parameter " + name, ioe);
			throw new HttpException(500, ioe, new Message(MessageKeys.INTERNAL_ERROR));
		}
	}

	/**
	 * get name of this parameter.
	 *
	 * @return parameter name
	 */
	public String getName() {
		return name;
	}

	/**
	 * create a rest client, needed for each call.
	 *
	 * @return rest client ready to go.
	 */
	protected RESTClient createRestClient()
	{
		// A new client is made for each call, and the callers close it with try-with-resources.
		return RESTClientFactory.getInstance().getClient(httpServletRequest);
	}
}
