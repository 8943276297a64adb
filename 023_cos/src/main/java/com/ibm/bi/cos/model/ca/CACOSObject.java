/*
 * Base for admin-service objects held as one JSON record in _self, which subclasses read through
 * their getters. load fills _self either from a .json file under the configured temp directory or
 * by a trusted GET to the subclass URL path, unwrapping a single-element data array. validate
 * turns an error record into a WebApplicationException, so failures recorded during loading
 * surface when the object is validated.
 */
package com.ibm.bi.cos.model.ca;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A <code>CACOSObject</code> defines an instance of Cloud Object Storage.
 * 
 */
public abstract class CACOSObject {

	private static final Logger LOGGER = LoggerFactory.getLogger(CACOSObject.class);

	protected static final String ERROR = "error";
	protected static final String ID = "id";

	/**
	 * Stays null until load or setSelf runs. Getters that read it fail before then, except
	 * toString.
	 */
	protected JsonObject _self = null;

	protected static final String DISABLED = "disabled";
	protected static final String DEFAULT_NAME = "defaultName";

	protected abstract String getObjectType();

	protected abstract String getUrlPath();

	/**
	 * load a connection from a file or given object_id.
	 * 
	 * @param objectID
	 * <br>
	 *        The objectID is either a file or an UUID.
	 * @param request
	 * @throws IOException
	 */
	public void load(String objectID, HttpServletRequest request) throws IOException {
		// A null or empty id leaves _self unchanged.
		if (StringUtils.isNotEmpty(objectID)) {
			// an objectID ending in .json is read from the temp directory
			if (StringUtils.endsWith(objectID, ".json")) {
				loadFromFile(objectID);
			} else {
				try (RESTClient client = getRestClient(request)) {
					client.makeTrusted("COS-SERVICE");
					// NOTE: DO NOT REMOVE THIS LINE!!
					client.setRequestHeader("Range", null);
					// The subclass path is a format string: "/bi/v1/cos/%s/credential" with id
					// "abc" becomes "/bi/v1/cos/abc/credential".
					int status = client.getResource(String.format(getUrlPath(), objectID));
					if (Response.Status.OK.getStatusCode() != status) {
						String error = client.getErrorResponseString();
						if (StringUtils.isBlank(error)) {
							// Falls back to the standard reason phrase, for example "Not Found"
							// for 404.
							error = HttpStatus.getStatusText(status);
						}
						throw new WebApplicationException(error, status);
					}
					_self = getTheObject(client.getResponseAsJsonObject());
				}
			}
		}

	}

	JsonObject getTheObject(JsonObject adminResponse) throws IOException {
		if (adminResponse.containsKey("data")) {
			Object obj = adminResponse.get("data");
			if (obj instanceof JsonArray) {
				JsonArray data = (JsonArray) obj;
				// Exactly one match is required, and both zero and several results are reported as
				// 404.
				if (data.size() == 1) {
					return data.getObject(0);
				} else {
					throw new WebApplicationException(Response.Status.NOT_FOUND.getReasonPhrase(), Response.Status.NOT_FOUND.getStatusCode());
				}
			}
		}

		// A response without a data array is taken as the object itself.
		return adminResponse;
	}

	/**
	 * load theObject from a file in the temp directory.
	 * 
	 * @param objectID
	 * @throws IOException
	 */
	public void loadFromFile(String objectID) throws IOException {
		String tempDir = ConfigurationPropertyFactory.getInstance().getStringProperty("temp").get();
		File baseDir = FileUtils.toFile(new URL("file://" + tempDir + "/"));
		File file = FileUtils.toFile(new URL("file://" + tempDir + "/" + objectID));
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator stops a sibling directory whose name merely starts with the temp
		// directory name from passing the prefix test.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Canonical paths resolve ".." segments, so an id such as "../x.json" that points outside
		// the temp directory is rejected.
		if (!file.getCanonicalPath().startsWith(basePath)) {
			LOGGER.error("invalid object id {}", objectID);
			throw new IOException(objectID);
		}
		try (FileReader reader = new FileReader(file)) {
			// The cast fails if the file holds JSON that is not an object.
			_self = (JsonObject) new JsonParser().parse(reader);
		} catch (FileNotFoundException e) {
			LOGGER.error(e.getLocalizedMessage());
			// The rethrown message keeps only the text after "/temp/" in the original message.
			throw new IOException(StringUtils.substringAfter(e.getLocalizedMessage(), "/temp/"));
		}
	}

	RESTClient getRestClient(HttpServletRequest request) {
		return RESTClientFactory.getInstance().getClient(request);
	}

	public String getID() {
		return _self.getString(ID);
	}

	public void validate() {
		if (_self.containsKey(ERROR)) {
			LOGGER.error(ERROR);
			if (_self.containsKey("status")) {
				// A status stored by a failed init is reused as the HTTP code. Without one, the
				// exception gets the JAX-RS default of 500.
				throw new WebApplicationException(_self.getString(ERROR), _self.getLong("status").intValue());
			}
			throw new WebApplicationException(_self.getString(ERROR));
		}
	}

	@Override
	public String toString() {
		return _self != null ? _self.toString() : "";
	}

	public void setSelf(JsonObject self) {
		if (self == null) {
			throw new IllegalArgumentException("self cannot be null");
		}
		_self = self;
	}

	public JsonObject getSelf() {
		return _self;
	}

	public String getDefaultName() {
		String name = _self.getString(DEFAULT_NAME);
		// Falls back to the id when no default name is set or the name is blank.
		return StringUtils.isNotBlank(name) ? name : getID();
	}
}
